/*
 * Hands out playback ids that map catalog items to their files, and builds the URL a client uses
 * to stream one. initPlayback stores each id-to-file pair in a concurrent map, which the streaming
 * filter reads through getFileForPlayback. closePlayback removes the pair. The constructor
 * registers this instance with the filter, so the filter needs a constructed service first.
 */
package com.galnelor.air.video.v0200.playback;

import com.galnelor.air.connect.filter.Request;
import com.galnelor.air.connect.filter.ServiceError;
import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.v0200.model.BrowseService;
import com.galnelor.air.video.v0200.model.NestedItem;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Service that initiates playback
 *
 */
@Service(name = "playbackService", version = 200)
public class PlaybackService {


	public PlaybackService(BrowseService s) {
		this.browseService = s;
		// A later constructed instance replaces this one in the filter.
		PlaybackFilter.setPlaybackService(this);
	}

	private BrowseService browseService;

	/**
	 * Maps unique system identifiers for playbacks, to files.
	 */
	private ConcurrentMap<String, File> playbackIdToFileMap = new ConcurrentHashMap();

	/**
	 * Get a file for a particular playback id
	 */
	public File getFileForPlayback(String playbackId) {
		return playbackIdToFileMap.get(playbackId);
	}


	@ServiceMethod
	public PlaybackInitResponse initPlayback(String itemId) {
		String id = UUID.randomUUID().toString();

		String extra = ".m4v";

		// The .m4v suffix ends up at the end of the content URL path.
		String playbackId = id + extra;

		NestedItem ni = this.browseService.getNestedItem(itemId);
		if(ni == null) {
			throw new ServiceError("Item not found.");
		}

		// Each call gets a fresh random id, so repeated calls for one item add separate entries
		// until each is closed.
		playbackIdToFileMap.put(playbackId,ni.getFile());


		Request currentRequest = Request.getCurrentRequest();
		URL url;
		try {
			url = new URL(currentRequest.getRequestURL());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		// URL.getPort() returns -1 when the request URL has no explicit port, and the scheme's
		// default port is written in its place.
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();

		String playbackUrl = url.getProtocol() + "://" + url.getHost() + ":" + port;



		PlaybackInitResponse ret = new PlaybackInitResponse();
		ret.setPlaybackId(playbackId);
		ret.setContentURL(playbackUrl + PlaybackFilter.PREFIX + playbackId);
		return ret;
	}

	@ServiceMethod
	public void closePlayback(String playbackId) {
		playbackIdToFileMap.remove(playbackId);
	}
}
