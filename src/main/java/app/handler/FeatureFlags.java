/*
 * Builds the feature set once, at class initialization, from the provider factory's reported
 * features.
 */
package app.handler;

import java.util.Arrays;
import java.util.HashSet;

public abstract class FeatureFlags {
    public static final HashSet features =
            new HashSet(Arrays.asList(ProviderFactoryHolder.factory.getFeatures()));
}
