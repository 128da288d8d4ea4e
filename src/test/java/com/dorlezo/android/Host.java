package com.dorlezo.android;

import android.content.pm.PackageInfo;
import android.security.keystore.stub.StubKeyStoreProvider;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as a device would give it: a WebView package of the given major version whose
 * class loader holds the engine glue stand-in, and the device keystore. Then the app starts.
 */
public final class Host {

    /** Starts the service stand-in (stubs/server) once for this JVM. */
    public static synchronized void startServer() throws Exception {
        if (System.getProperty("dorlezo.server") != null) return;
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true);
        builder.environment().put("RELEASE_FILE", "target/update/release.json");
        Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        java.io.BufferedReader output = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
        String line = output.readLine();
        if (line == null || !line.contains("ready")) throw new IllegalStateException("service stand-in: " + line);
        new Thread(() -> { try { while (output.readLine() != null) { } } catch (Exception ignored) { } }).start();
        System.setProperty("dorlezo.server", "started");
    }

    /** A token signed with the stand-in's key: base64url(payload) "." base64url(signature). */
    public static String sign(JSONObject payload) throws Exception {
        String pem = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/signing-key.pem")));
        byte[] der = java.util.Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""));
        byte[] seed = java.util.Arrays.copyOfRange(der, der.length - 32, der.length);
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String encoded = base64.encodeToString(payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        byte[] data = encoded.getBytes(java.nio.charset.StandardCharsets.US_ASCII), signature = new byte[64];
        org.bouncycastle.math.ec.rfc8032.Ed25519.sign(seed, 0, data, 0, data.length, signature, 0);
        return encoded + "." + base64.encodeToString(signature);
    }

    /** The certificate (DER) that signs the installed app and the served release. */
    public static byte[] apkSigner() {
        try (java.io.InputStream store = new java.io.FileInputStream("stubs/server/apk-signer.p12")) {
            java.security.KeyStore signer = java.security.KeyStore.getInstance("PKCS12");
            signer.load(store, "changeit".toCharArray());
            return signer.getCertificate("dorlezo").getEncoded();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public static ActivityController<MainActivity> start(String webViewVersion) {
        StubKeyStoreProvider.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webView);
        Object factory = Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {ReflectionHelpers.loadClass(Host.class.getClassLoader(), "android.webkit.WebViewFactoryProvider")},
                (proxy, method, args) -> "getWebViewClassLoader".equals(method.getName()) ? Host.class.getClassLoader() : null);
        ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", factory);
        PackageInfo app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.dorlezo.android");
        app.signingInfo = null;
        app.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(apkSigner())};
        synchronized (SupportLibReflectionUtil.replies) { SupportLibReflectionUtil.replies.clear(); }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts {id, method, args} as the page would and waits up to 10 s for the reply with that id. */
    public static JSONObject call(MainActivity activity, String id, String method, JSONObject args) throws Exception {
        post(activity, "https://appassets.androidplatform.net", true,
                new JSONObject().put("id", id).put("method", method).put("args", args == null ? new JSONObject() : args).toString());
        return await(id);
    }

    /** Waits up to 10 s for the reply with that id. */
    public static JSONObject await(String id) throws Exception {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            for (String reply : replies()) {
                JSONObject value = new JSONObject(reply);
                if (id.equals(value.optString("id"))) return value;
            }
            Thread.sleep(10);
        }
        return null;
    }

    public static void post(MainActivity activity, String origin, boolean mainFrame, String data) throws Exception {
        SupportLibReflectionUtil.post(activity.webView, "DorleZoNative", origin, mainFrame, data);
    }

    public static List<String> replies() {
        synchronized (SupportLibReflectionUtil.replies) { return new ArrayList<>(SupportLibReflectionUtil.replies); }
    }
}
