package app.handler;

public interface ConditionalFeature extends FeatureSpec {
    boolean isSupported();

    boolean isEnabled();
}
