package com.galnelor.air.video.v0221.model;

import java.io.File;
import java.util.List;

/**
 * A shared folder at the top of the tree. The first segment of an item id is the id of its root,
 * e.g. "Movies/Kids/a.avi" lies in the root "Movies". Segments are split by getFirstSegment, so a
 * root that overrides it (iTunes: "/") changes every helper here.
 */
public abstract class RootFolder extends Item {

	private String name;

	public RootFolder(String itemId) {
		super(itemId);
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * True for this root's own id and for every id below it; false for null.
	 */
	public boolean canHandleId(String itemId) {
		if (itemId == null) {
			return false;
		}
		return getItemId().equals(getFirstSegment(itemId));
	}

	/**
	 * "Movies/Kids/a.avi" gives "Movies"; an id without separator is returned whole.
	 */
	protected String getFirstSegment(String itemId) {
		int i = itemId.indexOf(File.separator);
		if (i != -1) {
			return itemId.substring(0, i);
		}
		return itemId;
	}

	/**
	 * "Movies/Kids/a.avi" gives "Kids/a.avi"; the root's own id gives "".
	 */
	protected String getAfterFirstSegment(String itemId) {
		String first = getFirstSegment(itemId);
		if (itemId.length() > first.length()) {
			return itemId.substring(first.length() + 1);
		}
		return "";
	}

	/**
	 * "Movies/Kids/a.avi" gives "Movies/Kids", "Movies/a.avi" gives "Movies"; the root's own id
	 * has no parent and gives null. The separator is the one that follows the first segment.
	 */
	public String getParentItemId(String itemId) {
		String first = getFirstSegment(itemId);
		if (itemId.length() <= first.length()) {
			return null;
		}
		char separator = itemId.charAt(first.length());
		return itemId.substring(0, itemId.lastIndexOf(separator));
	}

	/**
	 * The item with this id, this root itself for its own id, or null if there is none.
	 */
	public abstract Item getItem(String itemId);

	/**
	 * Absolute path of the item's file.
	 */
	public abstract String getItemPath(Item item);

	/**
	 * Children of the folder with this id.
	 */
	public abstract List<NestedItem> getItems(String itemId);

}
