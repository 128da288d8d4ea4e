package app.crypto;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

/**
 * Each thread that verifies gets a context on first use; making one readies bcprov's Ed25519
 * tables.
 */
public final class CryptoContext {
    public static final ThreadLocal<CryptoContext> current = ThreadLocal.withInitial(CryptoContext::new);

    public CryptoContext() {
        Ed25519.precompute();
    }
}
