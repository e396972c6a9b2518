/*
 * Each time a Timer runs this task, it starts MusicService with the GET_STATUS action. Scheduling
 * it repeatedly therefore polls the service for playback status.
 */
package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.content.Intent;

import com.belbefen.apps.chrome.services.MusicService;

import java.util.TimerTask;

public class StatusPollTask extends TimerTask {

    Context context;

    public StatusPollTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("android.media.intent.action.GET_STATUS");
        context.startService(intent);
    }

}
