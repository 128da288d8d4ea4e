/*
 * Static helpers for networking, updates and WebView: big-endian int packing, dynamic proxy
 * creation, update-file handling, HTTP method and close-code checks, query encoding, line-wrapped
 * Base64, 30-bit limb arithmetic, hex SHA-256 digests, and WebView feature and provider lookup.
 * The only shared state is a constant pattern, so the static helpers can be called in any order.
 * deleteStaleFiles filters a directory through isUpdateFile, sha256File formats through toHex, and
 * toQueryString escapes each part with urlEncode. sha256File yields 64 lower-case hex digits, the
 * form validateUpdateManifest accepts for digests. verifyHostnames is the only instance method,
 * and subclasses must provide it.
 */
package app.proxy;

import android.os.Build;
import android.webkit.WebView;

import app.codec.Base64Alphabet;
import app.handler.BaseFeature;
import app.handler.Feature;
import app.handler.FeatureSpec;
import app.handler.WebViewFeatures;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;

public abstract class NetUtils {

    /**
     * Reads four bytes starting at pos as one int, most significant byte first, so {0x12, 0x34,
     * 0x56, 0x78} gives 0x12345678. The first byte needs no mask because the shift by 24 pushes
     * its sign-extension bits out of the int.
     */
    public static int readIntBigEndian(int pos, byte[] code) {
        int b1 = (code[pos] << 24);
        int b2 = ((code[pos + 1] & 0xff) << 16);
        int b3 = ((code[pos + 2] & 0xff) << 8);
        int b4 = (code[pos + 3] & 0xff);   // Convert trailing (unsigned) byte to an int.
        return b1 | b2 | b3 | b4;
    }

    /**
     * Inverse of readIntBigEndian: stores value in out[pos] to out[pos + 3], top byte first, and
     * each cast keeps only the low eight bits of its shift.
     */
    public static void writeIntBigEndian(int value, int pos, byte[] out) {
        out[pos++] = (byte) (value >>> 24);
        out[pos++] = (byte) (value >>> 16);
        out[pos++] = (byte) (value >>> 8);
        out[pos] = (byte) value;
    }

    /**
     * Writes eight bytes, the high 32 bits at pos and the low 32 bits at pos + 4, so out needs
     * room up to pos + 7.
     */
    public static void writeLongBigEndian(long value, int pos, byte[] out) {
        writeIntBigEndian((int) (value >>> 32),pos,out);
        writeIntBigEndian((int) (value),pos+4,out);
    }

    /**
     * Returns a proxy that implements cl, is defined in NetUtils' class loader and sends every
     * call to handler; a null handler yields null. cl must be an interface, or
     * Proxy.newProxyInstance throws IllegalArgumentException.
     */
    public static Object newProxy(Class cl, InvocationHandler handler) {
        if (handler == null){
            return null;
        }
        return cl.cast(
                Proxy.newProxyInstance(NetUtils.class.getClassLoader(), new Class[]{cl}, handler));
    }

    /**
     * Matches the fixed prefix, then a version of one to ten digits with no leading zero, then an
     * .apk or .part extension; the digit limit keeps the parsed version inside a long.
     */
    protected static final String MANIFEST_UPDATE_FILE_PATTERN = "DorleZo-[1-9][0-9]{0,9}\\.(apk|part)";

    static public boolean isUpdateFile(File updateDirectory, File file)
            throws IOException {
        // The name test runs first, so non-matching names never touch the file system. A matching
        // file is accepted only if it is a regular file whose canonical parent is the canonical
        // update directory, which rejects names that resolve elsewhere through links or relative
        // parts. Canonicalisation can throw IOException.
        return file.getName().matches(MANIFEST_UPDATE_FILE_PATTERN)
                && file.getCanonicalFile().getParentFile()
                .equals(updateDirectory.getCanonicalFile())
                && file.isFile();
    }

