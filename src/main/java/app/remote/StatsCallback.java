package app.remote;

import com.dorlezo.android.MainActivity;

/**
 * The listener role's target: the activity whose worker runs the page's calls.
 */
public final class StatsCallback {
    public final MainActivity activity;

    public StatsCallback(MainActivity activity) {
        this.activity = activity;
    }
}
