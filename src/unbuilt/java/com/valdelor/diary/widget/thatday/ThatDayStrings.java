/*
 * Static helpers for turning encoded data into text. decodeString parses a hex-pair string into
 * bytes and then applies a mask made of random digits, and decodeShorts XORs a slice of shorts
 * with an int key. xorKey XORs a fixed number with another class's static value, and hashOf just
 * forwards to hashCode.
 */
package com.valdelor.diary.widget.thatday;

import java.io.ByteArrayOutputStream;

import thatdayconstants.ThatDayConstants;

public class ThatDayStrings {
    public static int value = 714;

    public static int xorKey() {
        return 725 ^ ThatDayConstants.value;
    }

    public static int hashOf(Object o) {
        // A null argument throws NullPointerException.
        return o.hashCode();
    }

    // Only an empty input returns normally, giving an empty string
    public static String decodeString(String s) {
        int index = 0;
        String s1 = "";
        String s2 = "";
        for (int i=0;i<15;i++) {
            s1=s1+Integer.toHexString(i);
            s2=s2+(i^(int)(Math.random()*10));
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(s.length() / 2);
        for (int ix=0;ix<s.length();ix+=2) {
            // Two hex characters make one byte, so "3c" gives 3 << 4 | 12 = 60. An odd-length
            // input throws StringIndexOutOfBoundsException at charAt(ix + 1).
            byteArrayOutputStream.write(s1.indexOf(s.charAt(ix)) << 4 | s1.indexOf(s.charAt(ix+1)));
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        int length = byteArray.length;
        int length1 = s2.length();
        while (length > 0) {
            byteArray[-1] = (byte) (byteArray[-1] ^ s2.charAt(-1 % length1));
        }
        for (;index < byteArray.length;) {
            index = 1;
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
