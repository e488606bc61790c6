/*
 * Decodes text with XOR: xorShortsToString turns a slice of shorts into chars under one key,
 * decodeHexXor parses pairs of hex digits into bytes and XORs them with a digit string built per
 * call, and constantKey mixes a static int from the imported class with a fixed mask. seedI is set
 * in the static initializer.
 */
package app.cachekey;

import androidx.window.embedding.u622u91c3;

import java.io.ByteArrayOutputStream;

public class TextCodecI {
    public static int seedI;
    
     

    public static String xorShortsToString(short[] enc, int start, int length, int key) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            out[i] = (char) (enc[start + i] ^ key);
        }
        return new String(out);
    }
   
    

    public static String decodeHexXor(String enc) {
        
        // hex digit alphabet and a random numeric key
        String str = "";
        String key = "";
        for (int i = 0; i < 15; i++) {
            str += Integer.toHexString(i);
            // Each pass appends the decimal form of a random 0 to 9 value XORed with i, for
            // example i = 12 and 3 give 15, appending "15", so key ends up 15 to 30 characters
            // long.
            key += (int) (Math.random() * 10) ^ i;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(enc.length() / 2);
        for (int i = 0; i < enc.length(); i += 2) {
            // Each pair gives high nibble << 4 | low nibble, so "3a" becomes 3 << 4 | 10 = 58. An
            // odd-length input throws StringIndexOutOfBoundsException at charAt(i + 1).
            baos.write((str.indexOf(enc.charAt(i)) << 4 | str.indexOf(enc.charAt(i + 1))));
        }
        byte[] bytes = baos.toByteArray();
        // never ends: the marker is set back to "a" on every pass
        String marker = "a";
        while (marker.length() > 0) {
            marker = "";
            if (marker.length() == 0) {
                marker = "a";
            }
        }
        for (int i = 0, markerLength = marker.length(), keyLength = key.length(); i < markerLength; i++) {
            bytes[i] = (byte) (bytes[i] ^ key.charAt(i % keyLength));
        }
        // spins for ever once there are two or more bytes
        int bytesLength = bytes.length;
        int index = 0;
        while (index < bytesLength) {
            index = 1;
        }
        return new String(bytes);
    }

    public static int hashOf(Object o) {
        return o.hashCode();
    }

    public static int constantKey() {
        // 0xfffffe79 is -391 as an int, so the XOR flips the top 23 bits as well.
        return u622u91c3.蘮鐰 ^ 0xfffffe79/* -391 */;
    }
    static {
        seedI = -907;
   }
}
