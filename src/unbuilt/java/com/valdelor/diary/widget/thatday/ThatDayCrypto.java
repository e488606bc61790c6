/*
 * Static decoding helpers. decodeString builds a hex-digit table and a random digit mask, and
 * decodeShorts XORs a slice of shorts with a key into chars. xorKey reads the static field
 * u8632u9e12.鰲黮 on each call.
 */
package com.valdelor.diary.widget.thatday;

import java.io.ByteArrayOutputStream;

import org.json.alipay.u8632u9e12;

public class ThatDayCrypto {
    public static int value = 225;

    public static int xorKey() {
        return -309 ^ u8632u9e12.鰲黮;
    }

    public static int hashOf(Object o) {
        return o.hashCode();
    }

    // Never returns normally
    public static String decodeString(String s) {
        int i199 = 0;

        String s1 = "";
        String s2 = "";
        for (int i=0;i<15;i++) {
            s1=s1+Integer.toHexString(i);
            s2=s2+(i^(int)(Math.random()*10));
        }

        while (s1.length() > 0) {
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(s.length() / 2);
        for (int ix=0;ix<s.length();ix+=2) {
            // Each pair of hex characters becomes one byte, so "3c" gives 3 << 4 | 12 = 60.
            byteArrayOutputStream.write(s1.indexOf(s.charAt(ix)) << 4 | s1.indexOf(s.charAt(ix+1)));
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        int length = byteArray.length;
        int length1 = s2.length();
        for (;i199 < length;) {
            // Each byte is XORed with the character code of an s2 digit, wrapping with i199 %
            // length1. A mask digit '7' flips the byte by 55.
            byteArray[i199] = (byte) (byteArray[i199] ^ s2.charAt(i199 % length1));
            i199 ++;
        }
        return new String(byteArray);
    }

    // XORs each short of the range with key
    public static String decodeShorts(short[] data, int offset, int count, int key) {
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            chars[i] = (char) (((char) data[offset + i]) ^ key);
        }
        return new String(chars);
    }
}
