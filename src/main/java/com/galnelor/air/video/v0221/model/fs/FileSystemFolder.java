/*
 * Presents a directory under a disk root as a browsable folder whose children are worked out on
 * demand from the directory listing. getChildren lists the directory and resolves each visible
 * entry through the root folder's getItem into a folder or video item. It then drops originals
 * that already have a converted copy beside them, and sorts folders ahead of other items by name.
 * loadDetail stores a Detail holding the child count, so only the first call pays for a full
 * listing.
 */
package com.galnelor.air.video.v0221.model.fs;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.util.Compare;
import com.galnelor.air.video.v0221.model.NestedItem;
import com.galnelor.air.video.v0221.model.RootFolder;
import com.galnelor.common.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Serializable(name = "air.video.Folder", version = 221)
public class FileSystemFolder extends FileSystemItem {
    /**
     * Serialized detail for a folder: only the number of children it had when first loaded.
     */
    @Serializable(name = "air.video.Folder.Detail", version = 221)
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

    public FileSystemFolder(RootFolder rootFolder, String id) {
        super(rootFolder, id);
    }

    private Detail detail;

    @Override
    public void loadDetail(boolean waitIfNecessary) {
        // Built once per instance, so the count reflects the listing at first load and later calls
        // do not refresh it.
        if (detail == null) {
            this.detail = new Detail();
            this.detail.setChildrenCount(getChildren().size());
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
        return (FileSystemRootFolder) super.getRootFolder();
    }

    /**
     * @return List<File> files to leave out of the folder listing.
     */
    private List<File> getTempConversionFiles() {
        return Collections.emptyList();
    }

    /**
     * Child ids are this folder's id plus File.separator plus the entry name, or the bare name
     * when the id is null. Entries the root rejects come back null and are left out, such as files
     * that are neither directories nor of a video extension.
     */
    public List<NestedItem> getChildren() {
        try {
            List<File> temp = getTempConversionFiles();
            List<NestedItem> res = new ArrayList<NestedItem>();
            File f = getFile();
            // listFiles returns null when the path is not a readable directory, which gives an
            // empty list rather than an error.
            File[] files = f.listFiles();
            if (files != null) {
                for (File ff : files) {
                    // skip missing, hidden and temporary files
                    if (FileUtil.fileExists(ff) && !ff.isHidden() && !temp.contains(ff)) {
                        String newItemId;
                        if (getItemId() != null)
                            newItemId = getItemId() + File.separator + ff.getName();
                        else
                            newItemId = ff.getName();
                        NestedItem item = (NestedItem) getRootFolder().getItem(newItemId);
                        if (item != null)
                            res.add(item);
                    }
                }
            }
            res = filterOriginalItems(res);
            sortItems(res);
            return res;

        } finally {
            // Runs in finally so FileUtil's existence-check cleanup also happens when listing or
            // filtering throws.
            FileUtil.fileExistsCleanup();
        }
    }

    private void sortItems(List<NestedItem> res) {
        Collections.sort(res, new Comparator<NestedItem>() {
            @Override
            public int compare(NestedItem o1, NestedItem o2) {
                // Folders sort ahead of non-folders; two items of the same kind are ordered by
                // Compare.compareFileName on their names.
                if (o1 instanceof FileSystemFolder && !(o2 instanceof FileSystemFolder)) {
                    return -1;
                }
                if (!(o1 instanceof FileSystemFolder) && o2 instanceof FileSystemFolder) {
                    return 1;
                }
                return Compare.compareFileName(o1.getName(), o2.getName());
            }
        });
    }

    /**
     * This method removes from the items list all items, which have their converted version.
     */
    private List<NestedItem> filterOriginalItems(List<NestedItem> items) {

        // Every item is compared with every other, so cost grows with the square of the listing
        // size. Example: with movie.avi and "movie - airvideo.m4v" both listed, the avi's
        // converted file exists and equals the m4v's file. The avi is therefore dropped, and the
        // m4v is tagged with the avi's id as its original.
        List<NestedItem> res = new ArrayList<NestedItem>(items.size());
        for (NestedItem item : items) {
            boolean add = true;

            for (NestedItem other : items) {
                if (item != other) {
                    File convertedFile = item.getConvertedFile();
                    if (convertedFile != null && FileUtil.fileExists(convertedFile)) {
                        if (convertedFile.equals(other.getFile())) {
                            /**
                             * other is the converted version of this item
                             */
                            other.setOriginalItemId(item.getItemId());
                            add = false;
                        }
                    }
                }
            }

            if (add)
                res.add(item);
        }

        return res;
    }
}
