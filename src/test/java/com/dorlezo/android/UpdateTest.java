package com.dorlezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String APK = "target/update/DorleZo-1.9.0-android-universal.apk";

    @Before
    public void server() throws Exception {
        Host.startServer();
    }

    private static void release(String apk, JSONObject manifest) throws Exception {
        String certificate = app.proxy.NetUtils.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(Host.apkSigner()));
        JSONObject fields = new JSONObject().put("versionCode", 10900).put("certificateSha256", certificate);
        for (java.util.Iterator<String> keys = manifest.keys(); keys.hasNext(); ) { String key = keys.next(); fields.put(key, manifest.get(key)); }
        Files.write(new File("target/update/release.json").toPath(), new JSONObject().put("apk", apk).put("version", "1.9.0")
                .put("manifest", fields).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean settled(MainActivity activity) {
        return !activity.updater.busy && !activity.updater.snapshot().optString("status").matches("checking|downloading|verifying");
    }

    /**
     * Starts an update check and waits until it leaves checking, downloading and verifying. A task
     * posts its next step before it clears busy, so the main looper runs once more after that.
     */
    private static JSONObject update(MainActivity activity) throws Exception {
        Host.call(activity, "u" + System.nanoTime(), "update", null);
        for (int i = 0; i < 1000; i++) {
            boolean settled = settled(activity);
            ShadowLooper.idleMainLooper();
            if (settled && settled(activity)) return activity.updater.snapshot();
            Thread.sleep(10);
        }
        throw new AssertionError("update did not finish");
    }

    @Test
    public void aNewerSignedReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        release(APK, new JSONObject());
        MainActivity activity = Host.start("121.0").get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject state = update(activity);
        assertEquals("installing", state.getString("status"));
        ShadowActivity.IntentForResult install = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(187, install.requestCode);
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.intent.getAction());
        assertTrue(install.intent.getData().toString().startsWith("content://com.dorlezo.android.updates/"));
        activity.onActivityResult(187, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("安装完成，重新打开后将清理旧安装包", activity.updater.snapshot().getString("message"));
        assertTrue(Shadows.shadowOf(activity.webView).getLastEvaluatedJavascript().contains("dorlezo-update"));
    }

    @Test
    public void withoutInstallPermissionThePermissionScreenOpens() throws Exception {
        release(APK, new JSONObject());
        MainActivity activity = Host.start("121.0").get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("permission", update(activity).getString("status"));
        assertEquals(186, Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void sameVersionBadHashOtherSignerWrongUrlAndSessionsAreRefused() throws Exception {
        MainActivity activity = Host.start("121.0").get();
        release(APK, new JSONObject().put("versionCode", 10809));
        assertEquals("当前已是最新版本 v1.8.9", update(activity).getString("message"));
        release(APK, new JSONObject().put("sha256", MainActivity.sha256Hex("other")));
        assertEquals("安装包校验失败，请重新检测下载", update(activity).getString("message"));
        release("target/update/other-signer.apk", new JSONObject());
        assertEquals("安装包签名与本机官方客户端不一致", update(activity).getString("message"));
        release(APK, new JSONObject().put("url", "https://updates.example/downloads/DorleZo-1.9.1-android-universal.apk"));
        assertEquals("安卓更新下载地址校验失败", update(activity).getString("message"));
        Host.call(activity, "s1", "sessionActivity", new JSONObject().put("active", true));
        assertEquals("请结束远程协助后再更新", Host.call(activity, "s2", "update", null).getString("error"));
        assertEquals("error", Host.call(activity, "s3", "updateStatus", null).getJSONObject("result").getString("status"));
    }

    @Test
    public void staleUpdateFilesAreRemovedAtStart() throws Exception {
        File updates = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates");
        updates.mkdirs();
        File older = new File(updates, "DorleZo-10000.apk"), stalePart = new File(updates, "DorleZo-10950.part"), newer = new File(updates, "DorleZo-10950.apk");
        for (File file : new File[] {older, stalePart, newer}) Files.write(file.toPath(), new byte[] {1});
        stalePart.setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        Host.start("121.0");
        assertFalse(older.exists() || stalePart.exists());
        assertTrue(newer.exists());
    }
}
