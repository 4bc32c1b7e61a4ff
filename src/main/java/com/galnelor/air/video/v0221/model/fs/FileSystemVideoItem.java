/*
 * Presents a video file on disk, recognized by its extension, with media details loaded lazily and
 * a naming rule for its converted copy. tryLoadDetail only consults the parser cache. loadDetail
 * falls back to a full parse and then attaches subtitle info, so callers that need complete
 * details call loadDetail. getConvertedFile and isConverted share the same suffix, which lets a
 * folder listing pair an original with its converted copy.
 */
package com.galnelor.air.video.v0221.model.fs;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoaderManager;
import com.galnelor.air.video.v0221.conversion.SubtitleInfo;
import com.galnelor.air.video.v0221.info.MediaInfo;
import com.galnelor.air.video.v0221.info.MediaInfoParser;
import com.galnelor.air.video.v0221.model.RootFolder;
import com.galnelor.common.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Serializable(name = "air.video.VideoItem", version = 221)
public class FileSystemVideoItem extends FileSystemItem {
    private MediaInfo mediaInfo;

    public FileSystemVideoItem(RootFolder rootFolder, String id) {
        super(rootFolder, id);
    }

    public static boolean isVideoItem(File file) {
        // Matches the extension against ALLOWED_EXTENSIONS ignoring case; this decides whether the
        // disk root exposes a file at all.
        String extension = getExtension(file.getName());

        for (String s : ALLOWED_EXTENSIONS) {
            if (s.equalsIgnoreCase(extension)) {
                return true;
            }
        }

        return false;
    }

    public void tryLoadDetail() {
        if (mediaInfo == null) {
            mediaInfo = MediaInfoParser.getFromCache(getFile().getAbsolutePath());
        }
    }

    public void loadDetail(boolean waitIfNecessary) {
        tryLoadDetail();

        MediaInfo info = (MediaInfo) getDetail();

        // A cached entry without a thumbnail counts as incomplete and triggers a full parse, with
        // waitIfNecessary passed through to the parser.
        if (info == null || info.getVideoThumbnail() == null || info.getVideoThumbnail().length == 0) {
            mediaInfo = MediaInfoParser.parseMediaInfo(getFile().getAbsolutePath(), waitIfNecessary);
        }

        // Subtitles are filled in once, only when the info has none yet, from the subtitle state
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
        // Lower-cases both sides, so a name ending in " - AirVideo.M4V" also counts as converted.
        return getFile().getName().toLowerCase().endsWith(CONVERTED_SUFFIX_WITH_EXTENSION.toLowerCase());
    }

    @Serialized
    public boolean isPlayable() {
        // Only mp4, m4v and mov names are playable; the other allowed extensions are listed but
        // report false here.
        String extension = getExtension(getName());

        for (String s : PLAYABLE_EXTENSIONS) {
            if (s.equalsIgnoreCase(extension)) {
                return true;
            }
        }

        return false;
    }

    public String getConvertedName(String name) {
        return FileUtil.stripExtension(name) + CONVERTED_SUFFIX_WITH_EXTENSION;
    }

    @Override
    public File getConvertedFile() {
        // The converted copy sits beside the original: the absolute path with its extension
        // stripped by FileUtil, followed by " - airvideo.m4v".
        String name = getConvertedName(getFile().getAbsolutePath());
        return new File(name);
    }

    protected static final String[] ALLOWED_EXTENSIONS = new String[]{"mp4", "m4v", "mov",
            "avi", "wmv", "asf", "mpg", "mpeg", "mkv",
            "3gp", "3gpp", "3g2", "dmf", "divx", "dvr-ms", "m2ts", "m2t", "mts", "ts",
            "flv", "rmvb", "rm", "tp", "m2p", "wtv", "vdr", "dv", "trp", "ogm", "ogg", "f4v", "vob"};

    protected static final String[] PLAYABLE_EXTENSIONS = new String[]{"mp4", "m4v", "mov"};

    public static final String CONVERTED_SUFFIX = " - " + "airvideo";

    public static final String CONVERTED_SUFFIX_WITH_EXTENSION = CONVERTED_SUFFIX + ".m4v";
}
