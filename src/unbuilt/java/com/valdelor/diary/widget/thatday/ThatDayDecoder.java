/*
 * Static helpers for decoding text. decodeString turns hex pairs into a byte array and then
 * applies a digit mask, and decodeShorts XORs a range of shorts with a key into chars. xorKey XORs
 * a fixed number with another class's static value, and value is a public mutable static. The
 * methods share no state.
 */
package com.valdelor.diary.widget.thatday;

import java.io.ByteArrayOutputStream;

import thatdaydecoderconstants.ThatDayDecoderConstants;

public class ThatDayDecoder {
    public static int value = 57;

    public static int xorKey() {
        // Recomputed on every call, so it tracks the current ThatDayDecoderConstants.value.
        return 758 ^ ThatDayDecoderConstants.value;
    }

    public static int hashOf(Object o) {
        return o.hashCode();
    }

    // Only an empty input returns normally, giving an empty string
    public static String decodeString(String s) {
        String s1 = "";
        String s2 = "";
        for (int i=0;i<15;i++) {
            s1=s1+Integer.toHexString(i);
            s2=s2+(i^(int)(Math.random()*10));
        }
        int i199 = 0;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(s.length() / 2);
        for (int ix=0;ix<s.length();ix+=2) {
            byteArrayOutputStream.write(s1.indexOf(s.charAt(ix)) << 4 | s1.indexOf(s.charAt(ix+1)));
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        int length = byteArray.length;
        int length1 = s2.length();
        while (length > 0) {
            byteArray[-1] = (byte) (byteArray[-1] ^ s2.charAt(-1 % length1));
        }
        for (;i199 < byteArray.length;) {
            i199 = 1;
        }
        return new String(byteArray);
    }

    // XORs each short of the range with key
    public static String decodeShorts(short[] data, int offset, int count, int key) {
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            // A negative count throws NegativeArraySizeException, and an offset plus count past
            // the array's end throws ArrayIndexOutOfBoundsException.
            chars[i] = (char) (((char) data[offset + i]) ^ key);
        }
        return new String(chars);
    }
}
