/*
 * Reads the header of an SSA/ASS file from a reader it shares with the loader, and turns dialogue
 * text into styled lines. readHeader skips to a "[V4 Styles]" or "[V4+ Styles]" heading, or stops
 * at "[Events]". If it finds a styles heading, readStyles maps each Style line's name to its bold,
 * italic and underline flags, using the section's Format line. Both stop after consuming the
 * "[Events]" line, which leaves the reader at the events. renderText splits text on \N or \n,
 * strips inline formatting and applies the named style, so styles only take effect once readHeader
 * has run.
 */
package com.galnelor.air.video.common.subtitle.loader.ssa;

import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;
import com.galnelor.common.util.Check;

import java.awt.font.TextAttribute;
import java.io.BufferedReader;
import java.io.IOException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubtitleHeader {
    private final BufferedReader reader;

    public SubtitleHeader(BufferedReader reader) {
        Check.argumentNotNull(reader, "reader");
        this.reader = reader;
    }
    
    /**
     * Immutable set of the three flags taken from a Style line.
     */
    public static class Style {
        private final boolean bold;
        private final boolean italic;
        private final boolean underline;

        public Style(boolean bold, boolean italic, boolean underline) {
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
        }

        public boolean isBold() {
            return bold;
        }

        public boolean isItalic() {
            return italic;
        }

        public boolean isUnderline() {
            return underline;
        }

        /**
         * Each set flag is added as an attribute over the whole string.
         */
        public AttributedString formatString(String s) {
            AttributedString string = new AttributedString(s);
            if (isBold()) {
                string.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
            }
            if (isItalic()) {
                string.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
            }
            if (isUnderline()) {
                string.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            }
            return string;
        }
    }
    private final Map<String, Style> styles = new HashMap<String, Style>();

    /**
     * A read-only view that still reflects styles added later.
     */
    public Map<String, Style> getStyles() {
        return Collections.unmodifiableMap(styles);
    }

    /**
     * Returns true at a styles heading and false at "[Events]" or end of input. The headings are
     * compared after trimming and lower-casing, and every line read is consumed.
     */
    private boolean skipToStyles() throws IOException {
        String s = null;
        while ((s = reader.readLine()) != null) {
            s = s.toLowerCase().trim();
            if (s.equals("[v4 styles]") || s.equals("[v4+ styles]")) {
                return true;
            }
            if (s.equals("[events]")) {
                return false;
            }
        }
        return false;
    }
    
    private void readStyles() throws IOException {
        FormatParser parser = null;
        String s;
        while ((s = reader.readLine()) != null) {
            s = s.trim();
            if (s.toLowerCase().equals("[events]")) {
                break;
            }
            if (s.toLowerCase().startsWith("format")) {
                parser = new FormatParser(s);
                continue;
            }
            if (s.toLowerCase().startsWith("style:")) {
                try {
                    Map<String, String> parsed = parser.parseLine(s, "style", "name", "style", "bold", "italic", "underline");
                    String name = parsed.get("name");
                    // Only the exact text "1" counts as set. Any other value, or a column the
                    // format lacks, gives false.
                    boolean bold = "1".equals(parsed.get("bold"));
                    boolean italic = "1".equals(parsed.get("italic"));
                    boolean underline = "1".equals(parsed.get("underline"));
                    // A repeated style name replaces the earlier entry.
                    styles.put(name, new Style(bold, italic, underline));
                } catch (IllegalStateException e) {
                    getLogger().logNewLine(e.getMessage());
                }
            }
        }
    }
    
    public void readHeader() throws IOException {
        if (skipToStyles()) {
            readStyles();
        }
    }

    public List<AttributedString> renderText(String text, String styleName) {
        return renderText(this, text, styleName);
    }

    /**
     * Null or empty text gives an empty list. A null header or an unknown style name gives
     * unstyled lines.
     */
    public static List<AttributedString> renderText(SubtitleHeader header, String text, String styleName) {
        if (text == null || text.length() == 0) {
            return Collections.emptyList();
        }
        // The regex matches a literal backslash followed by n or N, so "A\NB" becomes "A" and "B".
        String lines[] = text.split("\\\\[nN]");
        Style style = header != null ? header.styles.get(styleName) : null;
        List<AttributedString> res = new ArrayList<AttributedString>();
        for (String line : lines) {
            line = SsaUtil.removeFormatingInfo(line);
            if (style != null) {
                res.add(style.formatString(line));
            } else {
                res.add(new AttributedString(line));
            }
        }
        return res;
    }

    private static Logger getLogger() {
        return LoggerManager.getInstance().getLogger("subtitles", "SSA Reader");
    }
}
