/*
 * Represents a directory under a file-system root and builds its child list. getChildren lists the
 * directory and turns each visible entry into an item through the root folder's getItem. It then
 * drops any source whose converted copy is also listed, and sorts folders before other items.
 * loadDetail caches a Detail holding the child count from one such listing, and isDetailLoaded
 * reports whether that has happened.
 */
package com.galnelor.air.video.v0200.model.fs;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.util.Compare;
import com.galnelor.air.video.v0200.model.NestedItem;
import com.galnelor.air.video.v0200.model.RootFolder;
import com.galnelor.common.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Serializable(name = "air.video.Folder", version = 200)
public class FileSystemFolder extends FileSystemItem {

    public FileSystemFolder(RootFolder rootFolder, String itemId) {
        super(rootFolder, itemId);
    }

    /**
     * Serialized payload for a folder, where childrenCount is the number of entries getChildren
     * returned when the detail was built.
     */
    @Serializable(name = "air.video.Folder.Detail", version = 200)
    public static class Detail {

        public void setChildrenCount(int childrenCount) {
            this.childrenCount = childrenCount;
        }

        @Serialized
        private int childrenCount;

        public int getChildrenCount() {
            return childrenCount;
        }
    }

    /**
     * Null until loadDetail runs; getDetail and isDetailLoaded read it as it stands.
     */
    private Detail detail;

    @Override
    public void loadDetail(boolean forced) {
        // The count is taken once, and later calls keep it whatever forced is, so entries added
        // afterwards are not reflected.
        if (this.detail == null) {
            this.detail = new Detail();
            this.detail.setChildrenCount(getChildren().size());
        }
    }

    @Override
    public Object getDetail() {
        return this.detail;
    }

    @Override
    public boolean isDetailLoaded() {
        if (this.detail != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public FileSystemRootFolder getRootFolder() {
        // Items in this package are created with a FileSystemRootFolder, so the cast only narrows
        // the type; any other root would throw ClassCastException.
        return (FileSystemRootFolder) super.getRootFolder();
    }

    private List<File> getTempConversionFiles() {
        return Collections.emptyList();
    }

    public List<NestedItem> getChildren() {
        try {
            List<NestedItem> res = new ArrayList<NestedItem>();

            List<File> temp = getTempConversionFiles();

            File file = getFile();
            // listFiles returns null when the path is not a directory or cannot be read, which
            // leaves the result empty.
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (FileUtil.fileExists(f) == false) {
                        continue;
                    }
                    if (f.isHidden()) {
                        // skip hidden files & folders
                        continue;
                    }
                    if (temp.contains(f)) {
                        continue;
                    }
                    String newItemId;
                    // Child ids extend this folder's id with the platform separator, e.g. id
                    // "Films" and entry "a.mp4" give "Films", separator, "a.mp4"; a null id yields
                    // the bare name.
                    if (this.getItemId() != null) {
                        newItemId = this.getItemId() + File.separator + f.getName();
                    } else {
                        newItemId = f.getName();
                    }
                    // getItem returns null for entries it rejects (skipped, outside the root, or
                    // neither a directory nor a listed video extension), so those are left out.
                    NestedItem item = (NestedItem) getRootFolder().getItem(newItemId);
                    if (item != null) {
                        res.add(item);
                    }
                }
            }
            // Filtering runs before sorting, so sortItems only orders what will be returned.
            res = filterOriginalItems(res);

            sortItems(res);

            return res;
        } finally {
            // Runs on every exit, including exceptions, after all fileExists calls made here and
            // in filterOriginalItems.
            FileUtil.fileExistsCleanup();
        }
    }

    private void sortItems(List<NestedItem> res) {
        Collections.sort(res, new Comparator<NestedItem>() {
            @Override
            public int compare(NestedItem o1, NestedItem o2) {
                // Folders sort before non-folders, and within each group Compare.compareFileName
                // orders by name.
                if (o1 instanceof FileSystemFolder && !(o2 instanceof FileSystemFolder)) {
                    return -1;
                } else if (!(o1 instanceof FileSystemFolder) && o2 instanceof FileSystemFolder) {
                    return 1;
                }
                return Compare.compareFileName(o1.getName(), o2.getName());
            }
        });
    }

    /**
     * Drops each item whose converted copy exists and is itself in the list, after the copy gets
     * the source's id via setOriginalItemId. Example: with "Movie.avi" and "Movie - airvideo.m4v"
     * both listed, the avi's converted file equals the m4v item's file, so only the m4v is kept
     * and it records the avi's id. Cost grows with the square of the list size.
     */
    private List<NestedItem> filterOriginalItems(List<NestedItem> items) {
        List<NestedItem> res = new ArrayList<NestedItem>(items.size());
        for (NestedItem item : items) {
            boolean add = true;
            for (NestedItem other : items) {
                if (item != other) {
                    File convertedFile = item.getConvertedFile();
                    if (convertedFile != null) {
                        if (FileUtil.fileExists(convertedFile)) {
                            if (convertedFile.equals(other.getFile())) {
                                other.setOriginalItemId(item.getItemId());
                                // if found a match, we will not add the actual item
                                add = false;
                            }
                        }
                    }
                }
            }
            if (add) {
                res.add(item);
            }
        }
        return res;
    }
}
