/*
 * Turns parsed SAMI syncs into StaticSubtitles entries. Each sync becomes one entry that lasts
 * until 0.1 s before the next sync, or 10 s for the last one, and holds the lines of paragraphs
 * that have no language or match the requested one. Paragraph markup is split on br tags, and each
 * line is parsed by SrtAttributeParser for formatting.
 */
package com.galnelor.air.video.common.subtitle.loader.sami;

import com.galnelor.air.video.common.subtitle.Language;
import com.galnelor.air.video.common.subtitle.StaticSubtitles;
import com.galnelor.air.video.common.subtitle.Subtitles;
import com.galnelor.air.video.common.subtitle.loader.srt.SrtAttributeParser;

import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

public class SamiSubtitleTransformer {
    
    /**
     * Only the six br spellings listed become line breaks; for example "Hi<br>there" gives two
     * lines, and blank lines are dropped after trimming.
     */
    private List<AttributedString> getLines(String s) {
        s = s.replace("<br />", "\n"); 
        s = s.replace("<br/>", "\n"); 
        s = s.replace("<br>", "\n"); 
        s = s.replace("<BR />", "\n");
        s = s.replace("<BR/>", "\n");
        s = s.replace("<BR>", "\n");
        List<AttributedString> res = new ArrayList<AttributedString>();
        for(String line : s.split("\n")) {
            line = line.trim();
            if(line.length() > 0) res.addAll(new SrtAttributeParser(line).getSubtitleLines());
        }        
        return res;
    }
    
    public Subtitles transform(SamiSubtitles subtitle, Language language) {
        StaticSubtitles res = new StaticSubtitles();
        for(int i = 0; i < subtitle.getSyncs().size(); i ++) {
            SamiSubtitles.Sync s = subtitle.getSyncs().get(i);            
            SamiSubtitles.Sync next = i+1 < subtitle.getSyncs().size() ? subtitle.getSyncs().get(i+1) : null;
            List<AttributedString> lines = new ArrayList<AttributedString>();
            for(SamiSubtitles.Paragraph p : s.getParagraphs()) {
                // A paragraph with no style, or whose style has no language, is always kept; with
                // a null language only those are kept, since equals(null) is false.
                if(p.getStyle() == null || p.getStyle().getLanguage() == null || p.getStyle().getLanguage().equals(language)) {
                    lines.addAll(getLines(p.getText()));
                }
                
            }
            // Timestamps are in milliseconds: a sync at 1500 followed by one at 4000 gives start
            // 1.5, end 3.9 and duration 2.4.
            double start = s.getTimestamp ()/1000.0;
            double end = start + 10.0;
            if(next != null) end = next.getTimestamp ()/1000.0 - 0.1;
            // A sync with no kept lines, such as a clearing sync of only &nbsp;, adds no entry,
            // but its timestamp still ends the previous entry.
            if(!lines.isEmpty()) {
                res.addEntry(new StaticSubtitles.Entry(start, end-start, lines));
            }
        }
        return res;
    }
}
