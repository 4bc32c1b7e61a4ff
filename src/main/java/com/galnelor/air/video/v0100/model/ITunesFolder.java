/*
 * Presents one iTunes playlist as a root folder whose children are built on demand from the
 * registry's iTunes library rather than read from disk. The folder id is a fixed prefix plus the
 * playlist id. Each file id is that folder id, the platform separator and the track's persistent
 * id, so getFile can split an id apart again and look the track up.
 */
package com.galnelor.air.video.v0100.model;

import com.galnelor.air.video.common.itunes.Track;
import com.galnelor.air.video.common.registry.Registry;

import java.util.ArrayList;
import java.util.List;

public class ITunesFolder extends Folder implements RootFolder {
    private final String playlistId;

    private static final String PLAYLIST_ID_PREFIX = "@ITUNESPLAYLIST";

    public ITunesFolder(String name, String location) {
        super(PLAYLIST_ID_PREFIX+location, name);
        playlistId = location;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public boolean isITunes() {
        return true;
    }

    private ITunesFile newFileFromTrack(Track track) {
        // File ids nest under this folder's id, for example "@ITUNESPLAYLISTP1/42" on a
        // slash-separated system, and the display name is the last segment of the track's file
        // path.
        return new ITunesFile(getId() + java.io.File.separator + track.getPersistentId(),
                new java.io.File(track.getLocation()).getName(), this, track.getTime(), track.getLocation());
    }

    private boolean canHandle(String id) {
        int index = id.indexOf(java.io.File.separator);
        // True only when the text before the first separator equals this folder's id; an id with
        // no separator is rejected.
        return index != -1 && getId().equals(id.substring(0, index));
    }

    private String getTrackId(String id) {
        int index = id.lastIndexOf(java.io.File.separator);
        return id.substring(index + 1);
    }

    public File getFile(String id) {
        if (canHandle(id)) {
            
            // Whatever follows the last separator is taken as the persistent id, and null is
            // returned when the library has no such track.
            String trackId = getTrackId(id);

            Track track = Registry.get().getITunes().getTrack(trackId);
            if (track != null) {
                return newFileFromTrack(track);
            }
            return null;
        } else
            return null;

    }

    public List<? extends Item> getChildren() {
        List<Item> res = new ArrayList<Item>();

        for (Track t : Registry.get().getITunes().getTracks(getPlaylistId())) {
            res.add(newFileFromTrack(t));
        }
        return processItems(res);
    }

    
    public int getItemCount() {
        // The count comes straight from the library, so no File objects are built.
        return Registry.get().getITunes().getPlaylistItemCount(getPlaylistId());
    }
    
    public Folder getFolder(String id) {
        // Playlists have no subfolders, so folder lookups here return null.
        return null;
    }

    public String getItemLocation(Item item) {
        return null;
    }

    public void setName(String name) {
        super.setName(name);

    }

    public String getLocation() {
        return getPlaylistId();
    }

    public String toString() {
        return "[ITunesFolder: " + getId() + ", " + getName() + ", " + getPlaylistId() + "]";
    }
}
