/*
 * Shared contract for top-level folders, disk directories and iTunes playlists, through which item
 * ids resolve to files and folders.
 */
package com.galnelor.air.video.v0100.model;

import java.util.List;

public interface RootFolder {
    public String getId();

    public List<? extends Item> getChildren();

    public String getItemLocation(Item item);

    public File getFile(String id);

    public Folder getFolder(String id);

    public String getName();

    public void setName(String name);

    public String getLocation();

    public boolean isITunes();
}
