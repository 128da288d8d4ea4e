/*
 * Keeps a JSON credentials object encrypted with AES-GCM under a key held in the Android keystore,
 * and stores the Base64 result in a private SharedPreferences file. saveCredentials and
 * readCredentials both get the key through getOrCreateKey, which creates it on first use and
 * returns the same keystore entry afterwards, so what one writes the other can read back. Both are
 * synchronized on the vault, so calls through one instance do not interleave. guessMimeType is a
 * separate static helper that maps a file name to a MIME type.
 */
package app.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.dorlezo.android.MainActivity;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialVault {
  private static final String PROVIDER = "AndroidKeyStore";
  private static final String KEY_ALIAS = "dorlezo.credentials.v1";
  private static final String PREFS = "vault";
  private static final String VALUE = "encrypted";
  private static final String TRANSFORM = "AES/GCM/NoPadding";
  /**
   * IV_SIZE is the IV length in bytes and TAG_SIZE is the GCM tag length in bits, so the tag adds
   * 128 / 8 = 16 bytes to every ciphertext.
   */
  private static final int IV_SIZE = 12;
  private static final int TAG_SIZE = 128;
  public final MainActivity activity;

  public CredentialVault(MainActivity owner) { activity = owner; }

  public static String guessMimeType(String path) {
    String type = URLConnection.guessContentTypeFromName(path);
    if (type == null) {
      // The extension is whatever follows the last dot anywhere in the path. A path with no dot
      // skips the table, and dir.v2/readme gives the extension v2/readme, which matches nothing.
      int dot = path.lastIndexOf('.');
      String ext = dot < 0 ? null : path.substring(dot + 1).toLowerCase();
      // Extensions are lowercased before matching, so a name ending in .PNG maps to image/png
      // whenever the platform lookup returned null.
      type = ext == null ? null : switch (ext) {
        case "apng" -> "image/apng";
        case "bmp" -> "image/bmp";
        case "css" -> "text/css";
        case "flac" -> "audio/flac";
        case "gif" -> "image/gif";
        case "htm", "html", "shtm", "shtml", "ehtml" -> "text/html";
        case "ico" -> "image/x-icon";
        case "jpg", "jpeg", "pjpeg", "pjp", "jfif" -> "image/jpeg";
        case "js", "mjs" -> "text/javascript";
        case "json" -> "application/json";
        case "m4a" -> "audio/x-m4a";
        case "m4v", "mp4" -> "video/mp4";
        case "mht", "mhtml" -> "multipart/related";
        case "mp3" -> "audio/mpeg";
        case "mpg", "mpeg" -> "video/mpeg";
        case "oga", "ogg", "opus" -> "audio/ogg";
        case "ogm", "ogv" -> "video/ogg";
        case "pdf" -> "application/pdf";
        case "png" -> "image/png";
        case "svg", "svgz" -> "image/svg+xml";
        case "tif", "tiff" -> "image/tiff";
        case "wav" -> "audio/wav";
        case "wasm" -> "application/wasm";
        case "webm" -> "video/webm";
        case "webp" -> "image/webp";
        case "woff" -> "application/font-woff";
        case "xht", "xhtm", "xhtml" -> "application/xhtml+xml";
        case "xml" -> "text/xml";
        case "gz", "tgz" -> "application/gzip";
        case "zip" -> "application/zip";
        default -> null;
      };
    }
    // A type that is still unresolved falls back to text/plain, so callers never receive null.
    return type == null ? "text/plain" : type;
  }

  public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
    KeyStore store = KeyStore.getInstance(PROVIDER);
    store.load(null);
    // Reusing the stored key means every later call returns the key that earlier data was
    // encrypted with.
    if (store.containsAlias(KEY_ALIAS)) {
      return (SecretKey) store.getKey(KEY_ALIAS, null);
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
    // A new key is a 256-bit AES key restricted to GCM without padding, for both encryption and
    // decryption, which matches TRANSFORM; generating it stores it under KEY_ALIAS.
    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return generator.generateKey();
  }

  public synchronized JSONObject readCredentials() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    SharedPreferences preferences = activity.getSharedPreferences(PREFS,
        Context.MODE_PRIVATE);
    String value = preferences.getString(VALUE, null);
    // A missing value yields an empty object, not an error, so a first run reads as having no
    // credentials.
    if (value == null) return new JSONObject();
    byte[] input = Base64.decode(value, Base64.NO_WRAP);
    // A valid record holds at least the 12-byte IV and the 16-byte tag, 28 bytes in all; anything
    // shorter cannot be decrypted and is reported as corrupt.
    if (input.length < IV_SIZE + TAG_SIZE / Byte.SIZE) {
      throw new IllegalStateException("本机凭证损坏，请重新登录");
    }
    Cipher cipher = Cipher.getInstance(TRANSFORM);
    // The first IV_SIZE bytes are the IV written by saveCredentials, and the rest is ciphertext
    // with the tag at its end. doFinal throws if the tag does not match, for example after the
    // stored value or the keystore key changed.
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
        new GCMParameterSpec(TAG_SIZE, Arrays.copyOfRange(input, 0, IV_SIZE)));
    byte[] plain = cipher.doFinal(Arrays.copyOfRange(input, IV_SIZE, input.length));
    return new JSONObject(new String(plain, StandardCharsets.UTF_8));
  }

  public synchronized void saveCredentials(JSONObject value) throws IOException,
      InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
      CertificateException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(TRANSFORM);
    // No IV is passed, so the cipher generates one, and getIV then returns it so it can be stored
    // with the data.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
    byte[] data = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
    byte[] iv = cipher.getIV();
    // Stored layout: IV followed by ciphertext and tag.
    byte[] output = new byte[iv.length + data.length];
    System.arraycopy(iv, 0, output, 0, iv.length);
    System.arraycopy(data, 0, output, iv.length, data.length);
    SharedPreferences preferences = activity.getSharedPreferences(PREFS,
        Context.MODE_PRIVATE);
    // commit writes synchronously and returns false on failure; that result becomes an exception
    // so the caller knows the credentials were not saved.
    if (!preferences.edit()
        .putString(VALUE, Base64.encodeToString(output, Base64.NO_WRAP))
        .commit()) {
      throw new IllegalStateException("无法保存本机凭证");
    }
  }
}
