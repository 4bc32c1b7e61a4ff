package com.galnelor.air.video.v0200.model;

import com.galnelor.air.connect.serialization.Serialized;

/**
 * Base of everything browseService sends: root folders and the items nested in them. Every item
 * is sent with its id, its name and its detail; subclasses mark only what they add.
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
     * Items without detail (root folders) do nothing here.
     */
    public void loadDetail(boolean forced) {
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

}
