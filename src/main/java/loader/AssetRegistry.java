package loader;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.List;

public final class AssetRegistry {
    public final List<AssetPathRule> rules;

    public AssetRegistry(List<AssetPathRule> rules) {
        this.rules = rules;
    }

    /**
     * The first rule that answers wins; null leaves the request to the WebView.
     */
    public WebResourceResponse handle(Uri url) {
        for (AssetPathRule rule : rules) {
            WebResourceResponse response = rule.handle(url);
            if (response != null) return response;
        }
        return null;
    }
}
