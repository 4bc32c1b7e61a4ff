/*
 * Service that starts, tracks and stops HLS live conversions for client requests, and for a
 * server-side demo. Short items go to Live1Fallback. Otherwise initLivePlayback checks the file,
 * creates a LivePlaybackState keyed by a new UUID and returns the master playlist URL.
 * LivePlaybackFilter reads that state through getPlayback. Starting a conversion for a client
 * first stops that client's earlier conversions. Closing an id removes and stops its state and
 * also forwards the id to the fallback.
 */
package com.galnelor.air.video.v0221.playback.live;

import com.galnelor.air.connect.filter.Request;
import com.galnelor.air.connect.filter.ServiceError;
import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.ff.FFVideoSnapshotParser;
import com.galnelor.air.video.common.live2.LivePlaybackState;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0221.conversion.ConversionRequest;
import com.galnelor.air.video.v0221.model.BrowseService;
import com.galnelor.air.video.v0221.model.NestedItem;
import com.galnelor.air.video.v0221.playback.PlaybackInitResponse;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@Service(name = "livePlaybackService", version = 221)
public class LivePlaybackService {

	private final BrowseService browseService;
	/**
	 * Checked first on every init, and closing an id always goes through it as well.
	 */
	private final Live1Fallback fallback;

	public LivePlaybackService(BrowseService browseService) {
		this.browseService = browseService;
		this.fallback = new Live1Fallback(browseService);
		// Registers with the filter through a static field, so the most recently constructed
		// service is the one the filter uses.
		LivePlaybackFilter.setLivePlaybackService(this);
	}

	/**
	 * Keyed by playback id; the filter reads it concurrently while service calls add and remove
	 * entries.
	 */
	private final ConcurrentMap<String, LivePlaybackState> currentConversions =
		new ConcurrentHashMap<String, LivePlaybackState>();

	public LivePlaybackState getPlayback(String id) {
		return currentConversions.get(id);
	}

	/**
	 * Iterates over a snapshot copy, so removing entries during the loop is safe. A null client id
	 * removes nothing.
	 */
	private void removeAllConversions(String clientId) {
		List<Map.Entry<String, LivePlaybackState>> entries =
			new ArrayList<Map.Entry<String, LivePlaybackState>>(currentConversions.entrySet());

		for (Map.Entry<String, LivePlaybackState> entry : entries) {
			if (entry == null)
				continue;

			LivePlaybackState value = entry.getValue();

			if (clientId != null) {
				if (value != null) {
					if (clientId.equals(value.getClientIdentifier())) {
						entry.getValue().stop();
						currentConversions.remove(entry.getKey());
					}
				}
			}

		}
	}

	@ServiceMethod
	public PlaybackInitResponse initLivePlayback(ConversionRequest initRequest) {
		// Short items return the older service's response and skip the client cleanup and file
		// checks below.
		if (fallback.canHandleFile(initRequest)) {
			return fallback.initLivePlayback(initRequest);
		}
		PlaybackInitResponse response = new PlaybackInitResponse();
		response.setPlaybackId(UUID.randomUUID().toString());
		Request request = Request.getCurrentRequest();
		// One live conversion per client identifier: earlier ones are stopped before the new one
		// is built.
		removeAllConversions(request.getClientIdentifier());
		URL url;
		try {
			url = new URL(request.getRequestURL());
		}
		catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		String urlPrefix = url.getProtocol() + "://" + url.getHost() + ":" + port;

		response.setContentURL(urlPrefix + LivePlaybackFilter.INDEX_PREFIX + response.getPlaybackId() + ".m3u8");
		NestedItem item = browseService.getNestedItem(initRequest.getItemId());
		File file = item != null ? item.getFile() : null;
		if (file == null || !file.exists() || !file.canRead()) {
			throw new ServiceError("File can not be read or does not exist.");
		}
		// uses the thumbnail cache if possible
		String path = file.getAbsolutePath();
		// The thumbnail cache is checked first, and the file is parsed only when the cache holds
		// nothing for this path.
		FFVideoSnapshot snapshot = Registry.get().getThumbnailCache().get(path);
		if (snapshot == null) {
			// fall back to parsing the thumbnail
			snapshot = Registry.get().getThumbnailParser().parseThumbnail(path, true);
		}
		if (snapshot != null && snapshot.isProtected()) {
			throw new ServiceError("Can not play DRM protected file.");
		}

		// Adjusts the request's rates for this file before the state captures the request.
		initRequest.fixRates(path);

		LivePlaybackState state =
			new LivePlaybackState(response.getPlaybackId(), file.getAbsolutePath(), initRequest, urlPrefix, request
					.getClientIdentifier()) {
				@Override
				protected void onError() {
					// A failing conversion closes itself, which removes it from the map and stops
					// it.
					LivePlaybackService.this.closeLivePlayback(getConversionId());
				}
			};
		// The state is registered last, so a rejected file never becomes visible to the filter.
		currentConversions.put(response.getPlaybackId(), state);

		return response;
	}

	/**
	 * Static, shared across instances; set when a demo starts and never cleared by the shown code.
	 */
	private static boolean demo = false;

	public static boolean isDemo() {
		return demo;
	}

	@ServiceMethod
	public String initLivePlaybackDemo(String path, String urlPrefix) {
		// Refused whenever a client request is in progress, so only calls made outside a client
		// request can start it.
		if (Request.getCurrentRequest() != null) {
			throw new ServiceError("The demo can not be started by a client.");
		}
		FFVideoSnapshot snapshot = FFVideoSnapshotParser.getSnapshot(path, 0f, null);
		if (snapshot == null) {
			return null;
		}
		ConversionRequest request = new ConversionRequest();
		request.setAllowedBitrates(new HashSet<String>(Arrays.asList("64a", "256", "512", "1024")));
		request.setAudioBoost(0f);
		request.setAudioRate(48000);
		request.setAudioStream(snapshot.getAudioStream(0).getIndex());
		request.setVideoStream(snapshot.getVideoStream().getIndex());
		request.setResolutionWidth(snapshot.getVideoStream().getWidth());
		request.setResolutionHeight(snapshot.getVideoStream().getHeight());
		LivePlaybackState state =
			new LivePlaybackState("demo", path, request, urlPrefix, "demo-client") {
				@Override
				protected void onError() {
					// errors are ignored for the demo
				}
			};

		// Creates a segment manager for each allowed bitrate up front, using the remote variant.
		for (String s : request.getAllowedBitrates()) {
			state.getSegmentManager(s, false); // false - declares remote demo usage
		}

		currentConversions.put(state.getConversionId(), state);

		// Switching this flag on makes the filter start including the forced "64a" variant for
		// remote Linux clients.
		demo = true;

		return urlPrefix + LivePlaybackFilter.INDEX_PREFIX + state.getConversionId() + ".m3u8";
	}

	@ServiceMethod
	public void closeLivePlayback(String playbackId) {
		// Removing before stopping means the filter stops finding the id before the conversion
		// ends.
		LivePlaybackState state = currentConversions.remove(playbackId);
		if (state != null) {
			state.stop();
		}
		fallback.closeLivePlayback(playbackId);
	}
}
