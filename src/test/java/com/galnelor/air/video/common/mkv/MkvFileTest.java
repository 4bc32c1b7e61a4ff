/*
 * Tests MkvFile on Matroska files made by /usr/bin/ffmpeg, skipped when that binary is absent. The
 * reader is stacked as EbmlReader over PositionBufferAccess over FileBufferAccess on a read-only
 * channel. readFile runs before tracks are read, and blocks are read cluster by cluster from
 * getStateForCluster(0, null) through nextCluster until null, with only track 2 asked of
 * readClusterBlocks. Each block is recorded as text@timecode+duration, with times in milliseconds.
 */
package com.galnelor.air.video.common.mkv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galnelor.air.video.common.mkv.ebml.EbmlReader;
import com.galnelor.common.access.FileBufferAccess;
import com.galnelor.common.access.PositionBufferAccess;

public class MkvFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTracksAndSubtitleBlocksOfFileMadeByFfmpeg() throws Exception {
		assumeTrue(new File("/usr/bin/ffmpeg").canExecute());
		File srt = folder.newFile("a.srt");
		FileWriter writer = new FileWriter(srt);
		writer.write("1\n00:00:00,500 --> 00:00:01,500\nHello\n\n2\n00:00:02,000 --> 00:00:02,800\nWorld\n");
		writer.close();
		File mkv = new File(folder.getRoot(), "a.mkv");
		// lavfi testsrc gives 3 s of 64x48 video at 5 frames per second; the SRT is the second
		// input, muxed as text with language eng.
		Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"testsrc=duration=3:size=64x48:rate=5", "-i", srt.getPath(), "-c:v", "mjpeg", "-c:s", "srt",
				"-metadata:s:s:0", "language=eng", mkv.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());

		MkvFile file = new MkvFile(new EbmlReader(new PositionBufferAccess(
				new FileBufferAccess(new RandomAccessFile(mkv, "r").getChannel()))));
		try {
			file.readFile();
			assertEquals(2, file.getTracks().size());
			// Tracks are numbered from 1 in input order: video 1, subtitles 2.
			assertEquals(MkvTrack.TYPE_VIDEO, file.getTrack(1).getTrackType());
			MkvTrack subtitles = file.getTrack(2);
			assertEquals(MkvTrack.TYPE_SUBTITLE, subtitles.getTrackType());
			assertEquals("S_TEXT/UTF8", subtitles.getCodecId());
			assertEquals("eng", subtitles.getLanguage());

			final List<String> blocks = new ArrayList<String>();
			MkvFile.BlockCallback callback = new MkvFile.BlockCallback() {
				public void onBlockData(int number, long timecode, Long duration, byte[] data) {
					blocks.add(new String(data) + "@" + timecode + "+" + duration);
				}
			};
			EbmlReader.State cluster = file.getStateForCluster(0, null);
			assertNotNull(cluster);
			for (; cluster != null; cluster = file.nextCluster(cluster)) {
				file.readClusterBlocks(cluster, callback, Arrays.asList(2));
			}
			// A cue's start becomes its timecode and end minus start its duration: 00:00:00,500 to
			// 00:00:01,500 gives 500+1000.
			assertEquals(Arrays.asList("Hello@500+1000", "World@2000+800"), blocks);
			// 500 file time units are expected as 0.5 s, a millisecond scale.
			assertEquals(0.5, file.fileTimeToSeconds(500), 1e-9);
		} finally {
			file.close();
		}
	}

	/** The blocks ("text@timecode+duration") of the subtitle track ffmpeg muxes from this SRT beside a video with B-frames. */
	private List<String> subtitleBlocks(String srt) throws Exception {
		assumeTrue(new File("/usr/bin/ffmpeg").canExecute());
		File srtFile = File.createTempFile("cue", ".srt", folder.getRoot());
		Files.write(srtFile.toPath(), srt.getBytes("UTF-8"));
		File mkv = File.createTempFile("cue", ".mkv", folder.getRoot());
		// libx264 with -g 10 at 5 frames per second, a keyframe every 2 s, and a 4000-byte cluster
		// limit give several clusters over 6 s, so a cue can land in a cluster that starts at
		// another time.
		Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=duration=6:size=320x240:rate=5", "-i", srtFile.getPath(), "-c:v", "libx264", "-g", "10",
				"-c:s", "srt", "-cluster_size_limit", "4000", mkv.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		MkvFile file = new MkvFile(new EbmlReader(new PositionBufferAccess(
				new FileBufferAccess(new RandomAccessFile(mkv, "r").getChannel()))));
		final List<String> blocks = new ArrayList<String>();
		try {
			file.readFile();
			for (EbmlReader.State cluster = file.getStateForCluster(0, null); cluster != null; cluster = file.nextCluster(cluster)) {
				file.readClusterBlocks(cluster, new MkvFile.BlockCallback() {
					public void onBlockData(int number, long timecode, Long duration, byte[] data) {
						blocks.add(new String(data) + "@" + timecode + "+" + duration);
					}
				}, Arrays.asList(2));
			}
		} finally {
			file.close();
		}
		return blocks;
	}

	/** 200 ms is stored in one byte, 0xC8, whose top bit is set. */
	@Test
	public void oneByteBlockDurationIsUnsigned() throws Exception {
		assertEquals(Arrays.asList("Short@500+200"), subtitleBlocks("1\n00:00:00,500 --> 00:00:00,700\nShort\n"));
	}

	/** The cue is muxed after the frame that starts the cluster at 2.4 s, so its offset is -600 ms. */
	@Test
	public void negativeBlockOffsetIsBeforeTheClusterTime() throws Exception {
		// The expected timecode is absolute, 2400 − 600 = 1800, and 2500 − 1800 gives the 700
		// duration.
		assertEquals(Arrays.asList("Late@1800+700"), subtitleBlocks("1\n00:00:01,800 --> 00:00:02,500\nLate\n"));
	}
}
