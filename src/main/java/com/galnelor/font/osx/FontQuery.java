/*
 * Wraps a native font-lookup library loaded through JNA and offers two queries: list the installed
 * font family names, or resolve a family or font name plus trait bits to a font file path. Each
 * query copies the native strings into Java strings first. It then hands the native buffers back
 * to the library's matching free function, so no native memory is kept after a call. One shared
 * instance is reachable through getInstance.
 */
package com.galnelor.font.osx;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;

public class FontQuery {
    /**
     * Trait bits passed to the native lookup combine with bitwise OR, so bold italic is 1 | 2 = 3.
     */
    public static final int FONT_TRAIT_REGULAR = 0;
    public static final int FONT_TRAIT_BOLD = 1;
    public static final int FONT_TRAIT_ITALIC = 2;

    static public interface LibFontQuery extends Library {

        public static final LibFontQuery INSTANCE = Native.loadLibrary("FontQuery", LibFontQuery.class);

        Pointer fq_copy_font_family_names();
        void fq_free_string_array(Pointer stringArray);

        Pointer fq_copy_font_path(Pointer fontFamily, int traits, int isFamily);
        void fq_free_string(Pointer string);
    }

    public synchronized List<String> getFontFamilyNames() {
        Pointer array = LibFontQuery.INSTANCE.fq_copy_font_family_names();
        List<String> res = new ArrayList<String>();
        if(array != null) {
            Pointer p;
            int offset = 0;
            // the native array is terminated by a null pointer
            while ((p = array.getPointer(offset)) != null) {
                res.add(JNAUtil.getStringFromPointerUTF8(p));
                // The offset counts bytes, so with 8-byte pointers the entries are read at offsets
                // 0, 8, 16 and so on until the null slot.
                offset += Native.POINTER_SIZE;
            }
            LibFontQuery.INSTANCE.fq_free_string_array(array);
            return res;
        } else {
            return res;
        }
    }
    public String getFontPath(String fontFamily, int traits, boolean isFamily) {
        Pointer fontFamilyPointer = JNAUtil.pointerFromStringUTF8(fontFamily);
        Pointer pathPointer = LibFontQuery.INSTANCE.fq_copy_font_path(fontFamilyPointer, traits, isFamily ? 1 : 0);
        if (pathPointer == null) {
            return null;
        }
        String res = JNAUtil.getStringFromPointerUTF8(pathPointer);
        LibFontQuery.INSTANCE.fq_free_string(pathPointer);
        return res;
    }

    public static void main(String[] args) {
        FontQuery q = new FontQuery();
        for(String s : q.getFontFamilyNames()) {
            System.out.println(s);
        }
        System.out.println(q.getFontPath("ABCD", 3, false));
    }

    static private FontQuery instance = new FontQuery();
    public static FontQuery getInstance() {
        return instance;
    }
}
