package com.galnelor.air.video.v0200.model;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;

import java.util.List;

@Serializable(name = "air.video.FolderContent", version = 200)
public class FolderContent {

    @Serialized
    private String name;

    /**
     * BrowseService sets this to null for a known folder with an unknown item, and to an empty
     * list for an unknown folder.
     */
    @Serialized
    private List<? extends Item> items;

    public String getFolderName() {
        return name;
    }

    public void setFolderName(String folderName) {
        this.name = folderName;
    }

    public List<? extends Item> getItems() {
        return items;
    }

    public void setItems(List<? extends Item> items) {
        this.items = items;
    }
}
