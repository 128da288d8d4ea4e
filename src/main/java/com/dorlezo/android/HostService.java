package com.dorlezo.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.Toast;

import app.remote.CleanupTask;
import app.remote.DispatchTask;
import app.remote.GrayscaleCapturerObserver;
import app.remote.ProjectionStopCallback;
import app.remote.ScheduledTask;
import app.remote.SessionGuard;
import app.remote.WebEventConsumer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The media-projection foreground service that shares the screen of one accepted session. Its
 * peer connection, capturer and stats run on the single worker thread.
 */
public final class HostService extends Service implements DataChannel.Observer {
    public static volatile HostService instance;
    public static volatile WebEventConsumer eventChannel;
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile String sessionId = "";
    public volatile boolean stopped, connected;
    public volatile long generation, startedAt, expiresAt, nextStatsAt;
    public volatile String quality = "auto", transport = "direct";
    public volatile double bandwidthEstimate, roundTripTime, fractionLost;
    public volatile boolean limitFramerate;
    public SessionGuard sessionGuard;
    public ScreenCapturerAndroid capturer;
    public SurfaceTextureHelper surfaceHelper;
    public PeerConnectionFactory factory;
    public VideoSource videoSource;
    public VideoTrack videoTrack;
    public RtpSender videoSender;
    public PeerConnection peerConnection;
    public DataChannel dataChannel;
    public AudioTrack audioTrack;
    public PowerManager.WakeLock wakeLock;
    public String peerSocketId = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android hands a second start to the running service: its sharing stays as it is.
        if (instance != null) return START_NOT_STICKY;
        String id = intent == null ? null : intent.getStringExtra("sessionId");
        Intent permission = intent == null ? null : intent.getParcelableExtra("permission");
        if (id == null || permission == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("sharing", "屏幕共享", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "sharing").setContentTitle("速克远程")
                .setContentText("正在共享屏幕").setSmallIcon(android.R.drawable.ic_menu_view).setOngoing(true).build();
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        sessionId = id;
        sessionGuard = new SessionGuard(id);
        wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dorlezo:sharing");
        wakeLock.acquire(600_000);
        expiresAt = SystemClock.elapsedRealtime() + 600_000;
        instance = this;
        worker.execute(new DispatchTask(this, permission, 1));
        mainHandler.postDelayed(new ScheduledTask(this, 0), 500);
        return START_NOT_STICKY;
    }

    /** Starts the projection capture into a video track (on the worker). */
    public void startCapture(Intent permission) {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        surfaceHelper = SurfaceTextureHelper.create("capture", null);
        capturer = new ScreenCapturerAndroid(permission, new ProjectionStopCallback(this));
        videoSource = factory.createVideoSource(true);
        capturer.initialize(surfaceHelper, this, new GrayscaleCapturerObserver(this, videoSource.getCapturerObserver()));
        Point size = getScreenSize();
        capturer.startCapture(size.x, size.y, 30);
        videoTrack = factory.createVideoTrack("screen", videoSource);
    }

    public Point getScreenSize() {
        Rect bounds = getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
        return new Point(bounds.width(), bounds.height());
    }

    /** Ready once the viewer is connected and the service still runs. */
    public boolean isReadyToSend() {
        return !stopped && connected && peerConnection != null;
    }

    /** Signalling to the viewing socket goes out as rtc:signal on the page's socket. */
    public void sendEvent(String socketId, String name, JSONObject data) throws Exception {
        WebEventConsumer channel = eventChannel;
        if (channel == null) return;
        channel.accept(new JSONObject().put("event", "rtc:signal").put("data", new JSONObject()
                .put("sessionId", sessionId).put("to", socketId).put("type", name).put("payload", data)));
    }

    /** A message to the viewer over the session's own data channel. */
    public void sendMessage(JSONObject message) {
        DataChannel channel = dataChannel;
        if (channel != null && channel.state() == DataChannel.State.OPEN)
            channel.send(new DataChannel.Buffer(ByteBuffer.wrap(message.toString().getBytes(StandardCharsets.UTF_8)), false));
    }

    /**
     * Picks the quality from the last stats: gray on a poor link, low on a relay or a busy CPU,
     * high otherwise; the video sender gets its bitrate and frame rate.
     */
    public void adaptQuality() {
        RtpSender sender = videoSender;
        boolean poor = bandwidthEstimate > 0 && bandwidthEstimate < 300_000 || fractionLost > 0.1 || roundTripTime > 0.5;
        quality = poor ? "gray" : "relay".equals(transport) || limitFramerate ? "low" : "high";
        if (sender == null) return;
        RtpParameters parameters = sender.getParameters();
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.maxBitrateBps = poor ? 300_000 : "low".equals(quality) ? 1_000_000 : 2_500_000;
            encoding.maxFramerate = poor || limitFramerate ? 15 : 30;
        }
        sender.setParameters(parameters);
    }

    /** Ends the sharing once and tells the user why. */
    public void notifyUser(String message) {
        if (stopped) return;
        stopped = true;
        if (instance == this) instance = null;
        WebEventConsumer channel = eventChannel;
        if (channel != null) channel.activity.activeSessions.remove(sessionId);
        mainHandler.post(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        worker.execute(new CleanupTask(this, 0));
    }

    /** Releases the capture, the peer connection and the wake lock, then stops the service. */
    public void release() {
        if (capturer != null) capturer.stopCapture();
        if (peerConnection != null) peerConnection.close();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        mainHandler.post(() -> { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); });
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
    }

    @Override
    public void onStateChange() {
    }

    /** The viewer's pointer and text messages go to RemoteInputService while the sharing is ready. */
    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        RemoteInputService input = RemoteInputService.instance;
        if (buffer.binary || input == null || !isReadyToSend()) return;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        try {
            JSONObject message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            input.mainHandler.post(() -> input.perform(message));
        } catch (Exception ignored) {
        }
    }

    public static String getString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    public static double toDouble(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}
