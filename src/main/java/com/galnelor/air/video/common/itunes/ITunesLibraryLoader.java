/*
 * Parses an iTunes property-list library file in one pass. The State's own track and playlist
 * lists are given to a LibraryParser, and PropertyListParser drives it over the file; the State is
 * returned with the lists as parsing left them.
 */
package com.galnelor.air.video.common.itunes;

import com.galnelor.air.video.common.itunes.parser.LibraryParser;
import com.galnelor.air.video.common.itunes.plist.Parser;
import com.galnelor.air.video.common.itunes.plist.PropertyListParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ITunesLibraryLoader {

    /**
     * Returns its lists directly, so whoever holds the State can change them.
     */
    public static class State {
        private final List<Track> tracks = new ArrayList<Track>();
        private final List<Playlist> playlists = new ArrayList<Playlist>();

        public List<Track> getTracks() {
            return tracks;
        }

        public List<Playlist> getPlaylists() {
            return playlists;
        }
    }


    public State loadLibrary(String file) {
        State res = new State();

        Parser libraryParser = new LibraryParser(res.getTracks(), res.getPlaylists());
        PropertyListParser.parse(new File(file), libraryParser);

        return res;
    }

}
