package app.socket;

import io.socket.client.IO;

/** socket.io-client's options, under the app's name. */
public final class ClientOptions extends IO.Options {
}
