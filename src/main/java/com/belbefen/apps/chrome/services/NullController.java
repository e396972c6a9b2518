/*
 * Implements the playback controller with every overridden operation doing nothing: playback,
 * seeking, status, volume, subtitle, queue and session calls all have empty bodies. The callbacks
 * passed to these methods are never invoked, so a caller waiting for a result gets none, and none
 * of these calls change state in the base class.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.Intent;
import android.support.v7.media.MediaRouter;

public class NullController extends PlaybackRouteController {

    /**
     * Only passes the context up; unlike the Cast controller it takes no route and opens no
     * connection.
     */
    public NullController(Context context) {
        super(context);
    }

    @Override
    protected void onPositionUpdate(long pos, long dur) {

    }

    @Override
    protected void loadSubtitle(Intent intent, MediaRouter.ControlRequestCallback callback) {

    }

    @Override
    protected void enqueue(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    protected void getSessionStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    protected void endSession(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    protected void seek(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    protected void fastForward(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    protected void rewind(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    protected void getStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    protected void pause(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    protected void play(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    protected void stop(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    protected void changeVolume(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    protected void resume(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    protected void remove(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }
}
