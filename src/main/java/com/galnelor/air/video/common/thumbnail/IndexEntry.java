/*
 * Identifies a cached file by its absolute path, size and modification time, which are read once
 * when the entry is built. It also carries the id of the data record holding the file's snapshot,
 * so a stored entry equals a freshly built one only while the file is unchanged.
 */
package com.galnelor.air.video.common.thumbnail;

import com.galnelor.common.util.FileUtil;
import com.galnelor.common.util.Objects;

import java.io.File;
import java.io.Serializable;

public class IndexEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String filePath;

	private final long fileSize;

	private final long lastModified;

	/**
	 * Left out of equals and hashCode, so an entry read from the index still matches one built
	 * from the file with no record id set.
	 */
	private long record;

	public IndexEntry(File file) {
		super();
		this.filePath = file.getAbsolutePath();
		this.fileSize = FileUtil.length(file);
		this.lastModified = FileUtil.lastModified(file);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof IndexEntry)) {
			return false;
		}

		IndexEntry that = (IndexEntry) obj;

		if (Objects.equal(that.filePath, this.filePath) && this.fileSize == that.fileSize &&
				this.lastModified == that.lastModified) {
			return true;
		} else {
			return false;
		}
	}

	public void setRecord(long record) {
		this.record = record;
	}

	public long getRecord() {
		return record;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(filePath, fileSize, lastModified);
	}
}
