/*
 * Maps item ids to files beneath a configured disk path and lists folder contents through a
 * short-lived shared cache. getItem turns an id into a file and refuses paths outside the root,
 * dot-named files and files in the conversion queue. It returns a folder, a video item or null.
 * getItems serves children from a static map keyed by parent id, and rebuilds an expired entry
 * through FileSystemFolder.getChildren.
 */
package com.galnelor.air.video.v0221.model.fs;

import com.galnelor.air.connect.filter.Request;
import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0221.model.Item;
import com.galnelor.air.video.v0221.model.NestedItem;
import com.galnelor.air.video.v0221.model.RootFolder;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Serializable(name = "air.video.DiskRootFolder", version = 221)
public class FileSystemRootFolder extends RootFolder {
    private final String path;

    public FileSystemRootFolder(String id, String path) {
        super(id);
        this.path = path;
    }

    protected boolean skip(File file) {
        Registry registry = Registry.get();
        // Dot-prefixed names are hidden from browsing, as are files queued for conversion, which
        // are matched by absolute path.
        if (file.getName().startsWith(".") || registry.getConversionQueue().containsFile(file.getAbsolutePath())) {
            return true;
        }
        return false;
    }

    public Item getItem(String id) {
        if (id.equals(getItemId())) {
            return this;
        }

        String afterFirstSegment = getAfterFirstSegment(id);
        File file = new File(path, afterFirstSegment);
        // Checked before the file is touched, so an id whose relative part climbs out with ..
        // resolves to null instead of to a file elsewhere on disk.
        if (!isWithinRoot(file))
            return null;
        if (skip(file))
            return null;

        // Existing files that are neither directories nor of an allowed video extension fall
        // through to null.
        if (file.exists()) {
            if (file.isDirectory()) {
                return new FileSystemFolder(this, id);
            } else {
                if (FileSystemVideoItem.isVideoItem(file))
                    return new FileSystemVideoItem(this, id);
            }
        }

        return null;
    }

    public String getItemPath(Item item) {
        File file = new File(path, getAfterFirstSegment(item.getItemId()));
        return file.getAbsolutePath();
    }

    private boolean isWithinRoot(File file) {
        try {
            // Both paths are made absolute and normalized, so . and .. segments are resolved
            // first. Path.startsWith compares whole name elements, so /media2 does not count as
            // inside /media.
            java.nio.file.Path base = new File(path, "").getAbsoluteFile().toPath().normalize();
            java.nio.file.Path target = file.getAbsoluteFile().toPath().normalize();
            return target.startsWith(base);
        } catch (java.nio.file.InvalidPathException e) {
            return false;
        }
    }

    static class CacheItem {
        private final long timestamp;
        private final List<NestedItem> items;

        public CacheItem(List<NestedItem> items) {
            this.items = items;
            this.timestamp = System.currentTimeMillis();
        }

        public List<NestedItem> getItems() {
            return items;
        }

        public boolean isValid() {
            Request request = Request.getCurrentRequest();

            int limit = 30;

            if (request != null) {
                if (request.isLocal()) {
                    limit = 10;
                }
            }

            // Lifetime in seconds is one per 20 items, capped at 30, or at 10 for a local request.
            // Example: 100 items live 5 seconds and 1000 items hit the cap. Fewer than 20 items
            // give 0, so such an entry is never reused.
            int cacheDuration = items.size() / 20;
            if (cacheDuration > limit) {
                cacheDuration = limit;
            }

            long time = System.currentTimeMillis() - timestamp;
            if (time < cacheDuration * 1000) {
                return true;
            }
            return false;
        }
    }

    /**
     * Static, so every disk root shares it; keys are parent ids only.
     */
    static Map<String, CacheItem> itemsCache = new ConcurrentHashMap<String, CacheItem>();
    static List<String> itemsCacheOrder = new CopyOnWriteArrayList<String>();

    @Override
    public List<NestedItem> getItems(String parentId) {
        CacheItem res = itemsCache.get(parentId);
        if (res == null || !res.isValid()) {
            res = new CacheItem(new FileSystemFolder(this, parentId).getChildren());
            itemsCache.put(parentId, res);
            itemsCacheOrder.add(parentId);
            // Eviction goes by insertion order: once more than 10 ids are recorded, the earliest
            // recorded id is removed from the map.
            if (itemsCacheOrder.size() > 10) {
                String itemId = itemsCacheOrder.remove(0);
                itemsCache.remove(itemId);
            }
        }
        return res.getItems();
    }

}
