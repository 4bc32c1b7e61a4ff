/*
 * Builds MediaInfo objects from FFVideoSnapshot results, taken either from the registry's
 * thumbnail cache or from its thumbnail parser. Both entry points create a new MediaInfo and pass
 * it, together with the snapshot, to setMediaInfoProperties. That method copies the scalar values
 * and converts each snapshot stream by its runtime type. A null snapshot from either source gives
 * a null MediaInfo.
 */
package com.galnelor.air.video.v0200.info;

import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.registry.Registry;

public class MediaInfoParser {

    /**
     * Streams are added to the list already held by info, not put in its place, so a second call
     * on the same MediaInfo adds every stream again.
     */
    public static void setMediaInfoProperties(MediaInfo info, FFVideoSnapshot videoInfo) {
        info.setBitrate(videoInfo.getBitrate());
        info.setDuration(videoInfo.getDuration());
        info.setFileSize(videoInfo.getFileSize());
        info.setVideoThumbnail(videoInfo.getSnapshotImage());
        boolean hasAudio = false;
        // Snapshot streams of any other runtime type are skipped. Kept streams stay in snapshot
        // order, and their index values are copied, not renumbered.
        for (FFVideoSnapshot.Stream s : videoInfo.getStreams()) {
            if (s instanceof FFVideoSnapshot.VideoStream) {
                FFVideoSnapshot.VideoStream ffs = (FFVideoSnapshot.VideoStream) s;
                MediaInfo.VideoStream stream = new MediaInfo.VideoStream();
                stream.setCodec(ffs.getCodec());
                stream.setLanguage(ffs.getLanguage());
                stream.setIndex(ffs.getIndex());
                stream.setWidth(ffs.getWidth());
                stream.setHeight(ffs.getHeight());
                info.getStreams().add(stream);
            } else if (s instanceof FFVideoSnapshot.AudioStream) {
                hasAudio = true;
                FFVideoSnapshot.AudioStream ffs = (FFVideoSnapshot.AudioStream) s;
                MediaInfo.AudioStream stream = new MediaInfo.AudioStream();
                stream.setCodec(ffs.getCodec());
                stream.setLanguage(ffs.getLanguage());
                stream.setIndex(ffs.getIndex());
                stream.setRate(ffs.getRate());
                info.getStreams().add(stream);
            } else if (s instanceof FFVideoSnapshot.SubtitleStream) {
                FFVideoSnapshot.SubtitleStream ffs = (FFVideoSnapshot.SubtitleStream) s;
                MediaInfo.SubtitleStream stream = new MediaInfo.SubtitleStream();
                stream.setLanguage(ffs.getLanguage());
                stream.setIndex(ffs.getIndex());
                info.getStreams().add(stream);
            }
        }
        // pseudo stream that lets the client choose to play without audio
        if (hasAudio) {
            // Added after all real streams, and only when at least one audio stream was seen. For
            // example, a video at index 0 and an audio stream at index 1 give three streams, the
            // last an AudioStream with index -1 and no codec.
            MediaInfo.AudioStream stream = new MediaInfo.AudioStream();
            stream.setLanguage("Disable Audio");
            stream.setIndex(-1);
            info.getStreams().add(stream);
        }
    }
    
    /**
     * Reads only the cache and never starts a parse, so a cache miss returns null.
     */
    public static MediaInfo getFromCache(String inputFilePath) {
        FFVideoSnapshot fvi = Registry.get().getThumbnailCache().get(inputFilePath);
        if (fvi == null) {
            return null;
        }
        MediaInfo v200 = new MediaInfo();
        setMediaInfoProperties(v200, fvi);
        return v200;
    }
    
    public static MediaInfo parseMediaInfo(String inputFilePath, boolean executeSynchronously) {
        // The executeSynchronously flag is passed straight to the parser; a null snapshot from it
        // gives null here.
        FFVideoSnapshot fvi = Registry.get().getThumbnailParser().parseThumbnail(inputFilePath, executeSynchronously);
        if (fvi == null) {
            return null;
        }
        MediaInfo v200 = new MediaInfo();
        setMediaInfoProperties(v200, fvi);
        return v200;
    }
    
}