    public static void validateUpdateManifest(String name, String version, long versionCode, long expectedSize,
                                                  String expectedSha256, String sha256, int minAndroidSdk, int currentSdk, String apkUrl) {
        // Rejects the manifest with IllegalArgumentException if any of these fail. The name must
        // equal the fixed release name. version must be three dot-separated groups of one to three
        // digits, such as 2.10.3. versionCode must fit a positive int. expectedSize must lie
        // between 1 and 134217728 bytes (128 MiB). Both digests must be 64 lower-case hex digits.
        if (!"dorlezo-android-release".equals(name)
                || !version.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")
                || versionCode <= 0 || versionCode > Integer.MAX_VALUE
                || expectedSize <= 0 || expectedSize > 128 * 1024 * 1024
                || !expectedSha256.matches("[a-f0-9]{64}")
                || !sha256.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("安卓更新清单校验失败");
        }

        // The download URL must match the one built from version character for character, so any
        // other host, path or casing is refused.
        final String expectedUrl = "https://updates.example/downloads/DorleZo-" + version + "-android-universal.apk";
        if (!apkUrl.equals(expectedUrl)) {
            throw new IllegalArgumentException("安卓更新下载地址校验失败");
        }
        // minAndroidSdk must be at least 26 and no higher than currentSdk, so an update that needs
        // a newer system than the running one is refused.
        if (minAndroidSdk < 26 || minAndroidSdk > currentSdk) {
            throw new IllegalArgumentException("新版不支持此 Android 系统版本");
        }
    }

    /**
     * Deletes update files whose version is at most maximumVersionCodeToDelete, and partial
     * downloads of any version that were last modified more than 24 hours (86,400,000 ms) before
     * currentTime. currentTime must use the same millisecond clock as File.lastModified. With a
     * maximum of 40, a file ending -40.apk is deleted, -41.apk is kept, and -41.part modified 25
     * hours ago is deleted.
     */
    public static void deleteStaleFiles(File updateDirectory,
                                           long maximumVersionCodeToDelete,
                                           long currentTime) {
        final File[] existing = updateDirectory.listFiles();
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // deleted.
        if (existing == null) return;
        for (final File file : existing) {
            try {
                if (!isUpdateFile(updateDirectory, file)) continue;
                // Takes the digits between the prefix and the last dot, for example 41 from a name
                // ending in -41.part; the pattern check above ensures they parse.
                final long version = Long.parseLong(file.getName().substring(
                        "DorleZo-".length(), file.getName().lastIndexOf('.')));
                // Keep newer versions unless they are partial downloads older than a day.
                if (version > maximumVersionCodeToDelete
                        && !(file.getName().endsWith(".part")
                        && currentTime - file.lastModified() > 24 * 60 * 60 * 1000)) {  continue; }
                // noinspection ResultOfMethodCallIgnored
                file.delete();
            } catch (Exception ignored) {} // Expected sometimes (skip unknown files).
        }
    }


