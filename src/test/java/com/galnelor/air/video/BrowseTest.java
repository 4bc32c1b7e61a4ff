/*
 * Starts one CliServer for the class, adds a sub folder holding two copies of a.mp4, and staggers
 * modification times. It then calls browseService through Client as 2.0, 2.2.1 and 2.4 clients and
 * compares the tails of the returned item ids. Results are read reflectively by getter name
 * because each version returns its own item classes. 2.4 calls take a BrowseRequest, while older
 * versions take the folder id itself. The root id comes from the 2.0 root listing once and is
 * reused by every test.
 */
package com.galnelor.air.video;

import com.galnelor.air.connect.client.ClientException;
import com.galnelor.air.video.v0240.model.BrowseRequest;
import com.galnelor.air.video.v0240.model.BrowseRequest.SortDirection;
import com.galnelor.air.video.v0240.model.BrowseRequest.SortField;
import com.galnelor.air.video.v0240.model.NestedItem;
import com.galnelor.air.video.v0240.model.PathItem;
import com.galnelor.air.video.v0240.model.fs.FileSystemRootFolder;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * browseService through Client for 2.0, 2.2.1 and 2.4 clients, over videos/ holding a.mp4, b.mkv,
 * broken.avi and sub/ with c.mp4 and its converted copy "c - airvideo.m4v".
 */
public class BrowseTest {
    private static final int[] VERSIONS = {200, 221, 240};
    private static CliServer server;
    private static String root;

    @BeforeClass
    public static void start() throws Exception {
        server = CliServer.start();
        File sub = new File(server.videos, "sub");
        sub.mkdir();
        Files.copy(CliServer.media("a.mp4").toPath(), new File(sub, "c.mp4").toPath());
        Files.copy(CliServer.media("a.mp4").toPath(), new File(sub, "c - airvideo.m4v").toPath());
        // b.mkv is set 30 s back, broken.avi 20 s back and a.mp4 10 s back, so ascending date
        // order is b.mkv, broken.avi, a.mp4.
        long now = System.currentTimeMillis();
        new File(server.videos, "b.mkv").setLastModified(now - 30000);
        new File(server.videos, "broken.avi").setLastModified(now - 20000);
        new File(server.videos, "a.mp4").setLastModified(now - 10000);
        root = (String) get(list(200, null).get(0), "getItemId");
    }

    /**
     * Only suits methods whose result has getItems, which is why getPathItems and deleteItem are
     * invoked directly.
     */
    private static List<?> call(int version, String method, Object... params) throws Exception {
        Object content = server.client(version).invoke("browseService", method, params);
        return (List<?>) content.getClass().getMethod("getItems").invoke(content);
    }

    private static Object get(Object o, String getter) throws Exception {
        return o.getClass().getMethod(getter).invoke(o);
    }

