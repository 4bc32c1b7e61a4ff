/*
 * Splits SRT cue text from a Reader into tokens, one per call. Lowercase <b>, <i> and <u> tags and
 * their closing forms become FormatTokens, each newline becomes a LineBreakToken, and everything
 * else is grouped into TextTokens. The reader must support mark and reset, because tags are
 * recognized by peeking ahead. nextToken returns null at end of input.
 */
package com.galnelor.air.video.common.subtitle.loader.srt;

import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.Reader;
import java.text.AttributedCharacterIterator;

public class SrtAttributeTokenizer {

    /**
     * Marker base type; callers tell tokens apart with instanceof.
     */
    public static class Token {
    }

    public static class TextToken extends Token {
        private final String text;

        public TextToken(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return getText();
        }
    }

    public static class LineBreakToken extends Token {
        @Override
        public String toString() {
            return "\n";
        }
    }

    public static class FormatToken extends Token {
        public enum Format {
            BOLD, ITALIC, UNDERLINE;
        }

        public enum Type {
            OPEN, CLOSE;
        }

        private final Format format;
        private final Type type;

        public FormatToken(Format format, Type type) {
            this.format = format;
            this.type = type;
        }

        public Format getFormat() {
            return format;
        }

        public Type getType() {
            return type;
        }

        /**
         * Maps each format to the java.awt.font TextAttribute key it sets; getAttributeValue
         * supplies the matching value.
         */
        public AttributedCharacterIterator.Attribute getAttribute() {
            switch (getFormat()) {
                case BOLD:
                    return TextAttribute.WEIGHT;
                case ITALIC:
                    return TextAttribute.POSTURE;
                case UNDERLINE:
                    return TextAttribute.UNDERLINE;
            }
            return null;
        }

        public Object getAttributeValue() {
            switch (getFormat()) {
                case BOLD:
                    return TextAttribute.WEIGHT_BOLD;
                case ITALIC:
                    return TextAttribute.POSTURE_OBLIQUE;
                case UNDERLINE:
                    return TextAttribute.UNDERLINE_ON;
            }
            return null;
        }

        @Override
        public String toString() {
            // Prints the enum name, such as <BOLD> or </ITALIC>, not the tag as written in the
            // source.
            if (getType() == Type.OPEN) {
                return "<" + getFormat() + ">";
            } else {
                return "</" + getFormat() + ">";
            }
        }
    }

    private final Reader reader;

    public SrtAttributeTokenizer(Reader reader) {
        this.reader = reader;
    }

    /**
     * Reads up to length characters and rewinds, so the stream position is unchanged; near the end
     * of input the result is shorter.
     */
    private String peek(int length) throws IOException {
        StringBuilder res = new StringBuilder();
        reader.mark(length);

        for (; length > 0; length--) {
            int c = reader.read();
            if (c == -1) break;
            res.append((char) c);
        }
        reader.reset();
        return res.toString();
    }

    private String readString() throws IOException {
        StringBuilder res = new StringBuilder();
        String s;
        // Peeks one character at a time, so a stopping '<', '>' or newline is left for the next
        // token.
        while ((s = peek(1)).length() > 0) {
            if ("<".equals(s) || ">".equals(s)) break;
            if ("\n".equals(s)) break;
            res.append((char) reader.read());
        }
        return res.toString();
    }

    public Token nextToken() throws IOException {
        int next = reader.read();
        if (next == -1) return null;

        // Tags match only in lowercase and with no spaces, so <B> or < b> become text.
        if (next == '<') {
            String s = peek(2);

            if ("b>".equals(s)) {
                // peek rewound the reader, so the tag characters are consumed here.
                reader.skip(2);
                return new FormatToken(FormatToken.Format.BOLD, FormatToken.Type.OPEN);
            } else if ("i>".equals(s)) {
                reader.skip(2);
                return new FormatToken(FormatToken.Format.ITALIC, FormatToken.Type.OPEN);
            } else if ("u>".equals(s)) {
                reader.skip(2);
                return new FormatToken(FormatToken.Format.UNDERLINE, FormatToken.Type.OPEN);
            }

            s = peek(3);
            if ("/b>".equals(s)) {
                reader.skip(3);
                return new FormatToken(FormatToken.Format.BOLD, FormatToken.Type.CLOSE);
            } else if ("/i>".equals(s)) {
                reader.skip(3);
                return new FormatToken(FormatToken.Format.ITALIC, FormatToken.Type.CLOSE);
            } else if ("/u>".equals(s)) {
                reader.skip(3);
                return new FormatToken(FormatToken.Format.UNDERLINE, FormatToken.Type.CLOSE);
            }
        } else if (next == '\n') {
            return new LineBreakToken();
        }

        // just text

        return new TextToken((char) next + readString());
    }
}
