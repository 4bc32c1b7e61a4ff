/*
 * Service that starts and stops direct playback of a browsed item. initPlayback stores a fresh
 * id-to-file mapping and builds a content URL pointing at PlaybackFilter, which later resolves the
 * id with getFileForPlayback. closePlayback drops the mapping, after which the filter answers 404
 * for that id.
 */
package com.galnelor.air.video.v0221.playback;

import com.galnelor.air.connect.filter.Request;
import com.galnelor.air.connect.filter.ServiceError;
import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.v0221.model.BrowseService;
import com.galnelor.air.video.v0221.model.NestedItem;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@Service(name = "playbackService", version = 221)
public class PlaybackService {

	private BrowseService browseService;

	public PlaybackService(BrowseService browseService) {
		this.browseService = browseService;
		// Wires this instance into the filter's static field, which is what lets the filter
		// resolve ids.
		PlaybackFilter.setPlaybackService(this);
	}

	/**
	 * Concurrent because service calls add and remove entries while filter threads read them.
	 */
	private ConcurrentMap<String, File> playbackIdToFileMap = new ConcurrentHashMap<String, File>();

	public File getFileForPlayback(String playbackId) {
		return playbackIdToFileMap.get(playbackId);
	}

	@ServiceMethod
	public PlaybackInitResponse initPlayback(String itemId) {
		// The ".m4v" suffix becomes the last path segment of the content URL.
		String playbackId = UUID.randomUUID().toString() + ".m4v";
		NestedItem item = browseService.getNestedItem(itemId);
		if (item == null) {
			throw new ServiceError("Item not found.");
		}
		// Stored before the URL is built, so a malformed request URL leaves the mapping behind.
		playbackIdToFileMap.put(playbackId, item.getFile());
		Request request = Request.getCurrentRequest();
		URL url;
		try {
			url = new URL(request.getRequestURL());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		String urlPrefix = url.getProtocol() + "://" + url.getHost() + ":" + port;

		PlaybackInitResponse result = new PlaybackInitResponse();
		result.setPlaybackId(playbackId);
		result.setContentURL(urlPrefix + PlaybackFilter.PREFIX + playbackId);
		return result;
	}

	@ServiceMethod
	public void closePlayback(String playbackId) {
		playbackIdToFileMap.remove(playbackId);
	}

}
