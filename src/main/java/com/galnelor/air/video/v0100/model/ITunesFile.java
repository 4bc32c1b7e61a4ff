/*
 * A File whose location is the path given at construction rather than one resolved through the
 * RootFolder, and which answers true to isITunes.
 */
package com.galnelor.air.video.v0100.model;

public class ITunesFile extends File {

    private final String location;

    public ITunesFile(String id, String name, RootFolder rootFolder, String length, String location) {
        super(id, name, rootFolder, length);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public boolean isITunes() {
        return true;
    }

}
