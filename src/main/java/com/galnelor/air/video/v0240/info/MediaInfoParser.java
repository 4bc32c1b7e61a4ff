/*
 * Turns an FFVideoSnapshot into a MediaInfo, taking the snapshot either from the registry's
 * thumbnail cache or from the registry's thumbnail parser. Both entry points return null when no
 * snapshot is available. Otherwise they build a fresh MediaInfo and pass it to
 * setMediaInfoProperties, which copies the top-level values and maps each snapshot stream onto the
 * matching MediaInfo stream type.
 */
package com.galnelor.air.video.v0240.info;

import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.registry.Registry;

public class MediaInfoParser {

	/**
	 * Appends to the target's existing stream list instead of replacing it, so calling it twice on
	 * one MediaInfo duplicates every stream. Snapshot streams of any other type are skipped, and
	 * the MediaInfo subtitles list is left untouched.
	 */
	public static void setMediaInfoProperties(MediaInfo videoInfo,
			FFVideoSnapshot videoSnapshot) {

		videoInfo.setBitrate(videoSnapshot.getBitrate());
		videoInfo.setDuration(videoSnapshot.getDuration());
		videoInfo.setFileSize(videoSnapshot.getFileSize());
		videoInfo.setVideoThumbnail(videoSnapshot.getSnapshotImage());

		// Becomes true once any audio stream is mapped, and decides whether the extra entry after
		// the loop is added.
		boolean hasAudio = false;
		
		for (FFVideoSnapshot.Stream stream : videoSnapshot.getStreams()) {

			if (stream instanceof FFVideoSnapshot.VideoStream) {
				FFVideoSnapshot.VideoStream ffsteam = (FFVideoSnapshot.VideoStream) stream;
				MediaInfo.VideoStream videoStream = new MediaInfo.VideoStream();
				videoStream.setCodec(ffsteam.getCodec());
				videoStream.setLanguage(ffsteam.getLanguage());
				videoStream.setIndex(ffsteam.getIndex());

				videoStream.setWidth(ffsteam.getWidth());
				videoStream.setHeight(ffsteam.getHeight());
				videoInfo.getStreams().add(videoStream);

			} else if (stream instanceof FFVideoSnapshot.AudioStream) {
				FFVideoSnapshot.AudioStream ffsteam = (FFVideoSnapshot.AudioStream) stream;
				MediaInfo.AudioStream audioStream = new MediaInfo.AudioStream();
				audioStream.setCodec(ffsteam.getCodec());
				audioStream.setLanguage(ffsteam.getLanguage());
				audioStream.setIndex(ffsteam.getIndex());
				audioStream.setRate(ffsteam.getRate());
				videoInfo.getStreams().add(audioStream);
				hasAudio = true;

			} else if (stream instanceof FFVideoSnapshot.SubtitleStream) {
				FFVideoSnapshot.SubtitleStream ffsteam = (FFVideoSnapshot.SubtitleStream) stream;
				MediaInfo.SubtitleStream subtitleStream = new MediaInfo.SubtitleStream();
				subtitleStream.setLanguage(ffsteam.getLanguage());
				subtitleStream.setIndex(ffsteam.getIndex());
				videoInfo.getStreams().add(subtitleStream);
			}

		}
		
		// Only when at least one audio stream exists, appends a placeholder audio entry after all
		// real streams, with index -1, the text "Disable Audio" in its language field, and no
		// codec or rate. A file with two audio streams therefore ends its list with those two and
		// then this one.
		if (hasAudio) {
            MediaInfo.AudioStream audioStream = new MediaInfo.AudioStream();
            audioStream.setLanguage("Disable Audio");
            audioStream.setIndex(-1);
            videoInfo.getStreams().add(audioStream);
        }

	}

	/*
	 * If video is not in cache, returns null
	 */
	public static MediaInfo getFromCache(String filePath) {
		// Reads the cache only; a path missing from the cache starts no parsing.
		FFVideoSnapshot videoSnapshot = Registry.get().getThumbnailCache()
				.get(filePath);
		if (videoSnapshot == null)
			return null;

		MediaInfo videoInfo = new MediaInfo();

		setMediaInfoProperties(videoInfo, videoSnapshot);
		return videoInfo;
	}

	/*
	 * Returns null if the video could not be parsed.
	 */
	public static MediaInfo parseMediaInfo(String filePath, boolean wait) {

		// wait goes straight to parseThumbnail, and the null check below handles the case where
		// that call yields no snapshot.
		FFVideoSnapshot videoSnapshot = Registry.get().getThumbnailParser()
				.parseThumbnail(filePath, wait);

		if (videoSnapshot == null)
			return null;

		MediaInfo videoInfo = new MediaInfo();
		setMediaInfoProperties(videoInfo, videoSnapshot);

		return videoInfo;

	}

}
