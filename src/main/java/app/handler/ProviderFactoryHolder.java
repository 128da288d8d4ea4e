package app.handler;

import app.proxy.NetUtils;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * The one provider factory, loaded from the WebView's class loader. A WebView without the support
 * library glue gets a factory that lists no features.
 */
public abstract class ProviderFactoryHolder {
    public static final ProviderFactory factory = load();

    private static ProviderFactory load() {
        InvocationHandler handler;
        try {
            handler = NetUtils.loadProviderFactoryHandler();
        } catch (Exception | LinkageError missing) {
            handler = (proxy, method, args) -> {
                if ("getSupportedFeatures".equals(method.getName())) return new String[0];
                throw new UnsupportedOperationException("This method is not supported by the current WebView APK");
            };
        }
        return new WebMessageAdapter(NetUtils.newProxy(WebViewProviderFactoryBoundaryInterface.class, handler));
    }
}
