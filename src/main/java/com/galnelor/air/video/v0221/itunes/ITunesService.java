/*
 * Service that lists writable iTunes playlists and adds a browsed item to a playlist. Playlists
 * are converted into ITunesPlaylist records. Item ids are resolved through the injected
 * BrowseService, so they follow the same root-folder lookup rules as browsing.
 */
package com.galnelor.air.video.v0221.itunes;

import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.common.itunes.ITunes;
import com.galnelor.air.video.common.itunes.Playlist;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0221.model.BrowseService;
import com.galnelor.air.video.v0221.model.NestedItem;

import java.util.ArrayList;
import java.util.List;

@Service(name = "iTunesService", version = 221)
public class ITunesService {

	private final BrowseService browseService;

	public ITunesService(BrowseService browseService) {
		this.browseService = browseService;
	}

	@ServiceMethod
	public List<ITunesPlaylist> getWriteablePlaylists() {
		ITunes itunes = Registry.get().getITunes();
		List<ITunesPlaylist> result = new ArrayList<ITunesPlaylist>();
		for (Playlist p : itunes.getWriteablePlaylists()) {
			ITunesPlaylist playlist = new ITunesPlaylist();
			playlist.setId(p.getPersistentId());
			playlist.setItemCount(p.getItemCount());
			playlist.setName(p.getName());
			playlist.setSmart(p.isSmart());
			result.add(playlist);
		}
		return result;
	}

	@ServiceMethod
	public void addToITunes(String itemId, String playlistId) {
		ITunes itunes = Registry.get().getITunes();
		NestedItem item = browseService.getNestedItem(itemId);
		if (item != null) {
			itunes.addTrack(item.getFile().getAbsolutePath(), playlistId);
		}
	}

}
