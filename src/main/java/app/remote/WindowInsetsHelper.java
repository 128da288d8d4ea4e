package app.remote;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static void disableDecorFit(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /**
     * Hidden bars come back for a moment when the user swipes from an edge.
     */
    public static void setSwipeBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
