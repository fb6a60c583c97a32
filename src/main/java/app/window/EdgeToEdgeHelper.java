package app.window;

import android.view.Window;
import android.view.WindowInsetsController;

public final class EdgeToEdgeHelper {
    // The content is laid out behind the system bars.
    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    // Hidden bars come back for a moment on a swipe from the edge.
    public static void setTransientBarsBySwipe(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
