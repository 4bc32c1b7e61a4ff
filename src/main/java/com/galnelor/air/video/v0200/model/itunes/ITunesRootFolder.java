/*
 * Exposes one iTunes playlist as a flat folder of video items. getItems on this root's own id
 * fetches the playlist's tracks from the registry's ITunes and wraps each as an ITunesVideoItem.
 * Each item id is the root id, "/" and the track's persistent id. getItem parses such an id back
 * and looks the track up again, and getItemPath returns the track's location.
 */
package com.galnelor.air.video.v0200.model.itunes;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.video.common.itunes.ITunes;
import com.galnelor.air.video.common.itunes.Track;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0200.model.Item;
import com.galnelor.air.video.v0200.model.NestedItem;
import com.galnelor.air.video.v0200.model.RootFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Serializable(name = "air.video.ITunesRootFolder", version = 200)
public class ITunesRootFolder extends RootFolder {

    /**
     * Names the playlist that getItems asks ITunes for.
     */
    private final String playlistId;

    public ITunesRootFolder(String itemId, String playlistId) {
        super(itemId);
        this.playlistId = playlistId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    @Override
    protected String getFirstSegment(String itemId) {
        // Returns the text before the first "/", or the whole id when there is none; e.g.
        // "itunes/ABC" gives "itunes".
        int i = itemId.indexOf("/");
        if (i != -1) {
            return itemId.substring(0, i);
        }
        return itemId;
    }

    @Override
    public boolean canHandleId(String path) {
        return super.canHandleId(path);
    }

    @Override
    public Item getItem(String itemId) {
        if (itemId.equals(getItemId())) {
            return this;
        }
        // Takes the second "/"-separated segment, matching the ids newVideoItem builds; e.g.
        // "itunes/ABC" looks up track "ABC".
        itemId = itemId.split("/")[1];
        ITunes iTunes = Registry.get().getITunes();

        Track track = iTunes.getTrack(itemId);
        // Unknown persistent ids give null rather than an item.
        if (track == null) {
            return null;
        }
        return newVideoItem(track);
    }

    private ITunesVideoItem newVideoItem(Track track) {
        return new ITunesVideoItem(this, getItemId() + "/" + track.getPersistentId(), track.getName(),
                track.getLocation());
    }

    @Override
    public String getItemPath(Item item) {
        // The cast holds for items created by newVideoItem.
        ITunesVideoItem video = (ITunesVideoItem) item;
        return video.getLocation();
    }

    @Override
    public List<NestedItem> getItems(String itemId) {
        if (itemId.equals(getItemId())) {
            ITunes iTunes = Registry.get().getITunes();
            List<Track> tracks = iTunes.getTracks(playlistId);
            List<NestedItem> result = new ArrayList<NestedItem>();
            for (Track track : tracks) {
                result.add(newVideoItem(track));
            }
            return filterOriginalItems(result);
        }
        // Any id other than this root's own has no children.
        return Collections.emptyList();
    }

    /**
     * Uses the same rule as FileSystemFolder, but with File.exists: a track whose converted copy
     * exists and is also in the playlist is dropped, and the copy records the track's id.
     */
    private List<NestedItem> filterOriginalItems(List<NestedItem> items) {
        List<NestedItem> res = new ArrayList<NestedItem>(items.size());
        for (NestedItem item : items) {
            boolean add = true;
            for (NestedItem other : items) {
                if (item != other) {
                    File convertedFile = item.getConvertedFile();
                    if (convertedFile != null) {
                        if (convertedFile.exists()) {
                            if (convertedFile.equals(other.getFile())) {
                                other.setOriginalItemId(item.getItemId());
                                // if found a match, we will not add the actual item
                                add = false;
                            }
                        }
                    }
                }
            }
            if (add) {
                res.add(item);
            }
        }
        return res;
    }
}
