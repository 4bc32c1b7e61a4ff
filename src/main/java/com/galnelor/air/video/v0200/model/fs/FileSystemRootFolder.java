/*
 * Maps item ids to files under one directory path. getItem resolves an id to a folder or video
 * item once the file is inside the root, not skipped and existing. getItems lists a folder's
 * children through FileSystemFolder, which calls back into getItem for each entry. getItemPath
 * turns an id into an absolute path by the same resolution.
 */
package com.galnelor.air.video.v0200.model.fs;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0200.model.Item;
import com.galnelor.air.video.v0200.model.NestedItem;
import com.galnelor.air.video.v0200.model.RootFolder;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

@Serializable(name = "air.video.DiskRootFolder", version = 200)
public class FileSystemRootFolder extends RootFolder {

    public FileSystemRootFolder(String itemId, String path) {
        super(itemId);
        this.path = path;
    }

    private final String path;

    /**
     * Both paths are made absolute and normalized so ".." segments cannot step out.
     * Path.startsWith compares whole name elements, so "/media2" does not match base "/media".
     * Malformed paths count as outside.
     */
    private boolean isInsideRoot(File file) {
        try {
            Path base = new File(path, "").toPath().toAbsolutePath().normalize();
            Path target = file.toPath().toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Hides dot-named entries and files in the conversion queue, matched by absolute path.
     */
    protected boolean skip(File file) {
        Registry registry = Registry.get();
        if (file.getName().startsWith(".") || registry.getConversionQueue().containsFile(file.getAbsolutePath())) {
            return true;
        }
        return false;
    }

    @Override
    public Item getItem(String itemId) {
        if (itemId.equals(getItemId())) {
            return this;
        }
        String afterFirstSegment = getAfterFirstSegment(itemId);

        File file = new File(path, afterFirstSegment);

        // Containment is checked first, so no file outside the root is probed.
        if (!isInsideRoot(file) || skip(file) || !file.exists()) {
            return null;
        }
        Item item;
        if (file.isDirectory()) {
            item = new FileSystemFolder(this, itemId);
        } else {
            if (FileSystemVideoItem.isVideoItem(file)) {
                item = new FileSystemVideoItem(this, itemId);
            } else {
                // Regular files without a listed video extension are not items.
                item = null;
            }
        }
        return item;
    }

    @Override
    public String getItemPath(Item item) {
        File file = new File(path, getAfterFirstSegment(item.getItemId()));
        return file.getAbsolutePath();
    }

    @Override
    public List<NestedItem> getItems(String itemId) {
        if (!itemId.equals(getItemId()) && !isInsideRoot(new File(path, getAfterFirstSegment(itemId)))) {
            return Collections.emptyList();
        }
        FileSystemFolder folder = new FileSystemFolder(this, itemId);
        return folder.getChildren();
    }
}
