package app.remote;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import loader.AssetRegistry;

public final class AssetWebViewClient extends WebViewClient {
    public final AssetRegistry assets;

    public AssetWebViewClient(AssetRegistry assets) {
        this.assets = assets;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return assets.handle(request.getUrl());
    }
}
