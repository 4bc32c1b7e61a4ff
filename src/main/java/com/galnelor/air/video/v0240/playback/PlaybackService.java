/*
 * Issues playback ids for browsable items and remembers which file each id stands for, so
 * PlaybackFilter can later serve that file. initPlayback resolves the item through BrowseService
 * and stores its file under a fresh id. It then returns an absolute content URL built from the
 * current request's scheme, host and port. Entries stay in the map until closePlayback removes
 * them.
 */
package com.galnelor.air.video.v0240.playback;

import com.galnelor.air.connect.filter.Request;
import com.galnelor.air.connect.filter.ServiceError;
import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.v0240.model.BrowseService;
import com.galnelor.air.video.v0240.model.NestedItem;
import com.galnelor.common.util.FileUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@Service(name = "playbackService", version = 240)
public class PlaybackService {

	public PlaybackService(BrowseService browseService) {
		this.browseService = browseService;
		// Stores itself in the filter's static field, so the filter uses whichever service was
		// constructed last.
		PlaybackFilter.setPlaybackService(this);
	}

	private BrowseService browseService;

	private ConcurrentMap<String, File> playbackIdToFileMap = new ConcurrentHashMap<String, File>();

	public File getFileForPlayback(String playbackId) {
		return playbackIdToFileMap.get(playbackId);
	}

	@ServiceMethod
	public PlaybackInitResponse initPlayback(String itemId) {
		
		NestedItem item = browseService.getNestedItem(itemId);
		if (item == null) {
			throw new ServiceError("Item not found.");
		}
		String ext = FileUtil.getExtension(item.getName(), false);
		if (ext == null) {
			ext = "m4v";
		}

		// A random UUID plus the item's extension, so "movie.mkv" gives "<uuid>.mkv" and a name
		// without an extension gives "<uuid>.m4v".
		final String playbackId = UUID.randomUUID().toString()+"."+ext;

		playbackIdToFileMap.put(playbackId, item.getFile());

		{ // construct the content URL
			Request request = Request.getCurrentRequest();
			URL url;
			try {
				url = new URL(request.getRequestURL());
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
	
			final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			String urlPrefix = url.getProtocol()+"://"+url.getHost()+":"+port;
	
			PlaybackInitResponse result = new PlaybackInitResponse();
			result.setPlaybackId(playbackId);
			result.setContentURL(urlPrefix + PlaybackFilter.PREFIX+ playbackId);
			
			return result;
		}
		
	}
	
	
	@ServiceMethod
	public void closePlayback(String playbackId) {
		playbackIdToFileMap.remove(playbackId);
	}

}
