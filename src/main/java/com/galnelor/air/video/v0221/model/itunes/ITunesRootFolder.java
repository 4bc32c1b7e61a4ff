/*
 * Exposes one iTunes playlist as a flat root folder whose children are video items built from the
 * playlist's tracks. Item ids take the form rootId/persistentId; getItem reads the second segment
 * back to look up the track. getItemPath returns the track's stored location. getItems answers
 * only for the root id, and drops tracks whose converted copy is also in the playlist, using the
 * same pairing rule as the disk folder.
 */
package com.galnelor.air.video.v0221.model.itunes;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.video.common.itunes.ITunes;
import com.galnelor.air.video.common.itunes.Track;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0221.model.Item;
import com.galnelor.air.video.v0221.model.NestedItem;
import com.galnelor.air.video.v0221.model.RootFolder;
import com.galnelor.common.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Serializable(name = "air.video.ITunesRootFolder", version = 221)
public class ITunesRootFolder extends RootFolder {
    private final String playlistId;

    public ITunesRootFolder(String id, String playlistId) {
        super(id);
        this.playlistId = playlistId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    @Override
    protected String getFirstSegment(String path) {
        // Splits at the first slash, so "root/ABC" gives "root", and an id with no slash is its
        // own first segment.
        int index = path.indexOf("/");
        if (index != -1)
            return path.substring(0, index);
        return path;
    }

    public boolean canHandleId(String id) {
        return super.canHandleId(id);
    }

    public Item getItem(String id) {
        if (id.equals(getItemId())) {
            return this;
        }

        // Expects rootId/persistentId: split[1] is taken as the persistent id, and any further
        // segments are ignored.
        String[] split = id.split("/");
        id = split[1];

        ITunes iTunes = Registry.get().getITunes();
        Track track = iTunes.getTrack(id);

        // Tracks unknown to iTunes resolve to null.
        if (track == null)
            return null;

        return newVideoItem(track);
    }

    private ITunesVideoItem newVideoItem(Track track) {
        return new ITunesVideoItem(this, getItemId() + "/" + track.getPersistentId(),
                track.getName(), track.getLocation());
    }

    public String getItemPath(Item item) {
        // Accepts only ITunesVideoItem instances, since the path is the item's own track location.
        return ((ITunesVideoItem) item).getLocation();
    }

    @Override
    public List<NestedItem> getItems(String parentId) {
        if (parentId.equals(getItemId())) {
            ITunes iTunes = Registry.get().getITunes();
            List<Track> tracks = iTunes.getTracks(playlistId);
            List<NestedItem> result = new ArrayList<NestedItem>();
            for (Track track : tracks) {
                result.add(newVideoItem(track));
            }
            return filterOriginalItems(result);
        }
        // Any other parent id has no children, because the playlist has no subfolders.
        return Collections.emptyList();
    }

    private List<NestedItem> filterOriginalItems(List<NestedItem> items) {

        try {

            List<NestedItem> res = new ArrayList<NestedItem>(items.size());
            for (NestedItem item : items) {
                boolean add = true;

                for (NestedItem other : items) {
                    if (item != other) {
                        File convertedFile = item.getConvertedFile();
                        if (convertedFile != null && FileUtil.fileExists(convertedFile)) {
                            if (convertedFile.equals(other.getFile())) {
                                /**
                                 * other is the converted version of this item
                                 */
                                other.setOriginalItemId(item.getItemId());
                                add = false;
                            }
                        }
                    }
                }

                if (add)
                    res.add(item);
            }

            return res;
        } finally {
            // Runs in finally so FileUtil's existence-check cleanup also happens when filtering
            // throws.
            FileUtil.fileExistsCleanup();
        }
    }
}
