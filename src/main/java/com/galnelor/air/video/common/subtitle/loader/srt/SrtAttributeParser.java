/*
 * Turns the text of one SRT cue into styled lines: the text is tokenized, the format tags are
 * normalized, and each line becomes an AttributedString carrying bold, italic or underline
 * attributes. The constructor does all tokenizing and cleanup up front, so getSubtitleLines only
 * replays the cleaned tokens. Cleanup drops repeated opens and unmatched closes. At a line break
 * it closes a format unless the same format is closed later before it is reopened.
 */
package com.galnelor.air.video.common.subtitle.loader.srt;

import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.IOException;
import java.io.StringReader;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SrtAttributeParser {
    private final String subtitle;
    /**
     * Tokens as they were read, kept so that line-break handling can look ahead past the current
     * position.
     */
    private final List<SrtAttributeTokenizer.Token> originalTokens;
    private final List<SrtAttributeTokenizer.Token> cleanedUpTokens;

    private List<SrtAttributeTokenizer.Token> getOriginalTokens() {
        // Reads tokens until the tokenizer returns null; a read failure is logged and yields an
        // empty list, so the cue then has no lines.
        List<SrtAttributeTokenizer.Token> res = new ArrayList<>();
        try {
            SrtAttributeTokenizer tokenizer = new SrtAttributeTokenizer(new StringReader(subtitle));
            SrtAttributeTokenizer.Token token;
            while ((token = tokenizer.nextToken()) != null) {
                res.add(token);
            }
            return res;
        } catch (IOException e) {
            getLogger().logNewLine("Error: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Formats open in the cleaned output so far; shared by cleanupTokens and its two helpers and
     * cleared at the start of each cleanup.
     */
    private final Set<SrtAttributeTokenizer.FormatToken.Format> active = new HashSet<>();

    /**
     * Keeps an open only when that format is not already open, and a close only when it is, so
     * <b>a<b>b</b></b> cleans to <b>, a, b, </b>.
     */
    private void processFormatToken(List<SrtAttributeTokenizer.Token> res, SrtAttributeTokenizer.FormatToken token) {
        if (token.getType() == SrtAttributeTokenizer.FormatToken.Type.OPEN) {
            if (!active.contains(token.getFormat())) {
                active.add(token.getFormat());
                res.add(token);
            }
        } else if (token.getType() == SrtAttributeTokenizer.FormatToken.Type.CLOSE) {
            if (active.contains(token.getFormat())) {
                active.remove(token.getFormat());
                res.add(token);
            }
        }
    }

    /**
     * For each open format, finds the next token of that same format after the break. Only if that
     * token is a close does the format stay open into the next line; otherwise a close is emitted
     * before the break. For example, <i>a\nb</i> keeps both lines italic, while in <i>a\nb<i>c the
     * first open ends at the break.
     */
    private void processLineBreakToken(List<SrtAttributeTokenizer.Token> res, int tokenIndex) {
        // iterate over a copy, formats without a later closing tag are removed from the set
        for (SrtAttributeTokenizer.FormatToken.Format format : new ArrayList<>(active)) {
            boolean foundClosing = false;
            for (int i = tokenIndex + 1; i < originalTokens.size(); i++) {
                SrtAttributeTokenizer.Token token = originalTokens.get(i);
                if (token instanceof SrtAttributeTokenizer.FormatToken) {
                    SrtAttributeTokenizer.FormatToken formatToken = (SrtAttributeTokenizer.FormatToken) token;
                    if (formatToken.getFormat() == format) {
                        if (formatToken.getType() == SrtAttributeTokenizer.FormatToken.Type.CLOSE) {
                            foundClosing = true;
                        }
                        // Stops at the first token of this format, open or close, so a close that
                        // follows a reopen does not count.
                        break;
                    }
                }
            }
            if (!foundClosing) {
                active.remove(format);
                res.add(new SrtAttributeTokenizer.FormatToken(format, SrtAttributeTokenizer.FormatToken.Type.CLOSE));
            }
        }
        res.add(new SrtAttributeTokenizer.LineBreakToken());
    }

    /**
     * Walks every original token once, routes format tokens and breaks through the helpers and
     * copies text tokens unchanged; formats still open at the end are left unclosed.
     */
    List<SrtAttributeTokenizer.Token> cleanupTokens() {
        active.clear();
        List<SrtAttributeTokenizer.Token> res = new ArrayList<>();
        for (int i = 0; i < originalTokens.size(); i++) {
            SrtAttributeTokenizer.Token token = originalTokens.get(i);
            if (token instanceof SrtAttributeTokenizer.FormatToken) {
                processFormatToken(res, (SrtAttributeTokenizer.FormatToken) token);
            } else if (token instanceof SrtAttributeTokenizer.LineBreakToken) {
                processLineBreakToken(res, i);
            } else {
                res.add(token);
            }
        }
        return res;
    }

    public SrtAttributeParser(String subtitle) {
        this.subtitle = subtitle;
        originalTokens = getOriginalTokens();
        // Order matters: cleanupTokens reads originalTokens, so those must be set first.
        cleanedUpTokens = cleanupTokens();
    }

    /**
     * Joins the pieces of one line, keeping each piece's attributes at its new offset.
     */
    private AttributedString join(List<AttributedString> strings) {
        AttributedCharacterIterator[] iterators = new AttributedCharacterIterator[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            iterators[i] = strings.get(i).getIterator();
        }
        return stringFromIterators(iterators);
    }

    /**
     * Concatenates the iterators' text and copies each run's attributes to the matching range.
     * Any exception yields an empty string, and the whole line's text is lost.
     */
    public static AttributedString stringFromIterators(AttributedCharacterIterator[] iterators) {
        try {
            StringBuilder text = new StringBuilder();
            for (AttributedCharacterIterator it : iterators) {
                for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next()) text.append(c);
            }
            AttributedString string = new AttributedString(text.toString());
            int offset = 0;
            for (AttributedCharacterIterator it : iterators) {
                // Steps run by run, a run being a stretch with identical attributes, and shifts
                // indexes from the iterator's own range into the joined text. For example, joining
                // a bold "ab" with a plain "cd" maps the first run to 0..2, then offset becomes 2
                // and "cd" maps to 2..4.
                for (it.first(); it.getIndex() < it.getEndIndex(); it.setIndex(it.getRunLimit())) {
                    string.addAttributes(it.getAttributes(), offset + it.getIndex() - it.getBeginIndex(), offset + it.getRunLimit() - it.getBeginIndex());
                }
                offset += it.getEndIndex() - it.getBeginIndex();
            }
            return string;
        } catch (Exception e) {
            e.printStackTrace();
            return new AttributedString("");
        }
    }

    /**
     * Can be called repeatedly, since each call rebuilds the lines from cleanedUpTokens.
     */
    public List<AttributedString> getSubtitleLines() {
        List<AttributedString> res = new ArrayList<>();
        this.active.clear();
        List<AttributedString> current = new ArrayList<>();
        // Local map from attribute to value, separate from the active field of the same name; an
        // open sets the value and a close removes it.
        Map<AttributedCharacterIterator.Attribute, Object> active = new HashMap<>();
        for (SrtAttributeTokenizer.Token token : cleanedUpTokens) {
            if (token instanceof SrtAttributeTokenizer.LineBreakToken) {
                // A break with no text since the previous one adds no line, so blank lines are
                // never produced.
                if (!current.isEmpty()) {
                    res.add(join(current));
                    current = new ArrayList<>();
                }
            } else if (token instanceof SrtAttributeTokenizer.FormatToken) {
                SrtAttributeTokenizer.FormatToken formatToken = (SrtAttributeTokenizer.FormatToken) token;
                if (formatToken.getType() == SrtAttributeTokenizer.FormatToken.Type.OPEN) {
                    active.put(formatToken.getAttribute(), formatToken.getAttributeValue());
                } else {
                    active.remove(formatToken.getAttribute());
                }
            } else if (token instanceof SrtAttributeTokenizer.TextToken) {
                String text = ((SrtAttributeTokenizer.TextToken) token).getText();
                AttributedString string = new AttributedString(text);
                // Every attribute open at this point covers the whole text token.
                for (Map.Entry<AttributedCharacterIterator.Attribute, Object> e : active.entrySet()) {
                    string.addAttribute(e.getKey(), e.getValue());
                }
                current.add(string);
            }
        }
        // Flushes the last line, which has no trailing break.
        if (!current.isEmpty()) {
            res.add(join(current));
        }

        return res;
    }


    /**
     * Looked up on each call rather than cached.
     */
    private Logger getLogger() {
        return LoggerManager.getInstance().getLogger("subtitles", "SrtAttributeParser");
    }
}
