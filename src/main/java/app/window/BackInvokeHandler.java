package app.window;

import android.window.OnBackInvokedCallback;

import teltarix.android.MainActivity;

// Back on API 33+: steps back in the page through MainActivity.navigateBack.
public final class BackInvokeHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokeHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onBackInvoked() {
        activity.navigateBack();
    }
}
