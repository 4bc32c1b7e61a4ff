/*
 * Holds a fixed, ordered list of loaders and chooses which subtitle to load for a video.
 * getSubtitleInfo asks each loader for candidates, and loadSubtitles tries them in three passes:
 * first entries whose language matches a preferred language, then entries with no language, then
 * any tagged entries. It returns the first entry that loads. An entry goes to the first registered
 * loader whose id equals its loader id, and embedded loaders can be excluded.
 */
package com.galnelor.air.video.common.subtitle.loader;

import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.Language;
import com.galnelor.air.video.common.subtitle.Subtitles;
import com.galnelor.air.video.common.subtitle.loader.disabled.DisabledSubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.mkv.MkvSubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.sami.SamiSubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.srt.SrtSubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.ssa.SsaSubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.sub.SubSubtitleLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SubtitleLoaderManager {
    private static final List<SubtitleLoader> loaders;

    static {
        // Order matters: candidate lists are joined in this order, and within each pass of
        // loadSubtitles the entries from earlier loaders are tried first.
        loaders = new ArrayList<SubtitleLoader>();

        loaders.add(new DisabledSubtitleLoader());
        loaders.add(new SrtSubtitleLoader());
        loaders.add(new SsaSubtitleLoader());
        loaders.add(new SubSubtitleLoader());
        loaders.add(new SamiSubtitleLoader());
        loaders.add(new MkvSubtitleLoader());
    }

    /**
     * A null language or an empty preference list never matches. A file tag's separator is
     * ignored, so ".en" matches English.
     */
    private static boolean languageMatches(String language, SubtitleLoader.SubtitleData data) {
        for (Language l : data.getPreferredLanguages()) {
            // Only one leading separator is removed, so a tag like "_fr" is compared as "fr".
            if (language != null && l.matches(language.replaceFirst("^[._ -]", "")))
                return true;
        }

        return false;
    }

    private static Subtitles load(SubtitleLoader.SubtitleInfo subtitle, SubtitleLoader.SubtitleData data, boolean allowEmbedded) {
        for (SubtitleLoader loader : loaders) {
            // The first loader whose id matches is used, skipping embedded loaders when they are
            // not allowed; null comes back if none qualifies or if the loader itself returns null,
            // and loadSubtitles then tries its next entry.
            if ((!loader.isEmbedded() || allowEmbedded) && loader.getId().equals(subtitle.getLoaderId()))
                return loader.load(subtitle, data);
        }

        return null;
    }

    public static Subtitles loadSubtitles(SubtitleLoader.SubtitleInfo subtitle, SubtitleLoader.SubtitleData data) {
        return load(subtitle, data, true);
    }

    public static List<SubtitleLoader.SubtitleInfo> getSubtitleInfo(File videoFile, boolean auto, SubtitleLoader.SubtitleData subtitleData) {
        final List<SubtitleLoader.SubtitleInfo> subtitles = new ArrayList<SubtitleLoader.SubtitleInfo>();
        for (SubtitleLoader loader : loaders) {
            // The automatic path passes auto as true, which skips loaders whose allowAutoLoad
            // returns false.
            if (!auto || loader.allowAutoLoad()) {
                final List<SubtitleLoader.SubtitleInfo> loaded = loader.getSubtitles(videoFile, subtitleData);
                if (loaded != null)
                    subtitles.addAll(loaded);
            }
        }

        // A single entry with an empty loader id means there are no real subtitles.
        if (subtitles.size() == 1 && "".equals(subtitles.get(0).getLoaderId()))
            return Collections.emptyList();
        else
            return subtitles;
    }

    public static Subtitles loadSubtitles(File videoFile, SubtitleLoader.SubtitleData data) {
        final List<SubtitleLoader.SubtitleInfo> subtitles = getSubtitleInfo(videoFile, true, data);

        for (SubtitleLoader.SubtitleInfo s : subtitles) {
            if (languageMatches(s.getLanguage(), data)) {
                final Subtitles res = load(s, data, true);
                if (res != null)
                    return res;
            }
        }

        for (SubtitleLoader.SubtitleInfo s : subtitles) {
            // Second pass: untagged entries, which for sidecar files means a name equal to the
            // video's base name.
            if (s.getLanguage() == null) {
                final Subtitles res = load(s, data, true);
                if (res != null)
                    return res;
            }
        }

        // The last pass tries every tagged entry again, including preferred-language entries that
        // failed in the first pass; embedded loaders are refused here when the registry's
        // SubtitleStateManager is set to disable them.
        for (SubtitleLoader.SubtitleInfo s : subtitles) {
            if (s.getLanguage() != null) {
                final Subtitles res = load(s, data, !Registry.get().getSubtitleStateManager().isDisableEmbeddedSubtitlesIfNoLanguageMatches());
                if (res != null)
                    return res;
            }
        }

        // Null when nothing loads; conversionBegin then drops any state stored for the id.
        return null;
    }
}
