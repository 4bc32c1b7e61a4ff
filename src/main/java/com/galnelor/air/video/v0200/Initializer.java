/*
 * Registers the serializable model classes of the conversion, model, playback, snapshot and iTunes
 * packages with the given class registry. It then builds one BrowseService and registers it, plus
 * five services built on it, with the process-wide ServiceRegistry. The browse service has to be
 * created first because every other service takes it in its constructor, so they all share that
 * one instance.
 */
package com.galnelor.air.video.v0200;

import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.connect.service.ServiceRegistry;
import com.galnelor.air.video.v0200.conversion.ConversionService;
import com.galnelor.air.video.v0200.conversion.ModelClassRegistry;
import com.galnelor.air.video.v0200.itunes.ITunesService;
import com.galnelor.air.video.v0200.model.BrowseService;
import com.galnelor.air.video.v0200.playback.PlaybackService;
import com.galnelor.air.video.v0200.playback.live.LivePlaybackService;
import com.galnelor.air.video.v0200.snapshot.SnapshotService;

public class Initializer {

  public static void init(ClassRegistry classRegistry) {
    // register model classes
    new ModelClassRegistry().register(classRegistry);
    // Fully qualified names are needed because several packages each have a class named
    // ModelClassRegistry. The unqualified one above is the imported conversion package class.
    new com.galnelor.air.video.v0200.model.ModelClassRegistry().register(classRegistry);
    new com.galnelor.air.video.v0200.playback.ModelClassRegistry().register(classRegistry);
    new com.galnelor.air.video.v0200.snapshot.ModelClassRegistry().register(classRegistry);
    new com.galnelor.air.video.v0200.itunes.ModelClassRegistry().register(classRegistry);
    // register services
    BrowseService browseService = new BrowseService();
    ServiceRegistry.getInstance().registerService(browseService);
    ConversionService conversionService = new ConversionService(browseService);
    ServiceRegistry.getInstance().registerService(conversionService);
    // live playback
    LivePlaybackService livePlaybackService = new LivePlaybackService(browseService);
    ServiceRegistry.getInstance().registerService(livePlaybackService);
    SnapshotService snapshotService = new SnapshotService(browseService);
    ServiceRegistry.getInstance().registerService(snapshotService);
    PlaybackService playbackService = new PlaybackService(browseService);
    ServiceRegistry.getInstance().registerService(playbackService);
    ITunesService iTunesService = new ITunesService(browseService);
    ServiceRegistry.getInstance().registerService(iTunesService);
  }

}
