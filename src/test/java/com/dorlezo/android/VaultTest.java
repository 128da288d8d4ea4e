package com.dorlezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private static final String TOKEN = "abcdefghijklmnopqrstuvwx";

    private static JSONObject args(Object... pairs) throws Exception {
        JSONObject args = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) args.put((String) pairs[i], pairs[i + 1]);
        return args;
    }

    @Test
    public void identityAndPeersRoundTripEncrypted() throws Exception {
        MainActivity activity = Host.start("121.0").get();
        assertTrue(Host.call(activity, "l0", "accountLoad", null).isNull("result"));
        assertTrue(Host.call(activity, "i1", "identitySave", args("deviceId", "123456789", "token", TOKEN)).getBoolean("result"));
        JSONObject identity = Host.call(activity, "i2", "identityLoad", null).getJSONObject("result");
        assertEquals("123456789", identity.getString("deviceId"));
        assertEquals(TOKEN, identity.getString("token"));
        Host.call(activity, "p1", "peerSave", args("deviceId", "111111111", "password", "one!"));
        Host.call(activity, "p2", "peerSave", args("deviceId", "222222222", "password", "two?"));
        assertEquals("one!", Host.call(activity, "p3", "peerSecret", args("deviceId", "111111111")).getString("result"));
        assertEquals("two?", Host.call(activity, "p4", "peerSecret", args("deviceId", "222222222")).getString("result"));
        Host.call(activity, "p5", "peerSave", args("deviceId", "111111111", "password", ""));
        assertEquals("", Host.call(activity, "p6", "peerSecret", args("deviceId", "111111111")).getString("result"));
        Host.call(activity, "p7", "peersClear", null);
        assertEquals("", Host.call(activity, "p8", "peerSecret", args("deviceId", "222222222")).getString("result"));
        String stored = activity.getSharedPreferences("vault", 0).getString("encrypted", "");
        assertFalse(stored.isEmpty() || stored.contains("123456789") || new String(android.util.Base64.decode(stored, 0)).contains("123456789"));
    }

    @Test
    public void badDeviceIdsAndACutStoreAreRefusedAndForgetRecovers() throws Exception {
        MainActivity activity = Host.start("121.0").get();
        assertEquals("密码格式无效", Host.call(activity, "e1", "peerSave", args("deviceId", "12345678", "password", "x")).getString("error"));
        assertEquals("设备凭证无效", Host.call(activity, "e2", "identitySave", args("deviceId", "12345678", "token", TOKEN)).getString("error"));
        Host.call(activity, "e3", "identitySave", args("deviceId", "123456789", "token", TOKEN));
        String stored = activity.getSharedPreferences("vault", 0).getString("encrypted", "");
        activity.getSharedPreferences("vault", 0).edit().putString("encrypted", stored.substring(0, 20)).commit();
        assertEquals("本机凭证损坏，请重新登录", Host.call(activity, "e4", "identityLoad", null).getString("error"));
        assertTrue(Host.call(activity, "e5", "accountForget", null).getBoolean("result"));
        assertTrue(Host.call(activity, "e6", "identityLoad", null).isNull("result"));
    }
}
