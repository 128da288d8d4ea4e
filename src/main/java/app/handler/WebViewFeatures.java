package app.handler;

/**
 * The WebView features the app asks for, registered in Feature.registry on first use.
 */
public abstract class WebViewFeatures {
    public static final BaseFeature BASE_FEATURE = new BaseFeature(0, "WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER");
    public static final BaseFeature FRAMEWORK_FEATURE = BASE_FEATURE;
    public static final BaseFeature WRAPPER_FEATURE = new BaseFeature(1, "GET_WEB_VIEW_RENDERER", "GET_WEB_VIEW_RENDERER");
    public static final BaseFeature multiProcessFeature = new BaseFeature(0, "MULTI_PROCESS", "MULTI_PROCESS");
    public static final BaseFeature payloadFeature = new BaseFeature(0, "WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER");
}
