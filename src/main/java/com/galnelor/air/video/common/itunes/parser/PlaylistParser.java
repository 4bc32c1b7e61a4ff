/*
 * Builds one Playlist from a playlist dictionary and must be used for a single dictionary only,
 * since the Playlist is created once. The constructor registers a handler per key, and each
 * handler fills a field of the Playlist. endDictionary then appends the Playlist to the shared
 * list unless it was marked invisible or is named "Music".
 */
package com.galnelor.air.video.common.itunes.parser;

import com.galnelor.air.video.common.itunes.Playlist;
import com.galnelor.air.video.common.itunes.plist.BooleanParser;
import com.galnelor.air.video.common.itunes.plist.DataParser;
import com.galnelor.air.video.common.itunes.plist.IntegerParser;
import com.galnelor.air.video.common.itunes.plist.SimpleArrayParser;
import com.galnelor.air.video.common.itunes.plist.SimpleDictionaryParser;
import com.galnelor.air.video.common.itunes.plist.StringParser;

import java.util.List;

public class PlaylistParser extends SimpleDictionaryParser {
    private final Playlist playlist = new Playlist();
    private final List<Playlist> playlists;
    /**
     * Defaults to true, so playlists without a "Visible" key are kept.
     */
    private boolean visible = true;

    /**
     * The mere presence of "Smart Info" data marks the playlist smart; the bytes are not looked
     * at.
     */
    private class SmartParser extends DataParser {
        @Override
        public void handleData(byte[] data) {
            playlist.setSmart(true);      
        }
    }

    /**
     * Each array item is a dictionary; its "Track ID" is appended to the playlist in array order,
     * and its other keys are skipped. One item parser serves every item.
     */
    private class ItemsParser extends SimpleArrayParser {
        public ItemsParser() {
            SimpleDictionaryParser itemParser = new SimpleDictionaryParser();
            itemParser.setParserForKey("Track ID", new IntegerParser() {
                @Override
                public void handleInteger(long value) {
                    playlist.getTrackIds().add(value);
                }
            });
            setItemParser(itemParser);
        }
    }

    public PlaylistParser(List<Playlist> playlists) {
        this.playlists = playlists;
        setParserForKey("Name", new StringParser() {
            @Override
            public void handleString(String string) {
                playlist.setName(string);
            }
        });
        setParserForKey("Visible", new BooleanParser() {

            @Override
            public void handleBoolean(boolean value) {
                visible = value;
            }
        });
        setParserForKey("Playlist Persistent ID", new StringParser() {
            @Override
            public void handleString(String string) {
                playlist.setPersistentId(string);
            }
        });
        setParserForKey("Parent Persistent ID", new StringParser() {
            @Override
            public void handleString(String string) {
                playlist.setParentPersistentId(string);
            }
        });
        setParserForKey("Playlist Items", new ItemsParser());
        setParserForKey("Smart Info", new SmartParser());
        setParserForKey("Folder", new BooleanParser() {

            @Override
            public void handleBoolean(boolean value) {
                playlist.setFolder(value);
            }
        });
    }

    @Override
    public void endDictionary() {
        // The "Music" match is exact and case-sensitive. A playlist without a name has a null
        // name, which fails the equals and is kept.
        if (visible && !"Music".equals(playlist.getName())) {
            playlists.add(playlist);
        }
    }
}
