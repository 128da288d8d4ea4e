package com.dorlezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.PermissionRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private static JSONObject call(MainActivity activity, String id, String method, JSONObject args) throws Exception {
        return Host.call(activity, id, method, args);
    }

    private static String lastScript(MainActivity activity) {
        return Shadows.shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void screenCommandsSetOrientationKeepScreenOnAndClipboard() throws Exception {
        ActivityController<MainActivity> controller = Host.start("121.0");
        MainActivity activity = controller.get();
        call(activity, "c1", "remoteView", new JSONObject().put("active", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(null, activity.getActionBar());
        call(activity, "c2", "remoteView", new JSONObject().put("active", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        call(activity, "c3", "orientation", new JSONObject().put("mode", "portrait"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        call(activity, "c4", "sessionActivity", new JSONObject().put("active", true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call(activity, "c5", "sessionActivity", new JSONObject().put("active", false));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        call(activity, "c6", "clipboardWrite", new JSONObject().put("text", "abc"));
        assertEquals("abc", call(activity, "c7", "clipboardRead", null).getString("result"));
        controller.pause();
        assertTrue(lastScript(activity).contains("\"release\""));
        assertEquals("请在安卓前台粘贴邀请", call(activity, "c8", "clipboardRead", null).getString("error"));
        controller.resume();
        assertTrue(lastScript(activity).contains("\"foreground\""));
        activity.networkCallback.onLost(null);
        ShadowLooper.idleMainLooper();
        assertTrue(lastScript(activity).contains("\"offline\""));
    }

    @Test
    public void systemCommandsOpenTheirScreens() throws Exception {
        MainActivity activity = Host.start("121.0").get();
        String apk = "https://service.example/downloads/DorleZo-1.9.0-android-universal.apk";
        call(activity, "o1", "openDownload", new JSONObject().put("url", apk));
        Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(apk), view.getData());
        assertEquals("下载地址无效", call(activity, "o2", "openDownload", new JSONObject().put("url", "https://evil.example/x.apk")).getString("error"));
        call(activity, "o3", "openAppSettings", null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        call(activity, "o4", "openBatterySettings", null);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        call(activity, "o5", "openAccessibility", null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void microphoneIsPreparedOnlyInASessionAndGatesTheAudioCapture() throws Exception {
        MainActivity activity = Host.start("121.0").get();
        assertEquals("请在控制端的远程界面打开话筒", call(activity, "m1", "microphonePrepare", null).getString("error"));
        call(activity, "m2", "sessionActivity", new JSONObject().put("active", true));
        Host.post(activity, "https://appassets.androidplatform.net", true, "{\"id\":\"m3\",\"method\":\"microphonePrepare\"}");
        for (int i = 0; i < 100 && activity.pendingPermissionRequest == null; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        assertEquals(Manifest.permission.RECORD_AUDIO, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(187, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("未允许话筒权限，语音未开启", Host.await("m3").getString("error"));
        Shadows.shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(call(activity, "m4", "microphonePrepare", null).getBoolean("result"));
        boolean[] decided = new boolean[2];
        PermissionRequest audio = request(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, decided);
        Shadows.shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(audio);
        PermissionRequest video = request(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, decided);
        ShadowLooper.idleMainLooper();
        assertTrue(decided[0]);
        Shadows.shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(video);
        ShadowLooper.idleMainLooper();
        assertTrue(decided[1]);
    }

    /** decided[0] is set by a grant, decided[1] by a deny. */
    private static PermissionRequest request(String[] resources, boolean[] decided) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net"); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { decided[0] = true; }
            @Override public void deny() { decided[1] = true; }
        };
    }

    @Test
    public void backPressDuringASessionAsksBeforeEnding() throws Exception {
        MainActivity activity = Host.start("121.0").get();
        call(activity, "b1", "sessionActivity", new JSONObject().put("active", true));
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("结束远程协助？", Shadows.shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(lastScript(activity).contains("end-session"));
        assertFalse(activity.isFinishing());
    }
}
