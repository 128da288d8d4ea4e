package app.handler;

/**
 * The WebView features the app asks for, registered in Feature.registry on first use.
 */
public abstract class WebViewFeatures {
    public static final BaseFeature WEB_MESSAGE_LISTENER = new BaseFeature(0, "WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER");
    public static final BaseFeature GET_WEB_VIEW_RENDERER = new BaseFeature(1, "GET_WEB_VIEW_RENDERER", "GET_WEB_VIEW_RENDERER");
    public static final BaseFeature MULTI_PROCESS = new BaseFeature(0, "MULTI_PROCESS", "MULTI_PROCESS");
    public static final BaseFeature WEB_MESSAGE_ARRAY_BUFFER = new BaseFeature(0, "WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER");
}
