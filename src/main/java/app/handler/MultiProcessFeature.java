/*
 * Decides by variant whether multi-process or multi-profile support is enabled: variant 0 checks
 * multi-process, and any other value checks multi-profile together with the base check.
 */
package app.handler;

import app.proxy.NetUtils;

public final class MultiProcessFeature extends BaseFeature {
    public final int variant;

    public MultiProcessFeature(int variant, String name, String key) {
        super(2, name, key);
        this.variant = variant;
    }

    @Override
    public final boolean isEnabled() {
        switch (this.variant) {
            case 0:
                boolean enabled = false;
                // WebViewFeatures.MULTI_PROCESS is required only after both the base check and the
                // MULTI_PROCESS flag pass; when it is off this throws. When it is on, the
                // provider's statics decide whether multi-process is actually in use.
                if (super.isEnabled() && NetUtils.isFeatureEnabled("MULTI_PROCESS")) {
                    if (!WebViewFeatures.MULTI_PROCESS.isEnabled()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    enabled = ProviderFactoryHolder.factory.getStatics().isMultiProcessEnabled();
                }
                return enabled;
            default:
                return NetUtils.isFeatureEnabled("MULTI_PROFILE") && super.isEnabled();
        }
    }
}
