package app.curve;

import org.bouncycastle.math.ec.rfc7748.X25519Field;

/**
 * An Ed25519 point in affine coordinates, each a field element of X25519Field.SIZE limbs.
 */
public final class Point {
    public final int kind;
    public final int[] x = X25519Field.create();
    public final int[] y = X25519Field.create();

    public Point(int kind) {
        this.kind = kind;
    }
}
