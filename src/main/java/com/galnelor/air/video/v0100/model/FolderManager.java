/*
 * Builds the top-level folders from the registry on every call. File-system entries become
 * RootDiskFolder, iTunes entries become ITunesFolder, and other types are dropped. Lookups by id
 * walk these newly built roots in order and return the first match, so each lookup reads the
 * registry again.
 */
package com.galnelor.air.video.v0100.model;

import com.galnelor.air.video.common.registry.Registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderManager {

    public List<RootFolder> getFolders() {
        List<RootFolder> folders = new ArrayList<RootFolder>();

        com.galnelor.air.video.common.folder.FolderManager manager = Registry.get().getFolderManager();
        for (com.galnelor.air.video.common.folder.FolderManager.Folder f : manager.getFolders()) {
            if (f.getType() == com.galnelor.air.video.common.folder.FolderManager.Folder.Type.FILE_SYSTEM) {
                RootFolder folder = new RootDiskFolder(f.getName(), f.getLocation());
                folders.add(folder);
            } else if (f.getType() == com.galnelor.air.video.common.folder.FolderManager.Folder.Type.ITUNES) {
                RootFolder folder = new ITunesFolder(f.getName(), f.getLocation());
                folders.add(folder);
            }
        }

        return folders;
    }

    @SuppressWarnings("unchecked")
    public List<? extends Item> getFolderChildren(String id) {
        // "/" is the top level and is answered with the root list itself; the double cast only
        // widens the generic type.
        if ("/".equals(id)) {
            return (List<? extends Item>) (List) getFolders();
        }

        Folder f = getFolder(id);
        if (f != null) {
            return f.getChildren();
        }

        return Collections.emptyList();
    }

    public Folder getFolder(String id) {
        for (RootFolder f : getFolders()) {
            if (f.getId().equals(id)) {
                return (Folder) f;
            }
            Folder res = f.getFolder(id);
            if (res != null) {
                return res;
            }
        }

        return null;
    }

    public File getFile(String id) {
        for (RootFolder f : getFolders()) {
            File res = f.getFile(id);
            if (res != null) {
                // Runs the sibling scan for an original before returning, so getHasOriginal on the
                // returned file accounts for originals on disk.
                Folder.setHasOriginal(res);
                return res;
            }
        }

        return null;
    }

}
