/*
 * A folder backed by a directory on disk and located through its RootFolder. getChildren lists
 * that directory and asks the root for a File or Folder for each entry, using this id plus the
 * separator plus the entry name. The result then passes through processItems.
 */
package com.galnelor.air.video.v0100.model;

import java.util.ArrayList;
import java.util.List;

public class DiskFolder extends Folder {

    private final RootFolder rootFolder;

    public DiskFolder(String id, String name, RootFolder rootFolder) {
        super(id, name);
        // A null root means this folder is itself the root; the cast fails if a folder that is not
        // a RootFolder is built with null.
        this.rootFolder = rootFolder != null ? rootFolder : (RootFolder)this;
    }

    public String getLocation() {
        return rootFolder.getItemLocation(this);
    }

    @Override
    public List<? extends Item> getChildren() {
        List<Item> res = new ArrayList<Item>();

        java.io.File folder = new java.io.File(getLocation());
        String[] names = folder.list();
        // list() returns null when the location is not a readable directory, which gives an empty
        // listing.
        if (names != null) {
            for (String name : names) {
                String path = getLocation() + java.io.File.separator + name;
                String id = getId() + java.io.File.separator + name;
                java.io.File f = new java.io.File(path);

                if (isValidFile(path) && f.isFile()) {
                    res.add(rootFolder.getFile(id));
                } else if (f.isDirectory()) {
                    res.add(rootFolder.getFolder(id));
                }
            }
        }

        return processItems(res);
    }

}
