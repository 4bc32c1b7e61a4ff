/*
 * Service that lists the iTunes playlists that can be written to and adds browsed files to one of
 * them. Both methods get the ITunes instance from the registry on every call. Adding a track first
 * resolves the client's item id through the BrowseService passed to the constructor, which turns
 * the id into a file path.
 */
package com.galnelor.air.video.v0200.itunes;

import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.common.itunes.ITunes;
import com.galnelor.air.video.common.itunes.Playlist;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0200.model.BrowseService;
import com.galnelor.air.video.v0200.model.NestedItem;

import java.util.ArrayList;
import java.util.List;

@Service(name="iTunesService", version=200)
public class ITunesService {

    private final BrowseService browseService;

    public ITunesService(BrowseService browseService) {
        this.browseService = browseService;
    }

    @ServiceMethod
    public List<ITunesPlaylist> getWriteablePlaylists() {
        ITunes iTunes = Registry.get().getITunes();
        List<ITunesPlaylist> result = new ArrayList<ITunesPlaylist>();
        for (Playlist p : iTunes.getWriteablePlaylists()) {
            ITunesPlaylist t = new ITunesPlaylist();
            t.setId(p.getPersistentId());
            t.setItemCount(p.getItemCount());
            t.setName(p.getName());
            t.setSmart(p.isSmart());
            result.add(t);
        }
        return result;
    }

    @ServiceMethod
    public void addToITunes(String itemId, String playListId) {
        ITunes iTunes = Registry.get().getITunes();
        // getNestedItem also loads the item's detail and original item id; an unknown id returns
        // null and the call then does nothing.
        NestedItem item = browseService.getNestedItem(itemId);
        if (item != null) {
            iTunes.addTrack(item.getFile().getAbsolutePath(), playListId);
        }
    }

}
