/**
 * Text helpers used by PropertyDecoder. decodeCharPairs combines each pair of chars, as high and
 * low byte, into one 16-bit char and returns "-1" for an odd length. hexValue maps '0'-'9' and
 * 'a'-'f' to 0-15 and any other char, uppercase included, to -1.
 */
public final class HexCodec {
    // Joins each pair of chars into one char (high byte, low byte).
    public static final String decodeCharPairs(String encoded) {
        int textLength = 0;
        String result = "";
        if ((textLength = encoded.length()) % 2 != 0) {
            return "-1";
        }
        for (int i = 0; i < textLength / 2; i++) {
            result = new StringBuffer().append(result).append(String.valueOf((char) ((encoded.charAt(i * 2) << 8) + encoded.charAt(i * 2 + 1)))).toString();
        }
        return result;
    }

    public static final int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - 48;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 97 + 10;
        }
        return -1;
    }
}
