/*
 * Reports algorithmic darkening as supported from API 33 onward. Below API 29, on top of the base
 * flag check, it also gates the feature on the major version of the current WebView package.
 */
package app.handler;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlgorithmicDarkeningFeature extends Feature {
    @Override
    public final boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Below API 29 the feature also needs a WebView package whose major version is at least 105.
     */
    @Override
    public final boolean isEnabled() {
        boolean enabled = super.isEnabled();
        if (enabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            enabled = false;
            PackageInfo currentWebViewPackage = WebView.getCurrentWebViewPackage();
            if (currentWebViewPackage != null) {
                String version = currentWebViewPackage.versionName;
                // The pattern is anchored at the start of the string. A versionName of
                // 105.0.5195.79 yields 105 and passes, 104.0.1 yields 104 and fails, and a name
                // with no leading digits finds no match, so the feature stays off.
                Matcher matcher = versionPattern.matcher(version);

                enabled = false;
                if (matcher.find() && Integer.parseInt(version.substring(matcher.start(), matcher.end())) >= 105) {
                    enabled = true;

                }
            }
        }
        return enabled;
    }

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
    }

    public final Pattern versionPattern = Pattern.compile("\\A\\d+");
}
