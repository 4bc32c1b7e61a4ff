package com.galnelor.air.video.v0240.model;

import java.io.File;

/**
 * Represents an subItem than is item with file in the filesystem and it is located somewhere
 * inside a RootFolder. If it is inside a subfolder then is it represented by e.g. spec: folder1/subfolder/filename.avi
 */
public abstract class NestedItem extends Item {

    /**
     * @param rootFolder root folder where this item is located.
     * @param spec specification for item as it is used in API
     */
    public NestedItem(RootFolder rootFolder, String spec) {
        super(spec);
        this.rootFolder = rootFolder;
    }

    private final RootFolder rootFolder;

    public RootFolder getRootFolder() {
        return rootFolder;
    }

    /**
     * Null here means no converted name; FileSystemVideoItem overrides it.
     */
    public String getConvertedName() {
        return null;
    }

    public File getFile() {
        // The file is re-derived from the root folder on every call, so getName and getFile always
        // follow the root's current path.
        String path = getRootFolder().getItemPath(this);
        return new File(path);
    }

    /**
     * -1 means not yet read; once read, the value is kept for the life of this object.
     */
    long lastModified = -1;
    @Override
    public long sortGetLastModified() {
        if (lastModified == -1) {
            lastModified = getFile().lastModified();
        }
        return lastModified;
    }

    @Override
    public String getName() {
        return getFile().getName();
    }
}
