/*
 * Logs every broadcast it receives at error level; for a media button intent whose key event is a
 * key press, it reads the key code.
 */
package com.belbefen.apps.chrome.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteReceiver extends BroadcastReceiver {

    public RemoteReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("fdasf", "jhafkfj");
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())){
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // A missing key event or a key release goes no further.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = event.getKeyCode();
            }
        }
    }
}
