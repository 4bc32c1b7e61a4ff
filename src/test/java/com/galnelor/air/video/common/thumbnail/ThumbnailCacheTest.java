/*
 * Checks that an entry put into a ThumbnailCache survives shutDown and is found, keyed by the
 * video path, by a new instance opened on the same directory.
 */
package com.galnelor.air.video.common.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galnelor.air.video.common.ff.FFVideoSnapshot;

public class ThumbnailCacheTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void findsEntryAfterReopening() throws Exception {
		File video = folder.newFile("video.mkv");
		FileOutputStream out = new FileOutputStream(video);
		// Writes 100 zero bytes so the video file used as the key exists with content.
		out.write(new byte[100]);
		out.close();
		String cachePath = new File(folder.getRoot(), "cache").getPath();

		FFVideoSnapshot snapshot = new FFVideoSnapshot();
		snapshot.setDuration(12.5f);
		ThumbnailCache cache = new ThumbnailCache(cachePath);
		cache.put(video.getPath(), snapshot);
		// Shuts the first instance down before reopening, so the second instance reads what the
		// first stored.
		cache.shutDown();

		FFVideoSnapshot found = new ThumbnailCache(cachePath).get(video.getPath());
		assertNotNull(found);
		assertEquals(12.5f, found.getDuration(), 0);
	}
}
