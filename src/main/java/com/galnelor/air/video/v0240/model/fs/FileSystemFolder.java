/*
 * Models a directory inside a filesystem root folder. getChildren lists the directory and asks the
 * root folder to turn each entry into an item. loadDetail then stores that child count in a Detail
 * object, which getDetail and isDetailLoaded report.
 */
package com.galnelor.air.video.v0240.model.fs;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.v0240.model.NestedItem;
import com.galnelor.air.video.v0240.model.RootFolder;
import com.galnelor.common.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a folder located inside a FileSystemRootFolder.
 */
@Serializable(name = "air.video.Folder", version = 240)
public class FileSystemFolder extends FileSystemItem {

    public FileSystemFolder(RootFolder rootFolder, String spec) {
        super(rootFolder, spec);
    }

    @Serializable(name = "air.video.Folder.Detail", version = 240)
    public static class Detail {
        @Serialized
        private int childrenCount;

        public void setChildrenCount(int childrenCount) {
            this.childrenCount = childrenCount;
        }

        public int getChildrenCount() {
            return childrenCount;
        }
    }

    private Detail detail;

    /**
     * The count is computed once, on the first call, and kept afterwards. Later changes to the
     * directory are not reflected, and waitIfNecessary has no effect here.
     */
    @Override
    public void loadDetail(boolean waitIfNecessary) {
        if (detail == null) {
            detail = new Detail();
            detail.setChildrenCount(getChildren().size());
        }
    }

    @Override
    public Object getDetail() {
        return detail;
    }

    @Override
    public boolean isDetailLoaded() {
        if (detail != null) {
            return true;
        }
        return false;
    }

    @Override
    public FileSystemRootFolder getRootFolder() {
        return (FileSystemRootFolder)super.getRootFolder();
    }

    private List<File> getTempConversionFiles() {
        return Collections.<File>emptyList();
    }

    /**
     * Entries that are missing, hidden or in the temp-conversion list are skipped. Each remaining
     * entry is turned into an item by the root folder's getItem. Entries it rejects, such as files
     * that are not videos, come back null and are dropped.
     */
    public List<NestedItem> getChildren() {
        try {
            List<File> temp = getTempConversionFiles();
            List<NestedItem> res = new ArrayList<NestedItem>();
            File file = getFile();
            File[] files = file.listFiles();
            if (files != null) {
                for(File f : files) {
                    if (FileUtil.fileExists(f)) {
                        if (f.isHidden()) {
                            continue;
                        }
                        if (temp.contains(f)) {
                            continue;
                        }
                        String newItemId;
                        // With itemId "Movies" and separator '/', the child "clip.avi" gets id
                        // "Movies/clip.avi". A null id means this folder is the top, so the bare
                        // name is used.
                        if (getItemId() != null) {
                            newItemId = getItemId() + File.separator + f.getName();
                        } else {
                            newItemId = f.getName();
                        }
                        NestedItem item = (NestedItem)getRootFolder().getItem(newItemId);
                        if (item != null) {
                            res.add(item);
                        }
                    }
                }
            }
            return res;
        } finally {
            // Sits in finally so it pairs with the FileUtil.fileExists calls above even when
            // listing or getItem throws.
            FileUtil.fileExistsCleanup();
        }
    }

    @Override
    public boolean isFolder() {
        return true;
    }
}
