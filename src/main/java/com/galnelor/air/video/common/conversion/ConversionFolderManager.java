/*
 * Keeps a list of named folders, each with an id and a filesystem location, mirrored in a JSON
 * config file. getFolders and getFolderById call checkModified, which reloads the file when its
 * modification time grows, so edits made outside the program are picked up. load clears and
 * refills the shared list, gives entries without an id a random UUID and saves them back. save
 * writes the list in the same format load reads.
 */
package com.galnelor.air.video.common.conversion;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversionFolderManager {

    public static class ConversionFolder
    {
        /**
         * Stable key used by getFolderById; the name can be changed and the location is fixed.
         */
        private final String id;
        private String name;
        private final String location;

        public ConversionFolder(String id, String name, String location) {
            this.id = id;
            this.name = name;
            this.location = location;
        }

        public ConversionFolder(String name, String location)
        {
            this(UUID.randomUUID().toString(), name, location);
        }

        public String getId() {
            return id;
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

        /**
         * True only when the location both exists and is a directory.
         */
        public boolean exists() {
            if (new File(getLocation()).exists()
                && new File(getLocation()).isDirectory()) return true;
            return false;
        }
    }

    /**
     * The one list that load clears and refills and getFolders returns directly, so callers see
     * later reloads, and changes made to it reach save.
     */
    private final List<ConversionFolder> folders = new ArrayList<ConversionFolder>();

    private final String configFilePath;

    /**
     * Modification time of the last accepted load; null forces the first load.
     */
    private Long lastModified;

    public ConversionFolderManager(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    public List<ConversionFolder> getFolders() {
        checkModified();
        return folders;
    }

    /**
     * Does nothing when there is no config path. File.lastModified gives 0 for a missing file, so
     * a missing file loads once as an empty list and is not read again until the file appears with
     * a later time.
     */
    synchronized void checkModified() {
        if (configFilePath != null) {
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

    public boolean load(String configFilePath) {

        File file = new File(configFilePath);
        // Cleared first, so a missing or unreadable file leaves the list empty.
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

                JSONObject root = new JSONObject(new String(buf, 0, length));
                JSONArray foldersJson = root.getJSONArray("folders");
                for (int i = 0; i < foldersJson.length(); i++) {
                    JSONObject folderJson = foldersJson.getJSONObject(i);
                    ConversionFolder folder = null;
                    String id;
                    // Entries without a folderId get a random id. When the whole file loads, it is
                    // then rewritten in the finally block so that the id stays the same on later
                    // loads.
                    if (folderJson.has("folderId")) {
                        id = folderJson.getString("folderId");
                    } else {
                        id = UUID.randomUUID().toString();
                        generatedUUID = true;
                    }
                    // The JSON key "id" holds the location and "folderId" holds the folder's id;
                    // save writes the same three keys.
                    folder = new ConversionFolder(id, folderJson.getString("name"), folderJson.getString("id"));


                    if (folder != null) {
                        folders.add(folder);
                    }
                }
                // The finally block still runs after this return, closing the reader and saving
                // any generated ids.
                return true;
            } catch (Exception e) {
                // A failure drops any partly built list and skips the save, so a file that fails
                // to parse is not overwritten.
                generatedUUID = false;
                folders.clear();
                e.printStackTrace();
            }
            finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignore) {
                    }
                }
                if (generatedUUID) {
                    save();
                }
            }
        }
        return false;
    }

    /**
     * Goes through getFolders, so the file is checked first; a linear scan that returns null when
     * no id matches.
     */
    public ConversionFolder getFolderById(String id) {
        for (ConversionFolder f : getFolders()) {
            if (f.getId().equals(id))
                return f;
        }
        return null;
    }

    /**
     * Writes to the manager's own configFilePath, whatever path load was given, and creates
     * missing parent folders first. An IOException is rethrown wrapped in a RuntimeException.
     */
    public void save() {
        File file = new File(configFilePath);
        file.getParentFile().mkdirs();
        JSONArray foldersJson = new JSONArray();
        for (ConversionFolder f : folders) {
            JSONObject folderJson = new JSONObject();
            folderJson.put("name", f.getName());
            folderJson.put("id", f.getLocation());
            folderJson.put("folderId", f.getId());
            foldersJson.put(folderJson);
        }
        JSONObject res = new JSONObject();
        res.put("folders", foldersJson);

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
