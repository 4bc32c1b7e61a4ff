/*
 * Base for items inside a root folder. The file path is always resolved through that folder, and
 * the item's name is the file name. loadOriginalItemId links an item to the sibling whose
 * converted file it is. getConvertedFile returns null here, so only a subclass that overrides it
 * can be found as an original. isParentWriteable probes the item's directory by creating and then
 * deleting a test file.
 */
package com.galnelor.air.video.v0200.model;

import com.galnelor.air.connect.serialization.Serialized;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public abstract class NestedItem extends Item {

    private final RootFolder rootFolder;

    private String originalItemId;

    public NestedItem(RootFolder rootFolder, String itemId) {
        super(itemId);
        this.rootFolder = rootFolder;
    }

    public RootFolder getRootFolder() {
        return rootFolder;
    }

    public File getConvertedFile() {
        return null;
    }

    public File getFile() {
        // Builds a new File from the root folder's path on every call; nothing is cached.
        String filePath = getRootFolder().getItemPath(this);
        return new File(filePath);
    }

    public String getName() {
        return getFile().getName();
    }

    public void setOriginalItemId(String originalItemId) {
        this.originalItemId = originalItemId;
    }

    @Serialized
    public String getOriginalItemId() {
        return originalItemId;
    }

    public void loadOriginalItemId() {
        // With a null or empty parent id, the method returns early and leaves originalItemId as it
        // was.
        String parentItemId = getRootFolder().getParentItemId(getItemId());
        if (parentItemId == null || parentItemId.length() <= 0) {
            return;
        }
        // a sibling whose converted file is this item's file is the original
        for (NestedItem i : getRootFolder().getItems(parentItemId)) {
            File convertedFile = i.getConvertedFile();
            if (convertedFile != null) {
                if (convertedFile.exists() && convertedFile.equals(getFile())) {
                    setOriginalItemId(i.getItemId());
                }
            }
            // When the scan reaches this item's own entry and that entry already has an original
            // id, the id is copied. A later match in the loop overwrites an earlier one.
            if (i.getItemId().equals(getItemId())) {
                if (i.getOriginalItemId() != null) {
                    setOriginalItemId(i.getOriginalItemId());
                }
            }
        }
    }

    protected static String getExtension(String fileName) {
        if (fileName == null) return null;
        // lastIndexOf gives -1 when there is no dot, so the whole name is returned: "Movie.MKV"
        // gives "mkv", and "README" gives "readme".
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        ext = ext.trim().toLowerCase();
        return ext;
    }

    public boolean isParentWriteable() {
        // probe by creating and removing a test file in the parent directory
        String fileName = new File(getFile().getParentFile(), ".air-video-write-test-456489456").getAbsolutePath();
        try {
            OutputStream out = new FileOutputStream(fileName);
            out.close();
        } catch (Exception e) {
            // Any failure to create or close the file counts as not writeable.
            return false;
        } finally {
            try {
                // Runs even when creating the file failed; failures while deleting are ignored.
                new File(fileName).delete();

            } catch (Exception e) {
                // ignore
            }
        }
        return true;
    }

}
