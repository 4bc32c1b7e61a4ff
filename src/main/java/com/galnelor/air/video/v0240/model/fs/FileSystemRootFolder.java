/*
 * Maps item ids onto a directory given by path. getItem resolves an id to a folder, a video item
 * or null, refusing ids that contain a ".." segment. getItems lists a folder's children through
 * FileSystemFolder.getChildren and keeps the result in a cache. That cache is static and shared by
 * every instance; entries expire after a time that grows with their size. At most ten specs are
 * kept, and the oldest recorded one is dropped first.
 */
package com.galnelor.air.video.v0240.model.fs;

import com.galnelor.air.connect.filter.Request;
import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0240.model.Item;
import com.galnelor.air.video.v0240.model.NestedItem;
import com.galnelor.air.video.v0240.model.RootFolder;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * RootFolder represented by a filesystem folder.
 */

@Serializable(version = 240, name = "air.video.DiskRootFolder")
public class FileSystemRootFolder extends RootFolder {

    private final String path;

    public FileSystemRootFolder(String spec, String path) {
        super(spec);
        this.path = path;
    }

    /**
     * Dot-names and files whose absolute path is in the conversion queue are hidden from both
     * lookup and listing.
     */
    protected boolean skip(File file) {
        Registry registry = Registry.get();
        // skip dot files and files that are in the conversion queue
        if (file.getName().startsWith(".") || registry.getConversionQueue().containsFile(file.getAbsolutePath())) {
            return true;
        }
        return false;
    }

    @Override
    protected char getPathSeparator() {
        return File.separatorChar;
    }

    /**
     * Both slash kinds count as separators, so "a/../b" and "a\..\b" give true, while "a..b" gives
     * false; null gives false.
     */
    private static boolean hasParentReference(String relative) {
        if (relative == null) {
            return false;
        }
        for (String segment : relative.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new item object is built on every call. Non-video files, skipped files and missing files
     * all yield null.
     */
    @Override
    public Item getItem(String spec) {
        if (spec.equals(getItemId())) {
            return this;
        }
        String afterFirstSegment = getAfterFirstSegment(spec);
        if (hasParentReference(afterFirstSegment)) {
            return null;
        }
        File file = new File(path, afterFirstSegment);
        if (skip(file) || !file.exists()) {
            return null;
        } else {
            if (file.isDirectory()) {
                return new FileSystemFolder(this, spec);
            } else if (FileSystemVideoItem.isVideoItem(file)) {
                return new FileSystemVideoItem(this, spec);
            } else {
                return null;
            }
        }
    }

    @Override
    public String getItemPath(Item item) {
        File file = new File(path, getAfterFirstSegment(item.getItemId()));
        return file.getAbsolutePath();
    }

    /**
     * Holds one listing and the moment it was built. The valid time is size/20 seconds, capped at
     * 30 seconds, or 10 seconds for local requests. So 250 items stay valid 12 s, and 700 items
     * stay valid 30 s. Fewer than 20 items give 0 s, which is never valid, so small folders are
     * re-read every time.
     */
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
            int limit = 30; // seconds, max total cache time
            if (request != null && request.isLocal()) {
                // shorter limit for local connections
                limit = 10;
            }
                            
            // calculate the cache time based on the number of items, max value is the limit
            int cacheDuration = items.size() / 20;
            if (cacheDuration > limit) {
                cacheDuration = limit;
            }

            if (System.currentTimeMillis() - timestamp < cacheDuration * 1000) {
                return true;
            }
            return false;
        }
    }

    /**
     * Keyed by spec and shared across all root folders. The order list records insertion order,
     * and getItems uses it to evict.
     */
    static Map<String, CacheItem> itemsCache = new ConcurrentHashMap<String, CacheItem>();
    static List<String> itemsCacheOrder = new CopyOnWriteArrayList<String>();

    @Override
    public List<NestedItem> getItems(String spec) {
        // The ".." check comes before the cache lookup, so such specs neither hit nor populate the
        // cache.
        if (hasParentReference(getAfterFirstSegment(spec))) {
            return Collections.<NestedItem>emptyList();
        }
        CacheItem res = itemsCache.get(spec);
        if (res == null || !res.isValid()) {
            res = new CacheItem(new FileSystemFolder(this, spec).getChildren());
            itemsCache.put(spec, res);

            itemsCacheOrder.add(spec);
            // Once more than ten specs are recorded, the oldest one is removed from both the order
            // list and the map.
            if (itemsCacheOrder.size() > 10) {
                String first = itemsCacheOrder.remove(0);
                itemsCache.remove(first);
            }
        }
        return res.getItems();
    }

    @Override
    public boolean isFolder() {
        return true;
    }
}
