/*
 * Appends each encoded string packet to a shared StringBuilder; when separate is false, it also
 * writes the record separator U+001E after each packet.
 */
package app.codec;

public final class PacketWriter implements PacketConsumer {

    public final StringBuilder builder;
    public final boolean separate;

    public PacketWriter(StringBuilder builder, boolean separate) {
        this.builder = builder;
        this.separate = separate;
    }

    @Override
    public final void accept(Object packet) {
        StringBuilder sb = builder.append((String) packet);
        if (!separate) {
            sb.append('\u001e');
        }
    }

}
