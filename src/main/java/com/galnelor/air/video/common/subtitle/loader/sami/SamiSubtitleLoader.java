/*
 * Finds and loads SAMI subtitle files that sit next to a video file. getSubtitles looks for a
 * same-named .smi or .sami file, parses it with SamiSubtitles, and reports one SubtitleInfo per
 * CSS language style, or a single unnamed entry when the file declares none. load parses the file
 * at the stored path again and hands it to SamiSubtitleTransformer, filtered by the language taken
 * from the loader data. Parse failures are logged and turn into an empty list or null.
 */
package com.galnelor.air.video.common.subtitle.loader.sami;

import com.galnelor.air.video.common.subtitle.Language;
import com.galnelor.air.video.common.subtitle.Subtitles;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;
import com.galnelor.common.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class SamiSubtitleLoader extends SubtitleLoader{

    @Override
    public String getId() {
        return "sami";
    }
    
    /**
     * Only the extension is swapped, for example /v/movie.mkv gives /v/movie.smi; .smi wins over
     * .sami, and null means neither exists.
     */
    private File getSubtitleFile(File videoFile) {
        File subFile = new File(FileUtil.stripExtension(videoFile.getAbsolutePath()) + ".smi");
        if(subFile.exists()) return subFile;
        subFile = new File(FileUtil.stripExtension(videoFile.getAbsolutePath()) + ".sami");
        if(subFile.exists()) return subFile;
        return null;
    }
    
    /**
     * Decodes with the caller's default encoding; any exception is logged and yields null, and the
     * stream is closed in every case, with close errors ignored.
     */
    private SamiSubtitles getSamiSubtitles(File file, SubtitleData data) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            Reader reader = new InputStreamReader(in,data.getDefaultEncoding());
            SamiSubtitles subs = new SamiSubtitles();
            subs.parse(reader);
            return subs;
        } catch(Exception e) {
            getLogger().log("Error loading SMI subtitles: " + e.getMessage());
        } finally {
            if(in != null) try { in.close(); } catch(IOException ex) {}
        }
        return null;
    }
    
    @Override
    public List<SubtitleInfo> getSubtitles(File file, SubtitleData data) {
        List<SubtitleLoader.SubtitleInfo> res = new ArrayList<SubtitleLoader.SubtitleInfo>();
        File f = getSubtitleFile(file);
        if(f == null || !f.exists()){ return res; }
        
        SamiSubtitles subs = getSamiSubtitles(f, data);
        if(subs != null) {
            if(!subs.getLanguageStyles().isEmpty()) {
                
                for(SamiSubtitles.LanguageStyle ls : subs.getLanguageStyles()) {
                    // The style's language name fills both name arguments; it is null when the
                    // style carries no Language.
                    String name = ls.getLanguage() != null ? ls.getLanguage().getName() : null;
                    res.add(new SubtitleInfo(getId(),f.getAbsolutePath(), name, name));
                }
                return res;
            } else {
                // A file with no language styles is still offered once, with null names.
                res.add(new SubtitleInfo(getId(), f.getAbsolutePath(), null, null));
            }
        }
        return res;
    }
    

    @Override
    public Subtitles load(SubtitleInfo subtitle, SubtitleData data) {
        File f = new File(subtitle.getPath());
        if(f.exists()) {
            SamiSubtitles subs = getSamiSubtitles(f, data);
            if(subs != null) {
                Language lang = null;
                // Without loader data lang stays null, and the transformer then keeps only
                // paragraphs with no style language.
                if(subtitle.getLoaderData() != null) {
                    lang = Language.forIdentifier(subtitle.getLoaderData().toString());
                }
                // Returns null when the file has vanished or fails to parse.
                return new SamiSubtitleTransformer().transform(subs, lang);
            }
        }
        return null;
    }

    /**
     * Looked up from the manager on each call instead of being cached.
     */
    private Logger getLogger() {
        return LoggerManager.getInstance().getLogger("subtitles", "SamiSubtitleLoader");
    }
}
