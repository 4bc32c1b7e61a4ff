/*
 * Runs the font query's main with System.out captured and checks that the output lists families
 * and ends with a "null" line. It also asks for font file paths by family and trait mask. Child
 * JVMs running OverlayProbe check that the server's subtitle overlay draws pixels in the requested
 * family. Each child must exit 0 and report that it registered the expected font file.
 */
package com.galnelor.font.osx;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Needs the FontQuery stand-in built into stubs/fontquery (see README), Debian's fonts-dejavu-core and fonts-wine. */
public class FontQueryTest {
    @Test
    public void listsFamiliesAndFindsFontFiles() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to a buffer so main's lines can be inspected, and finally restores the real
        // stdout even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            FontQuery.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // The split is on "\n" only, so a "\r\n" separator would leave "\r" on each line and make
        // the exact contains and equals checks fail.
        List<String> lines = Arrays.asList(printed.toString().split("\n"));
        assertTrue(lines.contains("DejaVu Sans"));
        assertEquals("null", lines.get(lines.size() - 1));
        String path = FontQuery.getInstance().getFontPath("DejaVu Sans", FontQuery.FONT_TRAIT_BOLD | FontQuery.FONT_TRAIT_ITALIC, true);
        assertTrue(path, path.endsWith("DejaVuSans-BoldOblique.ttf") && new File(path).isFile());
    }

    @Test
    public void findsTheBoldFaceOfAFullName() {
        String path = FontQuery.getInstance().getFontPath("DejaVu Sans", FontQuery.FONT_TRAIT_BOLD, false);
        assertTrue(path, path.endsWith("DejaVuSans-Bold.ttf"));
    }

    /** The server's overlay in a configured family, with the JVM's fonts found through HeadlessFontManager. */
    @Test
    public void serverRendersOverlayInConfiguredFamily() throws Exception {
        String sans = probe("DejaVu Sans", "DejaVuSans");
        String serif = probe("DejaVu Serif", "DejaVuSerif");
        // Each family must draw some pixels. The full "overlay count hash" strings must also
        // differ, which shows the chosen family changes the rendering.
        assertFalse(sans.startsWith("overlay 0 "));
        assertFalse(serif.startsWith("overlay 0 "));
        assertNotEquals(sans, serif);
    }

    /** A family that is not installed falls back to Tahoma, which the stand-in finds in fonts-wine. */
    @Test
    public void serverRendersOverlayInTahomaForAnUninstalledFamily() throws Exception {
        assertFalse(probe("NoSuchFont", "tahoma.ttf").startsWith("overlay 0 "));
    }

    /**
     * The child JVM gets the font manager as a system property from its start, along with the
     * exports and opens of the JDK-internal sun.font and sun.awt packages that the manager needs,
     * and this JVM's classpath and native library path.
     */
    private static String probe(String family, String file) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dsun.font.fontmanager=com.galnelor.font.osx.HeadlessFontManager", "-Djava.awt.headless=true",
                "--add-exports", "java.desktop/sun.font=ALL-UNNAMED", "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED",
                "--add-opens", "java.desktop/sun.font=ALL-UNNAMED",
                "-Djna.library.path=" + System.getProperty("jna.library.path"),
                "-cp", System.getProperty("java.class.path"), OverlayProbe.class.getName(), family));
        // Merging stderr into stdout lets one read collect all the output, and reading it fully
        // before waitFor keeps a full pipe from blocking the child.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(out, 0, p.waitFor());
        // The log must show a font file being registered and must name the expected file, which
        // proves which font was actually loaded.
        assertTrue(out, out.contains("Registering Font File: ") && out.contains(file));
        // Keeps only the text from the last "overlay " on, which is the probe's result line.
        return out.substring(out.lastIndexOf("overlay "));
    }
}
