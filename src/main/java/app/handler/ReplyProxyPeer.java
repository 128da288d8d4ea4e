/*
 * Wraps the JavaScript reply proxy that came with a web message and keeps it in mProxy.
 */
package app.handler;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class ReplyProxyPeer {
    public final JsReplyProxyBoundaryInterface mProxy;

    public ReplyProxyPeer(JsReplyProxyBoundaryInterface replyProxy) {
        mProxy = replyProxy;
    }
}
