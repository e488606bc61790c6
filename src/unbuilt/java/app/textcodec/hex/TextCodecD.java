/*
 * Decodes text with XOR: xorShortsToString maps a slice of shorts to chars under one key,
 * decodeHexXor parses the input as hex pairs and XORs each byte with a digit string, and
 * constantKey mixes RandomWidgetCrypto.key with 1003. seedD is set by the static initializer.
 */
package app.textcodec.hex;

import com.valdelor.diary.widget.random.RandomWidgetCrypto;

import java.io.ByteArrayOutputStream;

public class TextCodecD {
    public static int seedD;

    public static String xorShortsToString(short[] enc, int start, int length, int key) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            out[i] = (char) (enc[start + i] ^ key);
        }
        return new String(out);
    }

    

    public static String decodeHexXor(String input) {
        // hex digit alphabet and a random numeric key
        String str = "";
        String key = "";
        for (int i = 0; i < 15; i++) {
            str += Integer.toHexString(i);
            key += (int) (Math.random() * 10) ^ i;
        }
        // never ends: the alphabet is never empty
        while (str.length() > 0) {

        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length() / 2);
        // Two input characters make one byte: "3a" gives 3 << 4 | 10 = 58. The input must have an
        // even length, or charAt(i + 1) throws.
        for (int i = 0; i < input.length(); i += 2) {
            baos.write((str.indexOf(input.charAt(i)) << 4 | str.indexOf(input.charAt(i + 1))));
        }
        byte[] bytes = baos.toByteArray();
        int bytesLength = bytes.length;
        for (int i = 0, keyLength = key.length(); i < bytesLength; i++) {
            // Byte i uses key.charAt(i % keyLength), so the key repeats; the XOR uses char codes
            // 48 to 57, not digit values.
            bytes[i] = (byte) (bytes[i] ^ key.charAt(i % keyLength));
        }
        return new String(bytes);
    }

    public static int hashOf(Object o) {
        return o.hashCode();
    }

    public static int constantKey() {
        // XOR with 1003, 0x3EB, changes only bits 0 to 9 of the key value.
        return RandomWidgetCrypto.key ^ 1003;
    }
    static {
        seedD = 269;
}
}
