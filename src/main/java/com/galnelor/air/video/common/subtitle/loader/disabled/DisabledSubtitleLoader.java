/*
 * Offers one subtitle choice labelled "Disabled" that never loads text and is never picked
 * automatically.
 */
package com.galnelor.air.video.common.subtitle.loader.disabled;

import com.galnelor.air.video.common.subtitle.Subtitles;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DisabledSubtitleLoader extends SubtitleLoader {

    public String getId() {
        return "";
    }

    public List<SubtitleInfo> getSubtitles(File videoFile, SubtitleData subtitleData) {
        ArrayList<SubtitleInfo> res = new ArrayList<SubtitleInfo>();
        // The entry carries no path and no loader data, and load ignores whatever it is given and
        // returns null.
        res.add(new SubtitleInfo(getId(), null, null, "Disabled"));
        return res;
    }

    public Subtitles load(SubtitleInfo subtitleInfo, SubtitleData subtitleData) {
        return null;
    }

    public boolean allowAutoLoad() {
        return false;
    }
}
