package routing;

import app.handler.WebMessageAdapter;

public final class MessageSource {
    public final WebMessageAdapter adapter;

    public MessageSource(WebMessageAdapter adapter) {
        this.adapter = adapter;
    }
}