    /** The items' last id segments, and originalItemId where set. */
    private static List<String> names(List<?> items) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Object item : items) {
            String id = (String) get(item, "getItemId");
            // An id of root + "/sub/c.mp4" gives "c.mp4".
            String name = id.substring(id.lastIndexOf('/') + 1);
            // 2.4 Items are excluded by class; older items that carry an originalItemId get "<"
            // plus that id appended.
            if (!(item instanceof com.galnelor.air.video.v0240.model.Item) && get(item, "getOriginalItemId") != null) {
                name += "<" + get(item, "getOriginalItemId");
            }
            names.add(name);
        }
        return names;
    }

    private static List<String> list240(String folderId, SortField field, SortDirection direction, boolean filter)
            throws Exception {
        BrowseRequest request = new BrowseRequest();
        request.setFolderId(folderId);
        request.setSortField(field);
        request.setSortDirection(direction);
        request.setFilterOriginalItems(filter);
        return names(call(240, "getItems", request));
    }

    /** 2.4 with the request's defaults: by name, ascending, originals kept. */
    private static List<?> list(int version, String folderId) throws Exception {
        if (version == 240) {
            BrowseRequest request = new BrowseRequest();
            request.setFolderId(folderId);
            return call(240, "getItems", request);
        }
        // Older versions take the bare folder id, with null meaning the roots.
        return call(version, "getItems", folderId);
    }

    @Test
    public void listsRootsFoldersAndNothingForUnknownIds() throws Exception {
        for (int v : VERSIONS) {
            List<?> roots = list(v, null);
            assertEquals(1, roots.size());
            assertEquals("Videos", get(roots.get(0), "getName"));
            assertEquals(root, get(roots.get(0), "getItemId"));
            // Folders come before files. "b.mkv" sorts before "broken.avi" because '.' is below
            // 'r'.
            assertEquals(Arrays.asList("sub", "a.mp4", "b.mkv", "broken.avi"), names(list(v, root)));
            // An unknown id yields an empty list, not an error.
            assertEquals(0, list(v, "unknown").size());
        }
    }

    @Test
    public void sortsFoldersFirstByNameOrDate() throws Exception {
        assertEquals(Arrays.asList("sub", "a.mp4", "b.mkv", "broken.avi"), list240(root, SortField.NAME, SortDirection.ASC, false));
        // Descending order still keeps the folder first: only the files are reversed.
        assertEquals(Arrays.asList("sub", "broken.avi", "b.mkv", "a.mp4"), list240(root, SortField.NAME, SortDirection.DESC, false));
        assertEquals(Arrays.asList("sub", "b.mkv", "broken.avi", "a.mp4"), list240(root, SortField.LAST_MODIFIED, SortDirection.ASC, false));
        assertEquals(Arrays.asList("sub", "a.mp4", "broken.avi", "b.mkv"), list240(root, SortField.LAST_MODIFIED, SortDirection.DESC, false));
    }

    @Test
    public void sortsWithoutChangingTheCachedListing() throws Exception {
        File many = new File(server.videos, "many");
        many.mkdir();
        for (int i = 0; i < 200; i++) {
            new File(many, i + ".mp4").createNewFile();
        }
        try {
            // The listing is taken straight from a FileSystemRootFolder before the service sorts
            // the same folder.
            List<NestedItem> cached = new FileSystemRootFolder(root, server.videos.getPath()).getItems(root + "/many");
            List<String> before = names(cached);
            // Plain string order would put "99.mp4" first in descending order, so "199.mp4" shows
            // that runs of digits are compared by their numeric value.
            assertEquals("199.mp4", list240(root + "/many", SortField.NAME, SortDirection.DESC, false).get(0));
            // An unchanged order shows the service sorted a copy rather than this list.
            assertEquals(before, names(cached));
        } finally {
            // The folder is removed so that later root listings still hold exactly four entries.
            for (File f : many.listFiles()) {
                f.delete();
            }
            many.delete();
        }
    }

    @Test
    public void hidesOriginalsOfConvertedFiles() throws Exception {
        String sub = root + "/sub";
        assertEquals(Arrays.asList("c - airvideo.m4v", "c.mp4"), list240(sub, SortField.NAME, SortDirection.ASC, false));
        // Filtering drops c.mp4 because its converted copy "c - airvideo.m4v" is in the same
        // folder.
        assertEquals(Arrays.asList("c - airvideo.m4v"), list240(sub, SortField.NAME, SortDirection.ASC, true));
        for (int v : new int[]{200, 221}) {
            // 2.0 and 2.2.1 clients get only the converted item, with originalItemId pointing to
            // sub/c.mp4.
            assertEquals(Arrays.asList("c - airvideo.m4v<" + sub + "/c.mp4"), names(list(v, sub)));
        }
    }

    @Test
    public void givesPathItems() throws Exception {
        List<?> path = (List<?>) server.client(240).invoke("browseService", "getPathItems", root + "/sub/c.mp4");
        List<String> got = new ArrayList<String>();
        for (Object o : path) {
            PathItem p = (PathItem) o;
            got.add(p.getType() + " " + p.getItemId() + " " + p.getName());
        }
        // The first entry is a FOLDER with a null id, whose name is taken from the response
        // itself. Then come the Videos root, sub and the video.
        assertEquals(Arrays.asList("FOLDER null " + get(path.get(0), "getName"), "FOLDER " + root + " Videos",
                "FOLDER " + root + "/sub sub", "VIDEO " + root + "/sub/c.mp4 c.mp4"), got);
    }

    @Test
    public void deletesOnlyConvertedFiles() throws Exception {
        File converted = new File(server.videos, "b - airvideo.m4v");
        for (int v : VERSIONS) {
            // The copy is made again on each pass because the previous pass deleted it, and
            // Files.copy would fail if the target still existed.
            Files.copy(CliServer.media("b.mkv").toPath(), converted.toPath());
            assertEquals("OK", server.client(v).invoke("browseService", "deleteItem", root + "/" + converted.getName()));
            assertFalse(converted.exists());
            try {
                // Deleting an original must fail with this message and leave a.mp4 in place, for
                // every client version.
                server.client(v).invoke("browseService", "deleteItem", root + "/a.mp4");
                fail("deleted an original");
            } catch (ClientException.OtherErrorException e) {
                assertEquals("Only converted files can be deleted.", e.getMessage());
            }
            assertTrue(new File(server.videos, "a.mp4").exists());
        }
    }
}
