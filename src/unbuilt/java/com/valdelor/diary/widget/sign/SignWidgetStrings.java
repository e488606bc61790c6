/*
 * Static helpers for the sign widget's encoded text. decodeString turns hex pairs into bytes and
 * masks them with digit characters, and decodeShorts XORs an array slice with an int key into
 * chars. No method reads shared state apart from xorKey, which reads another class's static value
 * every time it is called.
 */
package com.valdelor.diary.widget.sign;

import java.io.ByteArrayOutputStream;

import signconstants.SignConstants;

public class SignWidgetStrings {
    public static int value = 61;

    public static int xorKey() {
        return 664 ^ SignConstants.value;
    }

    public static int hashOf(Object o) {
        // Calling this with null throws NullPointerException.
        return o.hashCode();
    }

    // Never returns normally
    public static String decodeString(String s) {
        int index = 0;
        String s1 = "";
        String s2 = "";
        for (int i=0;i<15;i++) {
            s1=s1+Integer.toHexString(i);
            // Each step appends i XOR a random value from 0 to 9 in decimal, so i = 10 with 0 adds
            // "10" and i = 12 with 5 adds "9". The mask's length and content therefore vary
            // between calls.
            s2=s2+(i^(int)(Math.random()*10));
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(s.length() / 2);
        for (int ix=0;ix<s.length();ix+=2) {
            byteArrayOutputStream.write(s1.indexOf(s.charAt(ix)) << 4 | s1.indexOf(s.charAt(ix+1)));
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String as = "a";
        while (as.length() > 0) {
            as="";
            if(as.length()==0){
                as="a";
            }
        }
        int length = as.length();

        int length1 = s2.length();
        for (int ix=0;ix<length;ix++) {
            byteArray[ix] = (byte) (byteArray[ix] ^ s2.charAt(ix % length1));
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
