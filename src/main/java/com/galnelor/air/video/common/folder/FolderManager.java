/*
 * Keeps the configured media folders, each a disk folder or an iTunes playlist, in a JSON file
 * holding a "folders" array. getFolders reloads the file when its modification time moves past the
 * recorded one, and load clears and refills the one list object that callers were given. Entries
 * without a "folderId" get a random UUID, and the file is saved right after a complete read so
 * those ids stay the same on later loads. save writes the current list back in the same format.
 */
package com.galnelor.air.video.common.folder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderManager {

    /**
     * Id, type and location are fixed at construction; only the name can change.
     */
    public static class Folder {
        public enum Type {
            FILE_SYSTEM,
            ITUNES
        }

        private final Type type;
        private final String id;
        private String name;
        private final String location;

        /**
         * iTunes locations of the form "high:low" with two decimal longs become 16 upper-case hex
         * digits, e.g. "1:255" gives "00000001" + "000000FF" = "00000001000000FF". File-system
         * locations, and any without exactly one colon, are kept as given. A part that is not a
         * number makes Long.valueOf throw out of the constructor.
         */
        private String fixLocation(Type type, String location) {
            if (type == Type.FILE_SYSTEM || !location.contains(":")) return location;
            String[] parts = location.split(":");
            if (parts.length != 2) return location;
            Long high = Long.valueOf(parts[0]);
            Long low = Long.valueOf(parts[1]);

            String res = pad0(Long.toHexString(high), 8) + pad0(Long.toHexString(low), 8);

            return res.toUpperCase();
        }

        /**
         * Only pads on the left; a value needing more than 8 hex digits is kept whole, giving a
         * longer location.
         */
        private String pad0(String s, int length) {
            while (s.length() < length) {
                s = "0" + s;
            }
            return s;
        }

        public Folder(Type type, String id, String name, String location) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.location = fixLocation(type, location);
        }

        public Folder(Type type, String name, String location) {
            this(type, UUID.randomUUID().toString(), name, location);
        }

        public String getId() {
            return id;
        }

        public Type getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLocation() {
            return location;
        }
    }


    /**
     * The same list instance is returned by getFolders and cleared on each reload.
     */
    private final List<Folder> folders = new ArrayList<Folder>();
    private final String configFilePath;
    /**
     * Null until the first check records a time, which forces that first load.
     */
    private Long lastModified;

    public FolderManager(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    /**
     * Returns the live list, not a copy, so callers see later reloads and can change it before
     * save().
     */
    public List<Folder> getFolders() {
        checkModified();
        return folders;
    }

    synchronized void checkModified() {
        if (configFilePath != null) {
            // File.lastModified gives 0 for a missing file; recording 0 stops a missing file from
            // being retried on every call, while a file that appears later has a larger time and
            // is loaded.
            long modified = new File(configFilePath).lastModified();
            if (lastModified == null || lastModified < modified) {
                // A file that is there but fails to load is read again at the next call.
                if (load(configFilePath) || modified == 0) {
                    lastModified = modified;
                }
            }
        }
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    /**
     * Clears the list first. Any exception is printed and false is returned, leaving the list
     * empty. Entries of unknown type are skipped.
     */
    public boolean load(String configFilePath) {
        File file = new File(configFilePath);
        folders.clear();

        boolean generatedUUID = false;

        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = new FileReader(file);
                char[] buf = new char[(int) file.length()];
                // the file may take several reads, and give fewer chars than it has bytes
                int length = 0, read;
                while (length < buf.length && (read = reader.read(buf, length, buf.length - length)) > 0) {
                    length += read;
                }

                // A missing "folders", "type", "name" or "id" key throws JSONException, which the
                // catch below handles like any read failure.
                JSONObject root = new JSONObject(new String(buf, 0, length));
                JSONArray folderArray = root.getJSONArray("folders");
                for (int i = 0; i < folderArray.length(); i++) {
                    JSONObject folderObject = folderArray.getJSONObject(i);
                    Folder f = null;
                    String id;

                    if (folderObject.has("folderId")) {
                        id = folderObject.getString("folderId");
                    } else {
                        id = UUID.randomUUID().toString();
                        generatedUUID = true;
                    }

                    if ("iTunesPlaylist".equals(folderObject.getString("type"))) {

                        // The JSON "id" key holds the location; the folder's own id is stored
                        // under "folderId".
                        f = new Folder(Folder.Type.ITUNES, id, folderObject.getString("name"), folderObject.getString("id"));
                    } else if ("DiskFolder".equals(folderObject.getString("type"))) {
                        f = new Folder(Folder.Type.FILE_SYSTEM, id, folderObject.getString("name"), folderObject.getString("id"));
                    }

                    if (f != null) {
                        folders.add(f);
                    }
                }
                // The finally block still runs after this return, so a read that needed new UUIDs
                // saves before load returns true.
                return true;
            } catch (Exception e) {
                // writing back only the folders read so far would lose the rest of the file
                generatedUUID = false;
                folders.clear();
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignore) {
                    }
                }
                // Only after the whole file was read. Saving moves the file time forward, so the
                // next check reloads it.
                if (generatedUUID) {
                    // A RuntimeException thrown by save here propagates out of load in place of
                    // its result.
                    save();
                }
            }
        }
        return false;
    }

    /**
     * Always writes to the manager's own config path, even when load was given a different one.
     */
    public void save() {
        File file = new File(configFilePath);
        file.getParentFile().mkdirs();

        JSONArray folderArray = new JSONArray();
        for (Folder f : folders) {
            JSONObject folderObject = new JSONObject();
            if (f.getType() == Folder.Type.ITUNES) {
                folderObject.put("type", "iTunesPlaylist");
            } else {
                folderObject.put("type", "DiskFolder");
            }
            folderObject.put("name", f.getName());
            // Written under the key load reads the location from; an iTunes location saved in hex
            // has no colon, so it comes back unchanged.
            folderObject.put("id", f.getLocation());
            folderObject.put("folderId", f.getId());

            folderArray.put(folderObject);
        }
        JSONObject res = new JSONObject();
        res.put("folders", folderArray);

        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(res.toString());

        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }

    }
}
