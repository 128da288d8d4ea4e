/*
 * Hosts one full-window WebView that loads a bundled UI from a local asset origin and bridges it
 * to native Android features. onCreate loads a verification key from assets, checks that the
 * WebView provider supports message listeners and is major version 120 or higher, then wires asset
 * serving, a chrome client and a named message listener limited to the local origin. Page commands
 * reach handleCommand, and replies go back through postResult on the UI thread. Pending fields
 * pair a reply peer with a message id until respondPending or a permission or activity result
 * clears them, and onDestroy tears down the updater, bridge, network callback and WebView.
 */
package com.dorlezo.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import display.DisplayCutoutHelper;

import app.handler.CredentialVault;
import app.handler.ProviderFactoryHolder;
import app.handler.ReplyProxyPeer;
import app.handler.WebMessageAdapter;
import app.handler.WebViewFeatures;
import app.handler.WebViewProviderAdapter;

import app.remote.AssetWebViewClient;
import app.remote.CleanupTask;
import app.remote.DialogClickListener;
import app.remote.HostCommandTask;
import app.remote.InsetsPaddingListener;
import app.remote.NetworkMonitor;
import app.remote.PermissionChromeClient;
import app.remote.PermissionRetry;
import app.remote.SessionMessageHandler;
import app.remote.SignalingClient;
import app.remote.StatsCallback;
import app.remote.UpdateManager;
import app.remote.UpdateTask;
import app.remote.WebEventConsumer;
import app.remote.WindowInsetsHelper;

import app.proxy.NetUtils;
import app.proxy.ReflectiveInvocationHandler;

import loader.AssetPathRule;
import loader.AssetRegistry;
import loader.WebViewAdapterCache;

