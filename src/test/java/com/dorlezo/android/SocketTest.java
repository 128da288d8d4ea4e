package com.dorlezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.eventloop.EventLoop;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {
    private static final String KEY = "0123456789abcdef0123456789abcdef0123";
    private MainActivity activity;
    private int sequence;

    @Before
    public void start() throws Exception {
        Host.startServer();
        activity = Host.start("121.0").get();
    }

    private JSONObject socket(JSONObject args) throws Exception {
        return Host.call(activity, "k" + ++sequence, "socket", args);
    }

    private JSONObject emit(String name, JSONObject data, boolean ack) throws Exception {
        return socket(new JSONObject().put("op", "emit").put("key", KEY).put("name", name).put("data", data).put("ack", ack));
    }

    /** Waits for a dorlezo-socket event of that name, newer than the given script. */
    private String awaitEvent(String event, String after) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            String script = Shadows.shadowOf(activity.webView).getLastEvaluatedJavascript();
            if (script != null && !script.equals(after) && script.contains("dorlezo-socket") && script.contains("\"event\":\"" + event + "\"")) return script;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + event + " event");
    }

    @Test
    public void connectEmitAcknowledgeAndServerEventsReachThePage() throws Exception {
        assertTrue(socket(new JSONObject().put("op", "connect").put("key", KEY)).getBoolean("result"));
        String connected = awaitEvent("connect", null);
        assertTrue(connected.contains(KEY));
        JSONObject ack = emit("device:register", new JSONObject().put("deviceId", "123456789"), true).getJSONObject("result");
        assertEquals("123456789", ack.getString("deviceId"));
        assertTrue(emit("session:request", new JSONObject().put("deviceId", "123456789"), false).getBoolean("result"));
        String incoming = awaitEvent("session:incoming", connected);
        assertTrue(incoming.contains("sessionId"));
        assertTrue(socket(new JSONObject().put("op", "reconnect").put("key", KEY)).getBoolean("result"));
        awaitEvent("connect", incoming);
        assertTrue(socket(new JSONObject().put("op", "close").put("key", KEY)).getBoolean("result"));
        assertEquals("连接操作无效", emit("device:status", new JSONObject(), false).getString("error"));
    }

    @Test
    public void badKeysEventsAndDisconnectedEmitsAreRefused() throws Exception {
        assertEquals("连接标识无效", socket(new JSONObject().put("op", "connect").put("key", "bad")).getString("error"));
        // The socket opens on the event thread; held there, it is still disconnected when the page emits.
        CountDownLatch held = new CountDownLatch(1);
        EventLoop.exec(() -> { try { held.await(); } catch (InterruptedException ignored) { } });
        socket(new JSONObject().put("op", "connect").put("key", KEY));
        assertEquals("服务器连接已中断", emit("device:status", new JSONObject(), false).getString("error"));
        held.countDown();
        awaitEvent("connect", null);
        assertEquals("连接操作无效", emit("not:listed", new JSONObject(), false).getString("error"));
        assertEquals("连接操作无效", socket(new JSONObject().put("op", "emit").put("key", KEY.replace('0', 'f'))
                .put("name", "device:status")).getString("error"));
        socket(new JSONObject().put("op", "close").put("key", KEY));
    }
}
