/*
 * Carries one browse listing back to the client: the listed folder's id and display name, its
 * items, a password flag, and a server version read from the registry whenever that getter is
 * called. BrowseService.getItems fills it. Items can be null when a root accepts the id but cannot
 * resolve it, and the name stays null when no root accepts the id.
 */
package com.galnelor.air.video.v0240.model;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.registry.Registry;

import java.util.List;

@Serializable(name = "air.video.FolderContent", version = 240)
public class FolderContent {

    @Serialized
    private String folderId;

    @Serialized
    private String name;

    @Serialized
    private List<? extends Item> items;

    /**
     * Changes only through its setter; getItems never sets it, so its listings carry false.
     */
    @Serialized
    private boolean invalidPassword;

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getFolderId() {
        return folderId;
    }

    /**
     * Not stored: each call reads the registry's current version, so a listing carries whatever
     * version is current when it is written.
     */
    @Serialized
    public double getServerVersion() {
        return Registry.get().getVersionManager().getCurrentVersion();
    }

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

    public void setInvalidPassword(boolean invalidPassword) {
        this.invalidPassword = invalidPassword;
    }

    public boolean isInvalidPassword() {
        return invalidPassword;
    }
}
