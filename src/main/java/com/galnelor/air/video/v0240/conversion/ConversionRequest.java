package com.galnelor.air.video.v0240.conversion;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.ff.FFQualitySettings;
import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.ff.SimpleQualitySettings;
import com.galnelor.air.video.common.ff.live2.QualitySettings;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.air.video.v0200.snapshot.VideoFrameProperties;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a 2.4 client sends to start a live playback. The server only reads it; its
 * fields are marked so that a client can write it as well.
 */
@Serializable(name = "air.video.ConversionRequest", deserializeVersions = 240)
public class ConversionRequest extends VideoFrameProperties implements FFConversionRequest {

    private static final long serialVersionUID = 1L;

    @Serialized
    private String itemId;

    @Serialized
    private float offset;

    @Serialized
    private float quality;

    @Serialized
    private int videoStream;

    @Serialized
    private int audioStream;

    @Serialized
    private Integer audioRate;

    @Serialized
    private Double frameRate;

    @Serialized
    private float audioBoost;

    /**
     * The chosen subtitle; null lets the server pick one.
     */
    @Serialized
    private SubtitleInfo subtitle;

    /**
     * QualitySettings names ("64a" .. "5120") the client may be offered: allowedBitrates away from
     * home, allowedBitratesLocal on the local network.
     */
    @Serialized
    private Set<String> allowedBitrates;

    @Serialized
    private Set<String> allowedBitratesLocal;

    /**
     * Client switches such as "clientVersion", "h264Passthrough" and "suppressBitrateFix". Not
     * marked, as the wire format has no map; the reader sets it through setMetaData.
     */
    private Map<String, String> metaData = new HashMap<String, String>();

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public float getQuality() {
        return quality;
    }

    public void setQuality(float quality) {
        this.quality = quality;
    }

    /**
     * Live playback replaces these settings with the QualitySettings of each bitrate.
     */
    public FFQualitySettings getQualitySettings() {
        return new SimpleQualitySettings(getQuality());
    }

    public int getVideoStream() {
        return videoStream;
    }

    public void setVideoStream(int videoStream) {
        this.videoStream = videoStream;
    }

    public int getAudioStream() {
        return audioStream;
    }

    public void setAudioStream(int audioStream) {
        this.audioStream = audioStream;
    }

    public Integer getAudioRate() {
        return audioRate;
    }

    public void setAudioRate(Integer audioRate) {
        this.audioRate = audioRate;
    }

    public Double getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(Double frameRate) {
        this.frameRate = frameRate;
    }

    public float getAudioBoost() {
        return audioBoost;
    }

    public void setAudioBoost(float audioBoost) {
        this.audioBoost = audioBoost;
    }

    public void setSubtitle(SubtitleInfo subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * The chosen subtitle as the loaders know it, or null for the automatic choice. loaderData
     * goes back as it came, except that a number of another kind becomes the Integer the MKV
     * loader casts it to.
     */
    public SubtitleLoader.SubtitleInfo getSubtitle() {
        if (subtitle == null) {
            return null;
        }
        Object loaderData = subtitle.getLoaderData();
        if (loaderData instanceof Number && !(loaderData instanceof Integer)) {
            loaderData = Integer.valueOf(((Number) loaderData).intValue());
        }
        return new SubtitleLoader.SubtitleInfo(subtitle.getLoaderId(), subtitle.getPath(), loaderData,
                subtitle.getLanguage());
    }

    public DeviceType getDeviceType() {
        return DeviceType.iPhone;
    }

    /**
     * Never null, as the argument builder reads it unchecked.
     */
    public Map<String, String> getMetaData() {
        if (metaData == null) {
            return new HashMap<String, String>();
        }
        return metaData;
    }

    public void setMetaData(Map<String, String> metaData) {
        this.metaData = metaData;
    }

    public void setAllowedBitrates(Set<String> allowedBitrates) {
        this.allowedBitrates = allowedBitrates;
    }

    public void setAllowedBitratesLocal(Set<String> allowedBitratesLocal) {
        this.allowedBitratesLocal = allowedBitratesLocal;
    }

    /**
     * The set for the client's network; when the client sent only the other set, that one, and
     * with neither every bitrate is allowed.
     */
    public Set<String> getAllowedBitrates(boolean remote) {
        Set<String> rates = remote ? allowedBitrates : allowedBitratesLocal;
        if (rates == null) {
            rates = remote ? allowedBitratesLocal : allowedBitrates;
        }
        if (rates == null) {
            rates = new LinkedHashSet<String>();
            for (QualitySettings s : QualitySettings.getSettings()) {
                rates.add(s.getName());
            }
        }
        return rates;
    }

    /**
     * Adjusts this request in place for the file at path, using the cached snapshot or else parsing
     * the file: the audio rate becomes the stream's (at least 22050), a missing audio stream
     * becomes -1, and frame rates above 30 become 25. Without a snapshot nothing changes.
     */
    public void fixRates(String path) {
        FFVideoSnapshot s = Registry.get().getThumbnailCache().get(path);
        if (s == null) {
            s = Registry.get().getThumbnailParser().parseThumbnail(path, true);
        }
        if (s == null) {
            return;
        }
        if (getAudioStream() != -1) {
            FFVideoSnapshot.AudioStream stream = s.getAudioStream(getAudioStream());
            if (stream == null) {
                audioStream = -1;
            } else if (stream.getRate() < 22050) {
                setAudioRate(22050);
            } else {
                setAudioRate(stream.getRate());
            }
        }
        Double rate = s.getVideoStream().getFrameRate();
        if (rate != null && rate.doubleValue() > 30) {
            rate = 25D;
        }
        setFrameRate(rate);
    }

}
