package app.remote;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.dorlezo.android.MainActivity;

/**
 * The page's permission requests are decided by DispatchTask's last case, on the UI thread.
 */
public final class PermissionChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public PermissionChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        activity.runOnUiThread(new DispatchTask(this, request, 5));
    }
}
