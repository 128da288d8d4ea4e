/*
 * Holds the in-app update state and does the network and file work behind it. checkForUpdate
 * either queues a check on the single-thread executor or, when a verified APK is already kept,
 * resumes installation on the UI thread. It refuses to start while remote assistance is active.
 * download streams the package into a .part file under size and SHA-256 checks. verifyPackage
 * re-checks the file, then compares package name, version, minimum SDK and signer fingerprints
 * with the installed app. Every status change goes through publishState, which replaces state and
 * pushes a copy to the page on the UI thread. The busy flag makes new checks and installs wait
 * while work runs.
 */
package app.remote;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;

import app.proxy.NetUtils;

import com.dorlezo.android.HostService;
import com.dorlezo.android.MainActivity;
import com.dorlezo.android.UpdateReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager {
    public final MainActivity activity;
    public final File cacheDir;
    /**
     * A single worker, so checks, downloads and verifications queued here run one after another,
     * off the UI thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the active download connection while download runs; its finally block resets it to
     * null.
     */
    public volatile HttpURLConnection connection;
    public volatile boolean cancelled;
    public File apkFile;
    public volatile boolean busy;
    public JSONObject manifest;
    public JSONObject state = new JSONObject();

    public UpdateManager(MainActivity activity) {
        this.activity = activity;
        cacheDir = new File(activity.getCacheDir(), "updates");
        // Clears stale files from the updates folder, using the running version code and the
        // current time, before the idle state is published.
        NetUtils.deleteStaleFiles(cacheDir, UpdateReceiver.currentVersionCode(activity), System.currentTimeMillis());
        publishState("idle", "点击检测新版，发现更新后自动下载", 0, 0, "");
    }

    /** 前后台都通知 Web 界面。 */
    public final synchronized void publishState(String status, String message, long downloaded, long total, String version) {
        try {
            state = new JSONObject().put("status", status).put("message", message)
                    .put("downloaded", downloaded).put("total", total).put("version", version);
        } catch (Exception ignored) {}
        // snapshot copies state through its JSON text, so the UI-thread task holds its own copy
        // that later publishState calls cannot change.
        final JSONObject snapshot = snapshot();
        activity.runOnUiThread(new DispatchTask(this, snapshot, 0));
    }

    public final synchronized JSONObject checkForUpdate() {
        // While a check or verification is running, a second call returns the current state
        // instead of queuing more work.
        if (busy) return snapshot();
        if (isBlocked()) throw new IllegalStateException("请结束远程协助后再更新");
        String status = state.optString("status");
        // An APK already kept in apkFile skips the network. With status ready or permission, the
        // install path (UpdateTask kind 2) resumes on the UI thread.
        if (apkFile != null && (status.equals("ready") || status.equals("permission"))) {
            activity.runOnUiThread(new UpdateTask(this, 2));
            return snapshot();
        }
        // busy is set before queuing, so calls arriving before the worker starts see it. The
        // worker clears it in its finally block.
        busy = true;
        publishState("checking", "正在检测新版…", 0, 0, "");
        executor.execute(new UpdateTask(this, 5));
        return snapshot();
    }

    public static HashSet<String> getSignatures(PackageInfo packageInfo) throws NoSuchAlgorithmException {
        // From API 28 the signers come from signingInfo's APK content signers. Older releases, or
        // a null signingInfo, fall back to the signatures field.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null
                ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
        if (signatures == null || signatures.length == 0) throw new IllegalArgumentException("安装包签名无效");
        HashSet<String> result = new HashSet<>();
        // Each certificate becomes a hex SHA-256 fingerprint, so comparisons work on strings, and
        // duplicates collapse in the set.
        for (Signature signature : signatures) result.add(NetUtils.toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    public final void download(File target, JSONObject manifest) throws IOException, NoSuchAlgorithmException, JSONException {
        long size = manifest.getLong("size");
        String version = manifest.getString("version");
        // Requires the manifest size plus 32 MiB of usable space. For example, a 50 MiB package
        // needs at least 82 MiB free.
        if (cacheDir.getUsableSpace() < size + 32L * 1024 * 1024) throw new IllegalStateException("存储空间不足，请至少留出安装包大小加 32 MB 的空间");

        File part = new File(cacheDir, "DorleZo-" + manifest.getLong("versionCode") + ".part");
        HttpURLConnection download = (HttpURLConnection) new URL(manifest.getString("url")).openConnection();
        connection = download;
        download.setConnectTimeout(10000);
        download.setReadTimeout(20000);
        // Redirects are not followed and compressed encoding is refused, so the bytes read can be
        // counted against the manifest size.
        download.setInstanceFollowRedirects(false);
        download.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (download.getResponseCode() != 200) throw new IllegalStateException("下载安装包失败，请检查网络后重试");
            // A response without Content-Length reports -1 and passes here; the size is then
            // enforced while reading.
            if (download.getContentLengthLong() != -1 && download.getContentLengthLong() != size) throw new IllegalStateException("安装包大小与官方清单不一致");

            long downloaded = 0;
            long lastReport = 0;
            publishState("downloading", "正在下载新版…", 0, size, version);
            try (InputStream input = download.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked once per read, so cancellation or thread interruption stops the
                    // download within one 64 KiB buffer.
                    if (cancelled || Thread.currentThread().isInterrupted()) throw new IllegalStateException("更新下载已停止，可重新检测");
                    downloaded += read;
                    if (downloaded > size) throw new IllegalStateException("安装包大小与官方清单不一致");
                    output.write(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    // Progress is published only after more than 250 ms of elapsed realtime since
                    // the last report, which limits page updates during fast downloads.
                    if (now - lastReport > 250) {
                        publishState("downloading", "正在下载新版…", downloaded, size, version);
                        lastReport = now;
                    }
                }
                // Flushes the file to storage before its hash is checked and it is renamed.
                output.getFD().sync();
            }
            if (downloaded != size || !NetUtils.sha256File(part).equals(manifest.getString("sha256"))) {
                throw new IllegalStateException("安装包校验失败，请重新检测下载");
            }
            // The .part file replaces the target only after both length and hash match, so a
            // failed download leaves any existing .apk untouched.
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            download.disconnect();
            connection = null;
            // A leftover .part is deleted only when isUpdateFile accepts it for cacheDir. After a
            // successful move it no longer exists.
            if (NetUtils.isUpdateFile(cacheDir, part)) part.delete();
        }
    }

    // 远程协助进行中时不允许更新
    public final boolean isBlocked() {
        return activity.sessionActive || HostService.instance != null || !activity.activeSessions.isEmpty();
    }

    public final synchronized JSONObject snapshot() {
        try { return new JSONObject(state.toString()); } catch (Exception ignored) { return new JSONObject(); }
    }

    public final void verifyPackage(File target, JSONObject manifest) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
        // File checks run first: the path must be accepted by isUpdateFile, the length must equal
        // the manifest size, and the SHA-256 must match.
        if (!NetUtils.isUpdateFile(cacheDir, target) || target.length() != manifest.getLong("size")
                || !NetUtils.sha256File(target).equals(manifest.getString("sha256"))) {
            throw new IllegalArgumentException("安装包校验失败，请重新检测下载");
        }
        PackageManager packageManager = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = packageManager.getPackageArchiveInfo(target.getAbsolutePath(), flags);
        PackageInfo current = packageManager.getPackageInfo(activity.getPackageName(), flags);
        // candidateCode stays 0 when the archive cannot be parsed, and the null check below then
        // rejects it.
        long candidateCode = candidate == null ? 0 : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() : candidate.versionCode);
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName) || candidateCode != manifest.getLong("versionCode")
                || !manifest.getString("version").equals(candidate.versionName) || candidate.applicationInfo == null
                || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IllegalArgumentException("安装包身份或版本校验失败");
        }
        HashSet<String> candidateSigners = getSignatures(candidate), currentSigners = getSignatures(current);
        // Requires exactly one signer, equal to the installed app's set and to the manifest's
        // certificate fingerprint.
        if (!candidateSigners.equals(currentSigners) || candidateSigners.size() != 1 || !candidateSigners.contains(manifest.getString("certificateSha256"))) {
            throw new IllegalArgumentException("安装包签名与本机官方客户端不一致");
        }
    }
}
