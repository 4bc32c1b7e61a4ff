/*
 * Keeps video snapshots across runs in two jdbm stores. The data store holds each snapshot as a
 * record, and the index store holds a version record and a BTree keyed by file name whose values
 * are IndexEntry objects pointing at those records. The constructor opens both stores and, if that
 * fails, deletes their files and tries once more. put writes the snapshot, then the index entry,
 * then commits both; get fetches a snapshot only while its stored entry still matches the file on
 * disk.
 */
package com.galnelor.air.video.common.thumbnail;

import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.btree.BTree;
import jdbm.helper.StringComparator;
import jdbm.recman.BaseRecordManager;
import jdbm.recman.CacheRecordManager;

/**
 * Cache for Snapshots.
 *
 */
@SuppressWarnings("unchecked")
public class ThumbnailCache {
	private RecordManager indexRecordManager;

	private RecordManager dataRecordManager;

	private BTree indexTree;

	private final String cachePath;

	private static class VersionRecord implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * A store whose recorded version differs from this value fails check, and the constructor
		 * then deletes and rebuilds the cache.
		 */
		private static final int CURRENT_VERSION = 8;

		int version = CURRENT_VERSION;

		private void check() throws IOException {
			if (version != CURRENT_VERSION) {
				throw new IOException("Invalid SnapshotCache Version");
			}
		}
	}

	private void initialize() throws IOException {
		Properties props = new Properties();
		props.put("jdbm.threadSafe", "true");
		props.put("jdbm.cache.type", "normal");
		props.put("jdbm.cache.size", "50");

		indexRecordManager = RecordManagerFactory.createRecordManager(cachePath + ".index", props);
		dataRecordManager = RecordManagerFactory.createRecordManager(cachePath + ".data", props);

		// jdbm returns 0 for an unknown name, so 0 means a new store, and the current version is
		// written instead of checked.
		long recId = indexRecordManager.getNamedObject("Version");
		if (recId != 0) {
			VersionRecord version = (VersionRecord) indexRecordManager.fetch(recId);
			if (version != null) {
				version.check();
			}
		} else {
			recId = indexRecordManager.insert(new VersionRecord());
			indexRecordManager.setNamedObject("Version", recId);
		}

		// The BTree's root record id is saved under a name, so the next start reloads the same
		// tree instead of creating an empty one.
		recId = indexRecordManager.getNamedObject("SnapshotIndex");
		getLogger().logNewLine("Initializing Thumbnail Cache; Java Version: " + System.getProperty("java.version"));
		if (recId != 0) {
			indexTree = BTree.load(indexRecordManager, recId);
			getLogger().logNewLine("Loaded existing Snapshot Index BTree with with " + indexTree.size() + " items.");
		} else {
			indexTree = BTree.createInstance(indexRecordManager, new StringComparator());
			indexRecordManager.setNamedObject("SnapshotIndex", indexTree.getRecid());
			getLogger().logNewLine("Created new Snapshot Index BTree");
		}
	}

	/**
	 * Each manager is closed in its own try, so a failure on one still closes the other; nulling
	 * the fields makes a second call do nothing.
	 */
	private void close() {
		getLogger().logNewLine("Trying to close index and data files");

		indexTree = null;

		if (indexRecordManager != null) {
			try {
				indexRecordManager.close();
			} catch (Throwable throwable) {
				getLogger().logNewLine("Error closing indexRecordManager: " + throwable.getMessage());
			}

			indexRecordManager = null;
		}

		if (dataRecordManager != null) {
			try {
				dataRecordManager.close();
			} catch (Throwable throwable) {
				getLogger().logNewLine("Error closing dataRecordManager" + throwable.getMessage());
			}

			dataRecordManager = null;
		}
	}

	private void closeAndDelete() {
		close();
		new File(cachePath + ".index.db").delete();
		new File(cachePath + ".index.lg").delete();
		new File(cachePath + ".data.db").delete();
		new File(cachePath + ".data.lg").delete();
	}

	public ThumbnailCache(String cachePath) {
		this.cachePath = cachePath;

		// Any failure, including a version mismatch, discards the whole cache on disk and retries
		// once; a second failure is only logged.
		try {
			initialize();
		} catch (Throwable t) {
			getLogger().logNewLine("Exception during SnapshotCache initialization: " + t.getMessage());
			closeAndDelete();
			try {
				initialize();
			} catch (Throwable t2) {
				getLogger().logNewLine("Second Attempt of SnapshotCache initialization failed: " + t2.getMessage());
			}
		}
	}

	private Logger getLogger() {
		return LoggerManager.getInstance().getLogger("thumbnail", "SnapshotCache");
	}

	public void shutDown() {
		close();
	}

	/**
	 * Data is committed before the index, so a committed index entry refers to a data record that
	 * is already committed. The casts expect each manager to be a CacheRecordManager wrapping a
	 * BaseRecordManager.
	 */
	private void commit() throws IOException {
		dataRecordManager.commit();
		((BaseRecordManager) ((CacheRecordManager) dataRecordManager).getRecordManager()).getTransactionManager().synchronizeLog();

		indexRecordManager.commit();
		((BaseRecordManager) ((CacheRecordManager) indexRecordManager).getRecordManager()).getTransactionManager().synchronizeLog();
	}

	/**
	 * A name cached before keeps its data record: the new snapshot overwrites it and the new entry
	 * takes the old id, so repeated puts do not add records. Errors are logged and swallowed, and
	 * the caller is not told.
	 */
	private synchronized void put(String fileName, FFVideoSnapshot snapshot, IndexEntry entry) {
		try {
			IndexEntry existingEntry = (IndexEntry) indexTree.find(fileName);
			if (existingEntry != null) {
				entry.setRecord(existingEntry.getRecord());
				dataRecordManager.update(existingEntry.getRecord(), snapshot);
			} else {
				entry.setRecord(dataRecordManager.insert(snapshot));
			}

			indexTree.insert(fileName, entry, true);

			commit();
		} catch (Throwable t) {
			getLogger().logNewLine("Error inserting entry in SnapshotCache: " + t.getMessage());
		}
	}

	public void put(String fileName, FFVideoSnapshot snapshot) {
		IndexEntry entry = new IndexEntry(new File(fileName));
		put(fileName, snapshot, entry);
	}

	/**
	 * A stored snapshot that meets either rule is treated as a miss on read, for example an rv40
	 * stream below 20 frames per second or a 130000-byte image.
	 */
	private boolean shouldDiscardSnapshot(FFVideoSnapshot snapshot) {
		if (snapshot.getVideoStream() != null && "rv40".equals(snapshot.getVideoStream().getCodec()) &&
				snapshot.getVideoStream().getFrameRate() < 20) {
			return true;
		}

		return snapshot.getSnapshotImage() != null && snapshot.getSnapshotImage().length > 128000;
	}

	private synchronized FFVideoSnapshot get(String fileName, IndexEntry entry) {
		try {
			IndexEntry existingEntry = (IndexEntry) indexTree.find(fileName);
			// Because equals compares path, size and modification time, a file changed since it
			// was cached yields null.
			if (existingEntry != null && existingEntry.equals(entry)) {
				FFVideoSnapshot snapshot = (FFVideoSnapshot) dataRecordManager.fetch(existingEntry.getRecord());
				if (shouldDiscardSnapshot(snapshot)) {
					return null;
				} else {
					return snapshot;
				}
			} else {
				return null;
			}
		} catch (Throwable t) {
			getLogger().logNewLine("Error getting entry from SnapshotCache: " + t.getMessage());
			return null;
		}
	}

	public FFVideoSnapshot get(String fileName) {
		IndexEntry entry = new IndexEntry(new File(fileName));
		return get(fileName, entry);
	}
}
