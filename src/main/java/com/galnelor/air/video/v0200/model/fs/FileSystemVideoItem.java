/*
 * Represents a video file under a file-system root. The extension decides whether it is a video
 * and whether it is directly playable. Media details come from MediaInfoParser, and the converted
 * copy's path is derived from the file's path plus a fixed suffix.
 */
package com.galnelor.air.video.v0200.model.fs;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.v0200.info.MediaInfo;
import com.galnelor.air.video.v0200.info.MediaInfoParser;
import com.galnelor.air.video.v0200.model.RootFolder;
import com.galnelor.common.util.FileUtil;

import java.io.File;

@Serializable(name = "air.video.VideoItem", version = 200)
public class FileSystemVideoItem extends FileSystemItem {

    public FileSystemVideoItem(RootFolder rootFolder, String itemId) {
        super(rootFolder, itemId);
    }

    /**
     * Matches the extension against ALLOWED_EXTENSIONS ignoring case; a name such as "notes.txt"
     * is not a video.
     */
    public static boolean isVideoItem(File file) {
        String extension = getExtension(file.getName());
        for (String allowedExtension : ALLOWED_EXTENSIONS) {
            if (allowedExtension.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    private MediaInfo mediaInfo;

    @Override
    public void loadDetail(boolean forced) {
        MediaInfo mediaInfo = (MediaInfo) getDetail();
        // getDetail first tries the parser cache, and a full parse runs only when nothing is
        // cached or the cached thumbnail is missing or empty.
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
        // Calling getDetail here can fill mediaInfo from the cache as a side effect.
        if (getDetail() != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isConverted() {
        // The match ignores case, so "Movie - AirVideo.M4V" also counts as converted.
        return getFile().getName().toLowerCase().endsWith(CONVERTED_SUFFIX_WITH_EXTENSION.toLowerCase());
    }

    @Serialized
    public boolean isPlayable() {
        // Only mp4, m4v and mov count as playable; other video extensions return false.
        String extension = getExtension(getName());
        for (String allowedExtension : PLAYABLE_EXTENSIONS) {
            if (allowedExtension.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    private static final String getConvertedName(String name) {
        name = FileUtil.stripExtension(name);
        return name + CONVERTED_SUFFIX_WITH_EXTENSION;
    }

    /**
     * Gets the File object the converted copy of this item is expected at.
     */
    @Override
    public File getConvertedFile() {
        // The path is the file's absolute path after FileUtil.stripExtension, followed by " -
        // airvideo.m4v".
        return new File(getConvertedName(getFile().getAbsolutePath()));
    }

    protected static final String[] ALLOWED_EXTENSIONS = { "mp4", "m4v", "mov", "avi", "wmv", "asf", "mpg", "mpeg",
            "mkv", "3gp", "3gpp", "3g2", "dmf", "divx", "dvr-ms", "m2ts", "mts", "ts", "flv", "rmvb", "rm", "tp",
            "m2p", "wtv", "vdr", "dv", "trp", "ogm", "ogg" };

    protected static final String[] PLAYABLE_EXTENSIONS = { "mp4", "m4v", "mov" };

    public static final String CONVERTED_SUFFIX = " - airvideo";

    public static final String CONVERTED_SUFFIX_WITH_EXTENSION = CONVERTED_SUFFIX + ".m4v";
}
