package com.galnelor.air.video.v0240.model;

import java.util.List;

/**
 * A shared folder at the top of the tree. The first segment of an item id is the id of its root,
 * e.g. "Movies/Kids/a.avi" lies in the root "Movies"; segments are separated by the root's
 * getPathSeparator.
 */
public abstract class RootFolder extends Item {

    private String name;

    public RootFolder(String itemId) {
        super(itemId);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The separator of this root's item ids.
     */
    protected abstract char getPathSeparator();

    /**
     * True for this root's own id and for every id below it; false for null.
     */
    public boolean canHandleId(String itemId) {
        if (itemId == null) {
            return false;
        }
        return getItemId().equals(getFirstSegment(itemId));
    }

    /**
     * "Movies/Kids/a.avi" gives "Movies"; an id without separator is returned whole.
     */
    protected String getFirstSegment(String itemId) {
        int i = itemId.indexOf(getPathSeparator());
        if (i != -1) {
            return itemId.substring(0, i);
        }
        return itemId;
    }

    /**
     * "Movies/Kids/a.avi" gives "Kids/a.avi"; the root's own id gives "".
     */
    protected String getAfterFirstSegment(String itemId) {
        int i = itemId.indexOf(getPathSeparator());
        if (i != -1) {
            return itemId.substring(i + 1);
        }
        return "";
    }

    /**
     * The item with this id, this root itself for its own id, or null if there is none.
     */
    public abstract Item getItem(String itemId);

    /**
     * Absolute path of the item's file.
     */
    public abstract String getItemPath(Item item);

    /**
     * Children of the folder with this id.
     */
    public abstract List<NestedItem> getItems(String itemId);

}
