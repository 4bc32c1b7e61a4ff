/*
 * Base for subtitle loaders. Each subclass lists candidate subtitles for a video as SubtitleInfo
 * entries tagged with its id, and later turns one chosen entry into Subtitles;
 * SubtitleLoaderManager pairs entries with loaders by that id. The protected getSubtitles helper
 * finds sidecar files by name in the video's folder and three subfolders. It takes the part of
 * each name after the video's base name as the language tag. SubtitleData carries the frame rate,
 * default encoding and preferred languages into both listing and loading.
 */
package com.galnelor.air.video.common.subtitle.loader;

import com.galnelor.air.video.common.subtitle.Language;
import com.galnelor.air.video.common.subtitle.Subtitles;
import com.galnelor.common.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class SubtitleLoader {
    /**
     * Return a list of all possible subtitles for the given video file.
     *
     * @param videoFile   File
     * @param subtitleData Subtitle data
     * @return Subtitles
     */
    public abstract List<SubtitleInfo> getSubtitles(File videoFile, SubtitleData subtitleData);

    /**
     * Load a subtitle.
     * <p/>
     * This is depending on the subtitle informations returned by getSubtitles.
     *
     * @param subtitle Subtitle
     * @return Subtitles
     */
    public abstract Subtitles load(SubtitleInfo subtitle, SubtitleData subtitleData);

    /**
     * Return the ID of this loader.
     *
     * @return ID of this loader.
     */
    public abstract String getId();

    /**
     * Return true to automatically load the subtitle.
     *
     * @return True by default.
     */
    public boolean allowAutoLoad() {
        return true;
    }

    /**
     * Return true if this is an embedded subtitle.
     *
     * @return True if this is an embedded subtitle.
     */
    public boolean isEmbedded() {
        return false;
    }

    /**
     * Looks in the video's own folder, then in "subs", "subtitle" and "subtitles" beside it, and
     * joins the results in that order; the manager keeps this order within its passes, so earlier
     * entries are tried first.
     */
    protected List<SubtitleInfo> getSubtitles(File videoFile, String[] suffixes) {
        final List<SubtitleInfo> res = new ArrayList<SubtitleInfo>();

        File folder = videoFile.getParentFile();
        res.addAll(getSubtitlesForFolder(videoFile, folder, suffixes));

        folder = new File(videoFile.getParentFile(), "subs");
        res.addAll(getSubtitlesForFolder(videoFile, folder, suffixes));

        folder = new File(videoFile.getParentFile(), "subtitle");
        res.addAll(getSubtitlesForFolder(videoFile, folder, suffixes));

        folder = new File(videoFile.getParentFile(), "subtitles");
        res.addAll(getSubtitlesForFolder(videoFile, folder, suffixes));

        return res;
    }

    private List<SubtitleInfo> getSubtitlesForFolder(File videoFile, File folder, String[] suffixes) {
        final List<SubtitleInfo> res = new ArrayList<SubtitleInfo>();

        String noExtension = FileUtil.stripExtension(videoFile.getName());

        // A null listing, such as for a subfolder that isn't there, gives an empty result for that
        // folder.
        File[] children = FileUtil.listFiles(folder);
        if (children == null) {
            return Collections.emptyList();
        }

        List<File> filtered = filterFiles(Arrays.asList(children), noExtension, suffixes);
        for (File file : filtered) {
            String stripped = FileUtil.stripExtension(file.getName());
            // filterFiles kept only names starting with the base name, ignoring case, so cutting
            // that many characters leaves the tag: for the base "movie", a stripped name
            // "movie.en" yields ".en", while "movie" yields an empty tag, which is stored as null
            // to mark an untagged file.
            String language = stripped.substring(noExtension.length());
            if (language.length() == 0)
                language = null;
            res.add(new SubtitleInfo(getId(), file.getAbsolutePath(), null, language));
        }

        return res;
    }

    private static List<File> filterFiles(Iterable<File> files, String prefix, String[] suffixes) {
        final List<File> res = new ArrayList<File>();

        for (File f : files) {
            final String name = f.getName().toLowerCase();
            // Only a prefix is checked, so for the base "movie" a file such as "movie2.srt" with
            // the suffix ".srt" also passes.
            if (name.startsWith(prefix.toLowerCase())) {
                for (String s : suffixes) {
                    if (name.endsWith(s.toLowerCase()))
                        res.add(f);
                }
            }
        }

        return res;
    }

    /**
     * One candidate subtitle: loaderId picks the loader that loads it, path locates it, loaderData
     * holds loader-specific extra data (null for the files found here), and language is the tag or
     * null.
     */
    public static class SubtitleInfo {
        private final String loaderId;
        private final String path;
        private final Object loaderData;
        private final String language;

        public SubtitleInfo(String loaderId, String path, Object loaderData, String language) {
            this.loaderId = loaderId;
            this.path = path;
            this.loaderData = loaderData;
            this.language = language;
        }

        public String getLoaderId() {
            return loaderId;
        }

        public String getPath() {
            return path;
        }

        public Object getLoaderData() {
            return loaderData;
        }

        public String getLanguage() {
            return language;
        }
    }

    /**
     * Settings passed to both listing and loading, built by SubtitleStateManager.getSubtitleData.
     */
    public static class SubtitleData {
        private final double framerate;
        private final String defaultEncoding;
        private final List<Language> preferredLanguages;

        public SubtitleData(double framerate, String defaultEncoding, List<Language> preferredLanguages) {
            this.framerate = framerate;
            this.defaultEncoding = defaultEncoding;
            this.preferredLanguages = preferredLanguages;
        }

        public String getDefaultEncoding() {
            return defaultEncoding;
        }

        public double getFramerate() {
            return framerate;
        }

        public List<Language> getPreferredLanguages() {
            return preferredLanguages;
        }
    }
}
