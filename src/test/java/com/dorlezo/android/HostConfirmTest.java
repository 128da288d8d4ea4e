package com.dorlezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HostConfirmTest {
    static void confirm(MainActivity activity, String id, int button) throws Exception {
        confirm(activity, id, "s1", button);
    }

    static void confirm(MainActivity activity, String id, String session, int button) throws Exception {
        Host.post(activity, "https://appassets.androidplatform.net", true, new JSONObject().put("id", id).put("method", "hostConfirm")
                .put("args", new JSONObject().put("sessionId", session).put("deviceId", "987654321")).toString());
        for (int i = 0; i < 100 && activity.activeDialog == null; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void declinedOrCancelledCaptureAnswersNotAccepted() throws Exception {
        MainActivity activity = Host.start("121.0").get();
        confirm(activity, "d1", DialogInterface.BUTTON_NEGATIVE);
        JSONObject declined = Host.await("d1").getJSONObject("result");
        assertFalse(declined.getBoolean("accepted"));
        assertEquals("user-declined", declined.getString("code"));
        confirm(activity, "d2", DialogInterface.BUTTON_POSITIVE);
        assertEquals(183, Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(183, Activity.RESULT_CANCELED, null);
        assertEquals("host-permission-denied", Host.await("d2").getJSONObject("result").getString("code"));
    }
}
