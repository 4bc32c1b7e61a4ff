package com.galnelor.air.video.v0221.conversion;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;

/**
 * One subtitle choice as the client sees it, listed in MediaInfo.subtitles. The client sends the
 * chosen one back inside ConversionRequest, which turns it into a SubtitleLoader.SubtitleInfo
 * again, so every value the loader needs travels here unchanged.
 */
@Serializable(name = "air.video.SubtitleInfo", version = 221)
public class SubtitleInfo {

	@Serialized
	private String loaderId;

	@Serialized
	private String path;

	/**
	 * Only meaningful to the loader: a language name for SAMI, an Integer track number for MKV.
	 */
	@Serialized
	private Object loaderData;

	@Serialized
	private String language;

	public SubtitleInfo() {
	}

	public SubtitleInfo(SubtitleLoader.SubtitleInfo info) {
		this.loaderId = info.getLoaderId();
		this.path = info.getPath();
		this.loaderData = info.getLoaderData();
		this.language = info.getLanguage();
	}

	public String getLoaderId() {
		return loaderId;
	}

	public String getPath() {
		return path;
	}

	public Object getLoaderData() {
		return loaderData;
	}

	public String getLanguage() {
		return language;
	}
}
