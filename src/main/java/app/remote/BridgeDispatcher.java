/*
 * Handles JSON requests arriving from a web page bridge and answers each one through
 * MainActivity.postResult, tagged with the request id. A mode-0 instance parses the request and
 * switches on its method name. Most cases compute a value and post it at the end. Some cases hand
 * the reply to a UI-thread task, the screen-share worker or a socket acknowledgement, and return
 * early so nothing is posted twice. A mode-1 instance, queued by the microphonePrepare case, runs
 * on the UI thread and either grants, refuses or starts a RECORD_AUDIO permission request. State
 * shared across requests includes the credential vault, activity.deviceId, HostService.instance
 * and the web socket, which is read under the webBridge lock.
 */
package app.remote;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.dorlezo.android.HostService;
import com.dorlezo.android.MainActivity;
import com.dorlezo.android.RemoteInputService;

import app.handler.CredentialVault;
import app.handler.ReplyProxyPeer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Runnable type covers two jobs, selected by mode, so a single class can be queued either on a
 * background executor or on the UI thread.
 */
public final class BridgeDispatcher implements Runnable {
    /**
     * The constructor chosen sets this field: 0 means dispatch a bridge request and 1 means
     * prepare the microphone. It never changes afterwards.
     */
    public final int mode;
    public final MainActivity activity;
    public final ReplyProxyPeer responder;
    /**
     * In mode 0 this holds the raw JSON request text; in mode 1 it holds only the request id to
     * answer.
     */
    public final String payload;

    /**
     * The two constructors differ only in parameter order. (activity, String, peer) builds a
     * mode-0 dispatcher.
     */
    public BridgeDispatcher(MainActivity activity, String payload, ReplyProxyPeer responder) {
        mode = 0;
        this.activity = activity;
        this.payload = payload;
        this.responder = responder;
    }

