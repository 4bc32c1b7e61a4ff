/*
 * Base type for file-system folders and video items; adds nothing to NestedItem.
 */
package com.galnelor.air.video.v0200.model.fs;

import com.galnelor.air.video.v0200.model.NestedItem;
import com.galnelor.air.video.v0200.model.RootFolder;

public class FileSystemItem extends NestedItem {

    public FileSystemItem(RootFolder rootFolder, String itemId) {
        super(rootFolder, itemId);
    }
}
