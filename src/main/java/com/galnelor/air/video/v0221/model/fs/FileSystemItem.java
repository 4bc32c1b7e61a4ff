/*
 * Shared base for disk-backed items that only passes the root folder and id to NestedItem.
 */
package com.galnelor.air.video.v0221.model.fs;

import com.galnelor.air.video.v0221.model.NestedItem;
import com.galnelor.air.video.v0221.model.RootFolder;

public class FileSystemItem extends NestedItem {
    public FileSystemItem(RootFolder rootFolder, String id) {
        super(rootFolder, id);
    }
}
