/*
 * Builds one shared HexCodec with lower-case encoding digits and a 128-entry decoding table.
 * decode uses that codec and turns any failure into a HexDecodeException that keeps the original
 * exception as its cause.
 */
package app.hex;

import app.encoding.HexCodec;

/**
 * Hex Decoding
 */
public abstract class Hex {

    public static final HexCodec CODEC;

    static {
        final HexCodec codec = new HexCodec();
        codec.encodingTable = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        byte[] decodingTable = new byte[128];
        codec.decodingTable = decodingTable;
        // Every ASCII code starts at -1, so any character that is not a hex digit stays -1, while
        // the loop below maps '0' to 'f' to their values 0 to 15.
        for (int i = 0; i < decodingTable.length; i += 1) {
            decodingTable[i] = -1;
        }
        byte[] encodingTable = codec.encodingTable;
        for (byte i = 0; i < encodingTable.length; i += 1) {
            decodingTable[encodingTable[i]] = i;
        }
        // Upper-case letters copy the lower-case values, so 'F' and 'f' both decode to 15.
        decodingTable['A'] = decodingTable['a'];
        decodingTable['B'] = decodingTable['b'];
        decodingTable['C'] = decodingTable['c'];
        decodingTable['D'] = decodingTable['d'];
        decodingTable['E'] = decodingTable['e'];
        decodingTable['F'] = decodingTable['f'];

        CODEC = codec;
    }

    public static byte[] decode(String s) {
        try {
            return CODEC.decode(s.length(), s);
        } catch (Exception e) {
            HexDecodeException exception = new HexDecodeException("exception decoding Hex string: " + e.getMessage());
            exception.cause = e;
            throw exception;
        }

    }
}
