/*
 * Holds the values of a Matroska Segment Info element, filled by setFromProperties from the map
 * MkvFile parses. The timecode scale sets how many nanoseconds one file-time tick lasts and drives
 * MkvFile's conversions between seconds and ticks.
 */
package com.galnelor.air.video.common.mkv;

import com.galnelor.air.video.common.mkv.ebml.Item;

import java.util.Map;

public class MkvSegment {

  private byte[] segmentUID;
  private String segmentFileName;
  private byte[] prevUID;
  private String prevFileName;
  private byte[] nextUID;
  private String nextFileName;
  /**
   * At this default one tick is one millisecond; secondsToFileTime divides by this value, so it
   * must not be zero.
   */
  private long timecodeScale = 1000000; // the format's default
  /**
   * Left at 0.0 when the Info element has no Duration.
   */
  private double duration; // positive float
  private String title;
  private String muxingApp;
  private String writingApp;
  private Long dateUTC;

  public byte[] getSegmentUID() {
    return segmentUID;
  }

  public void setSegmentUID(byte[] segmentUID) {
    this.segmentUID = segmentUID;
  }

  public String getSegmentFileName() {
    return segmentFileName;
  }

  public void setSegmentFileName(String segmentFileName) {
    this.segmentFileName = segmentFileName;
  }

  public byte[] getPrevUID() {
    return prevUID;
  }

  public void setPrevUID(byte[] prevUID) {
    this.prevUID = prevUID;
  }

  public String getPrevFileName() {
    return prevFileName;
  }

  public void setPrevFileName(String prevFileName) {
    this.prevFileName = prevFileName;
  }

  public byte[] getNextUID() {
    return nextUID;
  }

  public void setNextUID(byte[] nextUID) {
    this.nextUID = nextUID;
  }

  public String getNextFileName() {
    return nextFileName;
  }

  public void setNextFileName(String nextFileName) {
    this.nextFileName = nextFileName;
  }

  public long getTimecodeScale() {
    return timecodeScale;
  }

  public void setTimecodeScale(long timecodeScale) {
    this.timecodeScale = timecodeScale;
  }

  public double getDuration() {
    return duration;
  }

  public void setDuration(double duration) {
    this.duration = duration;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getMuxingApp() {
    return muxingApp;
  }

  public void setMuxingApp(String muxingApp) {
    this.muxingApp = muxingApp;
  }

  public String getWritingApp() {
    return writingApp;
  }

  public void setWritingApp(String writingApp) {
    this.writingApp = writingApp;
  }

  public Long getDateUTC() {
    return dateUTC;
  }

  public void setDateUTC(Long dateUTC) {
    this.dateUTC = dateUTC;
  }

  /**
   * Copies Info values from a parsed property map. An absent key sets the matching field to null,
   * so a second call clears earlier values, while timecode scale and duration change only when
   * present and otherwise keep their defaults. Each value must have the Java type cast here, such
   * as Long for TIMECODE_SCALE and Double for DURATION, or a ClassCastException results.
   */
  public void setFromProperties(Map<Item, Object> properties) {
    setSegmentUID((byte[]) properties.get(MkvItem.SEGMENT_UID));
    setPrevUID((byte[]) properties.get(MkvItem.PREV_UID));
    setPrevFileName((String) properties.get(MkvItem.PREV_FILE_NAME));
    setNextUID((byte[]) properties.get(MkvItem.NEXT_UID));
    setNextFileName((String) properties.get(MkvItem.NEXT_FILE_NAME));
    if (properties.containsKey(MkvItem.TIMECODE_SCALE)) {
      setTimecodeScale((Long) properties.get(MkvItem.TIMECODE_SCALE));
    }
    if (properties.containsKey(MkvItem.DURATION)) {
      setDuration((Double) properties.get(MkvItem.DURATION));
    }
    setTitle((String) properties.get(MkvItem.TITLE));
    setMuxingApp((String) properties.get(MkvItem.MUXING_APP));
    setWritingApp((String) properties.get(MkvItem.WRITING_APP));
    setDateUTC((Long) properties.get(MkvItem.DATE_UTC));
  }
}