    /**
     * (activity, peer, String) builds a mode-1 dispatcher; the String is the request id, not JSON.
     */
    public BridgeDispatcher(MainActivity activity, ReplyProxyPeer responder, String payload) {
        mode = 1;
        this.activity = activity;
        this.responder = responder;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Mode 0 dispatches a bridge request; mode 1 prepares the microphone (payload is the request id).
        switch (mode) {
            case 0:
                MainActivity activity = this.activity;
                String payload = this.payload;
                ReplyProxyPeer responder = this.responder;
                // id starts empty so that a request which fails before its id is read still gets
                // an error reply, addressed to "".
                String id = "";
                Object result;
                try {
                    JSONObject request = new JSONObject(payload);
                    id = request.getString("id");
                    // The id must be 1 to 80 letters, digits, underscores or hyphens; "req-1"
                    // passes and "a b" fails. A failing id returns at once with no reply posted at
                    // all, not even an error.
                    if (!id.matches("[A-Za-z0-9_-]{1,80}")) return;
                    String method = request.getString("method");
                    // A missing args member, or one that is not an object, becomes an empty
                    // object, so later optString and optBoolean calls fall back to their defaults
                    // instead of throwing.
                    JSONObject args = request.optJSONObject("args");
                    if (args == null) args = new JSONObject();
                    switch (method) {
                        case "update":
                            result = activity.updater.checkForUpdate();
                            break;
                        case "updateStatus":
                            result = activity.updater.snapshot();
                            break;
                        case "networkInfo":
                            JSONArray addresses = new JSONArray();
                            // Collects at most eight IPv4 addresses from interfaces that are up
                            // and not loopback. Once eight are stored the loop keeps running but
                            // adds nothing more. A SocketException from the enumeration lands in
                            // the catch below as an error reply.
                            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                                if (networkInterface.isUp() && !networkInterface.isLoopback())
                                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                                        if (address instanceof Inet4Address && !address.isLoopbackAddress() && addresses.length() < 8)
                                            addresses.put(address.getHostAddress());
                            }
                            result = addresses;
                            break;
                        case "hostRtc":
                            HostService rtcHost = HostService.instance;
                            // The exception message becomes the error text that postResult sends
                            // back.
                            if (rtcHost == null) throw new IllegalStateException("本次屏幕共享尚未开启或已经结束");
                            // ScriptInvoker replies once the start task finishes, so this case
                            // returns without posting a result here.
                            ScriptInvoker reply = new ScriptInvoker(activity, responder, id);
                            rtcHost.worker.execute(new ShareStartTask(rtcHost, args, reply));
                            return;
                        case "hostMinimize":
                            String minimizedSession = args.optString("sessionId");
                            // MainTask code 0 is used here and code 1 by hostEnd. The caller gets
                            // true right away, before the UI task has run.
                            activity.runOnUiThread(new MainTask(activity, minimizedSession, 0));
                            result = Boolean.TRUE;
                            break;
                        case "hostStatus":
                            HostService hostStatus = HostService.instance;
                            // Reports whether the app is exempt from battery optimisation,
                            // alongside a fixed nativeSignaling flag.
                            JSONObject store = new JSONObject()
                                    .put("batteryUnrestricted", activity.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(activity.getPackageName()))
                                    .put("nativeSignaling", true);
                            boolean serverConnected;
                            // The socket reference and its connected flag are read together under
                            // the webBridge lock, so they come from one consistent moment.
                            synchronized (activity.webBridge) {
                                serverConnected = activity.webBridge.socket != null && activity.webBridge.socket.connected;
                            }
                            store.put("serverConnected", serverConnected)
                                    .put("control", RemoteInputService.instance != null)
                                    .put("sharing", hostStatus != null)
                                    .put("connected", hostStatus != null && hostStatus.connected)
                                    .put("frames", hostStatus != null && hostStatus.capturer != null ? hostStatus.capturer.getNumCapturedFrames() : 0L);
                            result = store;
                            break;
                        case "microphonePrepare":
                            // Re-queues this class in mode 1 on the UI thread with the same
                            // responder and id; that instance posts the reply, so this case
                            // returns without one.
                            activity.runOnUiThread(new BridgeDispatcher(activity, responder, id));
                            return;
                        case "clipboardWrite":
                            // MethodCallTask receives the responder and id and answers by itself.
                            activity.runOnUiThread(new MethodCallTask(activity, responder, id, method, args));
                            return;
                        case "clipboardRead":
                        case "orientation":
                        case "remoteView":
                        case "sessionActivity":
                        case "openDownload":
                        case "openAccessibility":
                        case "openAppSettings":
                        case "openBatterySettings":
                            activity.runOnUiThread(new MethodCallTask(activity, responder, id, method, args));
                            return;
                        case "identityLoad":
                            // opt yields null when no identity is stored, and null is then posted
                            // as a successful result.
                            result = activity.vault.readCredentials().opt("identity");
                            break;
                        case "accountLoad":
                            result = activity.vault.readCredentials().opt("account");
                            break;
                        case "deviceName":
                            result = (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim();
                            break;
                        case "hardwareInfo":
                            result = activity.deviceIdentity();
                            break;
                        case "peersClear":
                            // If the vault cannot be read, the exception becomes an error reply.
                            // Unlike accountForget, this case does not wipe the vault.
                            JSONObject cleared = activity.vault.readCredentials();
                            cleared.remove("peers");
                            activity.vault.saveCredentials(cleared);
                            result = Boolean.TRUE;
                            break;
                        case "peerSecret": {
                            String deviceId = args.getString("deviceId");
                            JSONObject store0 = activity.vault.readCredentials();
                            JSONObject peers = store0.optJSONObject("peers");
                            if (peers == null) {
                                result = "";
                                break;
                            }
                            // An unknown deviceId, or a store with no peers object, both answer
                            // with an empty string.
                            result = peers.optString(deviceId, "");
                            break;
                        }
                        case "peerSave": {
                            String deviceId = args.getString("deviceId");
                            String password = args.getString("password");
                            // deviceId must be exactly nine digits. The password may be 0 to 64
                            // printable ASCII characters from 0x21 to 0x7e, so spaces are
                            // excluded. An empty password deletes that peer's entry.
                            if (!deviceId.matches("\\d{9}") || !password.matches("[\\x21-\\x7e]{0,64}")) throw new IllegalArgumentException("密码格式无效");
                            JSONObject store0 = activity.vault.readCredentials();
                            JSONObject peers = store0.optJSONObject("peers");
                            if (peers == null) peers = new JSONObject();
                            if (password.isEmpty()) peers.remove(deviceId); else peers.put(deviceId, password);
                            // When a save pushes the map past 200 entries, exactly one entry is
                            // dropped: the first key that keys() returns. A map holding 200
                            // entries therefore ends with 200 after adding a new one.
                            if (peers.length() > 200) peers.remove(peers.keys().next());
                            store0.put("peers", peers);
                            activity.vault.saveCredentials(store0);
                            result = Boolean.TRUE;
                            break;
                        }
                        case "identitySave": {
                            String deviceId = args.getString("deviceId");
                            String token = args.getString("token");
                            // The token must be 20 to 128 letters, digits, underscores or hyphens.
                            // It is stored together with the deviceId as the identity record.
                            if (!deviceId.matches("\\d{9}") || !token.matches("[A-Za-z0-9_-]{20,128}")) throw new IllegalArgumentException("设备凭证无效");
                            JSONObject store0 = activity.vault.readCredentials();
                            store0.put("identity", new JSONObject().put("deviceId", deviceId).put("token", token));
                            activity.vault.saveCredentials(store0);
                            // accountRemember and hostConfirm compare their proofs against
                            // deviceId, so identitySave must run before them in the same
                            // process.
                            activity.deviceId = deviceId;
                            result = Boolean.TRUE;
                            break;
                        }
                        case "accountRemember": {
                            String token = args.getString("token");
                            if (!token.matches("[A-Za-z0-9_-]{20,128}")) throw new IllegalArgumentException("登录凭证无效");
                            // The proof string goes through signatureVerifier first, and its
                            // output is parsed as JSON. A failed verification or bad JSON throws
                            // into the shared catch.
                            JSONObject proof = new JSONObject(activity.signatureVerifier.verifySignedToken(args.getString("proof")));
                            long now = activity.syncServerTime();
                            long expires = proof.getLong("expiresAt");
                            // expiresAt must fall after now and no more than 120000 beyond it;
                            // with now = 1000, 121000 passes and 121001 fails. The proof must also
                            // have type "account", match the stored deviceId, and carry the
                            // SHA-256 hex of the supplied token.
                            if (expires <= now || expires > now + 120000
                                    || !"account".equals(proof.optString("type"))
                                    || !activity.deviceId.equals(proof.optString("deviceId"))
                                    || !MainActivity.sha256Hex(token).equals(proof.optString("tokenHash")))
                                throw new IllegalArgumentException("登录凭证校验失败，请重试");
                            JSONObject store0 = activity.vault.readCredentials();
                            store0.put("account", new JSONObject()
                                    .put("token", token)
                                    .put("username", proof.getString("username"))
                                    .put("accountId", proof.getString("accountId")));
                            activity.vault.saveCredentials(store0);
                            // Unlike most cases, which return a bare true, this success reply is
                            // an object.
                            result = new JSONObject().put("ok", true).put("remembered", true);
                            break;
                        }
                        case "accountForget": {
                            JSONObject store0;
                            try {
                                // If the stored credentials cannot be read, the "vault"
                                // SharedPreferences are cleared under the vault's lock. Processing
                                // then continues with an empty store, so forgetting the account
                                // still succeeds.
                                store0 = activity.vault.readCredentials();
                            } catch (Exception recovered) {
                                // The stored vault cannot be read: wipe it and start empty.
                                CredentialVault vault = activity.vault;
                                synchronized (vault) {
                                    vault.activity.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().clear().commit();
                                }
                                store0 = new JSONObject();
                            }
                            store0.remove("account");
                            activity.vault.saveCredentials(store0);
                            HostService forgetSession = HostService.instance;
                            // A running host service is only told through notifyUser here; this
                            // case makes no other call on it.
                            if (forgetSession != null) forgetSession.notifyUser("账号已退出，屏幕共享已结束");
                            result = Boolean.TRUE;
                            break;
                        }
                        case "version":
                            // A fixed version string is answered with no lookup.
                            result = "1.8.9";
                            break;
                        case "socket":
                            String op = args.optString("op");
                            String key = args.optString("key");
                            // The key must be 36 characters of lowercase hex digits or hyphens,
                            // the shape of a textual UUID. It is checked before the op, so even
                            // close needs a valid key.
                            if (!key.matches("[a-f0-9-]{36}")) throw new IllegalArgumentException("连接标识无效");
                            switch (op) {
                                case "connect":
                                    activity.webBridge.connect(key);
                                    result = Boolean.TRUE;
                                    break;
                                case "emit":
                                    boolean ack = args.optBoolean("ack");
                                    // With ack set, a ScriptCallback carrying the responder and id
                                    // is passed in to answer later; without it, null is passed and
                                    // true is posted at once.
                                    activity.webBridge.emit(key, args.getString("name"), args.opt("data"), ack
                                            ? new ScriptCallback(activity, responder, id) : null);
                                    // With an ack the reply is sent by the acknowledgement callback.
                                    if (ack) return;
                                    result = Boolean.TRUE;
                                    break;
                                case "reconnect":
                                    activity.webBridge.reconnect(key);
                                    result = Boolean.TRUE;
                                    break;
                                case "close":
                                    activity.webBridge.close();
                                    result = Boolean.TRUE;
                                    break;
                                default:
                                    throw new IllegalArgumentException("连接操作无效");
                            }
                            break;
                        case "hostConfirm":
                            // A proof is checked only when autoConnect is true; otherwise the
                            // request goes straight to SessionConnectTask.
                            if (args.optBoolean("autoConnect")) {
                                JSONObject proof = new JSONObject(activity.signatureVerifier.verifySignedToken(args.getString("proof")));
                                JSONObject account = activity.vault.readCredentials().optJSONObject("account");
                                long now = activity.syncServerTime();
                                // The proof must be of type "session" and name this device as
                                // host. Its sessionId and peer deviceId must match the args, and
                                // its accountId must match the stored account. expiresAt must lie
                                // in the same window as accountRemember: after now and within
                                // 120000 of it.
                                if (!"session".equals(proof.optString("type"))
                                        || !activity.deviceId.equals(proof.optString("hostDeviceId"))
                                        || !args.optString("sessionId").equals(proof.optString("sessionId"))
                                        || !args.optString("deviceId").equals(proof.optString("peerDeviceId"))
                                        || account == null
                                        || !account.optString("accountId").equals(proof.optString("accountId"))
                                        || proof.optLong("expiresAt") <= now
                                        || proof.optLong("expiresAt") > now + 120000)
                                    throw new IllegalStateException("同账号协助凭证校验失败，请重新登录后重试");
                            }
                            // SessionConnectTask runs on the UI thread and posts the reply, so
                            // this case returns without posting one.
                            activity.runOnUiThread(new SessionConnectTask(activity, args, responder, id));
                            return;
                        case "hostEnd": {
                            String sessionId = args.optString("sessionId");
                            activity.runOnUiThread(new MainTask(activity, sessionId, 1));
                            result = Boolean.TRUE;
                            break;
                        }
                        default:
                            // Any method name not listed above ends here and receives an error
                            // reply.
                            throw new IllegalArgumentException("此版本不支持该操作");
                    }
                } catch (Exception error) {
                    // Every exception from the cases above becomes an error reply with a null
                    // result. The exception's message is used, or a fixed fallback text when that
                    // message is null.
                    result = null;
                    activity.postResult(responder, result, id, error.getMessage() == null ? "操作失败，请稍后重试" : error.getMessage());
                    return;
                }
                // Reached only by cases that ended with break and set result; cases that reply
                // elsewhere have already returned.
                activity.postResult(responder, result, id, null);
                return;
            default:
                MainActivity activity2 = this.activity;
                ReplyProxyPeer responder2 = this.responder;
                String id2 = this.payload;
                String message;
                // Mode 1 refuses unless the activity is resumed and a session is active with no
                // host service running. In that case an error message is posted and nothing else
                // changes.
                if (!activity2.resumed || !activity2.sessionActive || HostService.instance != null) {
                    message = "请在控制端的远程界面打开话筒";
                } else if (activity2.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    activity2.audioGranted = true;
                    activity2.postResult(responder2, Boolean.TRUE, id2, null);
                    return;
                } else if (activity2.pendingPermissionRequest != null) {
                    message = "请先完成话筒权限确认";
                } else {
                    // The responder and id are kept on the activity for a later reply, and this
                    // method returns without posting anything now.
                    activity2.pendingPermissionRequest = responder2;
                    activity2.pendingRequestId = id2;
                    activity2.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 187);
                    return;
                }
                // Posts the refusal message chosen in one of the branches above, with a null
                // result.
                activity2.postResult(responder2, null, id2, message);
                return;
        }
    }
}
