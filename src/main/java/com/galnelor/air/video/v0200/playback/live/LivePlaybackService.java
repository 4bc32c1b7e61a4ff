package com.galnelor.air.video.v0200.playback.live;

import com.galnelor.air.connect.filter.Request;
import com.galnelor.air.connect.filter.ServiceError;
import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.common.async.LimitedExecution;
import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.live1.LivePlaybackState;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0200.conversion.ConversionRequest;
import com.galnelor.air.video.v0200.model.BrowseService;
import com.galnelor.air.video.v0200.model.NestedItem;
import com.galnelor.air.video.v0200.playback.PlaybackInitResponse;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Service that initiates LIVE playback
 */
@Service(name = "livePlaybackService", version = 200)
public class LivePlaybackService {

    /**
     * Holds the most recently constructed service; null until a constructor runs.
     */
    private static LivePlaybackService instance = null;

    public LivePlaybackService(BrowseService s) {
        this.browseService = s;
        // Lets the filter look up playbacks by id through this instance.
        LivePlaybackFilter.setLivePlaybackService(this);
        instance = this;
    }

    public static LivePlaybackService getInstance() {
        return instance;
    }

    /**
     * {@link BrowseService} singleton instance that this service uses.
     */
    private final BrowseService browseService;

    /**
     * Maps unique system identifiers for playbacks, to live playback states.
     */
    private final ConcurrentMap<String, LivePlaybackState> currentConversions = new ConcurrentHashMap<String, LivePlaybackState>();

    /**
     * Get an conversion entry for a particular playback id
     */
    public LivePlaybackState getPlayback(String id) {
        return currentConversions.get(id);
    }

    /**
     * Stops and drops every playback whose state carries this client identifier.
     */
    private void removeAllConversions(String clientIdentifier) {
        // copy catalog so we can modify the original one.
        List<Map.Entry<String, LivePlaybackState>> catalogList = new ArrayList<Map.Entry<String, LivePlaybackState>>(currentConversions.entrySet());
        // go through the list and remove all conversions owned by current clientIdentifier
        for (Map.Entry<String, LivePlaybackState> entry : catalogList) {
            if (entry == null) continue;
            LivePlaybackState state = entry.getValue();
            if (state == null) continue;
            // A null client identifier never matches, so nothing is stopped.
            if (clientIdentifier == null) continue;
            if (clientIdentifier.equals(state.getClientIdentifier())) {
                entry.getValue().stop(); // stop the conversion
                currentConversions.remove(entry.getKey()); // remove request from list
                Registry.get().getSubtitleStateManager().conversionEnd(entry.getKey());
            }
        }
    }

    @ServiceMethod
    public PlaybackInitResponse initLivePlayback(ConversionRequest initRequest) {
        PlaybackInitResponse ret = new PlaybackInitResponse();
        String id = UUID.randomUUID().toString();
        ret.setPlaybackId(id);

        // Starting a playback stops and removes every earlier one for the same client identifier.
        Request currentRequest = Request.getCurrentRequest();

        // first cancel all existing conversions
        removeAllConversions(currentRequest.getClientIdentifier());

        URL url;
        try {
            url = new URL(currentRequest.getRequestURL());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();

        String playbackUrl = url.getProtocol() + "://" + url.getHost() + ":" + port;

        ret.setContentURL(playbackUrl + LivePlaybackFilter.INDEX_PREFIX + ret.getPlaybackId() + ".m3u8");

        // This runs after earlier conversions were already stopped, so a missing or unreadable
        // file still leaves the client with no running playback.
        NestedItem ni = this.browseService.getNestedItem(initRequest.getItemId());

        File file = ni != null ? ni.getFile() : null;
        if (file == null || !file.exists() || !file.canRead()) {
            throw new ServiceError("File can not be read or does not exist.");
        }

        final String movieFile = file.getAbsolutePath();

        // The cached snapshot is used when present, otherwise the file is parsed; if both give
        // null, no DRM check blocks playback.
        FFVideoSnapshot details = Registry.get().getThumbnailCache().get(movieFile);
        if (details == null) {
            details = Registry.get().getThumbnailParser().parseThumbnail(movieFile, true);
        }
        if (details != null && details.isProtected()) {
            throw new ServiceError("Can not play DRM protected file.");
        }

        // Rates are adjusted for this file before the request is handed to LivePlaybackState.
        initRequest.fixRates(movieFile);

        final LivePlaybackState state = new LivePlaybackState(id,
                file.getAbsolutePath(), initRequest, playbackUrl,
                currentRequest.getClientIdentifier());

        // Subtitle state is keyed by the playback id; closeLivePlayback, or the client's next
        // playback, ends it.
        Registry.get()
                .getSubtitleStateManager()
                .conversionBegin(id,
                        file.getAbsolutePath(),
                        initRequest.getSubtitle());


        // If no result is set within 8000 ms, getResult stays null and the response carries a
        // performance warning; the playback is registered either way.
        LimitedExecution<Boolean> conv = new LimitedExecution<Boolean>(8000) { // wait max 8 sec

                    protected void execute() {

                        state.start();

                        // keep waiting for the files to be initialized
                        while (!state.getSegmentManager().canWriteIndex() && !state.getSegmentManager().isStopped()) {
                            try {
                                // Ends once the index is writable or the playback has stopped; an
                                // interrupt is printed and ends the wait without a result.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                        }

                        setResult(true);
                    }
                };

        // wait for the conversion to be able to write the index
        conv.setAdditionalTime(0);
        conv.start();

        if (conv.getResult() == null) {
            // it did not work in a short amount of time
            ret.setPerformanceWarning(true);
        }

        // Registered only after the wait, so index requests that arrive earlier find no playback
        // and get an empty response.
        currentConversions.put(ret.getPlaybackId(), state);
        return ret;
    }

    @ServiceMethod
    public void closeLivePlayback(String playbackId) {
        // remove returns the state, so a repeated close or an unknown id stops nothing; subtitle
        // state is ended regardless.
        LivePlaybackState state = currentConversions.remove(playbackId);
        if (state != null) {
            state.stop();
        }
        Registry.get().getSubtitleStateManager().conversionEnd(playbackId);
    }
}
