/*
 * Represents one iTunes track as a playable video item whose media details load lazily from its
 * file. tryLoadDetail only consults the MediaInfoParser cache. loadDetail tries the cache, parses
 * the file when no usable thumbnail is present, and then fills in subtitles if none are set.
 * getDetail and isDetailLoaded expose the cached MediaInfo, and the name helpers derive and
 * recognise converted file names by suffix.
 */
package com.galnelor.air.video.v0240.model.itunes;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoaderManager;
import com.galnelor.air.video.v0240.conversion.SubtitleInfo;
import com.galnelor.air.video.v0240.info.MediaInfo;
import com.galnelor.air.video.v0240.info.MediaInfoParser;
import com.galnelor.air.video.v0240.model.NestedItem;
import com.galnelor.air.video.v0240.model.RootFolder;
import com.galnelor.common.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

@Serializable(name = "air.video.ITunesVideoItem", version = 240)
public class ITunesVideoItem extends NestedItem {

	/**
	 * Name of the item.
	 */
	private final String name;

	/**
	 * Returned by sortGetName instead of the display name; ITunesRootFolder fills it from the
	 * track's buildSortName.
	 */
	private final String sortName;

	/**
	 * Path to the file.
	 */
	private final String location;

	/**
	 * Stays null until a load method finds or parses details, which is exactly what isDetailLoaded
	 * reports.
	 */
	private MediaInfo mediaInfo;

	/**
	 * Constructor.
	 *
	 * @param parent
	 * @param itemId
	 * @param name
	 */
	public ITunesVideoItem(RootFolder parent, String itemId, String name, String location, String sortName) {
		super(parent, itemId);
		this.name = name;
		this.location = location;
		this.sortName = sortName;
	}

	/**
	 *
	 * @see com.galnelor.air.video.v0240.model.Item#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * @see com.galnelor.air.video.v0240.model.NestedItem#tryLoadDetail()
	 */
	@Override
	public void tryLoadDetail() {
		if (mediaInfo == null) {
			// Keyed by the file's absolute path; a cache miss leaves the field null.
			mediaInfo = MediaInfoParser.getFromCache(getFile().getAbsolutePath());
		}
	}

	@Override
	public void loadDetail(boolean processChangeFile) {
		tryLoadDetail();
		// A cached entry whose thumbnail is null or empty is replaced by a fresh parse of the
		// file.
		if (mediaInfo == null || mediaInfo.getVideoThumbnail() == null || mediaInfo.getVideoThumbnail().length == 0) {
			mediaInfo = MediaInfoParser.parseMediaInfo(getFile().getAbsolutePath(), processChangeFile);
		}
		// Subtitles are gathered only once, so a non-null list is kept even when empty; each
		// loader entry is wrapped in this package's SubtitleInfo.
		if (mediaInfo != null && mediaInfo.getSubtitles() == null) {
			List<SubtitleInfo> subs = new ArrayList<SubtitleInfo>();
			SubtitleLoader.SubtitleData data = Registry.get().getSubtitleStateManager().getSubtitleData(
					getFile().getAbsolutePath());
			for (SubtitleLoader.SubtitleInfo i : SubtitleLoaderManager.getSubtitleInfo(getFile(), false, data)) {
				subs.add(new SubtitleInfo(i));
			}
			mediaInfo.setSubtitles(subs);
		}
	}

	@Override
	public Object getDetail() {
		return mediaInfo;
	}

	@Override
	public boolean isDetailLoaded() {
		return getDetail() != null;
	}

	public static final String CONVERTED_SUFFIX = " - airvideo";
	public static final String CONVERTED_SUFFIX_WITH_EXTENSION = CONVERTED_SUFFIX + ".m4v";

	@Override
	public boolean isConverted() {
		// Case-insensitive, so a file named "Show - AirVideo.M4V" counts as converted.
		return getFile().getName().toLowerCase().endsWith(CONVERTED_SUFFIX_WITH_EXTENSION.toLowerCase());
	}

	@Serialized
	public boolean isPlayable() {
		return true;
	}

	@Override
	public String getConvertedName() {
		// The name after FileUtil.stripExtension, plus " - airvideo.m4v", which is the same suffix
		// isConverted checks for.
		return FileUtil.stripExtension(getName()) + CONVERTED_SUFFIX_WITH_EXTENSION;
	}

	@Override
	public String sortGetName() {
		return sortName;
	}

}
