package app.socket;

/** Kind 0 opens the socket, kind 1 closes it. */
public final class SocketTask implements Runnable {
    public final ClientSocket socket;
    public final int kind;

    public SocketTask(ClientSocket socket, int kind) {
        this.socket = socket;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) socket.socket.connect();
        else {
            socket.socket.disconnect();
            socket.connected = false;
        }
    }
}
