package app.window;

import android.view.WindowManager;

public final class CutoutModeHelper {
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
