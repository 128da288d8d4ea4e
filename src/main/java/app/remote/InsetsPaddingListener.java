package app.remote;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import com.dorlezo.android.MainActivity;

/**
 * Pads the root layout by the system bars, and not at all while the remote view is full screen.
 */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public InsetsPaddingListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Insets bars = activity.remoteActive ? Insets.NONE : insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
