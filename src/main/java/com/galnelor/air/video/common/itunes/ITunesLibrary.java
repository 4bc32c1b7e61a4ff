/*
 * Caches tracks and playlists parsed from an iTunes library file and parses it again whenever its
 * modification time is newer than the time seen at the last load. Every public getter is
 * synchronized and checks for a reload first. Most return read-only views of the current maps or
 * lists; getAllPlaylists builds a new flat list of the playlist tree.
 */
package com.galnelor.air.video.common.itunes;

import com.galnelor.common.util.Check;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ITunesLibrary {

    private final File libraryFile;

    private Long lastModified = null;

    private Map<Long, Track> tracksById;
    private Map<String, Track> tracksByPersistentId;
    private List<Playlist> playlists;
    private List<Playlist> writeablePlaylists;

    public ITunesLibrary(File libraryFile) {
        Check.argumentNotNull(libraryFile, "libraryFile");
        this.libraryFile = libraryFile;
    }

    /**
     * New maps are created rather than cleared, so views returned before a reload keep showing the
     * old data. For a duplicate id or persistent id, the later track wins.
     */
    private void reload() {
        tracksById = new HashMap<Long, Track>();
        tracksByPersistentId = new HashMap<String, Track>();
        if (libraryFile.isFile()) {
            ITunesLibraryLoader.State state = new ITunesLibraryLoader().loadLibrary(libraryFile.getAbsolutePath());
            for (Track t : state.getTracks()) {
                tracksById.put(t.getId(), t);
                tracksByPersistentId.put(t.getPersistentId(), t);
            }
            PlaylistManager manager = new PlaylistManager(state.getPlaylists());
            playlists = manager.getPlaylists();
            writeablePlaylists = manager.getWriteablePlaylists();
        } else {
            // A missing file or a folder gives empty maps and lists.
            playlists = writeablePlaylists = Collections.emptyList();
        }
    }

    public synchronized Map<Long, Track> getTracksById() {
        checkReload();
        return Collections.unmodifiableMap(tracksById);
    }

    public synchronized Map<String, Track> getTracksByPersistentId() {
        checkReload();
        return Collections.unmodifiableMap(tracksByPersistentId);
    }

    public synchronized List<Playlist> getPlaylists() {
        checkReload();
        return Collections.unmodifiableList(playlists);
    }

    /**
     * Adds depth first, each parent before its children: a tree A with children B and C, where B
     * holds D, gives A, B, D, C.
     */
    private void addPlaylist(Playlist p, List<Playlist> res) {
        res.add(p);
        for (Playlist child : p.getChildren()) {
            addPlaylist(child, res);
        }
    }

    public synchronized List<Playlist> getAllPlaylists() {
        checkReload();
        List<Playlist> res = new ArrayList<Playlist>();
        // Calls the synchronized getPlaylists on the same lock, which Java allows again from the
        // thread that holds it.
        for (Playlist p : getPlaylists()) {
            addPlaylist(p, res);
        }
        return res;
    }

    public synchronized List<Playlist> getWriteablePlaylists() {
        checkReload();
        return Collections.unmodifiableList(writeablePlaylists);
    }

    /**
     * A missing file reports time 0: the first call loads empty results, and later calls do not
     * reload until the file appears with a larger time.
     */
    private void checkReload() {
        if (lastModified == null || libraryFile.lastModified() > lastModified) {
            lastModified = libraryFile.lastModified();
            reload();
        }
    }
}
