package com.galnelor.air.video.v0100.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every folder and file of the JSON API. Subclasses add their own keys to export().
 */
public abstract class Item {

    private final String id;
    private String name;

    public Item(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * "folder" or "file".
     */
    public abstract String getType();

    /**
     * Only iTunes folders and files return true.
     */
    public boolean isITunes() {
        return false;
    }

    /**
     * The keys every item sends: id, name and type.
     */
    public Map<String, Object> export() {
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("id", getId());
        res.put("name", getName());
        res.put("type", getType());
        return res;
    }

}
