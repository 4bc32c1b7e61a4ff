package com.galnelor.air.video.v0221;

import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.connect.service.ServiceRegistry;
import com.galnelor.air.video.v0221.conversion.ModelClassRegistry;
import com.galnelor.air.video.v0221.itunes.ITunesService;
import com.galnelor.air.video.v0221.model.BrowseService;
import com.galnelor.air.video.v0221.playback.PlaybackService;
import com.galnelor.air.video.v0221.playback.live.LivePlaybackService;

public class Initializer {

	/**
	 * Registers model classes first, then services, all on the same BrowseService instance. 2.2.1
	 * has no conversion or snapshot service of its own; clients reach the 2.0 ones. Building the
	 * playback services hands their filters the service, and touches no Registry.
	 */
	public static void init(ClassRegistry classRegistry) {
		// register model classes
		new ModelClassRegistry().register(classRegistry);
		// These registries share the simple name ModelClassRegistry, so only the conversion one is
		// imported and the rest are fully qualified.
		new com.galnelor.air.video.v0221.model.ModelClassRegistry().register(classRegistry);
		new com.galnelor.air.video.v0221.playback.ModelClassRegistry().register(classRegistry);
		new com.galnelor.air.video.v0221.itunes.ModelClassRegistry().register(classRegistry);
		// register services
		BrowseService browseService = new BrowseService();
		ServiceRegistry.getInstance().registerService(browseService);
		// live playback
		LivePlaybackService livePlaybackService = new LivePlaybackService(browseService);
		ServiceRegistry.getInstance().registerService(livePlaybackService);
		PlaybackService playbackService = new PlaybackService(browseService);
		ServiceRegistry.getInstance().registerService(playbackService);
		ITunesService iTunesService = new ITunesService(browseService);
		ServiceRegistry.getInstance().registerService(iTunesService);
	}

}
