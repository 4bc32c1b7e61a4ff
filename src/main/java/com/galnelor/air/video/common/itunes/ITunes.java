/*
 * Front for iTunes access: playlist and track queries go to an ITunesLibrary built from the
 * interface's library file, which reloads when that file changes, and adding a track sends a
 * command that the interface builds and runs.
 */
package com.galnelor.air.video.common.itunes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ITunes {

    private final ITunesInterface iTunesInterface;
    private final ITunesLibrary iTunesLibrary;

    public ITunes(ITunesInterface iTunesInterface) {
        this.iTunesInterface = iTunesInterface;
        iTunesLibrary = new ITunesLibrary(iTunesInterface.getLibraryFile());

    }

    public List<Playlist> getPlaylists() {
        return iTunesLibrary.getPlaylists();
    }

    public List<Playlist> getAllPlaylists() {
        return iTunesLibrary.getAllPlaylists();
    }

    public List<Playlist> getWriteablePlaylists() {
        return iTunesLibrary.getWriteablePlaylists();
    }

    /**
     * Searches only top-level playlists, so a playlist nested in a folder gives 0, as does an
     * unknown id.
     */
    public int getPlaylistItemCount(String persistentId) {
        for (Playlist p : getPlaylists()) {
            if (p.getPersistentId().equals(persistentId)) {
                return p.getItemCount();
            }
        }
        return 0;
    }

    /**
     * Searches the flattened tree including nested playlists; track ids missing from the library
     * are skipped. An unknown playlist id gives an empty list that cannot be modified.
     */
    public List<Track> getTracks(String persistentId) {
        for (Playlist p : getAllPlaylists()) {
            if (p.getPersistentId().equals(persistentId)) {
                List<Track> res = new ArrayList<Track>();
                Map<Long, Track> map = iTunesLibrary.getTracksById();
                for (Long trackId : p.getTrackIds()) {
                    Track t = map.get(trackId);
                    if (t != null) {
                        res.add(t);
                    }
                }
                return res;
            }
        }
        return Collections.emptyList();
    }

    public Track getTrack(String persistentId) {
        return iTunesLibrary.getTracksByPersistentId().get(persistentId);
    }

    public boolean addTrack(String path, String playlistId) {
        String body = iTunesInterface.executeCommand(iTunesInterface.addTrackCommand(path, playlistId));
        // Success means the reply is exactly "ok"; a null reply, as LinuxITunesInterface gives,
        // counts as failure.
        return "ok".equals(body);
    }

}
