package app.remote;

import android.net.ConnectivityManager;
import android.net.Network;

import com.dorlezo.android.MainActivity;

/**
 * Tells the page, on the UI thread, when the default network comes or goes.
 */
public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkMonitor(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        activity.runOnUiThread(() -> activity.dispatchNativeEvent("online"));
    }

    @Override
    public void onLost(Network network) {
        activity.runOnUiThread(() -> activity.dispatchNativeEvent("offline"));
    }
}
