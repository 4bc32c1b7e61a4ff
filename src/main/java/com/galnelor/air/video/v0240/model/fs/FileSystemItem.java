package com.galnelor.air.video.v0240.model.fs;

import com.galnelor.air.video.v0240.model.NestedItem;
import com.galnelor.air.video.v0240.model.RootFolder;

/**
 * Represents an item with file in the filesystem and it is located somewhere
 * inside a FileSystemRootFolder.
 */
public class FileSystemItem extends NestedItem {

    /**
     * Base of FileSystemFolder and FileSystemVideoItem; it adds no state beyond NestedItem.
     */
    public FileSystemItem(RootFolder rootFolder, String spec) {
        super(rootFolder, spec);
    }


}
