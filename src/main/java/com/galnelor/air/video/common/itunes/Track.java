/*
 * Holds one library entry's fields, each set separately through its setter, and combines them in
 * buildSortName into a key for ordering tracks by text; sortName, album, show, season, episode id
 * and episode number have no getters.
 */
package com.galnelor.air.video.common.itunes;

/**
 * One video track of the iTunes library, filled by TrackParser.
 */
public class Track {

    private String name;
    private String sortName;
    private long id;
    private String persistentId;
    private String time;
    private String album;
    private String show;
    /**
     * Left at 0 when never set, so buildSortName then writes the season as "00" and the episode as
     * "000".
     */
    private int seasonNumber;
    private String episodeId;
    private int episodeNumber;
    private String location;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPersistentId() {
        return persistentId;
    }

    public void setPersistentId(String persistentId) {
        this.persistentId = persistentId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public void setSeasonNumber(int seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public void setEpisodeNumber(int episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The sort name, else the name. Episodes of a show sort by show, then season and episode
     * number (zero-padded), then that title, e.g. "Show 01 009 Pilot".
     */
    public String buildSortName() {
        // A set sortName is used even when empty; if both it and name are null, the title is
        // appended as the text "null".
        String title = sortName != null ? sortName : name;
        if (show != null) {
            // Season 1 and episode 9 give "01 009", so they sort before episode 10; these widths
            // are minimums, and season 123 prints all three digits.
            return show + " " + String.format("%02d %03d", seasonNumber, episodeNumber) + " " + title;
        }
        // Without a show, the season and episode numbers play no part.
        return title;
    }
}
