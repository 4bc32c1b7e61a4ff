/*
 * Base for platform bridges to iTunes. Command templates come from a properties XML resource named
 * after the concrete subclass and found beside it on the classpath; running commands and locating
 * the library are left to subclasses. Templates use ${name} placeholders filled from key/value
 * pairs plus ${separator}, and the "prefix" property, with its own separator filled in, is put
 * before every command.
 */
package com.galnelor.air.video.common.itunes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public abstract class ITunesInterface {

    /**
     * Random per JVM run, with dashes replaced by "X", so it is 36 characters with no dashes.
     */
    public static final String SEPARATOR = UUID.randomUUID().toString().replace("-", "X");

    public ITunesInterface() {
        try {
            // A relative resource name is resolved in the subclass's package; with no resource the
            // properties stay empty and every command falls back to "!name!" plus an empty prefix.
            URL resource = getClass().getResource(getClass().getSimpleName() + ".xml");
            if (resource != null) {
                InputStream stream = resource.openStream();
                // The properties field is declared below but field initializers run before this
                // constructor body, so it is already set.
                properties.loadFromXML(stream);
                stream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        prefix = null;
    }

    public String addTrackCommand(String path, String playlistId) {
        if (playlistId == null) {
            return getCommandFromProperty("addTrack", "path", path);
        } else {
            return getCommandFromProperty("addTrackWithPlaylist", "playlistId", playlistId, "path", path);
        }
    }

    public abstract String executeCommand(String command);


    private final Properties properties = new Properties();
    private String prefix;

    private String getPrefix() {
        // Read again on every call, so the cached field only holds the last value computed.
        prefix = (String) properties.get("prefix");
        if (prefix != null) {
            prefix = prefix.replace("${separator}", SEPARATOR);
        } else {
            prefix = "";
        }
        return prefix;
    }

    /**
     * Example: template "add ${path}" with path "/a.mp4" and no prefix property gives "add
     * /a.mp4". Placeholders missing from the map stay in the text, and a null replacement makes
     * String.replace throw NullPointerException.
     */
    protected String getCommandFromProperty(String propertyName, Map<String, String> toReplace) {
        String value = (String) properties.get(propertyName);
        if (value == null) {
            value = "!" + propertyName + "!";
        }
        for (String key : toReplace.keySet()) {
            String replacement = toReplace.get(key);
            value = value.replace("${" + key + "}", replacement);
        }
        String prefix = getPrefix();
        return prefix + value;
    }

    public String getCommandFromProperty(String propertyName, String... args) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("separator", SEPARATOR);
        // Arguments are taken as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException, and a key named "separator" overrides the default.
        for (int i = 0; i < args.length; i += 2) {
            map.put(args[i], args[i + 1]);
        }
        return getCommandFromProperty(propertyName, map);
    }

    protected abstract File getLibraryFile();

}
