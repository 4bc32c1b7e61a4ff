/*
 * Tests the SRT loader by writing small cue files into a temporary folder and reading the cue in
 * force at 1.5 s. The files are loaded either directly through SrtSubtitleLoader.load or through
 * SubtitleLoaderManager, which finds them next to a video path. The static text helper flattens an
 * AttributedString into its characters, so assertions check plain text apart from font attributes.
 * The SSA test reuses it.
 */
package com.galnelor.air.video.common.subtitle.loader.srt;

import com.galnelor.air.video.common.subtitle.Language;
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
import java.text.AttributedString;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SrtSubtitleLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Walks the iterator from first() until DONE, so attributes are dropped and only the
     * characters remain; an empty string gives "".
     */
    public static String text(AttributedString s) {
        StringBuilder b = new StringBuilder();
        AttributedCharacterIterator it = s.getIterator();
        for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next()) b.append(c);
        return b.toString();
    }

    @Test
    public void tagsBecomeAttributesOfTheLineText() throws Exception {
        File srt = tmp.newFile("movie.srt");
        // One cue from 1.0 s to 2.5 s with two text lines; the first line mixes a bold run, plain
        // text and an italic run.
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,500\n<b>Bold</b> and <i>it</i>\nsecond\n".getBytes(StandardCharsets.UTF_8));
        Subtitles subs = new SrtSubtitleLoader().load(new SubtitleLoader.SubtitleInfo("srt", srt.getPath(), null, null),
                new SubtitleLoader.SubtitleData(25.0, "UTF-8", Collections.emptyList()));

        // 1.5 s falls inside the cue's span of 1.0 s to 2.5 s.
        Subtitles.Subtitle s = subs.getSubtitleForTime(1.5);
        assertEquals(2, s.getLines().size());
        assertEquals("Bold and it", text(s.getLines().get(0)));
        assertEquals("second", text(s.getLines().get(1)));
        AttributedCharacterIterator it = s.getLines().get(0).getIterator();
        // Indexes refer to the tag-free text "Bold and it": 0 is in "Bold", 5 is in " and ", 9 is
        // the "i" of "it". So the tags must have become attribute runs over exactly those
        // characters.
        it.setIndex(0);
        assertEquals(TextAttribute.WEIGHT_BOLD, it.getAttribute(TextAttribute.WEIGHT));
        it.setIndex(5);
        assertNull(it.getAttribute(TextAttribute.WEIGHT));
        it.setIndex(9);
        assertEquals(TextAttribute.POSTURE_OBLIQUE, it.getAttribute(TextAttribute.POSTURE));
    }

    @Test
    public void preferredLanguageFileWinsOverUntagged() throws Exception {
        // Both files share the video's base name; only the .de one carries a language tag, and
        // German is the only preferred language passed below, so the manager must choose it.
        Files.write(tmp.newFile("pref.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nuntagged\n".getBytes(StandardCharsets.UTF_8));
        Files.write(tmp.newFile("pref.de.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nGerman\n".getBytes(StandardCharsets.UTF_8));
        // The video file is never created; only its path is used to find subtitle files beside it.
        Subtitles subs = SubtitleLoaderManager.loadSubtitles(new File(tmp.getRoot(), "pref.mp4"),
                new SubtitleLoader.SubtitleData(25.0, "UTF-8", Collections.singletonList(Language.forIdentifier("German"))));
        assertEquals("German", text(subs.getSubtitleForTime(1.5).getLines().get(0)));
    }

    @Test
    public void lastNumberWithoutTimeLineKeepsTheCuesBefore() throws Exception {
        File srt = tmp.newFile("end.srt");
        // Cue 2 has a number but no time line or text before the end of the file; loading must
        // still return cue 1.
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nLast\n\n2\n".getBytes(StandardCharsets.UTF_8));
        Subtitles subs = new SrtSubtitleLoader().load(new SubtitleLoader.SubtitleInfo("srt", srt.getPath(), null, null),
                new SubtitleLoader.SubtitleData(25.0, "UTF-8", Collections.emptyList()));
        assertEquals("Last", text(subs.getSubtitleForTime(1.5).getLines().get(0)));
    }
}
