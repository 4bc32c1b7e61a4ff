/*
 * Root dictionary parser for a library plist. The "Tracks" dictionary gets a new TrackParser for
 * each entry, and the "Playlists" array gets a new PlaylistParser for each item. Both append to
 * the lists the caller passed in, and any other top-level key is skipped.
 */
package com.galnelor.air.video.common.itunes.parser;

import com.galnelor.air.video.common.itunes.Playlist;
import com.galnelor.air.video.common.itunes.Track;
import com.galnelor.air.video.common.itunes.plist.ArrayParser;
import com.galnelor.air.video.common.itunes.plist.DictionaryParser;
import com.galnelor.air.video.common.itunes.plist.Parser;
import com.galnelor.air.video.common.itunes.plist.SimpleDictionaryParser;

import java.util.List;

public class LibraryParser extends SimpleDictionaryParser {
    private final List<Track> tracks;
    private final List<Playlist> playlists;

    private class TracksParser extends DictionaryParser {
        @Override
        public Parser parserForKey(String key, ValueType valueType) {
            // Ignores the key text. A value that is not a dictionary makes PropertyListParser
            // throw.
            return new TrackParser(tracks);
        }
    }

    private class PlaylistsParser extends ArrayParser {
        @Override
        public Parser parserForItem(int index, ValueType valueType) {
            // A fresh parser per item, since each PlaylistParser builds exactly one Playlist.
            return new PlaylistParser(playlists);
        }
    }

    public LibraryParser(List<Track> tracks, List<Playlist> playlists) {
        super();
        this.tracks = tracks;
        this.playlists = playlists;
        setParserForKey("Tracks", new TracksParser());
        setParserForKey("Playlists", new PlaylistsParser());
    }
}
