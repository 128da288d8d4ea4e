package app.socket;

import io.socket.client.IO;

import java.net.URISyntaxException;

public abstract class ClientFactory {
    public static final String ORIGIN = "https://service.example:2443";

    /** Builds the socket for the service origin; it opens only through SocketTask (connect). */
    public static ClientSocket create(IO.Options options) throws URISyntaxException {
        options.forceNew = true;
        return new ClientSocket(IO.socket(ORIGIN, options));
    }
}
