package com.dorlezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.accessibility.AccessibilityNodeInfo;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class HostingTest {
    private static final String KEY = "0123456789abcdef0123456789abcdef0123";
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
            + "c=IN IP4 0.0.0.0\r\na=mid:0\r\na=ice-ufrag:view\r\na=setup:actpass\r\na=recvonly\r\n";
    private final List<JSONObject> signals = new ArrayList<>();
    private final List<HostService> hosts = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Socket viewer;
    private int sequence;

    @Before
    public void start() throws Exception {
        Host.startServer();
        controller = Host.start("121.0");
        activity = controller.get();
        Host.call(activity, "k0", "socket", new JSONObject().put("op", "connect").put("key", KEY));
        IO.Options options = new IO.Options();
        options.transports = new String[] {"websocket"};
        options.forceNew = true;
        viewer = IO.socket("https://service.example:2443", options);
        viewer.on("rtc:signal", data -> { synchronized (signals) { signals.add((JSONObject) data[0]); } });
        viewer.connect();
        waitFor(() -> viewer.connected() && activity.webBridge.socket != null && activity.webBridge.socket.connected);
    }

    @After
    public void stop() throws Exception {
        viewer.close();
        HostService running = HostService.instance;
        if (running != null) running.notifyUser("test over");
        // Each release posts its service's stop to this test's main looper, not the next one's.
        for (HostService host : hosts) host.worker.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /** The user accepts s1, grants the capture, and the system starts HostService with that grant. */
    private HostService share() throws Exception {
        HostConfirmTest.confirm(activity, "c" + ++sequence, DialogInterface.BUTTON_POSITIVE);
        assertEquals(183, Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(183, Activity.RESULT_OK, new Intent());
        Intent started = Shadows.shadowOf(activity).getNextStartedService();
        HostService host = Robolectric.buildService(HostService.class, started).create().startCommand(0, 1).get();
        hosts.add(host);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(Host.await("c" + sequence).getJSONObject("result").getBoolean("accepted"));
        waitFor(() -> host.videoTrack != null);
        return host;
    }

    /** The viewer's offer and candidate through hostRtc; returns this side's answer. */
    private JSONObject connect(HostService host, String candidateType) throws Exception {
        JSONObject answer = Host.call(activity, "r" + ++sequence, "hostRtc", new JSONObject().put("sessionId", "s1").put("socketId", viewer.id())
                .put("description", new JSONObject().put("type", "offer").put("sdp", OFFER))).getJSONObject("result");
        assertTrue(Host.call(activity, "r" + ++sequence, "hostRtc", new JSONObject().put("sessionId", "s1").put("socketId", viewer.id())
                .put("candidate", new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
                        .put("candidate", "candidate:2 1 udp 1 10.0.0.9 40000 typ " + candidateType))).getBoolean("result"));
        waitFor(() -> host.isReadyToSend());
        return answer;
    }

    private JSONObject status() throws Exception {
        return Host.call(activity, "s" + ++sequence, "hostStatus", null).getJSONObject("result");
    }

    /** Waits up to 5 s for the condition. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
    }

    /** The first signal to the viewer of that type whose text holds the given part. */
    private JSONObject signal(String type, String part) throws Exception {
        for (int i = 0; i < 500; i++) {
            synchronized (signals) {
                for (JSONObject signal : signals) if (type.equals(signal.optString("type")) && signal.toString().contains(part)) return signal;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type + " signal");
    }

    @Test
    public void hostedSessionSharesTheScreenWithItsViewer() throws Exception {
        HostService host = share();
        assertTrue(status().getBoolean("sharing"));
        long frames = status().getLong("frames");
        Thread.sleep(200);
        assertTrue(status().getLong("frames") > frames);
        JSONObject answer = connect(host, "host");
        assertEquals("answer", answer.getString("type"));
        assertTrue(answer.getString("sdp").contains("a=setup:active") && answer.getString("sdp").contains("a=sendonly"));
        assertEquals(0, signal("ice", "127.0.0.1").getJSONObject("payload").getJSONObject("candidate").getInt("sdpMLineIndex"));
        assertEquals("s1", signal("state", "\"connected\"").getString("sessionId"));
        assertTrue(status().getBoolean("connected"));
        List<Integer> widths = new ArrayList<>();
        host.videoTrack.addSink(frame -> { synchronized (widths) { widths.add(frame.getBuffer().getWidth()); } });
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        Point rotated = host.getScreenSize();
        assertTrue(rotated.x > rotated.y);
        waitFor(() -> widths.contains(rotated.x));
        assertTrue(widths.contains(rotated.x));
        Host.call(activity, "m1", "hostMinimize", new JSONObject().put("sessionId", "s1"));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(Shadows.shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void grayFramesLoseTheirColourAndStatsSetTheSender() throws Exception {
        HostService host = share();
        connect(host, "relay");
        List<Integer> chroma = new ArrayList<>();
        host.quality = "gray";
        host.videoTrack.addSink(frame -> {
            VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
            synchronized (chroma) { chroma.add(buffer.getDataU().get(0) & 0xFF); chroma.add(buffer.getDataV().get(0) & 0xFF); }
            buffer.release();
        });
        waitFor(() -> chroma.size() >= 2);
        synchronized (chroma) { assertEquals(List.of(0x80, 0x80), chroma.subList(0, 2)); }
        assertEquals(null, host.videoSender.getParameters().encodings.get(0).maxBitrateBps);
        for (int i = 0; i < 500 && host.dataChannel.received.isEmpty(); i++) { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); Thread.sleep(10); }
        JSONObject info = new JSONObject(host.dataChannel.received.get(0));
        assertEquals("transport-info", info.getString("kind"));
        assertEquals("relay", info.getJSONObject("pair").getString("remoteType"));
        waitFor(() -> "low".equals(host.quality));
        assertEquals(1_000_000, (int) host.videoSender.getParameters().encodings.get(0).maxBitrateBps);
    }

    @Test
    public void sharingEndsWithTheReasonForTheUser() throws Exception {
        share();
        Host.call(activity, "e1", "hostEnd", new JSONObject().put("sessionId", "s1"));
        ShadowLooper.idleMainLooper();
        assertEquals("协助已结束", ShadowToast.getTextOfLatestToast());
        assertFalse(status().getBoolean("sharing"));
        HostService host = share();
        connect(host, "host");
        host.peerConnection.remoteDisconnected();
        waitFor(() -> !host.connected);
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        assertEquals("等待自动重连超时，屏幕共享已停止", ShadowToast.getTextOfLatestToast());
        share().capturer.systemStopsProjection();
        ShadowLooper.idleMainLooper();
        assertEquals("安卓系统已停止屏幕共享，请重新发起协助", ShadowToast.getTextOfLatestToast());
        share();
        viewer.emit("session:ended", new JSONObject().put("to", activity.webBridge.socket.socket.id()).put("sessionId", "s1"));
        waitFor(() -> HostService.instance == null);
        ShadowLooper.idleMainLooper();
        assertEquals("协助已结束", ShadowToast.getTextOfLatestToast());
        share();
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals("客户端已关闭，屏幕共享已结束", ShadowToast.getTextOfLatestToast());
        assertEquals(null, HostService.instance);
    }

    /** The viewer sends a message over the data channel; the main thread then runs what it posted. */
    private static void send(HostService host, JSONObject message) throws Exception {
        host.dataChannel.receive(message.toString());
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    private static RectF stroke(ShadowAccessibilityService input, int index) {
        RectF bounds = new RectF();
        input.getGesturesDispatched().get(index).description().getStroke(0).getPath().computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void viewerInputBecomesGesturesAndTextWhileConnected() throws Exception {
        RemoteInputService input = Robolectric.setupService(RemoteInputService.class);
        ReflectionHelpers.callInstanceMethod(input, "onServiceConnected");
        ShadowAccessibilityService system = Shadows.shadowOf(input);
        HostService host = share();
        connect(host, "host");
        send(host, new JSONObject().put("kind", "pointer").put("action", "down").put("x", 100).put("y", 200));
        send(host, new JSONObject().put("kind", "pointer").put("action", "up").put("x", 100).put("y", 200));
        assertEquals(1, system.getGesturesDispatched().size());
        assertEquals(new RectF(100, 200, 100, 200), stroke(system, 0));
        send(host, new JSONObject().put("kind", "pointer").put("action", "down").put("x", 1).put("y", 9999));
        send(host, new JSONObject().put("kind", "pointer").put("action", "up").put("velocity", 500));
        assertEquals(1, system.getGesturesDispatched().size());
        assertTrue(input.pressed);
        system.getGesturesDispatched().get(0).callback().onCompleted(null);
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        Point size = host.getScreenSize();
        assertEquals(new RectF(size.x * .12f, size.y * .65f - .4f * size.y, size.x * .12f, size.y * .65f), stroke(system, 1));
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(), field = AccessibilityNodeInfo.obtain();
        field.setFocused(true);
        field.setEditable(true);
        Shadows.shadowOf(root).addChild(field);
        system.setRootInActiveWindow(root);
        send(host, new JSONObject().put("kind", "text").put("text", "你好"));
        assertEquals("你好", Shadows.shadowOf(field).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
        send(host, new JSONObject().put("kind", "pointer").put("action", "down").put("x", 100).put("y", 200));
        host.peerConnection.remoteDisconnected();
        waitFor(() -> !host.connected);
        ShadowLooper.idleMainLooper();
        assertFalse(input.pressed);
        send(host, new JSONObject().put("kind", "pointer").put("action", "down").put("x", 100).put("y", 200));
        assertFalse(input.pressed);
        RemoteInputService.instance = null;
    }

    @Test
    public void aSecondAcceptedSessionLeavesTheSharingThatRuns() throws Exception {
        HostService host = share();
        HostConfirmTest.confirm(activity, "b1", "s2", DialogInterface.BUTTON_POSITIVE);
        assertEquals(183, Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(183, Activity.RESULT_OK, new Intent());
        // Android hands the second start to the one running service.
        host.onStartCommand(Shadows.shadowOf(activity).getNextStartedService(), 0, 2);
        ShadowLooper.idleMainLooper(3200, TimeUnit.MILLISECONDS);
        assertEquals("host-start-failed", Host.await("b1").getJSONObject("result").getString("code"));
        assertFalse(Shadows.shadowOf(host).isStoppedBySelf());
        assertTrue(status().getBoolean("sharing"));
    }

    @Test
    public void hostRtcNeedsARunningSharingAndItsConnection() throws Exception {
        assertEquals("本次屏幕共享尚未开启或已经结束", Host.call(activity, "n1", "hostRtc", new JSONObject().put("socketId", "x")
                .put("description", new JSONObject().put("type", "offer").put("sdp", OFFER))).getString("error"));
        share();
        assertEquals("连接尚未建立", Host.call(activity, "n2", "hostRtc", new JSONObject().put("socketId", "x")
                .put("candidate", new JSONObject().put("candidate", "candidate:2 1 udp 1 10.0.0.9 40000 typ host"))).getString("error"));
    }
}
