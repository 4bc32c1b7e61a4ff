/*
 * Converts between Java strings and NUL-terminated UTF-8 native strings for the JNA calls.
 */
package com.galnelor.font.osx;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.UnsupportedEncodingException;

public class JNAUtil {
    public static String getStringFromPointerUTF8(Pointer p) {
        String encoding = "UTF-8", property = "jna.encoding";
        String oldEncoding = System.getProperty(property);
        // JNA's getString takes its charset from the jna.encoding system property, so the property
        // is set to UTF-8 for the read and then restored, or cleared if it was unset.
        if (!encoding.equals(oldEncoding)) {
            System.setProperty(property, encoding);
        }
        String s = p.getString(0);
        if (!encoding.equals(oldEncoding)) {
            if (oldEncoding != null) {
                System.setProperty(property, oldEncoding);
            }
            else {
                System.clearProperty(property);
            }
        }
        return s;
    }

    public static Pointer pointerFromStringUTF8(String s) {
        if(s == null) {
            return null;
        }
        try {
            byte[] array = s.getBytes("UTF-8");
            // One extra byte holds the terminator: "é" encodes to 2 bytes, giving a 3-byte block
            // with byte 2 set to 0.
            Memory m = new Memory(array.length + 1);
            m.write(0, array, 0, array.length);
            m.setByte(array.length, (byte) 0);
            return m;
        } catch (UnsupportedEncodingException e) {
            //won't happen
            return null;
        }
    }
}
