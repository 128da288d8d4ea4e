package app.handler;

public abstract class WebViewProviderFactory {
    public static final ProviderFactory provider = ProviderFactoryHolder.factory;
}
