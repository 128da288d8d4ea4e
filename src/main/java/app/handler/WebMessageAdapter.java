/*
 * Connects the WebView support library to the app in several roles, each set by what proxy holds.
 * As a provider factory it passes feature lists, WebView creation and statics through to the
 * wrapped factory, wrapping results again with NetUtils.newProxy. As a message listener it accepts
 * string messages only from the main frame of the asset origin and hands them, with the reply
 * proxy's peer, to a BridgeDispatcher on the activity's worker. verifySignedToken checks a
 * two-part token against a raw key held as proxy, first decoding that key through the id-taking
 * constructor.
 */
package app.handler;

import android.net.Uri;
import android.webkit.WebView;

import app.crypto.CryptoContext;
import app.curve.Point;
import app.curve.PointCodec;
import app.message.MessageData;
import app.proxy.NetUtils;
import app.remote.BridgeDispatcher;
import app.remote.StatsCallback;
import app.signature.SignatureVerifier;

import com.dorlezo.android.MainActivity;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.bouncycastle.math.ec.rfc7748.X25519Field;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * The proxy field holds whatever the role needs: provider factory, message port, listener
 * callback, asset vault, key or decoded point. Each method casts it, so calling one on an
 * adapter built for another role throws ClassCastException.
 */
public final class WebMessageAdapter implements WebMessageListenerBoundaryInterface,
        ProviderFactory {
    public WebMessageAdapter() {
    }

    public WebMessageAdapter(Object proxy) {
        this.proxy = proxy;
    }

    public Object proxy;

    @Override
    public String[] getFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) proxy).getSupportedFeatures();
    }

    /**
     * Features supported by this message listener.
     */
    @Override
    public String[] getSupportedFeatures() {
        return new String[]{
                "WEB_MESSAGE_LISTENER",
                "WEB_MESSAGE_ARRAY_BUFFER",
        };
    }

    @Override
    public void onPostMessage(WebView webView, InvocationHandler invocationHandler, Uri uri,
                              boolean isMainFrame, InvocationHandler jsReplyProxy) {
        WebMessageBoundaryInterface incomingMessage =
                (WebMessageBoundaryInterface) NetUtils.newProxy(WebMessageBoundaryInterface.class,
                        invocationHandler);
        InvocationHandler[] messagePorts = incomingMessage.getPorts();

        // Each incoming port is wrapped in its own adapter whose proxy is the port interface.
        WebMessageAdapter[] messagePortsPeers = new WebMessageAdapter[messagePorts.length];
        for (int i = 0; i < messagePorts.length; i++) {
            WebMessagePortBoundaryInterface messagePortBoundaryInterface =
                    (WebMessagePortBoundaryInterface) NetUtils.newProxy(WebMessagePortBoundaryInterface.class,
                            messagePorts[i]);
            messagePortsPeers[i] = new WebMessageAdapter(messagePortBoundaryInterface);
        }

        MessageData data = null;
        // With ArrayBuffer support, the payload type picks the accessor: 0 reads a string, 1 reads
        // an ArrayBuffer, and any other type leaves data null so the message is dropped. Without
        // that support the message is read as plain string data.
        if (WebViewFeatures.WEB_MESSAGE_ARRAY_BUFFER.isEnabled()) {
            WebMessagePayloadBoundaryInterface messagePayload =
                    (WebMessagePayloadBoundaryInterface) NetUtils.newProxy(WebMessagePayloadBoundaryInterface.class,
                            incomingMessage.getMessagePayload());
            switch (messagePayload.getType()) {
                case 0 -> data = new MessageData(messagePayload.getAsString());
                case 1 -> data = new MessageData(messagePayload.getAsArrayBuffer());
            }
        } else {
            data = new MessageData(incomingMessage.getData());
        }

        if (data != null) {
            JsReplyProxyBoundaryInterface myJsReplyProxy = (JsReplyProxyBoundaryInterface) NetUtils.newProxy(
                    JsReplyProxyBoundaryInterface.class, jsReplyProxy);
            // The factory supplies a ReplyProxyPeer wrapping this reply proxy for getOrCreatePeer
            // to return.
            ReplyProxyPeer replyProxyPeer = (ReplyProxyPeer) myJsReplyProxy.getOrCreatePeer(
                    () -> new ReplyProxyPeer(myJsReplyProxy));

            // In this role the proxy is a StatsCallback that holds the activity.
            MainActivity activity = ((StatsCallback) proxy).activity;

            // isMainFrame must be true to reject subframe scripts,
            // and the origin must be the asset origin.
            if (isMainFrame
                && "https://appassets.androidplatform.net".equals(uri.toString())) {
                MessageData temp;
                temp = data;
                // Only string payloads go on from here; ArrayBuffer messages are ignored.
                if (temp.type == 0) {
                    if (temp.type != 0) {
                        throw new IllegalStateException(
                                "Wrong data accessor type detected. "
                                        + (temp.type == 0 ? "String" :
                                        temp.type == 1 ? "ArrayBuffer" : "Unknown")
                                        + " expected, but got "
                                        + (0 == 0 ? "String" :
                                        0 == 1 ? "ArrayBuffer" : "Unknown"));
                    }
                    String value = (String) temp.data;
                    // Null strings and strings over 100,000 characters are dropped without notice;
                    // a string of exactly 100,000 characters is still handed to the worker.
                    if (value != null && value.length() <= 100_000) {
                        activity.worker.execute(new BridgeDispatcher(activity, value, replyProxyPeer));
                    }
                }
            }
        }
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return (WebViewProviderBoundaryInterface) NetUtils.newProxy(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) proxy).createWebView(webView));
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) NetUtils.newProxy(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) proxy).getStatics());
    }

    public String verifySignedToken(String token) throws IOException {
        // 长度闸门代表先于一切字符串切分和 Base64 解码, 超过安全上限的输入不消耗更多资源。
        if (token == null || token.length() > 4096) {
            throw new IllegalArgumentException("服务器凭证无效");

        }

        // The -1 limit keeps empty trailing parts. So a.b.c gives three parts and is rejected,
        // while a. gives two parts with an empty signature; a token passes the count check only
        // when it contains exactly one dot.
        String[] parts = token.split("\\.", -1);

        if (parts.length != 2) {
            throw new IllegalArgumentException("服务器凭证格式无效");

        }

        // The signature covers the ASCII bytes of the first part as sent, still Base64url-encoded,
        // not the decoded payload.
        byte[] signedData = parts[0].getBytes(StandardCharsets.US_ASCII);

        // The URL decoder throws IllegalArgumentException on characters outside the URL-safe
        // alphabet, so a malformed signature fails before verification.
        byte[] signature = Base64.getUrlDecoder().decode(parts[1]);

        SignatureVerifier verifier = new SignatureVerifier();
        // Here proxy must be the 32-byte raw key; the id-5 constructor checks it and decodes it
        // into point coordinates, throwing IllegalArgumentException when the key is rejected.
        WebMessageAdapter publicKey = new WebMessageAdapter(5, (byte[]) proxy);
        // CryptoContext.current must hold a value before verification; if it is empty the call
        // fails with NullPointerException.
        Objects.requireNonNull(CryptoContext.current.get());
        verifier.reset();
        verifier.write(signedData, 0, signedData.length);

        if (!verifier.verify(publicKey, signature)) {
            throw new IllegalArgumentException("服务器签名校验失败");

        }

        // The first part is decoded and returned as UTF-8 text only after the signature has
        // matched.
        return new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);

    }

    /**
     * Id 5 turns a 32-byte encoded public key into decoded point coordinates held as proxy. Any
     * other id keeps a copy of a key that must be exactly 32 bytes long.
     */
    public WebMessageAdapter(int id, byte[] key) {
        switch (id) {
            case 5: {
                byte[] encoded = new byte[32];
                // Only the first 32 bytes of key are used; a shorter array makes arraycopy throw
                // ArrayIndexOutOfBoundsException.
                System.arraycopy(key, 0, encoded, 0, 32);
                int high = PointCodec.readInt(28, encoded) & 0x7fffffff;
                int[] modulus = PointCodec.modulus;
                int diffModulus = modulus[7] ^ high;
                int[] rejectedFirst = PointCodec.rejectedFirst;
                int diffFirst = rejectedFirst[7] ^ high;
                int[] rejectedSecond = PointCodec.rejectedSecond;
                int diffSecond = rejectedSecond[7] ^ high;
                // Words 6 down to 1 are folded in here. high ORs them, so it stays zero only if
                // every upper word is zero, and each diff value ORs in XOR differences, so it
                // stays zero only if all those words equal the matching table words.
                for (int index = 6; index > 0; index--) {
                    int word = PointCodec.readInt(index * 4, encoded);
                    high |= word;
                    diffModulus |= modulus[index] ^ word;
                    diffFirst |= rejectedFirst[index] ^ word;
                    diffSecond |= word ^ rejectedSecond[index];
                }
                int low = PointCodec.readInt(0, encoded);
                // Rejects encodings of 0 and 1, values from modulus - 1 upwards,
                // and the two rejected encodings.
                int valid = high == 0 && low + Integer.MIN_VALUE <= -2147483647
                        || diffModulus == 0 && Integer.MIN_VALUE + low >= modulus[0] - -2147483647 ? 0
                        : ((rejectedFirst[0] ^ low | diffFirst) != 0 ? 1 : 0) & ((rejectedSecond[0] ^ low | diffSecond) == 0 ? 0 : 1);
                WebMessageAdapter point = null;
                if (valid != 0) {
                    Point decoded = new Point(0);
                    // Decoding can still fail after the range checks; then point stays null and
                    // the key is rejected.
                    if (PointCodec.decodePoint(encoded, false, decoded)) {
                        // x fills the first ten ints and y the next ten of the 20-int array.
                        int[] coordinates = new int[20];
                        X25519Field.copy(decoded.x, 0, coordinates, 0);
                        X25519Field.copy(decoded.y, 0, coordinates, 10);
                        point = new WebMessageAdapter(coordinates);
                    }
                }
                if (point == null) {
                    throw new IllegalArgumentException("invalid public key");
                }
                proxy = point;
                return;
            }
            default:
                if (key.length != 32) {
                    throw new IllegalArgumentException("签名公钥无效");
                }
                // Cloning the key means later changes to the caller's array do not alter the
                // stored key.
                proxy = key.clone();
                return;
        }
    }
}
