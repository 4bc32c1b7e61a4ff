/*
 * Sends very short media items to the older 2.0.0 live playback service. It copies fields between
 * the two request and response versions.
 */
package com.galnelor.air.video.v0221.playback.live;

import com.galnelor.air.video.v0221.conversion.ConversionRequest;
import com.galnelor.air.video.v0221.info.MediaInfo;
import com.galnelor.air.video.v0221.model.BrowseService;
import com.galnelor.air.video.v0221.model.NestedItem;
import com.galnelor.air.video.v0221.playback.PlaybackInitResponse;

public class Live1Fallback {

	private final BrowseService browseService;

	public Live1Fallback(BrowseService browseService) {
		this.browseService = browseService;
	}

	/**
	 * True only for items whose detail is a MediaInfo and whose duration is missing or below 2;
	 * unknown items return false.
	 */
	public boolean canHandleFile(ConversionRequest req) {
		NestedItem item = browseService.getNestedItem(req.getItemId());
		if (item != null && item.getDetail() instanceof MediaInfo) {
			MediaInfo info = (MediaInfo)item.getDetail();
			if (info.getDuration() == null || info.getDuration() < 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the conversion fields one by one; allowed bitrates and audio boost are not carried
	 * across.
	 */
	public PlaybackInitResponse initLivePlayback(ConversionRequest initRequest) {
		// Map from 2.2.1 to 2.0.0
		com.galnelor.air.video.v0200.conversion.ConversionRequest req =
			new com.galnelor.air.video.v0200.conversion.ConversionRequest();
		req.setAudioRate(initRequest.getAudioRate());
		req.setAudioStream(initRequest.getAudioStream());
		req.setCropBottom(initRequest.getCropBottom());
		req.setCropLeft(initRequest.getCropLeft());
		req.setCropRight(initRequest.getCropRight());
		req.setCropTop(initRequest.getCropTop());
		req.setFrameRate(initRequest.getFrameRate());
		req.setItemId(initRequest.getItemId());
		req.setOffset(initRequest.getOffset());
		req.setQuality(initRequest.getQuality());
		req.setResolutionHeight(initRequest.getResolutionHeight());
		req.setResolutionWidth(initRequest.getResolutionWidth());
		req.setVideoStream(initRequest.getVideoStream());
		// Delegates to the 2.0.0 service singleton, so its playback id and URL belong to that
		// service's own filter.
		com.galnelor.air.video.v0200.playback.PlaybackInitResponse r =
			com.galnelor.air.video.v0200.playback.live.LivePlaybackService.getInstance().initLivePlayback(req);
		PlaybackInitResponse resp = new PlaybackInitResponse();
		resp.setContentURL(r.getContentURL());
		resp.setPerformanceWarning(r.isPerformanceWarning());
		resp.setPlaybackId(r.getPlaybackId());
		return resp;
	}

	/**
	 * Forwarded unconditionally, so the older service also receives ids it never issued.
	 */
	public void closeLivePlayback(String id) {
		com.galnelor.air.video.v0200.playback.live.LivePlaybackService.getInstance().closeLivePlayback(id);
	}
}
