/*
 * Static decoding helpers. decodeString turns a string of hex pairs into bytes and then runs a
 * masking pass over them. decodeShorts XORs the shorts in an array slice with a key to build
 * chars. xorKey reads another class's static value on each call, so its result follows any change
 * to that field.
 */
package com.valdelor.diary.widget.random;

import java.io.ByteArrayOutputStream;

import randomcryptoconstants.RandomCryptoConstants;

public class RandomWidgetCrypto {
    public static int value = -64;

    public static int xorKey() {
        return -146 ^ RandomCryptoConstants.value;
    }

    public static int hashOf(Object o) {
        // A null argument throws NullPointerException.
        return o.hashCode();
    }

    // Never returns normally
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
            // Reads two characters per step, so "3c" gives 3 << 4 | 12 = 60. An odd-length input
            // makes charAt(ix + 1) throw StringIndexOutOfBoundsException.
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