    /**
     * The test is case-sensitive: only exactly "GET" and "HEAD" return false, so "get" counts as
     * able to carry a body.
     */
    public static boolean canHaveBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }

    /** Returns an error message if {@code code} is not a valid close code, otherwise null. */
    public static String checkCloseCode(int code) {
        // Codes outside 1000 to 4999 get the range message. Inside that range, 1004 to 1006 and
        // 1012 to 2999 are reserved, so 1005 and 2000 are refused while 1000, 1011 and 3000 return
        // null.
        if (code < 1000 || code >= 5000) {
            return "Code must be in range [1000,5000): " + code;
        }
        return code >= 1004 && code <= 1006 || code >= 1012 && code <= 2999 ? "Code " + code
                + " is reserved and may not be used." : null;
    }

    /**
     * Joins escaped key=value pairs with & in the map's iteration order, so an empty map gives an
     * empty string. A key or value that is not a String fails its cast with ClassCastException.
     */
    public static String toQueryString(Map paramsMap) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : ((Map<String, String>) paramsMap).entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(urlEncode(entry.getKey()))
                    .append("=")
                    .append(urlEncode(entry.getValue()));
        }
        return builder.toString();
    }

    public static String urlEncode(String str) {
        try {
            // URLEncoder produces form encoding, where a space becomes + and a literal plus is
            // already %2B, so replacing + with %20 affects only spaces. The remaining replacements
            // leave ! ' ( ) and ~ unescaped, so "a b(1)" becomes "a%20b(1)".
            return URLEncoder.encode(str, "UTF-8").replace("+", "%20")
                    .replace("%21", "!").replace("%27", "'").replace("%28", "(")
                    .replace("%29", ")").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to occur.
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes {@code input} as Base64, with a line break after every 76 characters and at the end.
     */
    public static byte[] encodeBase64(byte[] input) {
        int length = input.length;
        byte[] alphabet = Base64Alphabet.ENCODE_TABLE;
        // Four output characters for each started group of three bytes; for example, 58 bytes give
        // 19 * 4 + 4 = 80.
        int encodedLength = length / 3 * 4;
        if (length % 3 > 0) {
            encodedLength += 4;
        }
        // Adds one line break for each started block of 57 input bytes, which is 19 groups or 76
        // characters. For 58 bytes that is 2 breaks, 82 bytes in all; empty input gives an empty
        // array.
        byte[] output = new byte[length > 0 ? encodedLength + ((length - 1) / 57 + 1) : encodedLength];
        int in = 0;
        int out = 0;
        int groupsLeft = 19;
        while (in + 3 <= length) {
            int bits = (input[in] & 0xff) << 16 | (input[in + 1] & 0xff) << 8 | input[in + 2] & 0xff;
            output[out] = alphabet[bits >> 18 & 0x3f];
            output[out + 1] = alphabet[bits >> 12 & 0x3f];
            output[out + 2] = alphabet[bits >> 6 & 0x3f];
            output[out + 3] = alphabet[bits & 0x3f];
            out += 4;
            // A full 76-character line ends with a break here; for exactly 57 bytes this is also
            // the final break.
            if (--groupsLeft == 0) {
                output[out++] = '\n';
                groupsLeft = 19;
            }
            in += 3;
        }
        // One leftover byte gives 8 bits, which are shifted left by 4 to fill two 6-bit
        // characters, followed by == padding and the closing break.
        if (in == length - 1) {
            int bits = (input[in] & 0xff) << 4;
            output[out] = alphabet[bits >> 6 & 0x3f];
            output[out + 1] = alphabet[bits & 0x3f];
            output[out + 2] = '=';
            output[out + 3] = '=';
            output[out + 4] = '\n';
            return output;
        }
        // Two leftover bytes give 16 bits, which are shifted left by 2 to fill three characters,
        // followed by one = and the break.
        if (in == length - 2) {
            int bits = (input[in] & 0xff) << 10 | (input[in + 1] & 0xff) << 2;
            output[out] = alphabet[bits >> 12 & 0x3f];
            output[out + 1] = alphabet[bits >> 6 & 0x3f];
            output[out + 2] = alphabet[bits & 0x3f];
            output[out + 3] = '=';
            output[out + 4] = '\n';
            return output;
        }
        // Input whose length is a multiple of three ends here; a break is added only when the last
        // line is not full, because a full line already got its break in the loop.
        if (out > 0 && groupsLeft != 19) {
            output[out] = '\n';
        }
        return output;
    }

    /**
     * Splits the lowest {@code n} bits of {@code p} into 30-bit limbs stored in {@code r}.
     */
    public static void repackBits(int n, int[] p, int[] r) {
        // p0 buffers at most 61 bits and bbit counts how many of them are valid; words of p are
        // used lowest first, and r needs one slot for each started 30 bits of n.
        int bbit = 0;
        long p0 = 0;
        int i0 = 0;
        int leg = 0;
        while (n > 0) {
            // Loads the next 32-bit word only when fewer than 30 bits, or fewer than the bits
            // still wanted, are buffered. For n = 64, r[0] gets bits 0-29 of p[0], r[1] gets bits
            // 30-31 of p[0] and bits 0-27 of p[1], and r[2] gets the last 4 bits of p[1] without
            // another load.
            if (bbit < Math.min(30, n)) {
                p0 |= (p[i0] & 0xFFFFFFFFL) << bbit;
                bbit += 32;
                i0++;
            }
            r[leg++] = (int) p0 & 0x3FFFFFFF;
            p0 >>>= 30;
            bbit -= 30;
            n -= 30;
        }
    }

    /** Adds {@code b} to {@code a} in 30-bit limbs; the top limb keeps its carry, which is returned. */
    public static int addBigInt(int n, int[] a, int[] b) {
        int sum;
        int x = 0;
        // Limbs run least significant first; each lower limb is masked to 30 bits, and the
        // arithmetic shift carries +1, or -1 for a negative sum, into the next limb. For n = 2, a
        // = {0x3FFFFFFF, 5} and b = {1, 0} leave a = {0, 6} and return 0.
        for (int i = 0; i < n - 1; i += 1) {
            sum = a[i] + b[i] + x;
            a[i] = sum & 0x3FFFFFFF;
            x = sum >> 30;
        }
        // The top limb is not masked, so it keeps the sign and any overflow; n must be at least 1.
        a[n - 1] = a[n - 1] + b[n - 1] + x;
        return a[n - 1] >> 30;
    }

    /** Negates {@code a} in 30-bit limbs; the top limb keeps its carry, which is returned. */
    public static int negateBigInt(int n, int[] a) {
        int sum;
        int x = 0;
        for (int i = 0; i < n - 1; i += 1) {
            // Subtracts each limb from zero with a borrow. For n = 2 and a = {1, 0}, the sum is
            // -1, so a[0] becomes 0x3FFFFFFF with borrow -1, a[1] becomes -1, and -1 is returned;
            // a[1] * 2^30 + a[0] is again -1.
            sum = -a[i] + x;
            a[i] = sum & 0x3FFFFFFF;
            x = sum >> 30;
        }
        a[n - 1] = x - a[n - 1];
        return a[n - 1] >> 30;
    }

    public static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte bytes:data){
            // Writes two lower-case hex digits per byte, showing negative bytes as their unsigned
            // value, so {0x0F, (byte) 0xFF} gives "0fff".
            builder.append(String.format(Locale.ROOT,"%02x",bytes));
        }
        return builder.toString();
    }

    public static String sha256File(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Streams the file through the digest in 64 KiB chunks, so the whole file is never held in
        // memory. Try-with-resources closes the stream even if a read throws.
        try(FileInputStream inputStream = new FileInputStream(file)){
            byte[] buf = new byte[64 * 1024];
            int read;
            while ((read = inputStream.read(buf)) != -1) {
                digest.update(buf, 0, read);
            }
        }
        return toHex(digest.digest());
    }


    public static boolean isFeatureEnabled(String featureName) {
        // Touches WebViewFeatures so that its static initializer has run.
        BaseFeature baseFeature = WebViewFeatures.WEB_MESSAGE_LISTENER;
        boolean isEnabled=false;
        Collection featureNames = Collections.unmodifiableSet(Feature.registry);
        // Collects every registry entry with a matching name, and more than one can match; an
        // unknown name throws RuntimeException instead of returning false.
        Set<FeatureSpec> set = new HashSet<>();
        for(FeatureSpec name : (Collection<FeatureSpec>) featureNames) {
            if(((Feature)name).name.equals(featureName)){
                set.add(name);
            }
        }
        if(set.isEmpty()){
            throw new RuntimeException("Unknown feature " + featureName);
        }
        // Returns true as soon as any matching entry reports isSupported or isEnabled; isEnabled
        // is checked only when isSupported is false.
        for (FeatureSpec obj2 : set) {

            Feature feature = (Feature)obj2;

            if(feature.isSupported()) {
                isEnabled=true;
                break;
            }

            if(feature.isEnabled()) {
                isEnabled=true;
                break;
            }
        }
        return isEnabled;
    }


    public static InvocationHandler loadProviderFactoryHandler()
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        final ClassLoader webViewProviderFactoryClassLoader;
        // From Android P onward, WebView exposes the provider's class loader directly. Earlier
        // versions call the hidden static getFactory by reflection and take the class loader of
        // the object it returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            webViewProviderFactoryClassLoader = WebView.getWebViewClassLoader();
        } else {

            Method staticFactoryMethod;
            Object staticFactory;

            try {
                staticFactoryMethod = WebView.class.getDeclaredMethod("getFactory");
                staticFactoryMethod.setAccessible(true);
                staticFactory = staticFactoryMethod.invoke(null);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                // Failures in this pre-P lookup become unchecked, while failures in the later
                // reflective steps surface as the declared checked exceptions.
                throw new RuntimeException(e);
            }

            webViewProviderFactoryClassLoader =
                    staticFactory.getClass().getClassLoader();
        }

        // Loads the support-library glue class from the provider's loader without running its
        // static initializer.
        final Class<?> supportReflectionUtilClass =
                Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil",
                        false /* initialize */,
                        webViewProviderFactoryClassLoader);
        Method factoryCreationMethod =
                supportReflectionUtilClass.getDeclaredMethod("createWebViewProviderFactory");

        // The receiver is null because the method is static; a result that is not an
        // InvocationHandler throws ClassCastException.
        return  (InvocationHandler)
                factoryCreationMethod.invoke(null /* receiver */);
    }


    /**
     * Declared without a body, so every concrete subclass must supply it.
     */
    public abstract List verifyHostnames(String publicSuffix, List hostnameSuffix)throws SSLPeerUnverifiedException;
}
