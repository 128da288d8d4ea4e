package android.content.pm.stub;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the device's package parser: getPackageArchiveInfo reads an APK's binary manifest
 * (package, version code and name, min SDK) and the certificate its verified JAR signature names,
 * and hands them on as a PackageInfo. An unsigned or unreadable APK gives null.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchivePackageParser extends ShadowApplicationPackageManager {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        try (JarFile apk = new JarFile(archiveFilePath, true)) {
            JarEntry manifest = apk.getJarEntry("AndroidManifest.xml");
            byte[] bytes;
            try (InputStream input = apk.getInputStream(manifest)) { bytes = input.readAllBytes(); }
            Certificate[] signers = manifest.getCertificates();
            if (signers == null || signers.length == 0) return null;
            Object block = Class.forName("android.content.res.XmlBlock").getDeclaredConstructor(byte[].class).newInstance((Object) bytes);
            java.lang.reflect.Method newParser = block.getClass().getDeclaredMethod("newParser");
            newParser.setAccessible(true);
            XmlResourceParser parser = (XmlResourceParser) newParser.invoke(block);
            PackageInfo info = new PackageInfo();
            info.applicationInfo = new ApplicationInfo();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("manifest".equals(parser.getName())) {
                    info.packageName = info.applicationInfo.packageName = parser.getAttributeValue(null, "package");
                    info.setLongVersionCode(parser.getAttributeIntValue(ANDROID, "versionCode", 0));
                    info.versionName = parser.getAttributeValue(ANDROID, "versionName");
                } else if ("uses-sdk".equals(parser.getName())) {
                    info.applicationInfo.minSdkVersion = parser.getAttributeIntValue(ANDROID, "minSdkVersion", 1);
                }
            }
            info.signatures = new Signature[] {new Signature(signers[0].getEncoded())};
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
