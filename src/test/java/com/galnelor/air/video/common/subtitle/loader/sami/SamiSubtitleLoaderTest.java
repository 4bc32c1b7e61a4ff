/*
 * Writes a SAMI file with two classes in its style block, lists its choices through
 * SamiSubtitleLoader for a movie.avi of the same base name, and loads the English choice through
 * SubtitleLoaderManager to check its lines, text and bold and italic attributes. The text helper
 * comes from SrtSubtitleLoaderTest.
 */
package com.galnelor.air.video.common.subtitle.loader.sami;

import com.galnelor.air.video.common.subtitle.Subtitles;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoaderManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.font.TextAttribute;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.AttributedCharacterIterator;
import java.util.Collections;
import java.util.List;

import static com.galnelor.air.video.common.subtitle.loader.srt.SrtSubtitleLoaderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SamiSubtitleLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void classesGiveLanguagesAndParagraphsGiveLines() throws Exception {
        // One class writes Name and lang, the other Lang, so both spellings must give a language;
        // the P rule has no class and gives no choice.
        Files.write(new File(tmp.getRoot(), "movie.smi").toPath(), ("<SAMI>\n<HEAD>\n<STYLE TYPE=\"text/css\"><!--\n"
                + "P { margin-left: 8pt; }\n.ENUSCC { Name: English; lang: en-US; }\n.FRFRCC { Name: French; Lang: fr-FR; }\n"
                + "--></STYLE>\n</HEAD>\n<BODY>\n<SYNC Start=1000>\n"
                + "<P Class=ENUSCC>Tom &amp; <b>Jerry<i>run</b>fast</i><br>second\n<P Class=FRFRCC>Bonjour\n"
                + "<SYNC Start=3000><P Class=ENUSCC>&nbsp;\n<SYNC Start=5000><P Class=ENUSCC>end\n</BODY>\n</SAMI>\n")
                .getBytes(StandardCharsets.UTF_8));
        SubtitleLoader.SubtitleData data = new SubtitleLoader.SubtitleData(25.0, "UTF-8", Collections.emptyList());
        // Only movie.smi is written; the video file is passed just for its base name.
        List<SubtitleLoader.SubtitleInfo> infos = new SamiSubtitleLoader().getSubtitles(new File(tmp.getRoot(), "movie.avi"), data);
        assertEquals(2, infos.size());
        assertEquals("English", infos.get(0).getLanguage());
        assertEquals("French", infos.get(1).getLanguage());

        // Only ENUSCC paragraphs belong to this choice, so Bonjour in the same SYNC is left out.
        Subtitles subs = SubtitleLoaderManager.loadSubtitles(infos.get(0), data);
        Subtitles.Subtitle s = subs.getSubtitleForTime(2.0);
        // &amp; is decoded, tags are dropped and <br> splits the paragraph into two lines.
        assertEquals(2, s.getLines().size());
        assertEquals("Tom & Jerryrunfast", text(s.getLines().get(0)));
        assertEquals("second", text(s.getLines().get(1)));
        AttributedCharacterIterator it = s.getLines().get(0).getIterator();
        // "Tom & Jerry" is 11 chars, so index 11 is the r of run, inside both <b> and <i>; index
        // 14 is the f of fast, after </b> but before </i>, so italic only.
        it.setIndex(11);
        assertEquals(TextAttribute.WEIGHT_BOLD, it.getAttribute(TextAttribute.WEIGHT));
        assertEquals(TextAttribute.POSTURE_OBLIQUE, it.getAttribute(TextAttribute.POSTURE));
        it.setIndex(14);
        assertNull(it.getAttribute(TextAttribute.WEIGHT));
        assertEquals(TextAttribute.POSTURE_OBLIQUE, it.getAttribute(TextAttribute.POSTURE));

        // The &nbsp; paragraph at 3 s clears the screen, so 4 s has no lines.
        assertTrue(subs.getSubtitleForTime(4.0).getLines().isEmpty());
        assertEquals("end", text(subs.getSubtitleForTime(5.5).getLines().get(0)));
    }
}
