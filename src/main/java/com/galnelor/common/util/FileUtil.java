/*
 * Caches file-system queries so repeated lookups touch the disk less. Directory listings are
 * shared across threads for five seconds in a map capped at fifty keys. Existence checks are
 * remembered per thread until cleanup. Modification times and sizes are held for thirty seconds
 * and read lazily. Name-based helpers classify extensions, and a probe tests whether a directory
 * accepts new files.
 */
package com.galnelor.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class FileUtil {

  private static class CacheEntry {
    final long timestamp;
    final File[] files;

    public CacheEntry(long timestamp, File[] files) {
      this.timestamp = timestamp;
      this.files = files;
    }
  }

  private static ConcurrentMap<String, CacheEntry> filesCache = new ConcurrentHashMap<String, CacheEntry>();
  private static ConcurrentLinkedQueue<String> filesCacheQueue = new ConcurrentLinkedQueue<String>();

  /**
   * Synchronized so the expiry check, the put and the queue trim happen as one step. An entry
   * older than 5000 ms is reloaded. The queue holds each key once, in first-insertion order, so
   * adding a 51st key evicts the key cached earliest even if it was refreshed recently. Callers
   * share the cached array, including a null one.
   */
  public static synchronized File[] listFiles(File parent) {
    String key = parent.getAbsolutePath();
    CacheEntry e = filesCache.get(key);
    if (e != null && System.currentTimeMillis() - e.timestamp > 5000)
      e = null;
    if (e == null) {
      e = new CacheEntry(System.currentTimeMillis(), parent.listFiles());
      filesCache.put(key, e);
      // contains is a linear scan, which the fifty-key cap keeps short.
      if (!filesCacheQueue.contains(key))
        filesCacheQueue.add(key);
      if (filesCacheQueue.size() > 50) {
        String oldest = filesCacheQueue.remove();
        filesCache.remove(oldest);
      }
    }
    return e.files;
  }

  /**
   * A result is kept for the calling thread until fileExistsCleanup runs there, so a file created
   * later still reports its earlier answer.
   */
  public static boolean fileExists(File file) {
    Map<String, Boolean> map = existsThreadLocal.get();
    if (map == null) {
      map = new HashMap<String, Boolean>();
      existsThreadLocal.set(map);
    }
    String key = file.getAbsolutePath();
    Boolean res = map.get(key);
    if (res == null) {
      res = file.exists();
      map.put(key, res);
    }
    return res;
  }

  public static void fileExistsCleanup() {
    existsThreadLocal.remove();
  }
  private static final ThreadLocal<Map<String, Boolean>> existsThreadLocal = new ThreadLocal<Map<String, Boolean>>();

  /**
   * Takes the text after the last dot: "a.b.MKV" with forceLowercase gives "mkv", "name." gives
   * "", and a name with no dot gives null.
   */
  public static String getExtension(String fileName, boolean forceLowercase) {
    int index = fileName.lastIndexOf('.');
    if (index == -1)
      return null;

    String ext = fileName.substring(index + 1);
    if (forceLowercase)
      return ext.toLowerCase();
    return ext;
  }

  public static String stripExtension(String fileName) {
    int index = fileName.lastIndexOf('.');
    return (index != -1) ? fileName.substring(0, index) : fileName;
  }

  /**
   * Only the trailing letters are compared, without a dot, so the check works on full names or
   * bare extensions.
   */
  public static boolean seekForSnapshot(String fileName) {
    String lowercase = fileName.toLowerCase();

    if (lowercase.endsWith("avi") || lowercase.endsWith("mkv") || lowercase.endsWith("m4v")
        || lowercase.endsWith("mov") || lowercase.endsWith("mp4") || lowercase.endsWith("wmv")
            || lowercase.endsWith("wtv")) {
      return true;
    }
    return false;
  }

  public static boolean isTransportStream(String fileName) {
    String lowercase = fileName.toLowerCase();

    if (lowercase.endsWith("ts") || lowercase.endsWith("m2ts") || lowercase.endsWith("mts")
        || lowercase.endsWith("tp") || lowercase.endsWith("trp")) {
      return true;
    }
    return false;
  }

  /**
   * Writes and then deletes an empty file with a fixed name inside the directory. Any exception
   * while creating it means not writeable; the delete runs either way.
   */
  public static boolean isWriteable(File file) {
    String testFileName = new File(file, ".air-video-write-test-456489456").getAbsolutePath();
    try {
      (new FileOutputStream(testFileName)).close();
    } catch (Exception e) {
      return false;
    } finally {
      try {
        new File(testFileName).delete();
      } catch (Exception e) {
        // intentionally left blank
      }
    }
    return true;
  }

  /**
   * -1 marks a value not yet read, so each attribute is read from disk once, on first use.
   * Validity counts from creation, not from the last read.
   */
  private static class FileAttributeItem {

    private final String path;
    private long lastModified = -1;
    private long length = -1;
    private final long timestamp;

    public FileAttributeItem(String path) {
      this.path = path;
      timestamp = System.currentTimeMillis();
    }

    private File getFile() {
      return new File(path);
    }

    public long getLastModified() {
      if (lastModified == -1)
        lastModified = getFile().lastModified();
      return lastModified;
    }

    public long getLength() {
      if (length == -1)
        length = getFile().length();
      return length;
    }

    public boolean isValid() {
      if (System.currentTimeMillis() - timestamp < 30000)
        return true;
      return false;
    }
  }

  private static final Map<String, FileAttributeItem> attributeItemMap =
          new ConcurrentHashMap<String, FileAttributeItem>();

  /**
   * A missing or expired item is replaced by a fresh one.
   */
  private static FileAttributeItem getItem(File file) {
    FileAttributeItem item = attributeItemMap.get(file.getAbsolutePath());
    if (item != null && !item.isValid())
      item = null;
    if (item == null) {
      item = new FileAttributeItem(file.getAbsolutePath());
      attributeItemMap.put(file.getAbsolutePath(), item);
    }
    return item;
  }

  public static long lastModified(File file) {
    return getItem(file).getLastModified();
  }

  public static long length(File file) {
    return getItem(file).getLength();
  }
}
