package com.belbefen.apps.chrome.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class IntervalTimer {

    private final long countDownInterval;

    private final long millisInFuture;

    private long finishTime;

    private boolean cancelled=false;
    private boolean paused = false;
    private long remainingMillis;


    /**
     * @param millisInFuture
     *            The number of millis in the future from the call to
     *            {@link #start()} until the countdown is done and
     *            {@link #onFinish()} is called.
     * @param countDownInterval
     *            The interval during countdown.
     */
    public IntervalTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public long getMillisInFuture() {
        return millisInFuture;
    }


    /**
     * Cancel the countdown.
     */
    public final void cancel() {
        // Removes queued ticks; the cancelled flag also stops a tick that is running from
        // rescheduling.
        handler.removeMessages(MSG_TICK);
        cancelled=true;
    }

    /**
     * Start the countdown.
     */
    public synchronized final IntervalTimer start() {
// Starting while paused continues from the remaining time rather than restarting.
if(paused){
    resume();
}else{
        // A non-positive duration calls onFinish synchronously with no tick.
        if (this.millisInFuture <= 0) {
            onFinish();
            return this;
        }
        finishTime = SystemClock.elapsedRealtime() + millisInFuture;
        handler.sendMessage(handler.obtainMessage(MSG_TICK));
        cancelled = false;
        paused = false;
}
return this;
    }

    public long pause() {
        // Ticks already queued are dropped by the paused check in handleMessage.
        remainingMillis=finishTime-SystemClock.elapsedRealtime();
        paused=true;

        return remainingMillis;
    }

    public long resume() {
        // E.g. paused with 4000 ms left, resumed at elapsed 10000, gives finishTime 14000.
        finishTime = remainingMillis + SystemClock.elapsedRealtime();
        paused=false;
        // A tick queued before the pause is removed, so only one chain of ticks runs.
        handler.removeMessages(MSG_TICK);
        handler.sendMessage(handler.obtainMessage(MSG_TICK));
        return remainingMillis;
    }


    public abstract void onTick(long millisUntilFinished, long duration);

    public abstract void onFinish();

    private static final int MSG_TICK =1;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the timer must be
     * created on a Looper thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (IntervalTimer.this){
                if (paused) {
                    return;
                }
            final long millisLeft = finishTime - SystemClock.elapsedRealtime();

            if (millisLeft <= 0) {
                onFinish();
            } else if (millisLeft < countDownInterval) {
                // no tick, just delay until done
                sendMessageDelayed(obtainMessage(MSG_TICK), millisLeft);
            } else {
                long lastTickStart = SystemClock.elapsedRealtime();
                // Passes the full millisInFuture first and the time left second.
                onTick(millisInFuture, millisLeft);

                // take into account user's onTick taking time to execute
                long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();

                // special case: user's onTick took more than interval to
                // complete, skip to next interval
                while (delay < 0) delay += countDownInterval;

                if(!cancelled) sendMessageDelayed(obtainMessage(MSG_TICK), delay);
            }
            }

        }
    };
}
