/*
 * Holds one static printer that writes to out.txt on the user's Desktop. It also keeps an
 * indentation level that the dump parsers raise and lower around nested blocks.
 */
package com.galnelor.air.video.common.itunes.plist.dump;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

class DumpPrinter {

    private static final DumpPrinter instance;


    static {

        // This runs when the class is first loaded, so if the file can't be opened, the
        // constructor's RuntimeException makes class initialization fail.
        instance = new DumpPrinter();
    }


    private final PrintStream out;

    public DumpPrinter() {

        try {
            out = new PrintStream(new FileOutputStream(System.getProperty("user.home") + "/Desktop/out.txt"));

        } catch (FileNotFoundException e) {

            throw new RuntimeException(e);
        }
    }


    public static DumpPrinter getInstance() {
        return instance;
    }

    /**
     * Counted in spaces in steps of 4, and print writes that many spaces before each line; e.g.
     * two open blocks give 8 spaces.
     */
    private int indentation = 0;

    public void indent() {
        indentation += 4;
    }


    public void unindent() {
        indentation -= 4;
    }

    public void print(String s) {
        for (int i = 0; i < indentation; i++) {
            out.print(" ");

        }

        out.println(s);
    }


}
