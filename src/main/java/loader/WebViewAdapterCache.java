package loader;

import java.util.WeakHashMap;

public abstract class WebViewAdapterCache {
    public static boolean enabled = true;
    public static final WeakHashMap adapters = new WeakHashMap();
}
