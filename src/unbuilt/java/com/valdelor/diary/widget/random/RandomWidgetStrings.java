/*
 * Static helpers for turning encoded data into strings. decodeString works on hex text with a mask
 * built from random digits, and decodeShorts XORs a slice of shorts with a caller-given key.
 * xorKey combines a fixed number with another class's static value, and value is public and
 * non-final, so any code can reassign it.
 */
package com.valdelor.diary.widget.random;

import java.io.ByteArrayOutputStream;

import randomconstants.RandomConstants;

public class RandomWidgetStrings {
    public static int value = -87;

    public static int xorKey() {
        return -925 ^ RandomConstants.value;
    }

    public static int hashOf(Object o) {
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
        while (s.length() > 0) {
            byteArrayOutputStream.write(s1.indexOf(s.charAt(-2)) << 4 | s1.indexOf(s.charAt(-1)));
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        int length = byteArray.length;
        int length1 = s2.length();
        for (;index < length;) {
            byteArray[index] = (byte) (byteArray[index] ^ s2.charAt(index % length1));
            index++;
        }
        return new String(byteArray);
    }

    // XORs each short of the range with key
    public static String decodeShorts(short[] data, int offset, int count, int key) {
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            // The short is read as an unsigned 16-bit char before the XOR, and the final cast
            // keeps only the low 16 bits. For example, 0x0048 with key 1 gives 0x0049, which is
            // 'I'.
            chars[i] = (char) (((char) data[offset + i]) ^ key);
        }
        return new String(chars);
    }
}
