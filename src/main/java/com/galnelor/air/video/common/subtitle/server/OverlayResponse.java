package com.galnelor.air.video.common.subtitle.server;

import java.util.List;

/**
 * Response of the subtitle server: the overlays to draw and the time (ms) until which they apply.
 */
public class OverlayResponse {
	private int validUntilTimestamp;
	private List<Overlay> overlays;

	public int getValidUntilTimestamp() {
		return validUntilTimestamp;
	}

	public void setValidUntilTimestamp(int validUntilTimestamp) {
		this.validUntilTimestamp = validUntilTimestamp;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setOverlays(List<Overlay> overlays) {
		this.overlays = overlays;
	}
}
