/*
 * Decodes strings by XOR: xorShortsToString maps a slice of shorts to chars under a single key,
 * decodeHexXor turns hex pairs into bytes and XORs them with digits, and constantKey mixes a
 * static int from the imported class with a fixed mask. seedC is set in the static initializer and
 * read by no method here.
 */
package app.textcodec;

import com.alipay.tscenter.biz.rpc.report.general.uc26u7229;

import java.io.ByteArrayOutputStream;

public class TextCodecC {
    public static int seedC;
    
     

    public static String xorShortsToString(short[] enc, int start, int length, int key) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            // Each char is the short XOR key cast down to 16 bits, for example 0x41 ^ 0x01 = 0x40;
            // a zero length gives "".
            out[i] = (char) (enc[start + i] ^ key);
        }
        return new String(out);
    }
    public static int hashOf(Object o){return o.hashCode();}

    public static int constantKey() {
        // 0xFFFFFD04 is -764 as an int, so the XOR flips the constant's top 22 bits plus low bits
        // 2 and 8.
        return uc26u7229.鸓襮 ^ 0xFFFFFD04/* -764 */;
    }

    static {
        // -96 as a 32-bit int is 0xFFFFFFA0.
        seedC = -96/* 0xFFFFFFA0 */;
    }
    

    public static String decodeHexXor(String enc) {
        // hex digit alphabet and a random numeric key
        String str = "";
        String key = "";
        for (int i = 0; i < 15; i++) {
            str += Integer.toHexString(i);
            // Each step appends the decimal text of a random 0 to 9 value XORed with i, for
            // example 3 ^ 12 = 15, so key is 15 to 30 characters long.
            key += (int) (Math.random() * 10) ^ i;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(enc.length() / 2);
        for (int i = 0; i < enc.length(); i += 2) {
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

  
}
