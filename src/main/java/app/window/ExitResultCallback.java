package app.window;

import android.os.Build;
import android.webkit.ValueCallback;

import teltarix.android.MainActivity;

// Acts on the step that navigateBack's script reports.
public final class ExitResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public ExitResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onReceiveValue(String value) {
        // The script's string arrives JSON-quoted. "dialog", "grid", "home" and "loading" mean the
        // page took the step or is not ready; "library" and "stuck" leave nothing to step back in,
        // so back leaves the app.
        if ("\"library\"".equals(value) || "\"stuck\"".equals(value)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.moveTaskToBack(true);
            } else {
                activity.finish();
            }
        }
    }
}
