/*
 * Hands this API's conversion requests to the v0200 live playback service for items whose media
 * info reports a missing or very short duration. canHandleFile makes that decision.
 * initLivePlayback copies the request field by field into the v0200 type, calls the v0200
 * singleton and copies its response back. closeLivePlayback forwards the id to the same singleton.
 */
package com.galnelor.air.video.v0240.playback.live;

import com.galnelor.air.video.v0240.conversion.ConversionRequest;
import com.galnelor.air.video.v0240.info.MediaInfo;
import com.galnelor.air.video.v0240.model.BrowseService;
import com.galnelor.air.video.v0240.model.NestedItem;
import com.galnelor.air.video.v0240.playback.PlaybackInitResponse;

public class Live1Fallback {
	
	private final BrowseService browseService;
	
	public Live1Fallback(BrowseService browseService) {
		this.browseService = browseService;
	}

	public boolean canHandleFile(ConversionRequest req) {
		NestedItem item = browseService.getNestedItem(req.getItemId());
		// Only items whose detail is already loaded as MediaInfo can qualify: a null duration or a
		// duration of 1 returns true, while 2 or more returns false.
		if (item != null && item.getDetail() instanceof MediaInfo) {
			MediaInfo info = (MediaInfo) item.getDetail();
			if (info.getDuration() == null || info.getDuration() < 2) {
				return true;
			}
		}
		return false;
	}
	
	public PlaybackInitResponse initLivePlayback(ConversionRequest r) {
		// Fields are copied one by one, so a field added to ConversionRequest is not passed on
		// unless a matching line is added here.
		com.galnelor.air.video.v0200.conversion.ConversionRequest req = new com.galnelor.air.video.v0200.conversion.ConversionRequest();
		req.setAudioRate(r.getAudioRate());
		req.setAudioStream(r.getAudioStream());
		req.setCropBottom(r.getCropBottom());
		req.setCropLeft(r.getCropLeft());
		req.setCropRight(r.getCropRight());
		req.setCropTop(r.getCropTop());
		req.setFrameRate(r.getFrameRate());
		req.setItemId(r.getItemId());
		req.setOffset(r.getOffset());
		req.setQuality(r.getQuality());
		req.setResolutionHeight(r.getResolutionHeight());
		req.setResolutionWidth(r.getResolutionWidth());
		req.setVideoStream(r.getVideoStream());
		
		com.galnelor.air.video.v0200.playback.PlaybackInitResponse r2 = com.galnelor.air.video.v0200.playback.live.LivePlaybackService
				.getInstance().initLivePlayback(req);
		PlaybackInitResponse resp = new PlaybackInitResponse();
		resp.setContentURL(r2.getContentURL());
		resp.setPerformanceWarning(r2.isPerformanceWarning());
		resp.setPlaybackId(r2.getPlaybackId());
		return resp;
	}

	public void closeLivePlayback(String id) {
		com.galnelor.air.video.v0200.playback.live.LivePlaybackService
		.getInstance().closeLivePlayback(id);
	}
}
