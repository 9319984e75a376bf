/**
 * Decodes a descriptor value in three stages: null gives null, an empty string gives "", and a
 * length not divisible by 3 gives "-1". The input is read in 3-char groups and one char of each
 * group is dropped, the dropped position cycling through first, middle and last. The kept chars
 * are read as lowercase hex pairs into char values, which HexCodec.decodeCharPairs then joins into
 * 16-bit chars.
 */
public final class PropertyDecoder {
    // Drops one padding char from every 3-char group, reads the rest as hex bytes, then joins char pairs.
    public static final String decodeProperty(String encoded) {
        if (encoded == null) {
            return null;
        }
        if (encoded.length() == 0) {
            return "";
        }
        String buffer = "";
        String decoded = "";
        String input = encoded;
        if (encoded.length() % 3 != 0) {
            return "-1";
        }
        for (int i = 0; i < input.length() / 3; i++) {
            if (i % 3 == 0) {
                buffer = new StringBuffer().append(buffer).append(input.substring(i * 3 + 1, (i + 1) * 3)).toString();
            } else if (i % 3 == 1) {
                buffer = new StringBuffer().append(buffer).append(input.substring(i * 3, i * 3 + 1)).append(input.substring(i * 3 + 2, (i + 1) * 3)).toString();
            } else {
                buffer = new StringBuffer().append(buffer).append(input.substring(i * 3, i * 3 + 2)).toString();
            }
        }
        for (int i = 0; i < buffer.length() / 2; i++) {
            decoded = new StringBuffer().append(decoded).append(String.valueOf((char) ((HexCodec.hexValue(buffer.charAt(i * 2)) << 4) + HexCodec.hexValue(buffer.charAt(i * 2 + 1))))).toString();
        }
        return HexCodec.decodeCharPairs(decoded);
    }
}
