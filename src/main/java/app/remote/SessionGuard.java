package app.remote;

/**
 * What the server said of the hosted session: its viewer socket, when it lost its viewer and
 * whether it ended. A session waiting for its viewer stays active for 120 s.
 */
public final class SessionGuard {
    public final String sessionId;
    public String peerSocketId = "";
    public long disconnectedAt;
    public boolean ended;

    public SessionGuard(String sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized boolean matchesPeer(String sessionId, String socketId, long now) {
        return !ended && this.sessionId.equals(sessionId) && (peerSocketId.isEmpty() || peerSocketId.equals(socketId));
    }

    public synchronized boolean isSessionActive(long now, String sessionId) {
        return !ended && this.sessionId.equals(sessionId) && (disconnectedAt == 0 || now - disconnectedAt < 120_000);
    }
}
