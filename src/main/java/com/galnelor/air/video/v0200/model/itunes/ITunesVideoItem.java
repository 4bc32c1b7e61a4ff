/*
 * Represents one iTunes track as a video item, holding the track's name and file location. Media
 * details come from MediaInfoParser via the item's file, and every track reports itself playable.
 */
package com.galnelor.air.video.v0200.model.itunes;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.v0200.info.MediaInfo;
import com.galnelor.air.video.v0200.info.MediaInfoParser;
import com.galnelor.air.video.v0200.model.NestedItem;
import com.galnelor.air.video.v0200.model.RootFolder;

import java.io.File;

@Serializable(name = "air.video.ITunesVideoItem", version = 200)
public class ITunesVideoItem extends NestedItem {

    private final String name;
    private final String location;

    /**
     * Filled lazily, from the parser cache by getDetail or by a parse in loadDetail.
     */
    private MediaInfo mediaInfo;

    public ITunesVideoItem(RootFolder rootFolder, String itemId, String name, String location) {
        super(rootFolder, itemId);
        this.name = name;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public void loadDetail(boolean forced) {
        MediaInfo mediaInfo = (MediaInfo) getDetail();
        // Reparses only when no cached detail exists or its thumbnail is missing or empty, passing
        // forced on to the parser.
        if (mediaInfo == null || mediaInfo.getVideoThumbnail() == null || mediaInfo.getVideoThumbnail().length == 0) {
            this.mediaInfo = MediaInfoParser.parseMediaInfo(getFile().getAbsolutePath(), forced);
        }
    }

    @Override
    public Object getDetail() {
        if (mediaInfo == null) {
            this.mediaInfo = MediaInfoParser.getFromCache(getFile().getAbsolutePath());
        }
        return this.mediaInfo;
    }

    @Override
    public boolean isDetailLoaded() {
        if (getDetail() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks, ignoring case, whether the file name ends with " - airvideo.m4v".
     */
    public boolean isConverted() {
        return getFile().getName().toLowerCase().endsWith(CONVERTED_SUFFIX_WITH_EXTENSION.toLowerCase());
    }

    @Serialized
    public boolean isPlayable() {
        return true;
    }

    private static String stripExtension(String f) {
        // Cuts at the last '.', e.g. "/Music/Clip.mov" gives "/Music/Clip"; a string without '.'
        // is returned unchanged.
        int i = f.lastIndexOf('.');
        if (i != -1) {
            return f.substring(0, i);
        }
        return f;
    }

    private static final String getConvertedName(String name) {
        name = stripExtension(name);
        return name + CONVERTED_SUFFIX_WITH_EXTENSION;
    }

    /**
     * Gets the File object the converted copy of this track is expected at.
     */
    @Override
    public File getConvertedFile() {
        // If the file's absolute path is "/Music/Clip.mov", this gives "/Music/Clip -
        // airvideo.m4v", which ITunesRootFolder compares with other tracks' files.
        return new File(getConvertedName(getFile().getAbsolutePath()));
    }

    public static final String CONVERTED_SUFFIX = " - airvideo";

    public static final String CONVERTED_SUFFIX_WITH_EXTENSION = CONVERTED_SUFFIX + ".m4v";
}
