package app.codec;

public interface PacketConsumer {
    void accept(Object packet);
}
