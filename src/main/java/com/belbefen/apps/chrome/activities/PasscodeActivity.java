/*
 * Asks for a password in a dialog and saves it to the default shared preferences under a key
 * chosen by the "AIRPLAY_ERROR_CODE" extra, closing the activity on either button. Code 403
 * switches the input to numeric and saves under "APPLE_PASSWORD_V2". Code 401 saves under
 * "APPLE_PASSWORD". Any other code, including the default 0, saves nothing when OK is tapped.
 */
package com.belbefen.apps.chrome.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.services.airplay.client.PasscodeStore;

import java.net.HttpURLConnection;

public class PasscodeActivity extends Activity {

    private int airplayErrorCode;
    private PasscodeStore passcodeStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives 0, which matches neither branch, so OK then only closes the
        // activity.
        airplayErrorCode = getIntent().getIntExtra("AIRPLAY_ERROR_CODE", 0);
        showPasscodeDialog();
    }

    protected void showPasscodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(PasscodeActivity.this, R.style.DialogThemeTitleWhite));
        // Back cannot dismiss the dialog. Together with setCanceledOnTouchOutside below, only the
        // two buttons can end the activity.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.password_enter));


        View view = LayoutInflater.from(this).inflate(R.layout.dialog_input_password, null);
        final EditText passwordInput = (EditText) view.findViewById(R.id.input);
        // The numeric keyboard is used only for the 403 case, which is also the one saved under
        // the V2 key.
        if (airplayErrorCode == HttpURLConnection.HTTP_FORBIDDEN) {
            passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        builder.setView(view);

        //add ok and cancel buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Readers must use the default shared preferences to find these keys.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                if (airplayErrorCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    prefs.edit().putString("APPLE_PASSWORD_V2", passwordInput.getText().toString()).apply();
                } else if (airplayErrorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    prefs.edit().putString("APPLE_PASSWORD", passwordInput.getText().toString()).apply();
                }
                PasscodeActivity.this.finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                PasscodeActivity.this.finish();
            }
        });

        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it either.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
