/*
 * Converts between Packet objects and a text form in which a single character, the type id, comes
 * before the payload. The static block fills the name-to-id map and its id-to-name inverse once,
 * at class load. decodePacket reads the inverse map and encodePacket reads the forward map.
 * Decoding returns a shared error packet for input it cannot type, and encoding hands its result
 * to a PacketConsumer instead of returning it.
 */
package app.codec;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public abstract class PacketParser {

    public static final HashMap PACKET_TYPES;
    public static final HashMap PACKET_TYPE_NAMES;
    public static final Packet ERROR_PACKET;

    static {
        HashMap packetTypes = new HashMap();
        packetTypes.put("open", 0);
        packetTypes.put("close", 1);
        packetTypes.put("ping", 2);
        packetTypes.put("pong", 3);
        packetTypes.put("message", 4);
        packetTypes.put("upgrade", 5);
        packetTypes.put("noop", 6);
        PACKET_TYPES = packetTypes;
        PACKET_TYPE_NAMES = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) PACKET_TYPES.entrySet()) {
            PACKET_TYPE_NAMES.put(entry.getValue(), entry.getKey());
        }
        ERROR_PACKET = new Packet("parser error", "error");
    }

    /**
     * Decodes a packet.
     *
     * @return Packet
     */
    public static Packet decodePacket(String data) {
        int code = -1;
        try {
            // Empty input throws here and leaves code at -1, and a letter such as 'a' yields 10;
            // both then fail the range check below.
            code = Character.getNumericValue(data.charAt(0));
        } catch (IndexOutOfBoundsException ignore) {
        }

        if (code < 0 || code >= PACKET_TYPE_NAMES.size()) {
            return ERROR_PACKET;
        }

        if (data.length() > 1) {
            return new Packet(data.substring(1), (String) PACKET_TYPE_NAMES.get(code));
        } else {
            return new Packet(null, (String) PACKET_TYPE_NAMES.get(code));
        }
    }

    /**
     * Encodes a packet.
     * <p>
     * Binary data is passed on as it is; otherwise the packet type id is followed by the data.
     */
    public static void encodePacket(Packet packet, PacketConsumer consumer) {
        if (packet.data instanceof byte[]) {
            consumer.accept(packet.data);
            return;
        }

        StringBuilder encoded = new StringBuilder();
        // For example, a message packet with data "hi" encodes to "4hi", which decodePacket turns
        // back into a message packet with data "hi".
        encoded.append(PACKET_TYPES.get(packet.type));
        if (packet.data != null) {
            encoded.append(packet.data);
        }

        consumer.accept(encoded.toString());
    }
}
