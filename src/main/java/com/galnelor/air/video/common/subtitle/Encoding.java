/*
 * Holds a fixed catalogue of character encodings offered for subtitle text, each one pairing a
 * display name with a Java charset name. The list is built once in a static block, wrapped
 * read-only and shared by every caller of getEncodings. forCharset looks up an entry by its
 * charset name, ignoring case.
 */
package com.galnelor.air.video.common.subtitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Encoding {

    /**
     * Label shown to the user, such as "Unicode (UTF-8)".
     */
    private final String name;
    /**
     * Charset name in the form Java charset lookups accept, such as "UTF-8".
     */
    private final String charset;

    public Encoding(String name, String charset) {
        this.name = name;
        this.charset = charset;
    }

    public String getName() {
        return name;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * Keeps the order in which entries are added, grouped by script and sorted by display name
     * within each group, with the Unicode entries last.
     */
    private static final List<Encoding> encodings;

    static {
        List<Encoding> l = new ArrayList<Encoding>();
        l.add(new Encoding("Arabic (ISO-8859-6)", "ISO-8859-6"));
        l.add(new Encoding("Arabic (Windows)", "windows-1256"));
        l.add(new Encoding("Baltic (ISO Latin 7; ISO-8859-13)", "ISO-8859-13"));
        l.add(new Encoding("Baltic (Windows)", "windows-1257"));
        l.add(new Encoding("Central European (ISO Latin 2; ISO-8859-2)", "ISO-8859-2"));
        l.add(new Encoding("Central European (Windows Latin 2)", "windows-1250"));
        l.add(new Encoding("Chinese Simplified (EUC; GB2312)", "x-EUC-CN"));
        l.add(new Encoding("Chinese Simplified (GBK)", "GBK"));
        l.add(new Encoding("Chinese Simplified (PRC)", "GB18030"));
        l.add(new Encoding("Chinese Simplified (Windows)", "x-mswin-936"));
        l.add(new Encoding("Chinese Traditional (Big5)", "Big5"));
        l.add(new Encoding("Chinese Traditional (Big5 with Hong Kong extensions)", "Big5-HKSCS"));
        l.add(new Encoding("Chinese Traditional (CNS11643)", "x-EUC-TW"));
        l.add(new Encoding("Chinese Traditional (Windows)", "x-windows-950"));
        l.add(new Encoding("Chinese Traditional (Windows + Hong Kong extensions)", "x-MS950-HKSCS"));
        l.add(new Encoding("Cyrillic (ISO-8859-5)", "ISO-8859-5"));
        l.add(new Encoding("Cyrillic (KOI8-R)", "KOI8-R"));
        l.add(new Encoding("Cyrillic (Windows)", "windows-1251"));
        l.add(new Encoding("Greek (ISO-8859-7)", "ISO-8859-7"));
        l.add(new Encoding("Greek (Windows)", "windows-1253"));
        l.add(new Encoding("Hebrew (ISO-8859-8)", "ISO-8859-8"));
        l.add(new Encoding("Hebrew (Windows)", "windows-1255"));
        l.add(new Encoding("Indic (ISCII91)", "ISCII91"));
        l.add(new Encoding("Japanese (EUC)", "EUC-JP"));
        l.add(new Encoding("Japanese (ISO 2022)", "ISO-2022-JP"));
        l.add(new Encoding("Japanese (Shift-JIS)", "Shift_JIS"));
        l.add(new Encoding("Japanese (Windows)", "windows-31j"));
        l.add(new Encoding("Korean (ISO 2022 KR)", "ISO-2022-KR"));
        l.add(new Encoding("Korean (KS C 5601)", "EUC-KR"));
        l.add(new Encoding("Korean (Windows)", "x-windows-949"));
        l.add(new Encoding("North European (ISO-8859-4)", "ISO-8859-4"));
        l.add(new Encoding("Thai (TIS620)", "TIS-620"));
        l.add(new Encoding("Thai (Windows)", "MS874"));
        l.add(new Encoding("Thai (Macintosh)", "MacThai"));
        l.add(new Encoding("Thai (ISO-8859-11)", "x-iso-8859-11"));
        l.add(new Encoding("Turkish (Windows)", "windows-1254"));
        l.add(new Encoding("Turkish (ISO Latin 5; ISO-8859-9)", "ISO-8859-9"));
        l.add(new Encoding("Vietnamese (Windows)", "windows-1258"));
        l.add(new Encoding("Western (Windows Latin 1, ANSI)", "windows-1252"));
        l.add(new Encoding("Western (ISO Latin 1; ISO-8859-1)", "ISO-8859-1"));
        l.add(new Encoding("Western (ISO Latin 9; ISO-8859-15)", "ISO-8859-15"));
        l.add(new Encoding("Unicode (UTF-8)", "UTF-8"));
        l.add(new Encoding("Unicode (UTF-16)", "UTF-16"));
        l.add(new Encoding("Unicode (UTF-16BE)", "UTF-16BE"));
        l.add(new Encoding("Unicode (UTF-16LE)", "UTF-16LE"));
        // The only reference to the backing list is local to this block, so the read-only wrapper
        // cannot be changed by anyone afterwards.
        encodings = Collections.unmodifiableList(l);
    }

    public static List<Encoding> getEncodings() {
        return encodings;
    }

    /**
     * Scans in list order and returns the first entry whose charset name matches, ignoring case;
     * for example, "utf-8" finds the UTF-8 entry. It returns null when nothing matches, including
     * for a null argument, since equalsIgnoreCase(null) is false.
     */
    public static Encoding forCharset(String charset) {
        for (Encoding l : getEncodings()) {
            if (l.getCharset().equalsIgnoreCase(charset)) {
                return l;
            }
        }
        return null;
    }
}
