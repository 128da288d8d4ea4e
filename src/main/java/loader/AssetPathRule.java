package loader;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import app.handler.CredentialVault;
import app.handler.WebMessageAdapter;

import java.io.IOException;

/**
 * Serves https://appassets.androidplatform.net/assets/PATH from the app's assets. The adapter's
 * proxy is the CredentialVault whose activity opens the asset.
 */
public final class AssetPathRule {
    public static final String HOST = "appassets.androidplatform.net";
    public static final String PREFIX = "/assets/";
    public final WebMessageAdapter adapter;

    public AssetPathRule(WebMessageAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns null for another scheme, host or path, and an empty 404 for a missing asset.
     */
    public WebResourceResponse handle(Uri url) {
        String path = url.getPath();
        if (!"https".equals(url.getScheme()) || !HOST.equals(url.getAuthority()) || path == null || !path.startsWith(PREFIX))
            return null;
        String asset = path.substring(PREFIX.length());
        try {
            return new WebResourceResponse(CredentialVault.guessMimeType(asset), null,
                    ((CredentialVault) adapter.proxy).activity.getAssets().open(asset));
        } catch (IOException missing) {
            return new WebResourceResponse(null, null, 404, "Not Found", null, null);
        }
    }
}
