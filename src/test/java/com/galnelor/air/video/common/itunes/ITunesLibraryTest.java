/*
 * Tests reading a property-list media library in three ways. ITunesLibrary reads the library.xml
 * resource, with ${videos} replaced by /v, to check which tracks and playlists it keeps and that
 * it reloads after the file changes. PropertyListParser is called directly for empty strings,
 * dates and input it must reject. ITunes over LinuxITunesInterface must offer nothing. write puts
 * each text in a temp file deleted on exit.
 */
package com.galnelor.air.video.common.itunes;

import com.galnelor.air.video.common.itunes.parser.LibraryParser;
import com.galnelor.air.video.common.itunes.plist.DateParser;
import com.galnelor.air.video.common.itunes.plist.PropertyListParser;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

/**
 * library.xml: video tracks 101, 102, audio 103; playlists hidden "Library", "Music", folder
 * "Shows" holding "Favourites", smart "Recent", "Movies" (102, 101, 103); dates, data, other keys.
 */
public class ITunesLibraryTest {

    private static File write(String xml) throws Exception {
        File file = File.createTempFile("library", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        return file;
    }

    private static List<String> names(List<Playlist> playlists) {
        List<String> names = new ArrayList<String>();
        for (Playlist p : playlists) {
            // Adds a * for smart lists and the children's names in brackets via List.toString, so
            // Shows holding Favourites gives "Shows[Favourites]".
            names.add(p.getName() + (p.isSmart() ? "*" : "") + (p.getChildren().isEmpty() ? "" : names(p.getChildren())));
        }
        return names;
    }

    @Test
    public void readsVideoTracksAndVisiblePlaylistsAndReloadsWhenChanged() throws Exception {
        String xml = new String(getClass().getResourceAsStream("library.xml").readAllBytes(), "UTF-8").replace("${videos}", "/v");
        File file = write(xml);
        ITunesLibrary library = new ITunesLibrary(file);
        // Only the video tracks 101 and 102 are kept; audio track 103 is dropped as a track,
        // though it stays in a playlist's id list below.
        assertEquals(new HashSet<Long>(Arrays.asList(101L, 102L)), library.getTracksById().keySet());
        assertEquals("/v/Clip A.mp4", library.getTracksByPersistentId().get("00000000000000A1").getLocation());
        // Hidden lists are left out, and Favourites appears only nested under its folder.
        assertEquals(Arrays.asList("Shows[Favourites]", "Recent*", "Movies"), names(library.getPlaylists()));
        // Writeable lists skip the folder and the smart list but include the nested Favourites, as
        // a flat list.
        assertEquals(Arrays.asList("Favourites", "Movies"), names(library.getWriteablePlaylists()));
        // The ids keep the file's order, including 103, whose track is not kept.
        assertEquals(Arrays.asList(102L, 101L, 103L), library.getAllPlaylists().get(3).getTrackIds());

        Files.write(file.toPath(), xml.replace("<string>Movies</string>", "<string>Films</string>").getBytes("UTF-8"));
        // Pushing the modification time 10 s ahead makes the change visible even on coarse file
        // timestamps; the same ITunesLibrary object must then return the renamed list.
        file.setLastModified(file.lastModified() + 10000);
        assertEquals(Arrays.asList("Favourites", "Films"), names(library.getWriteablePlaylists()));
    }

    @Test
    public void readsEmptyStringsAndHandsOnDates() throws Exception {
        String xml = new String(getClass().getResourceAsStream("library.xml").readAllBytes(), "UTF-8").replace("${videos}", "/v");
        // An empty string element must read as "" for the track's name, not as null.
        ITunesLibrary library = new ITunesLibrary(write(xml.replace("<string>Clip A</string>", "<string></string>")));
        assertEquals("", library.getTracksByPersistentId().get("00000000000000A1").getName());

        final List<Date> dates = new ArrayList<Date>();
        // The date is given with a Z suffix, so it is compared with the same instant parsed as
        // UTC.
        PropertyListParser.parse(write("<plist version=\"1.0\"><date>2010-05-01T10:00:00Z</date></plist>"), new DateParser() {
            public void handleDate(Date date) {
                dates.add(date);
            }
        });
        assertEquals(Arrays.asList(Date.from(Instant.parse("2010-05-01T10:00:00Z"))), dates);
    }

    @Test
    public void rejectsUnknownElementsWrongValueTypesAndOtherVersions() throws Exception {
        String track = "<plist version=\"1.0\"><dict><key>Tracks</key><dict><key>1</key><dict>%s</dict></dict></dict></plist>";
        // The cases are a real in place of a number, a string for Track ID, a string for a yes/no
        // key, and plist version 2.0.
        String[] lists = {String.format(track, "<key>Rating</key><real>1.5</real>"),
                String.format(track, "<key>Track ID</key><string>1</string>"),
                String.format(track, "<key>Has Video</key><string>no</string>"), "<plist version=\"2.0\"><dict/></plist>"};
        for (String xml : lists) {
            try {
                PropertyListParser.parse(write(xml), new LibraryParser(new ArrayList<Track>(), new ArrayList<Playlist>()));
                // fail throws an AssertionError, which is not a RuntimeException, so it is not
                // swallowed by the catch below.
                fail(xml);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void linuxHasNoLibraryAndAddsNothing() {
        // With the Linux interface the lists and track lookups are empty and addTrack returns
        // false.
        ITunes iTunes = new ITunes(new LinuxITunesInterface());
        assertTrue(iTunes.getWriteablePlaylists().isEmpty());
        assertTrue(iTunes.getTracks("1000000000000006").isEmpty());
        assertFalse(iTunes.addTrack("/v/a.mp4", null));
    }
}
