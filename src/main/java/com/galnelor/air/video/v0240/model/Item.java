package com.galnelor.air.video.v0240.model;

import com.galnelor.air.connect.serialization.Serialized;

/**
 * Base of everything browseService sends: root folders and the items nested in them. Every item
 * is sent with its id, its name and its detail; subclasses mark only what they add. The sort*
 * methods give what BrowseService sorts by, which may differ from what is sent.
 */
public abstract class Item {

    private final String itemId;

    public Item(String itemId) {
        this.itemId = itemId;
    }

    /**
     * A root's id, or the root's id followed by the item's path segments, e.g. "Movies/a.avi".
     */
    @Serialized
    public String getItemId() {
        return itemId;
    }

    @Serialized
    public abstract String getName();

    /**
     * Takes the detail from the cache only, never parsing the file. Items without cached detail
     * (root folders, folders) do nothing here.
     */
    public void tryLoadDetail() {
    }

    /**
     * Items without detail (root folders) do nothing here.
     */
    public void loadDetail(boolean waitIfNecessary) {
    }

    /**
     * Folder.Detail for folders, MediaInfo for videos, null while not loaded.
     */
    @Serialized
    public Object getDetail() {
        return null;
    }

    public boolean isDetailLoaded() {
        return false;
    }

    public boolean isFolder() {
        return false;
    }

    /**
     * True for a converted copy (a "... - airvideo.m4v" file); only those may be deleted.
     */
    public boolean isConverted() {
        return false;
    }

    /**
     * Folders sort before all other items.
     */
    public boolean sortIsFolder() {
        return isFolder();
    }

    public String sortGetName() {
        return getName();
    }

    /**
     * 0 for items without a file.
     */
    public long sortGetLastModified() {
        return 0;
    }

}
