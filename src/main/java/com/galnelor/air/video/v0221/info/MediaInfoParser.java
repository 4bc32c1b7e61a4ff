/*
 * Builds a MediaInfo from an FFVideoSnapshot taken either from the registry's thumbnail cache or
 * from the thumbnail parser. Both paths then call setMediaInfoProperties, which copies the scalar
 * values and maps each snapshot stream to the matching MediaInfo stream type.
 */
package com.galnelor.air.video.v0221.info;

import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.registry.Registry;

public class MediaInfoParser {

	/**
	 * Appends to the target's existing stream list without clearing it, so calling this twice on
	 * one MediaInfo leaves every stream in the list twice. Snapshot streams of any other class are
	 * skipped.
	 */
	public static void setMediaInfoProperties(MediaInfo mediaInfo, FFVideoSnapshot videoSnapshot) {
		mediaInfo.setBitrate(videoSnapshot.getBitrate());
		mediaInfo.setDuration(videoSnapshot.getDuration());
		mediaInfo.setFileSize(videoSnapshot.getFileSize());
		mediaInfo.setVideoThumbnail(videoSnapshot.getSnapshotImage());
		
		boolean hasAudio = false;

		for (FFVideoSnapshot.Stream stream : videoSnapshot.getStreams()) {
			if (stream instanceof FFVideoSnapshot.VideoStream) {
				FFVideoSnapshot.VideoStream ff = (FFVideoSnapshot.VideoStream) stream;
				MediaInfo.VideoStream s = new MediaInfo.VideoStream();
				s.setCodec(ff.getCodec());
				s.setLanguage(ff.getLanguage());
				s.setIndex(ff.getIndex());
				s.setWidth(ff.getWidth());
				s.setHeight(ff.getHeight());
				mediaInfo.getStreams().add(s);
			} else if (stream instanceof FFVideoSnapshot.AudioStream) {
				FFVideoSnapshot.AudioStream ff = (FFVideoSnapshot.AudioStream) stream;
				MediaInfo.AudioStream s = new MediaInfo.AudioStream();
				s.setCodec(ff.getCodec());
				s.setLanguage(ff.getLanguage());
				s.setIndex(ff.getIndex());
				s.setRate(ff.getRate());
				mediaInfo.getStreams().add(s);
				hasAudio = true;
			} else if (stream instanceof FFVideoSnapshot.SubtitleStream) {
				FFVideoSnapshot.SubtitleStream ff = (FFVideoSnapshot.SubtitleStream) stream;
				MediaInfo.SubtitleStream s = new MediaInfo.SubtitleStream();
				s.setLanguage(ff.getLanguage());
				s.setIndex(ff.getIndex());
				mediaInfo.getStreams().add(s);
			}
		}
		
		// Added only when at least one real audio stream was copied. It goes last in the list, has
		// no codec, uses its language field for the label, and takes index -1.
		if (hasAudio) {			
			// add a pseudo audio track that lets the client disable audio
			MediaInfo.AudioStream s = new MediaInfo.AudioStream();
			s.setLanguage("Disable Audio");
			s.setIndex(-1);
			mediaInfo.getStreams().add(s);			
		}

	}

	/**
	 * Only consults the cache; a missing entry yields null and no parse is started.
	 */
	public static MediaInfo getFromCache(String path) {
		FFVideoSnapshot videoSnapshot = Registry.get().getThumbnailCache().get(path);
		if (videoSnapshot == null)
			return null;

		MediaInfo info = new MediaInfo();
		setMediaInfoProperties(info, videoSnapshot);
		return info;
	}

	/**
	 * Passes wait straight to parseThumbnail, and returns null whenever the parser returns no
	 * snapshot.
	 */
	public static MediaInfo parseMediaInfo(String path, boolean wait) {
		FFVideoSnapshot videoSnapshot = Registry.get().getThumbnailParser().parseThumbnail(path, wait);
		if (videoSnapshot == null)
			return null;

		MediaInfo info = new MediaInfo();
		setMediaInfoProperties(info, videoSnapshot);
		return info;
	}
}
