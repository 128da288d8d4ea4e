package com.dorlezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.handler.WebMessageAdapter;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProofTest {
    private static final String TOKEN = "abcdefghijklmnopqrstuvwx";
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Host.startServer();
        activity = Host.start("121.0").get();
        Host.call(activity, "s0", "identitySave", new JSONObject().put("deviceId", "123456789").put("token", TOKEN));
    }

    private JSONObject proof(long expiresIn) throws Exception {
        return new JSONObject().put("type", "account").put("deviceId", "123456789").put("tokenHash", MainActivity.sha256Hex(TOKEN))
                .put("expiresAt", System.currentTimeMillis() + expiresIn).put("username", "alice").put("accountId", "acc-1");
    }

    private JSONObject remember(String proof) throws Exception {
        return Host.call(activity, "r" + proof.hashCode(), "accountRemember", new JSONObject().put("token", TOKEN).put("proof", proof));
    }

    @Test
    public void aSignedProofIsRememberedAgainstTheSignedServerTime() throws Exception {
        JSONObject reply = remember(Host.sign(proof(60_000))).getJSONObject("result");
        assertTrue(reply.getBoolean("ok") && reply.getBoolean("remembered"));
        assertEquals("alice", Host.call(activity, "l1", "accountLoad", null).getJSONObject("result").getString("username"));
        long first = activity.syncServerTime();
        Thread.sleep(20);
        assertEquals(first, activity.syncServerTime());
    }

    @Test
    public void forgedExpiredAndOversizedProofsAreRefused() throws Exception {
        String signed = Host.sign(proof(60_000));
        char changed = signed.charAt(5) == 'A' ? 'B' : 'A';
        assertEquals("服务器签名校验失败", remember(signed.substring(0, 5) + changed + signed.substring(6)).getString("error"));
        byte[] otherSeed = new byte[32];
        byte[] otherKey = new byte[32];
        org.bouncycastle.math.ec.rfc8032.Ed25519.generatePublicKey(otherSeed, 0, otherKey, 0);
        activity.signatureVerifier = new WebMessageAdapter(4, otherKey);
        assertEquals("服务器签名校验失败", remember(signed).getString("error"));
        activity.signatureVerifier = new WebMessageAdapter(4, readAssetKey());
        assertEquals("登录凭证校验失败，请重试", remember(Host.sign(proof(-1_000))).getString("error"));
        char[] big = new char[4097];
        Arrays.fill(big, 'a');
        assertEquals("服务器凭证无效", remember(new String(big)).getString("error"));
        JSONObject other = new JSONObject().put("type", "session").put("hostDeviceId", "123456789").put("sessionId", "s1")
                .put("peerDeviceId", "987654321").put("accountId", "someone-else").put("expiresAt", System.currentTimeMillis() + 60_000);
        assertEquals("同账号协助凭证校验失败，请重新登录后重试", Host.call(activity, "h1", "hostConfirm", new JSONObject().put("autoConnect", true)
                .put("sessionId", "s1").put("deviceId", "987654321").put("proof", Host.sign(other))).getString("error"));
    }

    @Test
    public void keysWithoutAPointOrOfSmallOrderAreRejected() throws Exception {
        byte[] identity = new byte[32];
        identity[0] = 1;
        byte[] order8 = new byte[32];
        int[] words = app.curve.PointCodec.rejectedFirst;
        for (int i = 0; i < 32; i++) order8[i] = (byte) (words[i / 4] >>> 8 * (i % 4));
        byte[] noPoint = new byte[32];
        noPoint[0] = 2;
        for (byte[] key : new byte[][] {identity, order8, noPoint}) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> new WebMessageAdapter(5, key));
            assertEquals("invalid public key", error.getMessage());
        }
        assertNotEquals(null, new WebMessageAdapter(5, readAssetKey()).proxy);
    }

    private byte[] readAssetKey() throws Exception {
        String pem = new String(activity.getAssets().open("server-public-key.pem").readAllBytes()).replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
        return Arrays.copyOfRange(java.util.Base64.getDecoder().decode(pem), 12, 44);
    }
}
