/*
 * Finds and opens the text subtitle tracks stored inside Matroska video files. getSubtitles parses
 * the file through an EBML reader and logs every track. It returns one SubtitleInfo for each
 * subtitle track whose codec is UTF-8 text, SSA or ASS, holding the file's absolute path and the
 * track number. load reopens that path, parses it again and passes the parsed file and the stored
 * track number to a new MkvSubtitles, which then owns the open file. Each call opens the file
 * afresh, and the two methods share no state.
 */
package com.galnelor.air.video.common.subtitle.loader.mkv;

import com.galnelor.air.video.common.mkv.MkvFile;
import com.galnelor.air.video.common.mkv.MkvTrack;
import com.galnelor.air.video.common.mkv.ebml.EbmlReader;
import com.galnelor.air.video.common.subtitle.Language;
import com.galnelor.air.video.common.subtitle.Subtitles;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.common.access.FileBufferAccess;
import com.galnelor.common.access.PositionBufferAccess;
import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;
import com.galnelor.common.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MkvSubtitleLoader extends SubtitleLoader {

    @Override
    public String getId() {
        return "mkv";
    }

    @Override
    public List<SubtitleInfo> getSubtitles(File videoFile, SubtitleData subtitleData) {
        // Only a name whose extension comes back as exactly "mkv" is parsed. Any other file, or
        // one with no extension (null), gives an empty list without being opened.
        String extension = FileUtil.getExtension(videoFile.getName(), true);
        if (extension == null || !extension.equals("mkv")) {
            return Collections.emptyList();
        }

        List<SubtitleInfo> res = new ArrayList<SubtitleInfo>();
        FileChannel channel = null;
        try {
            channel = new RandomAccessFile(videoFile, "r").getChannel();
            // load builds the same chain (channel, buffer access, EBML reader, MkvFile), and in
            // both places getTracks is read only after readFile has parsed the file.
            PositionBufferAccess buffer = new PositionBufferAccess(new FileBufferAccess(channel));
            EbmlReader reader = new EbmlReader(buffer);
            MkvFile mkvFile = new MkvFile(reader);
            mkvFile.readFile();
            getLogger().newPage();
            getLogger().logNewLine("Loaded MKV file; Listing tracks:");
            for (MkvTrack track : mkvFile.getTracks()) {
                getLogger().logNewLine("Track  " + track.getTrackNumber() + " " + track.getName() +
                        "; type: " + track.getTrackType() +
                        "; codec: " + track.getCodecId() +
                        "; lang: " + track.getLanguage());

                // These three codec ids match the ones MkvSubtitles.getSubtitleType accepts. A
                // subtitle track with any other codec is left out here, because MkvSubtitles would
                // treat it as UNKNOWN and show nothing.
                if (track.getTrackType() == MkvTrack.TYPE_SUBTITLE &&
                        ("S_TEXT/UTF8".equals(track.getCodecId()) ||
                         "S_TEXT/SSA".equals(track.getCodecId()) ||
                         "S_TEXT/ASS".equals(track.getCodecId()))) {
                    Language language = Language.forIdentifier(track.getLanguage());
                    // If Language.forIdentifier finds no match, the raw language code from the
                    // track is shown instead.
                    String languageName = language != null ? language.getName() : track.getLanguage();
                    // The long track number is narrowed to an int and boxed as the loader data,
                    // and load casts it back to Integer.
                    res.add(new SubtitleInfo(getId(), videoFile.getAbsolutePath(), new Integer((int)track.getTrackNumber()), languageName));
                }
            }
            return res;
        } catch (Exception e) {
            getLogger().logNewLine("Error opening MKV file: " + e.getMessage());
            return Collections.emptyList();
        } finally {
            // The channel is closed on success and on failure alike, because listing needs nothing
            // open afterwards. A failure to close is ignored.
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    public Subtitles load(SubtitleInfo subtitleInfo, SubtitleData subtitleData) {
        FileChannel channel = null;
        try {
            channel = new RandomAccessFile(subtitleInfo.getPath(), "r").getChannel();
            PositionBufferAccess buffer = new PositionBufferAccess(new FileBufferAccess(channel));
            EbmlReader reader = new EbmlReader(buffer);
            MkvFile f = new MkvFile(reader);
            f.readFile();
            getLogger().newPage();
            getLogger().logNewLine("Loaded MKV file; Listing tracks:");
            for (MkvTrack track : f.getTracks()) {
                getLogger().logNewLine("Track  " + track.getTrackNumber() + " " + track.getName() +
                        "; type: " + track.getTrackType() +
                        "; codec: " + track.getCodecId() +
                        "; lang: " + track.getLanguage());
            }

            // -1 marks the case where the info has no loader data. The channel is then closed and
            // null returned, without building any subtitles.
            int trackNumber = -1;
            if (subtitleInfo.getLoaderData() != null) {
                trackNumber = (Integer)subtitleInfo.getLoaderData();
            }
            getLogger().logNewLine("Selected track number: " + trackNumber);
            if (trackNumber != -1) {
                // The channel is not closed here, because the returned MkvSubtitles keeps the
                // MkvFile and closes it in its close().
                return new MkvSubtitles(f, trackNumber);
            } else {
                try {
                    channel.close();
                    return null;
                } catch (IOException e) {
                    return null;
                }
            }
        } catch (IOException e) {
            // On an IOException the channel is closed if it was opened, and null is returned.
            getLogger().logNewLine("Error opening MKV file: " + e.getMessage());
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e1) {
            }
            return null;
        }
    }

    /**
     * This uses the same "subtitles"/"MkvSubtitles" logger as MkvSubtitles, so track listings and
     * playback errors land in one log.
     */
    private Logger getLogger() {
        return LoggerManager.getInstance().getLogger("subtitles", "MkvSubtitles");
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }
}
