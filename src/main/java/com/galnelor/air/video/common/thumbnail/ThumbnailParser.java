package com.galnelor.air.video.common.thumbnail;

import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.ff.FFVideoSnapshotParser;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.common.util.FileUtil;
import com.galnelor.common.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Limits concurrent thumbnail parsing. The copy-on-write set lets the counting loop iterate while
 * other threads add and remove entries.
 */
public class ThumbnailParser {
	private Set<String> filesBeingParsed = new CopyOnWriteArraySet<String>();

	private boolean isNetworkShare(String path) {
		// UNC paths and /volumes/ mounts count as network shares.
		return path.startsWith("\\\\") || path.toLowerCase().startsWith("/volumes/");
	}

	private int numberOfNetworkSharesBeingParsed() {
		int count = 0;
		for (String file : filesBeingParsed) {
			if (isNetworkShare(file)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Refuses a network file when two or more are already in progress. It allows at most 2 files
	 * in total on Windows and 5 elsewhere, and never the same file twice. A file it allows is
	 * registered at once, so two callers cannot both pass the check.
	 */
	private synchronized boolean canParseFile(String file) {
		// limit concurrent thumbnails from network shares
		if (isNetworkShare(file) && numberOfNetworkSharesBeingParsed() > 1) {
			return false;
		}
		int maxFiles = Registry.get().getSystem() == Registry.System.WINDOWS ? 2 : 5;
		return filesBeingParsed.size() < maxFiles && filesBeingParsed.add(file);
	}

	private void beginParse(String file) {
		filesBeingParsed.add(file);
	}

	private void endParse(String file) {
		filesBeingParsed.remove(file);
	}

	private FFVideoSnapshot parseThumbnail(String fileName, float timeOffset, int maxThumbnailWidth, boolean force) {
		FFVideoSnapshotParser parser = new FFVideoSnapshotParser();
		FFVideoSnapshot snapshot = parser.getSnapshot(fileName, timeOffset, null, force);
		// A width of -1 keeps the image at its parsed size.
		if (snapshot != null && maxThumbnailWidth != -1) {
			snapshot.setSnapshotImage(resize(snapshot.getSnapshotImage(), maxThumbnailWidth));
		}
		return snapshot;
	}

	private byte[] resize(byte[] input, int maxWidth) {
		try {
			return ImageUtil.resizeImageAsJPG(input, maxWidth);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private FFVideoSnapshot parseThumbnailInternal(final String fileName) {
		int timeOffset;
		int maxThumbnailWidth = Integer.parseInt(System.getProperty("air-video-max-thumbnail-width", "256"));
		beginParse(fileName);
		try {
			// Seeks 60 seconds in when FileUtil asks for it, otherwise grabs from the start.
			if (FileUtil.seekForSnapshot(fileName)) {
				timeOffset = 60;
			} else {
				timeOffset = 0;
			}
			FFVideoSnapshot info = parseThumbnail(fileName, timeOffset, maxThumbnailWidth, false);
			// Without a video stream, the parse is retried at 0 with force. A clip shorter than the
			// offset is retried at half its duration, e.g. a 40 s clip at 20 s.
			if (info != null && !info.hasVideoStream()) {
				info = parseThumbnail(fileName, 0, maxThumbnailWidth, true);
			} else if (info != null && info.getDuration() != null && ((int) info.getDuration().doubleValue()) < timeOffset) {
				int halfDuration = (int) (info.getDuration().floatValue() / 2.0);
				info = parseThumbnail(fileName, halfDuration, maxThumbnailWidth, false);
			}
			// no stream at all: not a media file, or the encoder timed out; neither is a detail
			if (info != null && info.getStreams().isEmpty()) {
				info = null;
			}
			if(info != null) {
				Registry.get().getThumbnailCache().put(fileName, info);
			}
			return info;
		} finally {
			endParse(fileName);
		}
	}

	public FFVideoSnapshot parseThumbnail(final String fileName, boolean immediate) {
		if (fileName == null || !new File(fileName).exists()) {
			return null;
		}
		// immediate skips the limits. A refused request returns null and is not queued.
		if (immediate || canParseFile(fileName)) {
			return parseThumbnailInternal(fileName);
		}
		return null;
	}
}
