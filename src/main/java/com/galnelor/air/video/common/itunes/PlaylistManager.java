/*
 * Turns a flat list of playlists into a tree in two passes. The first indexes every playlist by
 * persistent id and collects writeable ones, those neither smart nor folder. The second attaches
 * each playlist to its parent's children or, with no parent id, to the top level; doing this after
 * indexing lets a child listed before its parent still find it. A playlist whose parent id is
 * unknown is left out of the tree but can still be writeable. Building twice over the same objects
 * adds each child to its parent again.
 */
package com.galnelor.air.video.common.itunes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PlaylistManager {

    private final Map<String, Playlist> idToPlaylist = new HashMap<String, Playlist>();
    private final List<Playlist> playlists = new ArrayList<Playlist>();
    private final List<Playlist> writeablePlaylists = new ArrayList<Playlist>();


    public List<Playlist> getPlaylists() {
        return playlists;
    }

    public PlaylistManager(List<Playlist> playlists) {
        for (Playlist p : playlists) {
            // For a duplicate persistent id the later playlist wins, so children attach to it.
            idToPlaylist.put(p.getPersistentId(), p);
            if (!p.isSmart() && !p.isFolder()) {
                writeablePlaylists.add(p);
            }
        }
        for (Playlist p : playlists) {
            if (p.getParentPersistentId() == null) {
                this.playlists.add(p);
            } else {
                Playlist parent = idToPlaylist.get(p.getParentPersistentId());
                if (parent != null) {
                    parent.getChildren().add(p);
                }
            }

        }
    }

    public List<Playlist> getWriteablePlaylists() {
        return writeablePlaylists;
    }
}
