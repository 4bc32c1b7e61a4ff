/*
 * Keeps one subtitle state per conversion id, together with the settings that subtitle loading
 * needs. conversionBegin builds SubtitleData from a probed frame rate, the default encoding and
 * the preferred languages. It then loads subtitles either from a given SubtitleInfo or by
 * searching beside the media file, and stores the result under the id. getSubtitleState reads that
 * entry and conversionEnd closes and removes it, so a lookup returns null before begin, after end,
 * or when nothing loaded. The id map is static and shared by every instance, while the encoding
 * and language settings belong to each instance.
 */
package com.galnelor.air.video.common.subtitle;

import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoaderManager;
import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SubtitleStateManager {
     /**
      * Static, so every instance sees the same states; the concurrent map lets conversions on
      * different threads add and remove ids.
      */
     private static final Map<String, SubtitleState> conversionIdToState = new ConcurrentHashMap<String, SubtitleState>();

    public SubtitleLoader.SubtitleData getSubtitleData(String mediaPath) {
        return new SubtitleLoader.SubtitleData(getFrameRate(mediaPath), getDefaultEncoding(), getPreferredLanguages());
    }

    public void conversionBegin(final String conversionId, String mediaPath, SubtitleLoader.SubtitleInfo subtitleInfo) {
        SubtitleLoader.SubtitleData subtitleData = getSubtitleData(mediaPath);

        Subtitles subtitles;
        // A null subtitleInfo means choosing automatically among files found for the media path;
        // otherwise the given entry goes straight to the loader named by its loader id.
        if (subtitleInfo == null)
            subtitles = SubtitleLoaderManager.loadSubtitles(new File(mediaPath), subtitleData);
        else
            subtitles = SubtitleLoaderManager.loadSubtitles(subtitleInfo, subtitleData);

        // When nothing loads, any state left for this id is dropped so lookups return null; a
        // successful load replaces it. The state it drops or replaces is closed.
        SubtitleState old;
        if (subtitles == null)
            old = conversionIdToState.remove(conversionId);
        else
            old = conversionIdToState.put(conversionId, new SubtitleState(subtitles));
        if (old != null)
            old.close();
    }

    public SubtitleState getSubtitleState(final String conversionId) {
        return conversionIdToState.get(conversionId);
    }

    public void conversionEnd(final String conversionId) {
        // An unknown id does nothing; a known state is closed before its entry is removed.
        SubtitleState subtitleState = conversionIdToState.get(conversionId);
        if (subtitleState != null) {
            subtitleState.close();
            conversionIdToState.remove(conversionId);
        }
    }

    private String defaultEncoding = "UTF-8";
    private List<Language> preferredLanguages;
    /**
     * Read by SubtitleLoaderManager in its last fallback pass, where it decides whether embedded
     * loaders may still be used.
     */
    private boolean disableEmbeddedSubtitlesIfNoLanguageMatches;

    public void setDefaultEncoding(String defaultEncoding) {
        try {
            // Decoding a short byte array with the named charset checks whether that charset
            // exists: an unknown name throws, and then "UTF-8" is stored instead and the
            // substitution is logged.
            new String(new byte[]{0x41, 0x42, 0x43}, defaultEncoding);
        } catch (UnsupportedEncodingException e) {
            String unsupportedEncoding = defaultEncoding;
            defaultEncoding = "UTF-8";
            getLogger().logNewLine("Encoding " + unsupportedEncoding + " is not supporting; reverting to: " + defaultEncoding);
        }
        this.defaultEncoding = defaultEncoding;
    }

    public String getDefaultEncoding() {
        return defaultEncoding;
    }

    public void setPreferredLanguages(List<Language> preferredLanguages) {
        this.preferredLanguages = preferredLanguages;
    }

    public void setDisableEmbeddedSubtitlesIfNoLanguageMatches(boolean disableEmbeddedSubtitlesIfNoLanguageMatches) {
        this.disableEmbeddedSubtitlesIfNoLanguageMatches = disableEmbeddedSubtitlesIfNoLanguageMatches;
    }

    public boolean isDisableEmbeddedSubtitlesIfNoLanguageMatches() {
        return disableEmbeddedSubtitlesIfNoLanguageMatches;
    }

    public List<Language> getPreferredLanguages() {
        // Until a list is set this yields an empty list, which makes every language match fail
        // instead of throwing; a list that has been set is returned as it is.
        if (preferredLanguages == null)
            return Collections.emptyList();
        else
            return preferredLanguages;
    }

    private double getFrameRate(final String path) {
        // A cached snapshot is used when present; otherwise the path is parsed now.
        FFVideoSnapshot ff = Registry.get().getThumbnailCache().get(path);
        if (ff == null)
            ff = Registry.get().getThumbnailParser().parseThumbnail(path, true);

        if (ff != null) {
            final FFVideoSnapshot.VideoStream videoStream = ff.getVideoStream();
            if (videoStream == null) {
                getLogger().log("Video stream is null. Something went wrong.");
            } else if (videoStream.getFrameRate() != null) {
                return videoStream.getFrameRate();
            } else {
                getLogger().log("Unknown framerate");
            }
        }

        // Without a snapshot, a video stream or a known rate, 25.0 is used, so SubtitleData always
        // carries a frame rate.
        return 25.0;
    }

    private Logger getLogger() {
        return LoggerManager.getInstance().getLogger("subtitles", "SubtitleStateManager");
    }
}
