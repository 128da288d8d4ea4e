/*
 * Unchecked exception whose cause is set through a public field after construction and is then
 * reported by getCause.
 */
package app.hex;

public final class HexDecodeException extends IllegalStateException {
    public Exception cause;

    public HexDecodeException(String message) {
        super(message);
    }

    @Override
    public final Throwable getCause() {
        return cause;
    }
}
