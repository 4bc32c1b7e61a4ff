/*
 * Ties one live conversion to its own SegmentManager and an FFLivePlayback that runs it. The
 * playback reads its initial request and segment manager back from this object, so the converter
 * and the code serving segments share one SegmentManager. start begins the playback, and stop
 * halts it and then marks the segment manager stopped. The other values are kept only for callers
 * to read back.
 */
package com.galnelor.air.video.common.live1;

import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.ff.live1.FFLivePlayback;

public class LivePlaybackState {
    private final SegmentManager segmentManager;
    private final FFConversionRequest initRequest;
    private final String urlPrefix;
    private final String clientIdentifier;
    private final FFLivePlayback ffPlayback;
    private final String inputPath;
    private final String conversionId;


    public LivePlaybackState(String conversionId, String inputPath, FFConversionRequest livePlaybackInitRequest, String urlPrefix, String clientIdentifier) {
        this.conversionId = conversionId;
        this.segmentManager = new SegmentManager();
        this.initRequest = livePlaybackInitRequest;
        this.urlPrefix = urlPrefix;
        // The anonymous subclass goes through the outer getters instead of copying values, so it
        // always sees this object's initRequest and segmentManager.
        this.ffPlayback = new FFLivePlayback(inputPath, conversionId) {
            @Override
            public FFConversionRequest getLivePlaybackInitRequest() {
                return LivePlaybackState.this.getInitRequest();
            }

            @Override
            public SegmentManager getSegmentManager() {
                return LivePlaybackState.this.getSegmentManager();
            }

        };
        this.clientIdentifier = clientIdentifier;
        this.inputPath = inputPath;
    }

    public String getConversionId() {
        return conversionId;
    }

    public void start() {
        ffPlayback.start();
    }

    public void stop() {
        ffPlayback.stop();
        // Marking the manager stopped after the playback stops means any code polling isStopped
        // sees the flag only once the conversion has been told to stop.
        segmentManager.stop();
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public FFConversionRequest getInitRequest() {
        return initRequest;
    }

    public SegmentManager getSegmentManager() {
        return segmentManager;
    }

    public String getClientIdentifier() {
        return clientIdentifier;
    }

    public String getInputPath() {
        return inputPath;
    }
}
