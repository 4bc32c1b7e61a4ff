/*
 * Presents one iTunes playlist as a root folder whose children are video items built from the
 * playlist's tracks. Each call fetches tracks fresh from the registry's ITunes object. getItems
 * lists the playlist and getItem looks up a single track, and both build items through
 * newVideoItem. A child's id is the root id, a slash, then the track's persistent id, which is the
 * shape getItem splits apart again.
 */
package com.galnelor.air.video.v0240.model.itunes;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.video.common.itunes.ITunes;
import com.galnelor.air.video.common.itunes.Track;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0240.model.Item;
import com.galnelor.air.video.v0240.model.NestedItem;
import com.galnelor.air.video.v0240.model.RootFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Serializable(name = "air.video.ITunesRootFolder", version = 240)
public class ITunesRootFolder extends RootFolder {

	private final String playlistId;

	public ITunesRootFolder(String path, String playlistId) {
		super(path);
		this.playlistId = playlistId;
	}
	
	public String getPlaylistId() {
		return playlistId;
	}

	/**
	 *
	 * @see com.galnelor.air.video.v0240.model.RootFolder#getPathSeparator()
	 */
	@Override
	protected char getPathSeparator() {
		return '/';
	}

	@Override
	public Item getItem(String itemId) {
		if (itemId.equals(getItemId())) {
			return this;
		} else {
			// Any other id is read as root id, slash, track id, and the second segment is used, so
			// "r/ABC" looks up track "ABC"; an unknown track yields null.
			String[] segments = itemId.split("/");
			String trackId = segments[1];
			Track track = Registry.get().getITunes().getTrack(trackId);
			if (track == null) {
				return null;
			} else {
				return newVideoItem(track);
			}
		}
	}

	private ITunesVideoItem newVideoItem(Track track) {
		return new ITunesVideoItem(this, getItemId() + "/" + track.getPersistentId(), track.getName(),
				track.getLocation(), track.buildSortName());
	}

	@Override
	public String getItemPath(Item item) {
		// Expects an ITunesVideoItem, since the cast fails for any other item type; the path is
		// the track's file location.
		return ((ITunesVideoItem)item).getLocation();
	}

	@Override
	public List<NestedItem> getItems(String itemPath) {
		// Only the root itself has children; any other path gets an empty immutable list.
		if (itemPath.equals(this.getItemId())) {
			ITunes iTunes = Registry.get().getITunes();
			List<Track> tracks = iTunes.getTracks(playlistId);
			List<NestedItem> items = new ArrayList<NestedItem>();
			for (Track track : tracks) {
				items.add(newVideoItem(track));
			}
			return items;
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public boolean isFolder() {
		return true;
	}

}
