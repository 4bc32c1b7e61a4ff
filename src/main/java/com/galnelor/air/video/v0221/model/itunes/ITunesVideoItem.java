/*
 * Presents one iTunes track as a video item that carries the track's name and file location.
 * Details load as they do for disk videos: the cache first, then a full parse when no thumbnail is
 * present, then subtitles once. The converted-copy name is derived locally from the file path.
 */
package com.galnelor.air.video.v0221.model.itunes;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoaderManager;
import com.galnelor.air.video.v0221.conversion.SubtitleInfo;
import com.galnelor.air.video.v0221.info.MediaInfo;
import com.galnelor.air.video.v0221.info.MediaInfoParser;
import com.galnelor.air.video.v0221.model.NestedItem;
import com.galnelor.air.video.v0221.model.RootFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Serializable(name = "air.video.ITunesVideoItem", version = 221)
public class ITunesVideoItem extends NestedItem {
    private final String name;
    private final String location;
    private MediaInfo mediaInfo;

    public ITunesVideoItem(RootFolder rootFolder, String id, String name, String location) {
        super(rootFolder, id);
        this.name = name;
        this.location = location;
    }

    @Override
    public String getName() {
        // The name comes from the track, not from the file path.
        return name;
    }

    public String getLocation() {
        return location;
    }

    public void tryLoadDetail() {
        if (mediaInfo == null) {
            mediaInfo = MediaInfoParser.getFromCache(getFile().getAbsolutePath());
        }
    }

    public void loadDetail(boolean waitIfNecessary) {
        tryLoadDetail();

        // A missing or empty thumbnail counts as incomplete and forces a full parse, with the
        // waitIfNecessary flag passed through.
        if (mediaInfo == null || mediaInfo.getVideoThumbnail() == null || mediaInfo.getVideoThumbnail().length == 0) {
            mediaInfo = MediaInfoParser.parseMediaInfo(getFile().getAbsolutePath(), waitIfNecessary);
        }

        // Subtitle info is attached only when the info has none yet, from the subtitle state
        // stored for this file's absolute path.
        if (mediaInfo != null && mediaInfo.getSubtitles() == null) {
            List<SubtitleInfo> subs = new ArrayList<SubtitleInfo>();
            SubtitleLoader.SubtitleData data = Registry.get().getSubtitleStateManager().getSubtitleData(getFile().getAbsolutePath());
            for (SubtitleLoader.SubtitleInfo i : SubtitleLoaderManager.getSubtitleInfo(getFile(), false, data)) {
                subs.add(new SubtitleInfo(i));
            }
            mediaInfo.setSubtitles(subs);
        }
    }

    public Object getDetail() {
        return mediaInfo;
    }

    public boolean isDetailLoaded() {
        if (getDetail() != null) {
            return true;
        }

        return false;
    }

    public boolean isConverted() {
        // Checks case-insensitively that the file's name ends with " - airvideo.m4v".
        return getFile().getName().toLowerCase().endsWith(CONVERTED_SUFFIX_WITH_EXTENSION.toLowerCase());
    }

    @Serialized
    public boolean isPlayable() {
        // Every track reports playable, whatever its extension.
        return true;
    }

    private static String stripExtension(String fileName) {
        // Cuts at the last dot of the whole string; with no dot, the string is returned unchanged.
        int index = fileName.lastIndexOf('.');
        if (index != -1) {
            fileName = fileName.substring(0, index);
        }
        return fileName;
    }

    private static final String getConvertedName(String name) {
        return stripExtension(name) + CONVERTED_SUFFIX_WITH_EXTENSION;
    }

    @Override
    public File getConvertedFile() {
        // For a file at /music/clip.m4v the converted file is /music/clip - airvideo.m4v, in the
        // same directory.
        String name = getConvertedName(getFile().getAbsolutePath());
        return new File(name);
    }

    public static final String CONVERTED_SUFFIX = " - " + "airvideo";

    public static final String CONVERTED_SUFFIX_WITH_EXTENSION = CONVERTED_SUFFIX + ".m4v";
}
