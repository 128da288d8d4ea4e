package display;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
