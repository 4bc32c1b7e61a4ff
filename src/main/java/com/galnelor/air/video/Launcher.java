/*
 * Entry point for OS X with two actions. getPlaylists reads the iTunes playlists through the OS X
 * interface and prints them as one JSON object. start runs the server with fixed tool paths,
 * password and subtitle settings. The two export methods turn Playlist trees into nested maps and
 * lists that JSONObject can serialize.
 */
package com.galnelor.air.video;

import com.galnelor.air.video.common.itunes.ITunes;
import com.galnelor.air.video.common.itunes.OSXITunesInterface;
import com.galnelor.air.video.common.itunes.Playlist;
import com.galnelor.air.video.common.password.PasswordDigest;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.common.log.LoggerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Launcher {

    /**
     * Maps one playlist to id, name, smart flag and item count, and recurses into its children, so
     * the output nests as deeply as the tree. A leaf gets an empty children list.
     */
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
        List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
        for (Playlist p : list) {
            res.add(export(p));
        }
        return res;
    }

    private static void getPlaylists() {
        ITunes iTunes = new ITunes(new OSXITunesInterface());
        List<Playlist> playlists = iTunes.getPlaylists();
        // JSONObject turns the nested lists and maps into JSON arrays and objects under the
        // "playlists" key.
        List<?> list = export(playlists);
        JSONObject o = new JSONObject();
        o.put("playlists", list);
        System.out.println(o.toString());
    }

    public static void main(String[] args) {
        // At least one argument is required, or args[0] throws. An action other than the two below
        // does nothing.
        String action = args[0];
        if ("getPlaylists".equals(action)) {
            getPlaylists();
        } else if ("start".equals(action)) {
            // Same start-up order as Cli, but with a fixed data directory and no default port,
            // properties or shutdown hook.
            Initializer.init();
            LoggerManager.getInstance().setDebug(true);
            Registry registry = new Registry(Registry.System.OSX, "/Users/someuser/Library/Application Support/AirVideoServer");
            Registry.set(registry);
            registry.getServerManager().start();
            registry.getBonjour().register();
            registry.getConverterSettings().setFFMpegPath("/usr/local/bin/avconv");
            registry.getConverterSettings().setMuxerPath("/usr/local/bin/mp4creator");
            registry.getConverterSettings().setFaacPath("/usr/local/bin/faac");
            registry.getPasswordManager().setPasswordDigest(PasswordDigest.getSHA1("PASSWORD_PLACEHOLDER"));
            registry.initialized();
            // Passes true for both flags, where Cli passes false for both.
            registry.getActionManager().init(true, true);
            registry.getSubtitleRenderer().setFontFamilyName("Georgia");
            registry.getSubtitleStateManager().setDefaultEncoding("windows-1255");
            registry.getSubtitleStateManager().setDisableEmbeddedSubtitlesIfNoLanguageMatches(false);
        }
    }
}
