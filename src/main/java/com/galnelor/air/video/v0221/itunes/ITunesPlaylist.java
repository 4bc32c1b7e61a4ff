/*
 * Serializable playlist record in which the annotations sit on getters rather than on fields. The
 * id reaches the serializer through getItemId, because getId is not annotated.
 */
package com.galnelor.air.video.v0221.itunes;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;

@Serializable(name = "air.video.ITunesPlaylist", version = 221)
public class ITunesPlaylist {

	private String id;

	private String name;

	/**
	 * Package-private, unlike id and name.
	 */
	boolean smart;

	int itemCount;

	public String getId() {
		return id;
	}

	@Serialized
	public String getItemId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Serialized
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Serialized
	public boolean isSmart() {
		return smart;
	}

	public void setSmart(boolean smart) {
		this.smart = smart;
	}

	@Serialized
	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}
}
