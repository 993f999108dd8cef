package com.veldaro.nuba.android.location;

import android.location.Location;
import android.os.Handler;

/**
 * Custom runnable (instead of LocationListener) for detecting positioning timeout and precision requirements.
 */
class PositioningTimeoutTask implements Runnable {
    private static final String TAG = "LN_" + LocationFinder.class.getSimpleName();

    private final LocationFinder finder;
    private final Handler handler;

    public PositioningTimeoutTask(LocationFinder finder, Handler handler) {
        this.finder = finder;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Shares the finder's lock with update delivery, so a fix cannot be accepted while the
        // stage is changing.
        synchronized (finder.lock) {
            if (finder.isFinished()) {
                return;
            }
            boolean done = false;
            long delay = 0;
            // Result can be NULL here when no location was resolved during the last requested update.
            // In that case we want to upgrade criteria and try again (even if it will take another full timeout).
            Location location = null;
            if (finder.getBestLocation() != null) {
                location = finder.getBestLocation().getLocation();
            }
            // SHORT runs 2 s after updates start and needs 300 m or better; otherwise MEDIUM waits
            // 5 s more and needs 1500 m. Otherwise MAX waits 8 s more and then delivers whatever
            // is best, even null. Worst case is 15 s.
            switch (finder.accuracyStage) {
                case SHORT:
                    if (location == null || location.getAccuracy() > 300.0F) {
                        finder.accuracyStage = LocationFinder.AccuracyStage.MEDIUM;
                        delay = 5000;
                        break;
                    }
                    done = true;
                    break;
                case MEDIUM:
                    if (location == null || location.getAccuracy() > 1500.0F) {
                        delay = 8000;
                        finder.accuracyStage = LocationFinder.AccuracyStage.MAX;
                        break;
                    }
                    done = true;
                    break;
                default:
                    done = true;
                    break;
            }
            if (done) {
                finder.deliverResult(finder.getBestLocation());
            } else {
                handler.postDelayed(this, delay);
            }
        }
    }
}
