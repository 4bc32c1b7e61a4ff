/*
 * Item that lives under a RootFolder, which resolves the item's file path and its siblings.
 * loadOriginalItemId links a converted file back to its source by scanning the items under the
 * same parent. isParentWriteable probes the parent directory by creating a file there.
 */
package com.galnelor.air.video.v0221.model;

import com.galnelor.air.connect.serialization.Serialized;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public abstract class NestedItem extends Item {

	private final RootFolder rootFolder;

	private String originalItemId;

	public NestedItem(RootFolder rootFolder, String id) {
		super(id);
		this.rootFolder = rootFolder;
	}

	public RootFolder getRootFolder() {
		return rootFolder;
	}

	/**
	 * The base class returns null, and loadOriginalItemId skips siblings that return null.
	 */
	public File getConvertedFile() {
		return null;
	}

	public File getFile() {
		String path = getRootFolder().getItemPath(this);
		return new File(path);
	}

	@Override
	public String getName() {
		return getFile().getName();
	}

	public void setOriginalItemId(String originalItemId) {
		this.originalItemId = originalItemId;
	}

	@Serialized
	public String getOriginalItemId() {
		return originalItemId;
	}

	/**
	 * A null or empty parent id returns early. For each sibling, if its converted file exists and
	 * equals this item's file, the sibling's id is taken; a sibling with this item's own id passes
	 * on its non-null original id. The loop never stops early, so the last match wins.
	 */
	public void loadOriginalItemId() {
		String parentId = getRootFolder().getParentItemId(getItemId());
		if (parentId == null || parentId.length() <= 0) {
			return;
		} else {
			List<NestedItem> items = getRootFolder().getItems(parentId);
			for (NestedItem i : items) {
				File f = i.getConvertedFile();
				if (f != null) {
					if (f.exists()) {
						if (f.equals(getFile())) {
							setOriginalItemId(i.getItemId());
						}
					}
				}
				if (i.getItemId().equals(getItemId())) {
					if (i.getOriginalItemId() != null) {
						setOriginalItemId(i.getOriginalItemId());
					}
				}
			}
		}
	}

	/**
	 * Example: "Movie.MKV " gives "mkv". A name without a dot gives lastIndexOf -1 plus 1, which
	 * is 0, so the whole name is returned lowercased and trimmed, such as "readme" for "README".
	 */
	protected static String getExtension(String fileName) {
		if (fileName != null) {
			String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
			ext = ext.trim().toLowerCase();
			return ext;
		} else {
			return null;
		}
	}

	/**
	 * Creates and closes an empty file with a fixed name in the parent directory, and returns
	 * false on any exception. The finally block deletes that name either way, so an existing file
	 * with that name would be truncated and removed.
	 */
	public boolean isParentWriteable() {
		String testFileName = new File(getFile().getParentFile(), ".air-video-write-test-456489456").getAbsolutePath();
		try {
			FileOutputStream stream = new FileOutputStream(testFileName);
			stream.close();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				new File(testFileName).delete();
			} catch (Exception e) {
			}
		}
	}

}
