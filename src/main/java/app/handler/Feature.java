/*
 * Base for named feature flags. Each instance adds itself to a static set when constructed, and
 * isEnabled checks its key against the feature list that FeatureFlags loads from the provider
 * factory.
 */
package app.handler;

import android.os.Build;

import java.util.HashSet;

public abstract class Feature implements ConditionalFeature {
    public static final HashSet registry = new HashSet();
    public final String name;
    public final String key;

    public Feature(String name, String key) {
        this.name = name;
        this.key = key;
        registry.add(this);
    }

    public boolean isEnabled() {
        HashSet features = FeatureFlags.features;
        String featureKey = this.key;
        if (features.contains(featureKey)) {
            return true;
        }
        // Development-only flags are honoured on eng and userdebug builds.
        String buildType = Build.TYPE;
        // For a key K the development form looked up is K:dev, such as ALGORITHMIC_DARKENING:dev.
        return ("eng".equals(buildType) || "userdebug".equals(buildType)) && features.contains(featureKey + ":dev");
    }

    public abstract boolean isSupported();
}
