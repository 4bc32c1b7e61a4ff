/*
 * Serves one configured disk directory as a root folder and maps item ids to paths under it. An id
 * is the root id, a separator, then a path relative to the directory. getIdLocation turns an id
 * into a real path, and isWithinLocation rejects any id whose normalized path lies outside the
 * directory before getFolder or getFile return an item.
 */
package com.galnelor.air.video.v0100.model;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RootDiskFolder extends DiskFolder implements RootFolder {
    private final String location;

    public RootDiskFolder(String name, String location) {
        // The root id is the display name with every separator stripped, so the first separator in
        // an item id always marks where the relative path begins; the root has no parent.
        super(name.replace(java.io.File.separator, ""), name, null);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    private boolean canHandle(String id) {
        if (id != null) {
            int index = id.indexOf(java.io.File.separator);
            if (index != -1) {
                if (!getId().equals(id.substring(0, index)))
                    return false;
                else
                    return true;
            } else
                return false;
        } else {
            return false;
        }
    }

    public String getItemLocation(Item item) {
        return getIdLocation(item.getId());
    }

    /**
     * Drops everything up to the first separator and appends the rest to the location, adding a
     * separator only if it is missing: location "/media/videos" and id "Movies/a/b.mp4" give
     * "/media/videos/a/b.mp4". An id with no separator yields the location followed by the whole
     * id.
     */
    private String getIdLocation(String id) {
        String suffix = id.substring(id.indexOf(java.io.File.separator) + 1);

        String res = getLocation();
        if (!res.endsWith(java.io.File.separator)) {
            res = res + java.io.File.separator;
        }
        res = res + suffix;
        return res;
    }

    private String getName(String id) {
        return id.substring(id.lastIndexOf(java.io.File.separator) + 1);
    }

    private boolean isWithinLocation(String location) {
        if (location == null) {
            return false;
        }
        try {
            Path base = Paths.get(getLocation()).toAbsolutePath().normalize();
            Path target = Paths.get(location).toAbsolutePath().normalize();
            // Both paths are made absolute and normalized first, so ".." segments are resolved.
            // Path.startsWith compares whole name elements, so "/media/videos2" is not inside
            // "/media/videos", and a malformed path counts as outside.
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    public Folder getFolder(String id) {
        if (canHandle(id) && isWithinLocation(getIdLocation(id))) {
            return new DiskFolder(id, getName(id), this);
        } else {
            return null;
        }
    }

    public File getFile(String id) {
        if (canHandle(id)) {
            File f = new File(id, getName(id), this);
            if (f.isValid() && isWithinLocation(f.getLocation())) {
                return f;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void setName(String name) {
        super.setName(name);

    }
}
