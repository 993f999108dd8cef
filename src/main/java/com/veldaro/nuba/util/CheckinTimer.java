/*
 * Drives a Chronometer to show the time elapsed since the check-in time in a CheckinStatus,
 * formatting each tick with FormatUtils and the given label. updateFromStatus starts or restarts
 * the count when the check-in time changes, and stops it on check-out or when there is no status.
 * checkinTime is shared with the tick handler and is 0 while the timer is stopped.
 */
package com.veldaro.nuba.util;

import android.os.SystemClock;
import android.util.Log;
import android.widget.Chronometer;

import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.CheckinStatus;

public class CheckinTimer implements Chronometer.OnChronometerTickListener {

    private final static String LOG_TAG = "CYCLE/LN_" + CheckinTimer.class.getSimpleName();

    private final Chronometer chronometer;
    private long checkinTime;
    private final String label;

    public CheckinTimer(Chronometer chronometer, String label){
        checkinTime = 0;

        this.label = label;

        this.chronometer = chronometer;
        chronometer.setOnChronometerTickListener(this);
    }

    public synchronized void updateFromStatus(CheckinStatus status){
        try {
            if (status == null || status.getType() == null || status.getType() == CheckType.OUT) {
                resetTimer();
            } else {
                // Same non-zero check-in time as already running: the chronometer is left
                // untouched so it does not restart.
                if (checkinTime > 0 && checkinTime == status.getTime().getTime()) {
                    // no change
                } else {
                    checkinTime = status.getTime().getTime();
                    // Converts the wall-clock check-in time to an elapsedRealtime base. For
                    // example, a check-in 90,000 ms ago at elapsedRealtime 500,000 gives base
                    // 410,000.
                    startChronometer(SystemClock.elapsedRealtime() - (System.currentTimeMillis() - checkinTime));
                }
            }
        }
        catch (Exception e){
            Log.e(LOG_TAG, "Could not start timer: " + e.getMessage());
        }
    }
    public synchronized void resetTimer() {
        stopChronometer();
    }
    private void startChronometer(long elapsedRealTime){
        if (chronometer != null){
            chronometer.setBase(elapsedRealTime);
            chronometer.start();
        }
    }
    private void stopChronometer(){
        if (chronometer != null) chronometer.stop();
        checkinTime = 0;
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        // Computes from the wall clock rather than the chronometer base. A check-in time in the
        // future yields a negative delta, which is shown as 0.
        long delta = System.currentTimeMillis() - checkinTime;
        chronometer.setText(FormatUtils.formatDuration(delta >= 0 ? delta : 0, label));
    }
}
