/*
 * Base folder type plus the shared rules for which files are listed. A file is valid when its
 * extension is in ALLOWED_EXTENSIONS and the conversion queue does not hold it, and playable when
 * its extension is in PLAYABLE_EXTENSIONS. A converted copy takes its source's path with
 * CONVERTED_SUFFIX_WITH_EXTENSION. processItems takes raw children built by a subclass and drops
 * nameless items and dot-named folders. It hides an original behind its converted copy, linking
 * the two, and hides an unplayable file that has a playable twin. It then sorts the result.
 */
package com.galnelor.air.video.v0100.model;

import com.galnelor.air.video.common.registry.Registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Folder extends Item {

    public Folder(String id, String name) {
        super(id, name);
    }

    public String getType() {
        return "folder";
    }

    public List<? extends Item> getChildren() {
        return Collections.emptyList();
    }

    public int getItemCount() {
        return getChildren().size();
    }

    @Override
    public Map<String, Object> export() {
        Map<String, Object> res = super.export();
        res.put("itemCount", getItemCount());
        return res;
    }

    protected static String getExtension(String fileName) {
        if (fileName == null) {
            return null;
        }

        // With no dot, lastIndexOf gives -1 and the whole name is returned; "Movie.AVI " gives
        // "avi".
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        ext = ext.trim().toLowerCase();

        return ext;
    }

    protected final static String[] ALLOWED_EXTENSIONS = new String[] {"mp4", "m4v", "mov", "avi", "wmv", "asf", "mpg", "mpeg", "mkv"};

    protected final static String[] PLAYABLE_EXTENSIONS = new String[] {"mp4", "m4v", "mov"};

    public static final String CONVERTED_SUFFIX = " - airvideo";
    public static final String CONVERTED_SUFFIX_WITH_EXTENSION = " - airvideo.m4v";

    protected static boolean isValidFile(String path, String[] extensionSet) {
        // This is checked first, so a file held by the conversion queue is neither valid nor
        // playable, whatever its extension.
        if (Registry.get().getConversionQueue().containsFile(path)) {
            return false;
        }

        if (path != null) {
            // The leading-dot test looks at the whole path string, and a path with no dot at all
            // is rejected before the extension loop.
            if (!path.startsWith(".") && path.indexOf('.') != -1) {
                String ext = getExtension(path);
                for (String extension : extensionSet) {
                    if (extension.equalsIgnoreCase(ext)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }


    protected static boolean isValidFile(String path) {
        return isValidFile(path, ALLOWED_EXTENSIONS);
    }

    protected static boolean isPlayableFile(String path) {
        return isValidFile(path, PLAYABLE_EXTENSIONS);
    }

    /**
     * Example: "/v/movie.avi" becomes "/v/movie - airvideo.m4v"; a path without a dot just gets
     * the suffix appended.
     */
    public static final String getConvertedLocation(String location) {
        String l = stripExtension(location);
        return l + CONVERTED_SUFFIX_WITH_EXTENSION;
    }

    private static String stripExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        return index != -1 ? fileName.substring(0, index) : fileName;
    }

    public static boolean isConverted(String path) {
        return path.toLowerCase().endsWith(CONVERTED_SUFFIX_WITH_EXTENSION.toLowerCase());
    }

    /**
     * Flags a converted file whose original sits in the same directory. A sibling qualifies when
     * it is a valid video and its converted location equals this file's location, ignoring case.
     * The disk scan is skipped when an original object is already attached.
     */
    public static void setHasOriginal(File file) {

        if (file.getOriginal() != null) {
            return;
        }

        String location = file.getLocation();
        java.io.File parent = new java.io.File(location).getParentFile();
        // listFiles gives null when the parent is not a readable directory; nothing is flagged then
        java.io.File[] files = parent != null ? parent.listFiles() : null;
        if (files == null) {
            return;
        }
        for (java.io.File f : files) {
            String path = f.getAbsolutePath();
            if (isValidFile(path) && location.equalsIgnoreCase(getConvertedLocation(path))) {
                file.setHasOriginal(true);
                return;
            }
        }
    }

    /**
     * Finds the converted copy of location in the same listing: a playable file whose path without
     * extension equals this one's plus " - airvideo", ignoring case. For "/v/movie.avi" this
     * matches "/v/movie - airvideo.m4v", and a converted file never gets a match.
     */
    private Item getConverted(String location, List<? extends Item> list) {
        if (!isConverted(location)) {
            String body = stripExtension(location);
            for (Item i : list) {
                if (i instanceof File) {
                    File file = (File)i;
                    String location2 = file.getLocation();
                    if (isPlayableFile(location2)) {
                        String body2 = stripExtension(location2);
                        if (body2.equalsIgnoreCase(body + CONVERTED_SUFFIX)) {
                            return i;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when a playable file in the listing has the same path without extension, for example
     * "/v/movie.mp4" for "/v/movie.mkv".
     */
    private boolean hasPlayableAlternative(String location, List<? extends Item> list) {
        String body = stripExtension(location);
        for (Item i : list) {
            if (i instanceof File) {
                File file = (File)i;
                String location2 = file.getLocation();
                if (isPlayableFile(location2)
                        && body.equalsIgnoreCase(stripExtension(location2))) {

                    return true;
                }
            }
        }
        return false;
    }

    public List<? extends Item> processItems(List<? extends Item> list) {
        List<Item> res = new ArrayList<Item>();

        // A null list gives an empty, mutable result.
        if (list == null) {
            return res;
        }

        for (Item i : list) {
            if (i == null || i.getName() == null || i.getName().length() == 0) {
                continue;
            }

            if (i instanceof Folder) {
                Folder folder = (Folder)i;
                String name = folder.getName();
                // Folders whose names start with a dot are hidden; this name rule does not filter
                // files.
                if (name == null || name.length() == 0 || name.startsWith(".")) {
                    continue;
                }
            }

            if (i instanceof File) {
                File file = (File)i;

                String location = file.getLocation();
                if (location == null) {
                    continue;
                }

                Item converted = getConverted(location, list);
                boolean isPlayable = isPlayableFile(location);
                if (converted != null) {
                    // the converted copy is listed in place of its original
                    ((File)converted).setOriginal(file);
                    continue;
                } else {
                    // An unplayable file is hidden when a playable file with the same base name
                    // exists, for example "movie.avi" beside "movie.mp4".
                    if (!isPlayable && hasPlayableAlternative(location, list)) {
                        continue;
                    }
                }
            }

            res.add(i);
        }

        // Folders come before files, then items sort by name ignoring case; names are non-null
        // here because nameless items were skipped above.
        Collections.sort(res, new Comparator<Item>() {
            public int compare(Item o1, Item o2) {
                if (o1 instanceof Folder && !(o2 instanceof Folder)) {
                    return -1;
                } else if (!(o1 instanceof Folder) && o2 instanceof Folder) {
                    return 1;
                } else {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            }
        });


        return res;
    }

}
