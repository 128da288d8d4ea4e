package app.signature;

import app.handler.WebMessageAdapter;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.math.ec.rfc7748.X25519Field;
import org.bouncycastle.math.ec.rfc8032.Ed25519;

/**
 * Collects a message, then checks its Ed25519 signature for a decoded public point.
 */
public final class SignatureVerifier {
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();

    public void reset() {
        message.reset();
    }

    public void write(byte[] data, int offset, int length) {
        message.write(data, offset, length);
    }

    /**
     * publicKey's proxy is the point adapter, whose proxy holds x in words 0 to 9 and y in 10 to 19.
     */
    public boolean verify(WebMessageAdapter publicKey, byte[] signature) {
        if (signature.length != Ed25519.SIGNATURE_SIZE) return false;
        int[] coordinates = (int[]) ((WebMessageAdapter) publicKey.proxy).proxy;
        int[] x = X25519Field.create(), y = X25519Field.create();
        X25519Field.copy(coordinates, 0, x, 0);
        X25519Field.copy(coordinates, 10, y, 0);
        byte[] encodedX = new byte[32], key = new byte[Ed25519.PUBLIC_KEY_SIZE];
        X25519Field.encode(x, encodedX, 0);
        X25519Field.encode(y, key, 0);
        key[31] |= (byte) ((encodedX[0] & 1) << 7);
        byte[] data = message.toByteArray();
        return Ed25519.verify(signature, 0, key, 0, data, 0, data.length);
    }
}
