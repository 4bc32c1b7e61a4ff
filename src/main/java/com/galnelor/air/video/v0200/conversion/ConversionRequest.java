/*
 * Carries a client's settings for converting one item: item id, start offset, quality, and chosen
 * video and audio stream indexes, plus audio rate and frame rate derived from the file. These
 * reach the ff conversion code through FFConversionRequest. fixRates must run before the request
 * is handed to a conversion, since it fills the derived rates from the file's snapshot;
 * ConversionService.convertItem does this right before building the conversion. Subtitle, audio
 * boost, device type and metadata are fixed answers rather than fields.
 */
package com.galnelor.air.video.v0200.conversion;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.ff.FFQualitySettings;
import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.ff.SimpleQualitySettings;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.air.video.v0200.snapshot.VideoFrameProperties;

import java.util.Collections;
import java.util.Map;

@Serializable(name="air.video.ConversionRequest", deserializeVersions = 200)
public class ConversionRequest extends VideoFrameProperties
    implements FFConversionRequest {
  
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
  
  /**
   * Stays null until fixRates finds an audio stream for the chosen index.
   */
  @Serialized
  private Integer audioRate;
  
  /**
   * Null when fixRates finds no snapshot or the video stream reports no rate.
   */
  @Serialized
  private Double frameRate;

  public String getItemId () {
    return itemId;
  }
  
  public void setItemId (String itemId) {
    this.itemId = itemId;
  }
  
  public float getOffset () {
    return offset;
  }
  
  public void setOffset (float offset) {
    this.offset = offset;
  }
  
  public float getQuality () {
    return quality;
  }
  
  public void setQuality (float conversionQuality) {
    this.quality = conversionQuality;
  }
  
  @Override
  public FFQualitySettings getQualitySettings() {
    // Builds a new settings object from the raw quality float on every call; nothing is cached.
    return new SimpleQualitySettings(getQuality());
  }
  
  public void setVideoStream (int videoStream) {
    this.videoStream = videoStream;
  }
  
  public int getVideoStream () {
    return videoStream;
  }
  
  @Override
  public int getAudioStream () {
    return audioStream;
  }
  
  public void setAudioStream (int audioStream) {
    this.audioStream = audioStream;
  }
  
  public Integer getAudioRate () {
    return audioRate;
  }
  
  public void setAudioRate (Integer audioRate) {
    this.audioRate = audioRate;
  }
  
  /**
   * Adjusts this request in place for the file at path, using the cached snapshot or else parsing
   * the file. An audio index of -1 means no audio and is left alone. Without a snapshot nothing
   * changes.
   */
  public void fixRates (String path) {
    FFVideoSnapshot s = Registry.get().getThumbnailCache().get(path);
    if (s == null) {
      s = Registry.get().getThumbnailParser().parseThumbnail(path, true);
    }
    if (s == null) {
      return;
    }
    if (getAudioStream() != -1) {
      FFVideoSnapshot.AudioStream stream = s.getAudioStream(getAudioStream());
      // make sure audio rate is at least 22050, otherwise use the stream's rate
      if (stream != null && stream.getRate() < 22050) {
        // Worked example: a 16000 Hz stream is raised to 22050, while a 44100 Hz stream keeps
        // 44100.
        setAudioRate(22050);
      } else if (stream != null) {
        setAudioRate(stream.getRate());
      } else if (stream == null) {
        // no audio stream
        audioStream = -1;
      }
    }
    // frame rates above 30fps are lowered to 25fps
    Double rate = s.getVideoStream().getFrameRate();
    if (rate != null && rate.doubleValue() > 30) {
      rate = 25D;
    }
    setFrameRate(rate);
  }
  
  public void setFrameRate (Double frameRate) {
    this.frameRate = frameRate;
  }
  
  public Double getFrameRate () {
    return frameRate;
  }
  
  @Override
  public SubtitleLoader.SubtitleInfo getSubtitle() {
    // Always null, so this request carries no subtitle choice.
    return null;
  }

  @Override
  public float getAudioBoost() {
    return 0;
  }

  @Override
  public DeviceType getDeviceType() {
    // Always iPhone, whatever the client sent.
    return DeviceType.iPhone;
  }

  @Override
  public Map<String, String> getMetaData() {
    return Collections.emptyMap();
  }

}
