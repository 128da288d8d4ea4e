package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

/**
 * Stand-in for the WebView engine's support-library glue (the class that the app loads from the
 * WebView class loader). It lists the supported features, keeps each WebView's message listeners,
 * lets a host post page messages to them and records the replies the app posts back.
 */
public final class SupportLibReflectionUtil {
    public static String[] features = {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER", "MULTI_PROCESS"};
    public static final Map<WebView, Map<String, InvocationHandler>> listeners = new HashMap<>();
    public static final List<String> replies = new ArrayList<>();

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> features.clone();
            case "createWebView" -> webViewProvider((WebView) args[0]);
            case "getStatics" -> (InvocationHandler) (p, m, a) -> "isMultiProcessEnabled".equals(m.getName()) ? Boolean.FALSE : null;
            default -> null;
        };
    }

    private static InvocationHandler webViewProvider(WebView webView) {
        return (proxy, method, args) -> {
            if ("addWebMessageListener".equals(method.getName())) {
                listeners.computeIfAbsent(webView, key -> new HashMap<>()).put((String) args[0], (InvocationHandler) args[2]);
            }
            return null;
        };
    }

    /** Posts one string message from a page at origin to the named listener of webView. */
    public static void post(WebView webView, String name, String origin, boolean mainFrame, String data) throws Exception {
        InvocationHandler payload = (p, m, a) -> switch (m.getName()) {
            case "getType" -> 0;
            case "getAsString" -> data;
            default -> null;
        };
        InvocationHandler message = (p, m, a) -> switch (m.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            case "getMessagePayload" -> payload;
            default -> null;
        };
        Object[] peer = new Object[1];
        InvocationHandler replyProxy = (p, m, a) -> {
            if ("postMessage".equals(m.getName())) synchronized (replies) { replies.add((String) a[0]); }
            if ("getOrCreatePeer".equals(m.getName())) {
                if (peer[0] == null) peer[0] = ((Callable<?>) a[0]).call();
                return peer[0];
            }
            return null;
        };
        WebMessageListenerBoundaryInterface listener = (WebMessageListenerBoundaryInterface) Proxy.newProxyInstance(
                SupportLibReflectionUtil.class.getClassLoader(), new Class<?>[] {WebMessageListenerBoundaryInterface.class},
                listeners.get(webView).get(name));
        listener.onPostMessage(webView, message, Uri.parse(origin), mainFrame, replyProxy);
    }
}
