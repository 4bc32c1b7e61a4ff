/*
 * Holds one client's live playback of an input file and hands out SegmentManagers for a requested
 * quality. The duration comes from a cached or freshly parsed thumbnail snapshot and sets how many
 * segments each manager lists. Up to two regular managers exist at once, one built for isAppleTV
 * requests and one for the rest. They share a static one-permit semaphore, so the second manager's
 * encoder waits while the first is producing. A request for a different quality stops and replaces
 * a manager. Subclasses supply onError, which the managers' segment buffers call.
 */
package com.galnelor.air.video.common.live2;

import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.registry.Registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public abstract class LivePlaybackState {
    private final FFConversionRequest initRequest;
    private final String urlPrefix;
    private final String clientIdentifier;
    private final String inputPath;
    private final float duration;

    private SegmentManager segmentManager;
    private SegmentManager segmentManagerATV;
    private final String conversionId;

    public LivePlaybackState(String conversionId, String inputPath, FFConversionRequest livePlaybackInitRequest, String urlPrefix, String clientIdentifier) {
        this.initRequest = livePlaybackInitRequest;
        this.urlPrefix = urlPrefix;
        this.clientIdentifier = clientIdentifier;
        this.inputPath = inputPath;
        this.conversionId = conversionId;
        // On a cache miss the input file is parsed directly; the duration is read from whichever
        // snapshot results.
        FFVideoSnapshot snapshot = Registry.get().getThumbnailCache().get(inputPath);
        if (snapshot == null) {
            snapshot = Registry.get().getThumbnailParser().parseThumbnail(inputPath, true);
        }
        this.duration = snapshot.getDuration();
    }

    public String getConversionId() {
        return conversionId;
    }

    public String getClientIdentifier() {
        return clientIdentifier;
    }


    public FFConversionRequest getInitRequest() {
        return initRequest;
    }

    public String getInputPath() {
        return inputPath;
    }

    /**
     * Demo managers keyed by quality, built only when the conversion id is "demo".
     */
    private Map<String, DemoSegmentManager> demoMap = new ConcurrentHashMap<>();


    /**
     * Gives null for any other conversion id, which tells getSegmentManager to use a regular
     * manager. A demo manager is preloaded once, when it is created, with 10-second segments over
     * the rounded duration; e.g. 95.4 s gives 95 and so 10 segments.
     */
    private synchronized SegmentManager getDemoManager(String quality) {

        if ("demo".equals(conversionId)) {
            DemoSegmentManager manager = demoMap.get(quality);
            if (manager == null) {
                manager = new DemoSegmentManager(this, 10, (int) Math.round(duration), quality);
                manager.preload();
            }
            demoMap.put(quality, manager);
            return manager;
        }


        return null;
    }


    /**
     * Uses segment -1, which never selects segmentManagerATV, so this shortcut always yields the
     * regular manager (or a demo one).
     */
    public SegmentManager getSegmentManager(String quality, boolean isLocal) {
        return getSegmentManager(quality, false, -1, isLocal);
    }

    /**
     * Static, so a single permit is shared by every playback state. The isAppleTV manager holds it
     * while producing a segment, and during that time the other manager's encoderShouldWait
     * reports true.
     */
    private static final Semaphore semaphore = new Semaphore(1);

    public synchronized SegmentManager getSegmentManager(String quality, boolean isAppleTV, int segment, boolean isLocal) {
        SegmentManager demo = getDemoManager(quality);
        if (demo != null) {
            return demo;
        }

        // A quality change stops and drops the old manager, so the branch below builds a new one
        // at the requested quality.
        if (segmentManager != null && !segmentManager.getQuality().equals(quality)) {
            segmentManager.stop();
            segmentManager = null;
        }

        if (segmentManagerATV != null && !segmentManagerATV.getQuality().equals(quality)) {
            segmentManagerATV.stop();
            segmentManagerATV = null;
        }

        // A regular request waits half a second first when no manager exists yet, or when both
        // exist and neither can provide the segment.
        if (!isAppleTV && ((segmentManager == null && segmentManagerATV == null) ||
                (segmentManager != null && segmentManagerATV != null &&
                        !segmentManager.canProvideSegment(segment) &&
                        !segmentManagerATV.canProvideSegment(segment)))) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // An ordinary request reuses the isAppleTV manager when that manager already holds the
        // segment or was last asked for it.
        if (segment != -1 && !isAppleTV && segmentManagerATV != null && segmentManagerATV.canProvideSegment(segment)) {
            return segmentManagerATV;
        }

        // Local clients get 5-second segments and others 10; e.g. a duration of 23 gives 5 or 3
        // listed segments.
        int segmentLength = isLocal ? 5 : 10;
        if (!isAppleTV) {
            if (segmentManager == null) {
                // This manager's encoder pauses whenever the semaphore's permit is taken. Its
                // segment-count hooks return realAmountOfSegments and ignore updates; that field
                // is never assigned again, so it stays -1 and writeIndex lists segments by
                // duration alone.
                segmentManager = new SegmentManager(this, segmentLength, (int) Math.round(duration), quality, false) {
                    @Override
                    public int getRealAmountOfSegments() {
                        return realAmountOfSegments;
                    }


                    @Override
                    protected boolean encoderShouldWait() {
                        return semaphore.availablePermits() <= 0;
                    }


                    @Override
                    public void setRealAmountOfSegments(int amount) {
                        //ignore
                    }
                };
            }
            return segmentManager;
        } else {
            if (segmentManagerATV == null) {
                segmentManagerATV = new SegmentManager(this, segmentLength, (int) Math.round(duration), quality, true) {
                    @Override
                    public Segment getSegment(int segment) {
                        Segment s = null;
                        try {
                            try {
                                semaphore.acquire();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            s = super.getSegment(segment);
                            while (s != null && !s.isFinished()) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } finally {
                            semaphore.release();
                        }
                        return s;
                    }

                    @Override
                    public int getRealAmountOfSegments() {
                        return realAmountOfSegments;
                    }

                    @Override
                    public void setRealAmountOfSegments(int amount) {

                    }
                };
            }
            return segmentManagerATV;
        }
    }

    private int realAmountOfSegments = -1;

    public String getUrlPrefix() {
        return urlPrefix;
    }


    /**
     * Stops whichever of the two regular managers exist, which cancels their buffers and ends
     * their pending getSegment calls.
     */
    public void stop() {
        if (segmentManager != null) {
            segmentManager.stop();
        }

        if (segmentManagerATV != null) {
            segmentManagerATV.stop();
        }

    }

    /**
     * Called through a manager's segment buffer onError hook.
     */
    protected abstract void onError();
}
