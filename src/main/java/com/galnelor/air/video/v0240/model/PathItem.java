/*
 * A serializable record of one entry's type, item id and display name, exposed under the name
 * air.video.PathItem. Only the annotated getters carry @Serialized; the setters only fill the
 * fields.
 */
package com.galnelor.air.video.v0240.model;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;

@Serializable(name = "air.video.PathItem", version = 240)
public class PathItem {

    /**
     * Tells a folder entry apart from a video entry; these are the only two kinds.
     */
    public static enum Type {
        FOLDER,
        VIDEO
    }

    private Type type;
    private String itemId;
    private String name;

    @Serialized
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Serialized
    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @Serialized
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
