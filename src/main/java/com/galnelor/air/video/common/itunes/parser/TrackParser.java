/*
 * Builds one Track from a track dictionary, with one handler per key, each setting a Track field.
 * At the end of the dictionary the Track is added to the shared list only if "Has Video" was true
 * and a location was resolved. A new instance is needed for each track, since the Track is created
 * in the constructor.
 */
package com.galnelor.air.video.common.itunes.parser;

import com.galnelor.air.video.common.itunes.Track;
import com.galnelor.air.video.common.itunes.plist.BooleanParser;
import com.galnelor.air.video.common.itunes.plist.IntegerParser;
import com.galnelor.air.video.common.itunes.plist.SimpleDictionaryParser;
import com.galnelor.air.video.common.itunes.plist.StringParser;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class TrackParser extends SimpleDictionaryParser {
    private Track track;
    /**
     * Starts false, and the handler only ever sets it true, so a missing or false "Has Video" key
     * drops the track.
     */
    private boolean video;
    private final List<Track> tracks;

    public TrackParser(List<Track> tracks) {
        this.track = new Track();
        this.tracks = tracks;

        setParserForKey("Has Video", new BooleanParser() {
            @Override
            public void handleBoolean(boolean value) {
                if (value) {
                    video = true;
                }
            }
        });
        setParserForKey("Name", new StringParser() {
            @Override
            public void handleString(String string) {
                track.setName(string);
            }
        });
        setParserForKey("Sort Name", new StringParser() {
            @Override
            public void handleString(String string) {
                track.setSortName(string);
            }
        });
        setParserForKey("Track ID", new IntegerParser() {
            @Override
            public void handleInteger(long value) {
                track.setId(value);
            }
        });
        setParserForKey("Persistent ID", new StringParser() {
            @Override
            public void handleString(String string) {
                track.setPersistentId(string);
            }
        });
        setParserForKey("Total Time", new IntegerParser() {
            @Override
            public void handleInteger(long value) {
                track.setTime("XXX");
            }
        });
        setParserForKey("Album", new StringParser() {
            @Override
            public void handleString(String string) {
                track.setAlbum(string);
            }
        });
        setParserForKey("Series", new StringParser() {
            @Override
            public void handleString(String string) {
                track.setShow(string);
            }
        });
        setParserForKey("Season", new IntegerParser() {

            @Override
            public void handleInteger(long value) {
                // The cast keeps only the low 32 bits of the long.
                track.setSeasonNumber((int) value);
            }
        });
        setParserForKey("Episode", new StringParser() {
            @Override
            public void handleString(String string) {
                track.setEpisodeId(string);
            }
        });
        setParserForKey("Episode Order", new IntegerParser() {
            @Override
            public void handleInteger(long value) {
                // Same narrowing to int as the season number.
                track.setEpisodeNumber((int) value);
            }
        });
        setParserForKey("Location", new StringParser() {
            @Override
            public void handleString(String string) {
                try {
                    URI uri = new URI(string);
                    string = uri.getPath();
                }
                catch (URISyntaxException e) {
                    return;
                }
                if (File.separatorChar == '\\' && string != null && !string.isEmpty()) {
                    string = string.substring(1);
                    string = string.replace('/', '\\');
                }
                track.setLocation(string);
            }
        });
    }

    @Override
    public void beginDictionary() {
    }

    @Override
    public void endDictionary() {
        // Both conditions are needed: audio-only tracks and tracks without a usable location are
        // left out.
        if (video && track.getLocation() != null) {
            tracks.add(track);
        }
    }
}
