/*
 * Static helpers that turn encoded data back into text. decodeString parses hex pairs into bytes
 * and XORs them with a digit mask, and decodeShorts XORs a slice of a short array with an int key
 * to build chars. xorKey and hashOf are one-line helpers, and no method here calls another.
 */
package com.valdelor.diary.widget.model;

import java.io.ByteArrayOutputStream;

import modelconstants.ModelConstants;

public class ModelStrings {
    public static int value = 715;

    public static int xorKey() {
        return 163 ^ ModelConstants.value;
    }

    public static int hashOf(Object o) {
        return o.hashCode();
    }

    // Only an empty input returns normally, giving an empty string
    public static String decodeString(String s) {
        int index = 0;
        String s1 = "";
        String s2 = "";
        // Afterwards s1 is "0123456789abcde", so indexOf gives a hex digit's value. s2 holds the
        // decimal form of i XOR a random 0–9 for each i, so it changes from call to call.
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
        while (index < length) {
            byteArray[index] = (byte) (byteArray[index] ^ s2.charAt(index % length1));
            index++;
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
