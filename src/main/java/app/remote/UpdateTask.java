/*
 * Drives the update and install flow as Runnable steps chosen by kind, each posting the next to
 * the UI thread, the executor or a delayed main-looper Handler. Kind 5 runs on the executor: it
 * fetches a signed manifest, validates it, and downloads and verifies the APK when a newer version
 * exists, then posts kind 0. Kind 2 is the UI-thread hub: it requests the unknown-apps permission,
 * starts background re-verification (kind 4), or retries after 100 ms through kind 3. A successful
 * kind 4 leads to the default kind, which opens the system installer. Kinds 1 and 3 only re-post
 * kind 2.
 */
package app.remote;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.proxy.NetUtils;

import com.dorlezo.android.MainActivity;
import com.dorlezo.android.UpdateReceiver;

import java.io.File;

import org.json.JSONObject;

public final class UpdateTask implements java.lang.Runnable {
    public final int kind;
    public final app.remote.UpdateManager updater;
    public UpdateTask(app.remote.UpdateManager updater, int kind) { this.kind = kind; this.updater = updater; }
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Continues only if the update was not cancelled, the activity is still resumed,
                // and no remote session started while the check ran.
                if (!updater.cancelled && updater.activity.resumed && !updater.isBlocked()) {
                    updater.activity.runOnUiThread(new app.remote.UpdateTask(updater, 2));
                }
                break;
            case 1: updater.activity.runOnUiThread(new app.remote.UpdateTask(updater, 2)); break;
            case 2: {
                // 先确认安装未知应用的授权，再在后台重新校验安装包
                if (updater.cancelled || updater.apkFile == null) break;
                // Installation proceeds only while the activity is resumed and no session blocks
                // it; otherwise the state stays ready so the user can continue later.
                if (updater.activity.resumed && !updater.isBlocked()) {
                    // Without the install-unknown-apps grant, the system settings screen for this
                    // package is opened and the result returns to the activity.
                    if (!updater.activity.getPackageManager().canRequestPackageInstalls()) {
                        updater.publishState("permission", "请允许速克远程安装更新，返回后将继续安装", 0, 0, updater.manifest.optString("version"));
                        try {
                            updater.activity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + updater.activity.getPackageName())), 186);
                        } catch (Exception e) {
                            updater.publishState("ready", "系统未提供安装授权入口，请在系统设置中允许此应用安装未知应用，再点击继续安装", 0, 0, updater.manifest.optString("version"));
                        }
                    } else if (!updater.cancelled && !updater.busy) {
                        updater.busy = true;
                        updater.publishState("verifying", "正在准备系统安装…", 0, 0, updater.manifest.optString("version"));
                        updater.executor.execute(new app.remote.UpdateTask(updater, 4));
                    } else if (!updater.cancelled) {
                        // busy is held by another check or verification, so kind 2 is retried
                        // every 100 ms through kind 3 until it clears or the update is cancelled.
                        new Handler(Looper.getMainLooper()).postDelayed(new app.remote.UpdateTask(updater, 3), 100);
                    }
                } else {
                    updater.publishState("ready", "新版已下载，请结束协助并返回设置继续安装", 0, 0, updater.manifest.optString("version"));
                }
                break;
            }
            case 3: updater.activity.runOnUiThread(new app.remote.UpdateTask(updater, 2)); break;
            case 4: {
                // 安装前重新校验已下载的安装包
                try {
                    updater.verifyPackage(updater.apkFile, updater.manifest);
                    updater.activity.runOnUiThread(new app.remote.UpdateTask(updater, 6));
                } catch (Exception e) {
                    // A failed re-check drops apkFile, so the next checkForUpdate starts a fresh
                    // check instead of reopening the install.
                    updater.apkFile = null;
                    updater.publishState("error", e.getMessage(), 0, 0, "");
                } finally {
                    updater.busy = false;
                }
                break;
            }
            case 5: {
                // 获取签名清单，必要时下载并校验新版
                try {
                    // The fetched JSON's signed field goes through the activity's signature
                    // verifier, and only the text it returns is parsed as the manifest.
                    JSONObject manifest = new JSONObject(updater.activity.signatureVerifier.verifySignedToken(
                            MainActivity.fetchJson("https://downloads.example/updates/android-latest.json").getString("signed")));
                    NetUtils.validateUpdateManifest(manifest.optString("type"), manifest.optString("version"), manifest.optLong("versionCode"),
                            manifest.optLong("size"), manifest.optString("sha256"), manifest.optString("certificateSha256"),
                            manifest.optInt("minSdk"), Build.VERSION.SDK_INT, manifest.optString("url"));
                    // A manifest not newer than the running version code ends with the latest
                    // status and leaves manifest and apkFile unchanged.
                    if (manifest.getLong("versionCode") <= UpdateReceiver.currentVersionCode(updater.activity)) {
                        updater.publishState("latest", "当前已是最新版本 v1.8.9", 0, 0, "1.8.9");
                    } else {
                        updater.manifest = manifest;
                        if (!updater.cacheDir.isDirectory() && !updater.cacheDir.mkdirs()) {
                            throw new IllegalStateException("无法创建更新缓存，请检查存储空间");
                        }
                        File file = new File(updater.cacheDir, "DorleZo-" + manifest.getLong("versionCode") + ".apk");
                        // An existing APK with matching size and hash is reused without
                        // downloading; otherwise it is downloaded again.
                        if (!file.exists() || file.length() != manifest.getLong("size")
                                || !NetUtils.sha256File(file).equals(manifest.getString("sha256"))) {
                            updater.download(file, manifest);
                        }
                        updater.publishState("verifying", "下载完成，正在校验安装包…", file.length(), file.length(), manifest.getString("version"));
                        try {
                            updater.verifyPackage(file, manifest);
                        } catch (Exception e) {
                            // A file that fails verification is deleted when isUpdateFile accepts
                            // it, so the next check downloads it afresh.
                            if (NetUtils.isUpdateFile(updater.cacheDir, file)) file.delete();
                            throw e;
                        }
                        updater.apkFile = file;
                        updater.publishState("ready", "新版已下载并校验，等待安装", file.length(), file.length(), manifest.getString("version"));
                        updater.activity.runOnUiThread(new app.remote.UpdateTask(updater, 0));
                    }
                } catch (Exception e) {
                    // Failures after cancellation are not published, so the last published state
                    // stays in place.
                    if (!updater.cancelled) {
                        updater.publishState("error", e.getMessage() == null ? "更新失败，请检查网络后重试" : e.getMessage(), 0, 0, "");
                    }
                } finally {
                    updater.busy = false;
                }
                break;
            }
            default: {
                // 打开系统安装界面
                if (updater.cancelled) break;
                if (updater.activity.resumed && !updater.isBlocked()) {
                    try {
                        // The APK is exposed through the FileProvider authority formed from the
                        // package name plus .updates. Read access is granted for both the intent
                        // data and the ClipData copy of the URI.
                        Uri uri = FileProvider.getUriForFile(updater.activity, updater.activity.getPackageName() + ".updates", updater.apkFile);
                        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE")
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .putExtra("android.intent.extra.RETURN_RESULT", true);
                        intent.setClipData(ClipData.newRawUri("速克远程更新", uri));
                        updater.publishState("installing", "请在安卓系统界面确认安装；取消后可继续安装", 0, 0, updater.manifest.optString("version"));
                        updater.activity.startActivityForResult(intent, 187);
                    } catch (Exception e) {
                        updater.publishState("ready", "无法打开系统安装界面，请重试或从官网下载新版", 0, 0, updater.manifest.optString("version"));
                    }
                } else {
                    updater.publishState("ready", "请结束协助后继续安装", 0, 0, updater.manifest.optString("version"));
                }
                break;
            }
        }
    }
}
