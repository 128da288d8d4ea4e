/*
 * Immutable holder that pairs a packet type name with its optional payload.
 */
package app.codec;

public final class Packet {

    public final String type;
    public final Object data;

    public Packet(Object data, String type) {
        this.type = type;
        this.data = data;
    }

}
