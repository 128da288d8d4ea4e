package app.handler;

/**
 * What the feature registry holds: one WebView feature by its name.
 */
public interface FeatureSpec {
}