import routing.MessageSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    public static final int NONE;
    /**
     * Matched in onRequestPermissionsResult to resolve the pending microphone request held in
     * pendingPermissionRequest.
     */
    private static final int PERMISSION_REQUEST = 187;
    /**
     * Used only for the notification-permission request made from openAccessibility;
     * onRequestPermissionsResult does not match this code.
     */
    private static final int NOTIFICATION_REQUEST = 184;
    /**
     * The page loads from this origin, and it is the only origin the native message listener
     * accepts.
     */
    private static final String LOCAL_ORIGIN = "https://appassets.androidplatform.net";

    public CredentialVault vault;
    public SignalingClient webBridge;
    public UpdateManager updater;
    public ConnectivityManager connectivityManager;
    public NetworkMonitor networkCallback;
    public AlertDialog activeDialog;
    /**
     * Set together with pendingRequestId; onRequestPermissionsResult clears both before replying,
     * so each request gets one answer.
     */
    public ReplyProxyPeer pendingPermissionRequest;
    public String pendingRequestId = "";
    /**
     * Reply peer for the decision tied to pendingMessageId and pendingSessionId; respondPending
     * clears all three together.
     */
    public ReplyProxyPeer pendingDecision;
    public String pendingMessageId = "", pendingSessionId = "", deviceId = "", pendingPermissionSession = "";
    public String lastSessionId = "";
    /**
     * Sessions whose sharing this activity started and that have not ended; they block updates.
     */
    public final java.util.Set<String> activeSessions = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Compared with SystemClock.elapsedRealtime, so a result for request 183 arriving after this
     * moment is treated as denied.
     */
    public long permissionDeadline;
    /**
     * Cache for syncServerTime: the verified server time and the elapsed-realtime moment it was
     * taken; a zero lastSyncElapsed means no sync yet.
     */
    public long serverTimeOffset;
    public long lastSyncElapsed;
    /**
     * audioGranted is reset whenever a session ends; remoteActive drives cutout and system-bar
     * handling in applySystemUiMode.
     */
    public boolean audioGranted = false, hasPendingFlag = false, remoteActive = false;
    /**
     * Volatile so other threads see the latest value; resumed gates clipboard commands and
     * microphone grants.
     */
    public volatile boolean sessionActive = false, resumed = false;
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Built from the asset key in onCreate and used by syncServerTime to verify signed server
     * replies.
     */
    public WebView webView; public FrameLayout rootLayout; public WebMessageAdapter signatureVerifier;

    static {
        NONE = 0;
    }

    @Override
    public final void onCreate(Bundle s) {
        super.onCreate(s);
        vault = new CredentialVault(this);
        // The bridge and HostService's static event channel each get their own WebEventConsumer;
        // onDestroy closes the bridge and nulls the channel.
        webBridge = new SignalingClient(new WebEventConsumer(this, 0), new SessionMessageHandler());
        HostService.eventChannel = new WebEventConsumer(this, 1);
        try {
            // Strips the PEM armour lines and all whitespace so only the base64 body remains; the
            // read is capped at 8192 bytes.
            String pem = new String(readLimited(getAssets().open("server-public-key.pem"), 8192), StandardCharsets.UTF_8)
                    .replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
            byte[] der = Base64.getDecoder().decode(pem);
            // Any other length fails here, and the catch below turns it into the reinstall
            // message.
            if (der.length != 44) throw new IllegalStateException("客户端校验公钥无效");
            // the raw 32-byte key follows the 12-byte SubjectPublicKeyInfo header
            byte[] rawKey = new byte[32]; System.arraycopy(der, 12, rawKey, 0, 32);
            signatureVerifier = new WebMessageAdapter(4, rawKey);
        } catch (Exception error) {
            // Returning early leaves updater and webView null, which is why later lifecycle
            // methods null-check them.
            showError("客户端文件不完整，请重新下载官方 APK"); return;
        }
        updater = new UpdateManager(this);
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.rgb(245, 247, 251)); setContentView(rootLayout);
        rootLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this));
        // Without message-listener support the page cannot reach native code, so startup stops
        // with an update message.
        if (!NetUtils.isFeatureEnabled("WEB_MESSAGE_LISTENER")) {
            showError("请先更新 Android System WebView 或 Chrome，再打开速克远程。"); return;
        }
        PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
        // getCurrentWebViewPackage can return null; the fallback asks the update service
        // reflectively, and any failure leaves the package null.
        if (webViewPackage == null) try {
            String packageName = (String) Class.forName("android.webkit.WebViewUpdateService")
                    .getMethod("getCurrentWebViewPackageName").invoke(null);
            if (packageName != null) webViewPackage = getPackageManager().getPackageInfo(packageName, 0);
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException
                | PackageManager.NameNotFoundException ignored) {}
        try {
            // The major version is the text before the first dot, e.g. "119.0.6045" gives 119 and
            // is rejected while "120.0.1" passes; a null or non-numeric versionName throws and
            // reaches the catch.
            if (webViewPackage == null || Integer.parseInt(webViewPackage.versionName.split("\\.")[0]) < 120) {
                showError("请将 Android System WebView 或 Chrome 更新至 120 或更高版本，再打开速克远程。"); return;
            }
        } catch (Exception ignored) { showError("无法识别 Android System WebView，请更新后重试。"); return; }
        // Renderer priority stays important even while the view is not visible, because the waive
        // flag is false.
        webView = new WebView(this); webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false); rootLayout.addView(this.webView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); WebView.setWebContentsDebuggingEnabled(false); WebSettings web = this.webView.getSettings();
        // JavaScript and DOM storage serve the bundled UI, while file and content URLs stay off
        // and mixed content is blocked.
        web.setJavaScriptEnabled(true); web.setDomStorageEnabled(true); web.setAllowFileAccess(false); web.setAllowContentAccess(false);
        web.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); web.setMediaPlaybackRequiresUserGesture(false);
        // Multiple windows are supported, but script cannot open them without a user action.
        web.setSupportMultipleWindows(true); web.setJavaScriptCanOpenWindowsAutomatically(false);
        web.setSafeBrowsingEnabled(true);
        java.util.List<MessageSource> sources = new java.util.ArrayList<>();
        // The asset source gets its own CredentialVault, separate from the vault field.
        WebMessageAdapter assetSource = new WebMessageAdapter(); assetSource.proxy = new CredentialVault(this);

        sources.add(new MessageSource(assetSource));
        java.util.List<AssetPathRule> rules = new java.util.ArrayList<>();
        // Each message source becomes one path rule; with a single source here, the registry holds
        // one rule.
        for (MessageSource source : sources) rules.add(new AssetPathRule(source.adapter));
        AssetRegistry assets = new AssetRegistry(rules);
        this.webView.setWebViewClient(new AssetWebViewClient(assets)); this.webView.setWebChromeClient(new PermissionChromeClient(this));
        java.util.Set<String> origins = new java.util.HashSet<>(); origins.add(LOCAL_ORIGIN);
        addWebMessageListener(this.webView, origins, new StatsCallback(this));
        this.webView.loadUrl(LOCAL_ORIGIN + "/assets/ui/index.html");
        // Failures are swallowed; onDestroy checks both fields and also tolerates an unregister
        // failure.
        try { connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            networkCallback = new NetworkMonitor(this); connectivityManager.registerDefaultNetworkCallback(networkCallback); } catch (Exception ignored) {}
    }

    /**
     * resumed is set before the "foreground" event, so the page can use clipboard commands as soon
     * as it hears it.
     */
    @Override public final void onResume() { super.onResume(); resumed = true; applySystemUiMode(); dispatchNativeEvent("foreground"); }
    /**
     * resumed is cleared before "release" is sent, so commands arriving while pausing are refused.
     */
    @Override public final void onPause() { resumed = false; dispatchNativeEvent("release"); super.onPause(); }
    /**
     * Reapplying on focus gain puts the bar state back in line with remoteActive after another
     * window held focus.
     */
    @Override public final void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) applySystemUiMode(); }

    /**
     * While remoteActive, content extends into the cutout (ALWAYS on R and later, SHORT_EDGES on P
     * and Q) and system bars are hidden; otherwise the default cutout mode is used and the bars
     * are shown. Before R, the legacy flags are set, or cleared with 0.
     */
    public final void applySystemUiMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            DisplayCutoutHelper.setCutoutMode(params, remoteActive ?
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT);
            getWindow().setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.disableDecorFit(getWindow());
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) { if (remoteActive) { WindowInsetsHelper.setSwipeBarsBehavior(controller); controller.hide(WindowInsets.Type.systemBars()); }
                else controller.show(WindowInsets.Type.systemBars()); }
        } else getWindow().getDecorView().setSystemUiVisibility(remoteActive ?
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
        // Requests new insets so the insets padding listener recomputes padding for the new bar
        // state.
        if (rootLayout != null) rootLayout.requestApplyInsets();
    }
    public final void dispatchNativeEvent(String name) {
        // JSONObject.quote turns the name into a quoted JS string, e.g. "foreground" becomes
        // detail:"foreground", so quotes in the name cannot end the script.
        if (webView != null) webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('dorlezo-native',{detail:"+JSONObject.quote(name)+"}));", null);
    }

    /**
     * Registers the "DorleZoNative" object through the support-library boundary interface of the
     * WebView provider and throws when the feature is missing.
     */
    private static void addWebMessageListener(WebView owner, java.util.Set<String> origins, StatsCallback callback) {
        if (!WebViewFeatures.WEB_MESSAGE_LISTENER.isSupported())
            throw new UnsupportedOperationException("This method is not supported by the current version of the framework"
                    + " and the current WebView APK");
        WebViewProviderAdapter adapter;
        // one adapter per WebView is cached when supported
        if (WebViewFeatures.GET_WEB_VIEW_RENDERER.isSupported() && WebViewAdapterCache.enabled) {
            // A WeakHashMap keyed by the WebView, so an entry goes away once its WebView is
            // collected.
            WeakHashMap cache = WebViewAdapterCache.adapters;
            adapter = (WebViewProviderAdapter) cache.get(owner);
            if (adapter == null) {
                adapter = new WebViewProviderAdapter(ProviderFactoryHolder.factory.createWebView(owner));
                cache.put(owner, adapter);
            }
        } else adapter = new WebViewProviderAdapter(ProviderFactoryHolder.factory.createWebView(owner));
        String[] allowedOrigins = origins.toArray(new String[0]);
        WebViewProviderBoundaryInterface provider = adapter.provider;
        provider.addWebMessageListener("DorleZoNative", allowedOrigins,
                new ReflectiveInvocationHandler(new WebMessageAdapter(callback)));
    }

    public final void showError(String message) {
        TextView view = new TextView(this); view.setText("速克远程\n\n" + message); view.setTextSize(18); view.setPadding(32, 64, 32, 32); setContentView(view);
    }

    /**
     * id must not be null. A session awaiting a decision is answered as declined, and the service
     * user is notified only when the ended id is the service's current session.
     */
    public final void onSessionEnded(String id) {
        if (id.equals(pendingSessionId)) respondPending("user-declined", false);
        HostService service = HostService.instance; if (service != null && id.equals(service.sessionId)) service.notifyUser("协助已结束");
    }

    public final void respondPending(String code, boolean accepted) {
        // Peer and id are captured before the fields are cleared, so a second call finds nothing
        // pending and sends no second reply.
        ReplyProxyPeer peer = pendingDecision; String id = pendingMessageId;
        pendingSessionId = ""; pendingDecision = null; pendingMessageId = "";
        if (activeDialog != null) { activeDialog.dismiss(); activeDialog = null; }
        if (peer != null) {
            HostService service = HostService.instance;
            JSONObject payload;
            // Builds e.g. {"accepted":false,"code":"user-declined"}; if a put fails, the reply
            // still goes out with whatever fields were set.
            try { payload = new JSONObject().put("accepted", accepted); } catch (Exception ignored) { payload = new JSONObject(); }
            try { payload.put("code", code); } catch (Exception ignored) {}
            postResult(peer, payload, id, null);
        }
    }
    public final JSONObject deviceIdentity() throws NoSuchAlgorithmException, JSONException {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Stable only for exactly 16 hex characters that are not the single excluded value;
        // otherwise the fingerprint is JSON null.
        boolean stable = androidId != null && androidId.matches("[0-9a-fA-F]{16}") && !androidId.equals("9774d56d682e549c");
        return new JSONObject().put("stable", stable)
                .put("fingerprint", stable ? sha256Hex("dorlezo-android:v1:" + androidId) : JSONObject.NULL)
                .put("source", "Android 应用专属设备标识")
                .put("inventory", new JSONObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                        .put("os", "Android").put("osVersion", Build.VERSION.RELEASE).put("architecture", Build.SUPPORTED_ABIS[0]));
    }
    public static String sha256Hex(String value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        // %02x with a byte argument prints two lowercase hex digits even for negative bytes,
        // giving 64 characters in all; Locale.ROOT keeps ASCII digits.
        for (byte item : digest) out.append(String.format(java.util.Locale.ROOT, "%02x", item));
        return out.toString();
    }
    public final void postResult(ReplyProxyPeer peer, Object value, String id, String error) {
        // Replies are dropped once the activity is finishing or destroyed; otherwise
        // HostCommandTask runs on the UI thread.
        if (!isFinishing() && !isDestroyed()) runOnUiThread(new HostCommandTask(peer, value, id, error));
    }
    public final long syncServerTime() throws IOException, JSONException {
        // the last verified server time is reused for five minutes
        long now = SystemClock.elapsedRealtime(); if (lastSyncElapsed > 0 && now - lastSyncElapsed < 300000) return serverTimeOffset + (now - lastSyncElapsed);
        // 18 random bytes encode to 24 base64url characters with no padding, ready for the query
        // string.
        byte[] nonceBytes = new byte[18]; new SecureRandom().nextBytes(nonceBytes);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);
        long start = SystemClock.elapsedRealtime();
        JSONObject response = new JSONObject(signatureVerifier.verifySignedToken(fetchJson("https://service.example:2443/time?nonce=" + nonce).getString("signed")));
        long delay = SystemClock.elapsedRealtime() - start;
        // The verified body must be a time message echoing this nonce, and the round trip must
        // take at most 10 seconds, or the reply is rejected.
        if (!"time".equals(response.optString("type")) || !nonce.equals(response.optString("nonce")) || delay > 10000)
            throw new IllegalStateException("服务器时间校验失败");
        // Half the round trip is added as the one-way estimate, e.g. serverTime 1,000,000 with a
        // 400 ms delay gives 1,000,200.
        serverTimeOffset = response.getLong("serverTime") + delay / 2; lastSyncElapsed = SystemClock.elapsedRealtime();
        return serverTimeOffset;
    }
    /**
     * Returns true for actions or the clipboard text for clipboardRead; unknown commands and
     * failed checks throw, and the messages are shown to the user.
     */
    public final Object handleCommand(String command, JSONObject request) throws JSONException {
        switch (command) {
            case "remoteView":
                remoteActive = request.optBoolean("active");
                // Active with no orientation means landscape; inactive always means auto. E.g.
                // {"active":true,"orientation":"portrait"} gives sensor portrait, and any
                // unrecognised value gives full sensor.
                String mode = remoteActive ? request.optString("orientation", "landscape") : "auto";
                setRequestedOrientation("landscape".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : "portrait".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                applySystemUiMode(); return true;
            case "sessionActivity":
                sessionActive = request.optBoolean("active");
                if (!sessionActive) audioGranted=false;
                // The screen stays on only while a session is active.
                if (sessionActive) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return true;
            case "openAccessibility":
                new AlertDialog.Builder(this).setTitle("允许远程触控")
                        .setMessage("启用“速克远程 · 远程触控”后，对方才能在你接受并确认共享的本次协助中点击、拖动和输入文字。你可以随时在此系统设置中关闭。仅查看屏幕无需此权限。\n\n如果显示“受限设置”，请先打开应用权限设置，在右上角菜单允许受限设置，再回到这里开启。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("前往系统设置", new DialogClickListener(this, 1)).show();
                // On Android 13 and later, notification permission is also requested if missing;
                // its result is not matched in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},NOTIFICATION_REQUEST);
                return true;
            case "openBatterySettings":
                // If the battery-optimisation screen cannot open, the app details screen is opened
                // instead.
                try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
                catch (Exception ignored) { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()))); }
                return true;
            case "openAppSettings":
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                return true;
            case "openDownload":
                String url = request.optString("url", "https://service.example/");
                // Only the site root or a versioned universal APK path passes, e.g.
                // ".../downloads/DorleZo-1.2.3-android-universal.apk"; a missing url defaults to
                // the root.
                if (!url.matches("https://service\\.example/(?:|downloads/DorleZo-[0-9.]+-android-universal\\.apk)"))
                    throw new IllegalArgumentException("下载地址无效");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); return true;
            case "clipboardRead":
                if (!resumed) throw new IllegalStateException("请在安卓前台粘贴邀请");
                ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
                // An empty or missing clip reads as "", and text beyond 8192 characters is
                // rejected.
                String clipboard = clip == null || clip.getItemCount() == 0 ? "" : String.valueOf(clip.getItemAt(0).coerceToText(this));
                if (clipboard.length() > 8192) throw new IllegalArgumentException("邀请信息过长"); return clipboard;
            case "clipboardWrite":
                if (!resumed) throw new IllegalStateException("请在安卓前台复制");
                String text = request.getString("text");
                if (text.length() > 65536) throw new IllegalArgumentException("文字过长");
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("速克远程", text)); return true;
            // Same mapping as remoteView, but remoteActive and the system bars are left unchanged.
            case "orientation": String value = request.optString("mode");
                setRequestedOrientation("landscape".equals(value) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                        "portrait".equals(value) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                return true;
            default: throw new IllegalArgumentException("不支持此操作");
        }
    }
    @Override public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request codes 186 and 187 belong to the updater. 187 equals PERMISSION_REQUEST, but
        // activity results and permission results arrive through separate callbacks.
        if (updater != null && (request == 186 || request == 187)) {
            if (request == 186) {
                // Install permission granted resumes the install after 250 ms; otherwise the ready
                // state invites the user to grant it again. The version is "" when no manifest is
                // loaded.
                if (updater.activity.getPackageManager().canRequestPackageInstalls())
                    new Handler(Looper.getMainLooper()).postDelayed(new UpdateTask(updater, 1), 250);
                else updater.publishState("ready","尚未授予安装权限；点击继续安装可重新授权",0,0,updater.manifest!=null?updater.manifest.optString("version"):"");
            } else updater.publishState("ready",result == RESULT_OK ? "安装完成，重新打开后将清理旧安装包" : "安装尚未完成，可点击继续安装",0,0,updater.manifest!=null?updater.manifest.optString("version"):"");
            return;
        }
        if (request == 183) {
            // The pending permission session is consumed either way; a result for a session no
            // longer pending gets no reply.
            String previousSession = pendingPermissionSession; pendingPermissionSession = "";
            if (!pendingSessionId.isEmpty() && pendingSessionId.equals(previousSession))
                if (result == RESULT_OK && data != null && SystemClock.elapsedRealtime()<=permissionDeadline) {
                    String id = pendingSessionId;
                    startForegroundService(new Intent(this, HostService.class).putExtra("sessionId", id).putExtra("permission", data));
                    new Handler(Looper.getMainLooper()).postDelayed(new PermissionRetry(this, id, 0), 100);
                } else respondPending("host-permission-denied", false);
        }
    }
    @Override public final void onBackPressed() {
        // During an active session, Back asks for confirmation instead of leaving.
        if (sessionActive) {
            new AlertDialog.Builder(this).setTitle("结束远程协助？").setMessage("结束后返回设备列表。")
                    .setNegativeButton("继续协助", null).setPositiveButton("结束", new DialogClickListener(this, 0)).show();
        } else super.onBackPressed();
    }
    @Override public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration); HostService service = HostService.instance;
        // The cleanup task is queued on the service's own worker, and only while the service is
        // running.
        if (service != null && !service.stopped) service.worker.execute(new CleanupTask(service, 2));
    }
    @Override public final void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request==PERMISSION_REQUEST && pendingPermissionRequest!=null) {
            ReplyProxyPeer peer=pendingPermissionRequest; String id=pendingRequestId;
            pendingPermissionRequest=null; pendingRequestId="";
            // The grant counts only if the activity is still resumed and a session is active, e.g.
            // granted while paused yields false plus the microphone error.
            audioGranted=grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED&&resumed&&sessionActive;
            postResult(peer, audioGranted, id, audioGranted?null:"未允许话筒权限，语音未开启");
        }
    }
    @Override public final void onDestroy() {
        // The updater is flagged cancelled first, then its connection is dropped and its executor
        // interrupted.
        if (updater != null) { updater.cancelled = true; if (updater.connection != null) updater.connection.disconnect(); updater.executor.shutdownNow(); }
        // Nulling the static channel stops HostService holding this activity's consumer after
        // destroy.
        if (webBridge != null) webBridge.close(); HostService.eventChannel = null; HostService service = HostService.instance; if (service != null) service.notifyUser("客户端已关闭，屏幕共享已结束");
        if (connectivityManager!=null&&networkCallback!=null) try {connectivityManager.unregisterNetworkCallback(networkCallback);} catch (Exception ignored) {}
        // The WebView is detached from the layout before destroy; shutdownNow interrupts any task
        // still on the worker.
        if (webView != null) { rootLayout.removeView(webView); webView.destroy(); webView = null; } worker.shutdownNow(); super.onDestroy();
    }

    public static JSONObject fetchJson(String value) throws IOException, JSONException {
        // Only https URLs are accepted; anything else throws before a connection opens.
        URL url = new URL(value); if (!"https".equals(url.getProtocol())) throw new IllegalArgumentException("连接地址无效"); HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Eight-second connect and read limits; redirects are not followed, so a 3xx fails the 200
        // check.
        connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IllegalStateException("无法连接服务器，请检查网络后重试");
            // The body is capped at 16384 bytes, and the connection is disconnected in every case.
            return new JSONObject(new String(readLimited(connection.getInputStream(), 16384), StandardCharsets.UTF_8));
        } finally { connection.disconnect(); }
    }
    /**
     * Closes the input in every case and allows exactly max bytes. E.g. with max 8192, a 9000-byte
     * stream throws on the read that would pass 8192, before those bytes are written.
     */
    public static byte[] readLimited(InputStream input, int max) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] chunk = new byte[8192]; int read;
            while ((read = source.read(chunk)) != -1) { if (output.size() + read > max) throw new IllegalStateException("服务器响应过大"); output.write(chunk, 0, read); }
            return output.toByteArray(); }
    }
}
