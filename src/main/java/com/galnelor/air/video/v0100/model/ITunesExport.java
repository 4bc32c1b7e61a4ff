/*
 * Turns iTunes playlists into nested maps. Each playlist yields its persistent id, name, smart
 * flag and item count, and its children are exported by recursion into a "children" list, so a
 * whole playlist tree becomes one map. The list overload does this for each top-level playlist in
 * order.
 */
package com.galnelor.air.video.v0100.model;

import com.galnelor.air.video.common.itunes.Playlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ITunesExport {

    public static Map<String, Object> export(Playlist playlist) {
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("id", playlist.getPersistentId());
        res.put("name", playlist.getName());
        res.put("smart", playlist.isSmart());
        res.put("itemCount", playlist.getItemCount());

        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
        for (Playlist p : playlist.getChildren()) {
            children.add(export(p));
        }
        res.put("children", children);

        return res;
    }

    public static List<Map<String, Object>> export(List<Playlist> list) {
        List<Map<String, Object>>  res = new ArrayList<Map<String, Object>>();
        for (Playlist p : list) {
            res.add(export(p));
        }
        return res;
    }

}
