/*
 * Mutable record for one iTunes playlist: persistent id, name, parent's persistent id, smart and
 * folder flags, its track ids, and the child playlists that PlaylistManager links in. Track ids
 * and children are changed through the lists the getters return.
 */
package com.galnelor.air.video.common.itunes;

import java.util.ArrayList;
import java.util.List;

public class Playlist {

    private String persistentId;
    private String name;
    private String parentPersistentId;
    private boolean smart;
    private boolean folder;

    /**
     * Starts empty and is filled by PlaylistManager; setChildren replaces the list outright.
     */
    private List<Playlist> children = new ArrayList<Playlist>();

    private List<Long> trackIds = new ArrayList<Long>();

    public String getPersistentId() {
        return persistentId;
    }

    public void setPersistentId(String id) {
        this.persistentId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentPersistentId() {
        return parentPersistentId;
    }

    public void setParentPersistentId(String parentId) {
        this.parentPersistentId = parentId;
    }

    public boolean isSmart() {
        return smart;
    }

    public void setSmart(boolean smart) {
        this.smart = smart;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public boolean isFolder() {
        return folder;
    }

    public List<Playlist> getChildren() {
        return children;
    }

    public void setChildren(List<Playlist> children) {
        this.children = children;
    }

    public List<Long> getTrackIds() {
        return trackIds;
    }

    /**
     * The item count is the number of track ids, duplicates included.
     */
    public int getItemCount() {
        return trackIds != null ? trackIds.size() : 0;
    }

    /**
     * Always throws, since the count is only derived from the track id list.
     */
    public void setItemCount(int itemCount) {
        throw new UnsupportedOperationException();
    }


    @Override
    public String toString() {
        // Includes the children, which print their own children in turn, so a deep tree gives a
        // long string.
        return "{ Playlist: " + getPersistentId() + ", " + getName() + ", " + getParentPersistentId() + ", " + isSmart() + ", " + getChildren() + ", " + getItemCount() + "}";
    }
}
