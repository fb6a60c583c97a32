package app.window;

import android.os.SystemClock;
import android.view.ViewTreeObserver;

import teltarix.android.MainActivity;

// Holds the first frame until the page has loaded, or until MAX_HOLD_MILLIS have passed since launch.
public final class DrawReadyListener implements ViewTreeObserver.OnPreDrawListener {
    public static final long MAX_HOLD_MILLIS = 1000;
    public final MainActivity activity;
    public final long launchUptime;

    public DrawReadyListener(MainActivity activity, long launchUptime) {
        this.activity = activity;
        this.launchUptime = launchUptime;
    }

    @Override public boolean onPreDraw() {
        if (!activity.pageLoaded && SystemClock.uptimeMillis() - launchUptime < MAX_HOLD_MILLIS) {
            return false;
        }
        activity.container.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
