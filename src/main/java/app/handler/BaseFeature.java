package app.handler;

import android.os.Build;

/**
 * Kind 1 is also in the framework from API 29; every other kind is supported only when the WebView
 * lists the key.
 */
public class BaseFeature extends Feature {
    public final int kind;

    public BaseFeature(int kind, String name, String key) {
        super(name, key);
        this.kind = kind;
    }

    @Override
    public boolean isSupported() {
        return kind == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || isEnabled();
    }
}
