package app.encoding;

/**
 * Hex tables filled by app.hex.Hex; decodingTable maps an ASCII character to its digit or -1.
 */
public final class HexCodec {
    public byte[] encodingTable;
    public byte[] decodingTable;

    /**
     * Decodes the first length characters, two digits a byte; an odd count or a non-digit throws.
     */
    public byte[] decode(int length, String s) {
        if (length % 2 != 0) throw new IllegalArgumentException("odd number of characters");
        byte[] out = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int high = digit(s.charAt(i)), low = digit(s.charAt(i + 1));
            out[i / 2] = (byte) (high << 4 | low);
        }
        return out;
    }

    private int digit(char c) {
        int value = c < decodingTable.length ? decodingTable[c] : -1;
        if (value < 0) throw new IllegalArgumentException("invalid characters encountered in Hex string");
        return value;
    }
}
