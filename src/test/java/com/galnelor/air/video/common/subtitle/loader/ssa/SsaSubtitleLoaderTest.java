/*
 * Tests that the SSA/ASS loader reads Style and Dialogue rows by the column names in their
 * section's Format line. It also checks that a bold style becomes a WEIGHT attribute, that text
 * splits at \N and that {…} override blocks are removed.
 */
package com.galnelor.air.video.common.subtitle.loader.ssa;

import com.galnelor.air.video.common.subtitle.Subtitles;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.font.TextAttribute;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static com.galnelor.air.video.common.subtitle.loader.srt.SrtSubtitleLoaderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SsaSubtitleLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void formatLinesNameTheColumnsAndOverridesAreRemoved() throws Exception {
        File ass = tmp.newFile("movie.ass");
        // Text is the last Format column, so the comma in "Hello, world" stays part of the text.
        // {\i1} and {\pos(1,2)} are override blocks that must vanish, and \N starts the second
        // line.
        Files.write(ass.toPath(), ("[Script Info]\nTitle: t\n\n[V4+ Styles]\n"
                + "Format: Name, Fontname, Fontsize, Bold, Italic, Underline\n"
                + "Style: Strong,Arial,20,1,0,0\nStyle: Default,Arial,20,0,0,0\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:01.00,0:00:04.50,Strong,,0,0,0,,{\\i1}Hello, world\\Nnext{\\pos(1,2)} line\n"
                + "Dialogue: 0,0:00:05.00,0:00:08.00,Default,,0,0,0,,plain\n").getBytes(StandardCharsets.UTF_8));
        Subtitles subs = new SsaSubtitleLoader().load(new SubtitleLoader.SubtitleInfo("ssa", ass.getPath(), null, null),
                new SubtitleLoader.SubtitleData(25.0, "UTF-8", Collections.emptyList()));

        // 2.0 s lies in the first event (1.00 to 4.50), so its end time of 4.5 comes back as the
        // validity limit.
        Subtitles.Subtitle s = subs.getSubtitleForTime(2.0);
        assertEquals(4.5, s.getValidUntilTime(), 1e-9);
        assertEquals(2, s.getLines().size());
        assertEquals("Hello, world", text(s.getLines().get(0)));
        assertEquals("next line", text(s.getLines().get(1)));
        // Strong has Bold=1 in its style row, giving the first line bold weight; Default has 0,
        // which is checked below on the plain event at 6.0 s.
        assertEquals(TextAttribute.WEIGHT_BOLD, s.getLines().get(0).getIterator().getAttribute(TextAttribute.WEIGHT));

        s = subs.getSubtitleForTime(6.0);
        assertEquals("plain", text(s.getLines().get(0)));
        assertNull(s.getLines().get(0).getIterator().getAttribute(TextAttribute.WEIGHT));
    }
}
