/*
 * Models a video file inside a root folder. isVideoItem decides by extension whether a file
 * becomes such an item. Details are loaded lazily: tryLoadDetail only consults the MediaInfo
 * cache, while loadDetail falls back to parsing and then attaches subtitle info once. isConverted,
 * getConvertedName and isPlayable derive their answers from the file name alone.
 */
package com.galnelor.air.video.v0240.model.fs;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoaderManager;
import com.galnelor.air.video.v0240.conversion.SubtitleInfo;
import com.galnelor.air.video.v0240.info.MediaInfo;
import com.galnelor.air.video.v0240.info.MediaInfoParser;
import com.galnelor.air.video.v0240.model.RootFolder;
import com.galnelor.common.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Serializable(name = "air.video.VideoItem", version = 240)
public class FileSystemVideoItem extends FileSystemItem {

    /**
     * Converted outputs end with this suffix plus ".m4v", which isConverted tests for.
     */
    public static final String CONVERTED_SUFFIX = " - airvideo";
    public static final String CONVERTED_SUFFIX_WITH_EXTENSION = CONVERTED_SUFFIX + ".m4v";

    protected static final String[] ALLOWED_EXTENSIONS = new String[] {"mp4", "m4v", "mov", "avi", "wmv", "asf", "mpg", "mpeg", "mkv",
        "3gp", "3gpp", "3g2", "dmf", "divx", "dvr-ms", "m2ts", "m2t", "mts", "ts", "flv", "rmvb", "rm", "tp", "m2p",
        "wtv", "vdr", "dv", "trp", "ogm", "ogg", "f4v", "vob", "mxf"};

    /**
     * The extension is compared case-insensitively, so "Clip.MKV" is accepted.
     */
    public static boolean isVideoItem(File file) {
        String extension = FileUtil.getExtension(file.getName(), true);
        for(String s : ALLOWED_EXTENSIONS) {
            if (s.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    // extensions that are reported as playable without conversion
    protected static final String[] PLAYABLE_EXTENSIONS = new String[] {"mp4", "m4v", "mov"};

    private MediaInfo mediaInfo;

    public FileSystemVideoItem(RootFolder rootFolder, String spec) {
        super(rootFolder, spec);
    }

    /**
     * Reads the cache only and never parses, so mediaInfo can stay null after this call.
     */
    @Override
    public void tryLoadDetail() {
        if (mediaInfo == null) {
            mediaInfo = MediaInfoParser.getFromCache(getFile().getAbsolutePath());
        }
    }

    /**
     * Parsing happens only on a cache miss, and waitIfNecessary is passed through to the parser.
     * Subtitles are attached only when mediaInfo exists and has none yet, so repeated calls do not
     * rebuild them.
     */
    @Override
    public void loadDetail(boolean waitIfNecessary) {
        tryLoadDetail();
        if (mediaInfo == null) {
            mediaInfo = MediaInfoParser.parseMediaInfo(getFile().getAbsolutePath(), waitIfNecessary);
        }
        if (mediaInfo != null && mediaInfo.getSubtitles() == null) {
            List<SubtitleInfo> subs = new ArrayList<SubtitleInfo>();
            SubtitleLoader.SubtitleData data = Registry.get().getSubtitleStateManager().getSubtitleData(getFile().getAbsolutePath());
            for(SubtitleLoader.SubtitleInfo subtitle : SubtitleLoaderManager.getSubtitleInfo(getFile(), false, data)) {
                subs.add(new SubtitleInfo(subtitle));
            }
            mediaInfo.setSubtitles(subs);
        }
    }

    @Override
    public Object getDetail() {
        return mediaInfo;
    }

    @Override
    public boolean isDetailLoaded() {
        if (getDetail() != null) {
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive, so "Film - AirVideo.M4V" counts as converted.
     */
    @Override
    public boolean isConverted() {
        return getFile().getName().toLowerCase().endsWith(CONVERTED_SUFFIX_WITH_EXTENSION.toLowerCase());
    }

    /**
     * Only mp4, m4v and mov are reported as playable; every other allowed extension is not.
     */
    @Serialized
    public boolean isPlayable() {
        String extension = FileUtil.getExtension(getName(), true);
        for(String s : PLAYABLE_EXTENSIONS) {
            if (s.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result ends with CONVERTED_SUFFIX_WITH_EXTENSION, so isConverted holds for a file
     * bearing this name.
     */
    @Override
    public String getConvertedName() {
        String baseName = FileUtil.stripExtension(getName());
        return baseName + CONVERTED_SUFFIX_WITH_EXTENSION;
    }
}
