/*
 * Bundles a target object, an argument and an integer kind into one Runnable, so that callers can
 * post different main-thread jobs through a single class. run() switches on kind and casts target
 * and arg to the types that branch needs. Kinds 0 and 3 forward a JSON object to the page as a
 * custom window event, kind 1 starts screen capture, kind 2 hands JSON to a consumer, kind 4 may
 * background the task, and any other kind answers a WebView permission request.
 */
package app.remote;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.dorlezo.android.HostService;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class DispatchTask implements java.lang.Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;
    /**
     * The constructor takes target, arg, kind in that order. Each kind expects specific runtime
     * types, and a mismatch fails with ClassCastException only when run.
     */
    public DispatchTask(Object target, Object arg, int kind) { this.kind = kind; this.target = target; this.arg = arg; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                app.remote.UpdateManager updater = (app.remote.UpdateManager) target;
                JSONObject state = (JSONObject) arg;
                // Once the updater is cancelled, no further update state reaches the page.
                if (updater.cancelled) break;
                WebView webView = updater.activity.webView;
                // The JSON text is spliced into the script as the event's detail object literal. A
                // null webView skips delivery silently.
                if (webView != null) webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('dorlezo-update',{detail:" + state.toString() + "}))", null);
                break;
            }
            case 1: {
                HostService service = (HostService) target;
                Intent data = (Intent) arg;
                try { service.startCapture(data); }
                catch (Throwable error) { service.notifyUser("屏幕共享初始化失败：" + error.getMessage()); }
                break;
            }
            case 2: {
                Consumer<JSONObject> action = (Consumer<JSONObject>) target;
                JSONObject retry = (JSONObject) arg;
                action.accept(retry);
                break;
            }
            case 3: {
                com.dorlezo.android.MainActivity activity = (com.dorlezo.android.MainActivity) target;
                JSONObject message = (JSONObject) arg;
                WebView webView = activity.webView;
                if (webView != null) webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('dorlezo-socket',{detail:" + message.toString() + "}))", null);
                break;
            }
            case 4: {
                com.dorlezo.android.MainActivity activity = (com.dorlezo.android.MainActivity) target;
                HostService service = (HostService) arg;
                // The task is backgrounded only if the activity is still resumed, the passed
                // service is still the current instance, and it is ready to send. A service
                // replaced during the delay is ignored.
                if (activity.resumed && HostService.instance == service && service.isReadyToSend()) activity.moveTaskToBack(true);
                break;
            }
            default: {
                app.remote.PermissionChromeClient client = (app.remote.PermissionChromeClient) target;
                PermissionRequest request = (PermissionRequest) arg;
                // All five conditions must hold: activity resumed, session active, audio allowed
                // in the app, request origin equal to the local asset host, and the OS
                // RECORD_AUDIO permission held.
                boolean trustedMicrophone = client.activity.resumed
                        && client.activity.sessionActive
                        && client.activity.audioGranted
                        && "https://appassets.androidplatform.net".equals(request.getOrigin().toString())
                        && client.activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                String[] resources = request.getResources();
                // The request must ask for exactly one resource, audio capture. Any request that
                // bundles video or other resources is denied as a whole.
                if (trustedMicrophone && resources.length == 1 && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0])) request.grant(resources);
                else request.deny();
                break;
            }
        }
    }
}
