package app.curve;

import org.bouncycastle.math.ec.rfc7748.X25519Field;

public abstract class PointCodec {
    /** 2^255 - 19 as eight little-endian 32-bit words. */
    public static final int[] modulus = {0xffffffed, 0xffffffff, 0xffffffff, 0xffffffff,
            0xffffffff, 0xffffffff, 0xffffffff, 0x7fffffff};
    /** The y of the two points of order 8, as little-endian words. */
    public static final int[] rejectedFirst = {0x706a17c7, 0x4fd84d3d, 0x760b3cba, 0x0f67100d,
            0xfa53202a, 0xc6cc392c, 0x77fdc74e, 0x7a03ac92};
    public static final int[] rejectedSecond = {0x8f95e826, 0xb027b2c2, 0x89f4c345, 0xf098eff2,
            0x05acdfd5, 0x3933c6d3, 0x880238b1, 0x05fc536d};
    private static final int[] D = curveD();

    public static int readInt(int offset, byte[] bytes) {
        return bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16 | bytes[offset + 3] << 24;
    }

    /** d = -121665 / 121666. */
    private static int[] curveD() {
        int[] numerator = X25519Field.create(), denominator = X25519Field.create(), d = X25519Field.create();
        numerator[0] = 121665;
        X25519Field.negate(numerator, numerator);
        denominator[0] = 121666;
        X25519Field.inv(denominator, denominator);
        X25519Field.mul(numerator, denominator, d);
        X25519Field.normalize(d);
        return d;
    }

    /**
     * Decodes a 32-byte point encoding into out: x from x^2 = (y^2 - 1) / (d y^2 + 1), with the
     * sign bit (flipped when negate) choosing its parity. False where no such x exists.
     */
    public static boolean decodePoint(byte[] encoded, boolean negate, Point out) {
        int sign = (encoded[31] & 0x80) >>> 7;
        byte[] copy = encoded.clone();
        copy[31] &= 0x7f;
        X25519Field.decode(copy, 0, out.y);
        int[] u = X25519Field.create(), v = X25519Field.create();
        X25519Field.sqr(out.y, u);
        X25519Field.mul(D, u, v);
        X25519Field.subOne(u);
        X25519Field.addOne(v);
        if (!X25519Field.sqrtRatioVar(u, v, out.x)) return false;
        X25519Field.normalize(out.x);
        if (sign == 1 && X25519Field.isZeroVar(out.x)) return false;
        byte[] x = new byte[32];
        X25519Field.encode(out.x, x, 0);
        if (negate ^ (sign != (x[0] & 1))) {
            X25519Field.negate(out.x, out.x);
            X25519Field.normalize(out.x);
        }
        return true;
    }
}
