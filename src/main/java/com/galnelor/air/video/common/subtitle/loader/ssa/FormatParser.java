/*
 * Parses the comma-separated column names of a "Format:" line, then reads later data lines by
 * position against those names. The constructor stores the names trimmed and lower-cased, in
 * order. parseLine checks the line's prefix, splits the rest into fields and returns only the
 * requested attributes that the format lists, keyed by the caller's spelling.
 */
package com.galnelor.air.video.common.subtitle.loader.ssa;

import com.galnelor.common.util.Check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormatParser {

    private final List<String> items;

    public FormatParser(String format) {
        items = new ArrayList<String>();
        Check.argumentNotNull(format, "format");
        format = format.trim();
        if (!format.toLowerCase().startsWith("format:")) {
            throw new IllegalStateException("Format line must start with 'Format'");
        }
        format = format.substring("format:".length());
        for (String s : format.split(",")) {
            items.add(s.trim().toLowerCase());
        }
    }

    public Map<String, String> parseLine(String line, String prefix, String... attributes) {
        Check.argumentNotNull(line, "line");
        Check.argumentNotNull(prefix, "prefix");
        Check.argumentNotNull(attributes, "attributes");
        line = line.trim();
        if (!line.toLowerCase().startsWith(prefix.toLowerCase()+":")) {
            throw new IllegalStateException("Line must start with '"+prefix+"'");
        }
        // The prefix was matched ignoring case, so its length plus one for the colon is cut from
        // the trimmed line.
        line = line.substring(prefix.length() + 1);
        // The split limit equals the column count, so commas inside the last field stay in it;
        // "1,2,a,b" against three columns gives "1", "2", "a,b".
        String parts[] = line.split(",", items.size());
        Map<String, String> res = new HashMap<String, String>();
        for (String attribute : attributes) {
            int index = items.indexOf(attribute.toLowerCase());
            if (index != -1) {
                res.put(attribute, parts[index].trim());
            }
        }
        return res;
    }
}
