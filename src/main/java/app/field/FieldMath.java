package app.field;

import org.bouncycastle.math.ec.rfc7748.X25519Field;

public abstract class FieldMath {
    public static void copy(int[] source, int sourceOffset, int[] target, int targetOffset) {
        X25519Field.copy(source, sourceOffset, target, targetOffset);
    }
}
