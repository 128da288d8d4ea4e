package app.message;

/**
 * Type 0 holds a string, type 1 an array buffer.
 */
public final class MessageData {
    public final int type;
    public final Object data;

    public MessageData(String data) {
        this.type = 0;
        this.data = data;
    }

    public MessageData(byte[] data) {
        this.type = 1;
        this.data = data;
    }
}
