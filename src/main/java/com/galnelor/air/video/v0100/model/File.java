/*
 * A media file whose path is resolved through its RootFolder. export adds size, length,
 * playability, conversion status and parent writability to the base map, plus the original's
 * export when one is set. getSize and isParentWriteable touch the disk on every call.
 */
package com.galnelor.air.video.v0100.model;

import java.io.FileOutputStream;
import java.util.Map;

public class File extends Item {

    private final String length;
    private final RootFolder rootFolder;
    /**
     * original is attached to a converted copy by Folder.processItems; hasOriginal is a flag set
     * by Folder.setHasOriginal when a matching original was found on disk.
     */
    private File original;
    private Boolean hasOriginal;

    public File(String id, String name, RootFolder rootFolder, String length) {
        super(id, name);
        this.rootFolder = rootFolder;
        this.length = length;
    }

    public File(String id, String name, RootFolder rootFolder) {
        this(id, name, rootFolder, null);
    }

    public String getLength() {
        return length;
    }

    public RootFolder getRootFolder() {
        return rootFolder;
    }

    public String getType() {
        return "file";
    }

    public String getLocation() {
        return rootFolder.getItemLocation(this);
    }

    public long getSize() {
        // java.io.File.length returns 0 for a missing file, so a missing file reports size 0.
        return new java.io.File(getLocation()).length();
    }

    @Override
    public String toString() {
        return "[File " + getId() + ", " + getName() + ", " + getLocation() + "]";
    }

    public boolean isPlayable() {
        return Folder.isPlayableFile(getLocation());
    }

    public boolean isValid() {
        return Folder.isValidFile(getLocation());
    }

    public void setOriginal(File original) {
        this.original = original;
    }

    public File getOriginal() {
        return original;
    }

    public void setHasOriginal(Boolean hasOriginal) {
        this.hasOriginal = hasOriginal;
    }

    public boolean getHasOriginal() {
        // True when an original object is attached or the flag is TRUE; a null flag counts as
        // false.
        return !(original == null && !Boolean.TRUE.equals(hasOriginal));
    }

    public boolean isConverted() {
        return Folder.isConverted(getLocation());
    }

    public boolean isParentWriteable() {
        // Writability is tested by really creating an empty file in the parent directory; any
        // exception means not writeable, and the probe file is deleted in both cases.
        String testFileName = new java.io.File(new java.io.File(getLocation()).getParentFile(), ".air-video-write-test-456489456").getAbsolutePath();
        try {
            new FileOutputStream(testFileName).close();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                new java.io.File(testFileName).delete();
            } catch (Exception e) {
                // ignore
            }
        }
        return true;
    }

    public Map<String, Object> export() {
        Map<String, Object> res = super.export();
        res.put("size", getSize());
        res.put("length", getLength());
        res.put("playable", isPlayable());
        if (getOriginal() != null) {
            res.put("original", getOriginal().export());
        }
        res.put("converted", isConverted());
        res.put("parentWriteable", isParentWriteable());
        return res;
    }

}
