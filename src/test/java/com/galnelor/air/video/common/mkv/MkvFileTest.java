package com.galnelor.air.video.common.mkv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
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
		Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"testsrc=duration=3:size=64x48:rate=5", "-i", srt.getPath(), "-c:v", "mjpeg", "-c:s", "srt",
				"-metadata:s:s:0", "language=eng", mkv.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());

		MkvFile file = new MkvFile(new EbmlReader(new PositionBufferAccess(
				new FileBufferAccess(new RandomAccessFile(mkv, "r").getChannel()))));
		try {
			file.readFile();
			assertEquals(2, file.getTracks().size());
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
			assertEquals(Arrays.asList("Hello@500+1000", "World@2000+800"), blocks);
			assertEquals(0.5, file.fileTimeToSeconds(500), 1e-9);
		} finally {
			file.close();
		}
	}
}
