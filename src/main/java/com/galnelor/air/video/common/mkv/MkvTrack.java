/*
 * Holds the settings of one Matroska track as plain fields with getters and setters, filled in one
 * pass by setFromProperties from a map of parsed items keyed by MkvItem constants. Values that
 * have a non-null default (number, UID, type, the four flags and minCache) are only overwritten
 * when their key is present. The nullable boxed fields are assigned straight from the map, so null
 * in them means the item was absent in the last map applied.
 */
package com.galnelor.air.video.common.mkv;

import com.galnelor.air.video.common.mkv.ebml.Item;

import java.util.Map;

public class MkvTrack {
    // values for track type
    public static final int TYPE_VIDEO = 0x01;
    public static final int TYPE_AUDIO = 0x02;
    public static final int TYPE_COMPLEX = 0x03;
    public static final int TYPE_LOGO = 0x10;
    public static final int TYPE_SUBTITLE = 0x11;
    public static final int TYPE_BUTTON = 0x12;
    public static final int TYPE_CONTROL = 0x20;

    private long trackNumber;
    private long trackUID;
    private long trackType;
    /**
     * Enabled and default start as true and forced and lacing as false, and they keep these values
     * when the map lacks their item.
     */
    private boolean flagEnabled = true;
    private boolean flagDefault = true;
    private boolean flagForced = false;
    private boolean flagLacing = false;
    private long minCache = 0;
    /**
     * Boxed fields from here on carry no default: null means the item was not found.
     */
    private Long maxCache;
    private Long defaultDuration;
    private Double trackTimecodeScale;

    private String name;
    private String language;
    private String codecId;
    /**
     * Stored and returned as the same array reference, so changes by a caller to the array are
     * seen by this track.
     */
    private byte[] codecPrivate;
    private String codecName;

    private Long trackOffset;
    private Long attachmentLink;

    public long getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(long trackNumber) {
        this.trackNumber = trackNumber;
    }

    public long getTrackUID() {
        return trackUID;
    }

    public void setTrackUID(long trackUID) {
        this.trackUID = trackUID;
    }

    public long getTrackType() {
        return trackType;
    }

    public void setTrackType(long trackType) {
        this.trackType = trackType;
    }

    public boolean isFlagEnabled() {
        return flagEnabled;
    }

    public void setFlagEnabled(boolean flagEnabled) {
        this.flagEnabled = flagEnabled;
    }

    public boolean isFlagDefault() {
        return flagDefault;
    }

    public void setFlagDefault(boolean flagDefault) {
        this.flagDefault = flagDefault;
    }

    public boolean isFlagForced() {
        return flagForced;
    }

    public void setFlagForced(boolean flagForced) {
        this.flagForced = flagForced;
    }

    public boolean isFlagLacing() {
        return flagLacing;
    }

    public void setFlagLacing(boolean flagLacing) {
        this.flagLacing = flagLacing;
    }

    public long getMinCache() {
        return minCache;
    }

    public void setMinCache(long minCache) {
        this.minCache = minCache;
    }

    public Long getMaxCache() {
        return maxCache;
    }

    public void setMaxCache(Long maxCache) {
        this.maxCache = maxCache;
    }

    public Long getDefaultDuration() {
        return defaultDuration;
    }

    public void setDefaultDuration(Long defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public Double getTrackTimecodeScale() {
        return trackTimecodeScale;
    }

    public void setTrackTimecodeScale(Double trackTimecodeScale) {
        this.trackTimecodeScale = trackTimecodeScale;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCodecId() {
        return codecId;
    }

    public void setCodecId(String codecId) {
        this.codecId = codecId;
    }

    public byte[] getCodecPrivate() {
        return codecPrivate;
    }

    public void setCodecPrivate(byte[] codecPrivate) {
        this.codecPrivate = codecPrivate;
    }

    public String getCodecName() {
        return codecName;
    }

    public void setCodecName(String codecName) {
        this.codecName = codecName;
    }

    public Long getTrackOffset() {
        return trackOffset;
    }

    public void setTrackOffset(Long trackOffset) {
        this.trackOffset = trackOffset;
    }

    public Long getAttachmentLink() {
        return attachmentLink;
    }

    public void setAttachmentLink(Long attachmentLink) {
        this.attachmentLink = attachmentLink;
    }

    /**
     * Each value is cast to the Java type its item is expected to decode to, so a value of another
     * type raises ClassCastException. For the guarded keys, a key that maps to null makes unboxing
     * throw NullPointerException.
     */
    public void setFromProperties(Map<Item, Object> properties) {
        if (properties.containsKey(MkvItem.TRACK_NUMBER)) {
            setTrackNumber((Long) properties.get(MkvItem.TRACK_NUMBER));
        }
        if (properties.containsKey(MkvItem.TRACK_UID)) {
            setTrackUID((Long) properties.get(MkvItem.TRACK_UID));
        }
        if (properties.containsKey(MkvItem.TRACK_TYPE)) {
            setTrackType((Long) properties.get(MkvItem.TRACK_TYPE));
        }
        if (properties.containsKey(MkvItem.FLAG_ENABLED)) {
            setFlagEnabled((Boolean) properties.get(MkvItem.FLAG_ENABLED));
        }
        if (properties.containsKey(MkvItem.FLAG_DEFAULT)) {
            setFlagDefault((Boolean) properties.get(MkvItem.FLAG_DEFAULT));
        }
        if (properties.containsKey(MkvItem.FLAG_FORCED)) {
            setFlagForced((Boolean) properties.get(MkvItem.FLAG_FORCED));
        }
        if (properties.containsKey(MkvItem.FLAG_LACING)) {
            setFlagLacing((Boolean) properties.get(MkvItem.FLAG_LACING));
        }
        if (properties.containsKey(MkvItem.MIN_CACHE)) {
            setMinCache((Long) properties.get(MkvItem.MIN_CACHE));
        }

        // Unguarded: an absent key yields null. Applying a second map that lacks, say, NAME clears
        // a name set by an earlier call instead of keeping it.
        setMaxCache((Long) properties.get(MkvItem.MAX_CACHE));
        setDefaultDuration((Long) properties.get(MkvItem.DEFAULT_DURATION));
        setTrackTimecodeScale((Double) properties.get(MkvItem.TRACK_TIMECODE_SCALE));
        setName((String) properties.get(MkvItem.NAME));
        setLanguage((String) properties.get(MkvItem.LANGUAGE));
        setCodecId((String) properties.get(MkvItem.CODEC_ID));
        setCodecPrivate((byte[]) properties.get(MkvItem.CODEC_PRIVATE));
        setCodecName((String) properties.get(MkvItem.CODEC_NAME));
        setTrackOffset((Long) properties.get(MkvItem.TRACK_OFFSET));
        setAttachmentLink((Long) properties.get(MkvItem.ATTACHMENT_LINK));
    }
}
