/*
 * Carries one playlist's id, name, smart flag and item count for serialization. Here the
 * serialized values come from annotated getters rather than fields. The id is exposed through
 * getItemId, while getId itself is not annotated.
 */
package com.galnelor.air.video.v0240.itunes;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;

@Serializable(name = "air.video.ITunesPlaylist", version = 240)
public class ITunesPlaylist {

	private String id;
	private String name;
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
