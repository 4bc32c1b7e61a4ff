/*
 * Lists the Matroska element IDs the reader knows, each with the value type used when parsing it.
 * Each ID is passed through VariableLengthInteger.fromEncoded so it compares directly with
 * identifiers read from the file, and itemForIdentifier maps a read identifier back to its
 * constant for MkvFile's dispatch.
 */
package com.galnelor.air.video.common.mkv;

import com.galnelor.air.video.common.mkv.ebml.Item;
import com.galnelor.air.video.common.mkv.ebml.VariableLengthInteger;

public enum MkvItem implements Item {

  SEGMENT(408125543, Type.CONTAINER),
  SEEK_HEAD(290298740, Type.CONTAINER),
  SEEK(19899, Type.CONTAINER),
  SEEK_ID(21419, Type.UINT),
  SEEK_POSITION(21420, Type.UINT),
  INFO(357149030, Type.CONTAINER),
  SEGMENT_UID(29604, Type.BINARY),
  SEGMENT_FILE_NAME(29572, Type.UNICODE),
  PREV_UID(3979555, Type.BINARY),
  PREV_FILE_NAME(3965867, Type.UNICODE),
  NEXT_UID(4110627, Type.BINARY),
  NEXT_FILE_NAME(4096955, Type.UNICODE),
  TIMECODE_SCALE(2807729, Type.UINT),
  DURATION(17545, Type.FLOAT),
  TITLE(31657, Type.UNICODE),
  MUXING_APP(19840, Type.UNICODE),
  WRITING_APP(22337, Type.UNICODE),
  DATE_UTC(17505, Type.DATE),
  TRACKS(374648427, Type.CONTAINER),
  TRACK_ENTRY(174, Type.CONTAINER),
  TRACK_NUMBER(215, Type.UINT),
  TRACK_UID(29637, Type.UINT),
  TRACK_TYPE(131, Type.UINT),
  FLAG_ENABLED(185, Type.BOOLEAN),
  FLAG_DEFAULT(136, Type.BOOLEAN),
  FLAG_FORCED(21930, Type.BOOLEAN),
  FLAG_LACING(156, Type.BOOLEAN),
  MIN_CACHE(28135, Type.UINT),
  MAX_CACHE(28152, Type.UINT),
  DEFAULT_DURATION(2352003, Type.UINT),
  TRACK_TIMECODE_SCALE(2306383, Type.FLOAT),
  NAME(21358, Type.UNICODE),
  LANGUAGE(2274716, Type.ASCII),
  CODEC_ID(134, Type.ASCII),
  CODEC_PRIVATE(25506, Type.BINARY),
  CODEC_NAME(2459272, Type.UNICODE),
  TRACK_OFFSET(21375, Type.SINT),
  ATTACHMENT_LINK(29766, Type.UINT),
  CUES(475249515, Type.CONTAINER),
  CUE_POINT(187, Type.CONTAINER),
  CUE_TIME(179, Type.UINT),
  CUE_TRACK_POSITION(183, Type.CONTAINER),
  CUE_TRACK(247, Type.UINT),
  CUE_CLUSTER_POSITION(241, Type.UINT),
  CUE_BLOCK_NUMBER(21368, Type.UINT),
  CLUSTER(524531317, Type.CONTAINER),
  CLUSTER_TIME_CODE(231, Type.UINT),
  CLUSTER_BLOCK_GROUP(160, Type.CONTAINER),
  CLUSTER_BLOCK(161, Type.BINARY),
  CLUSTER_SIMPLE_BLOCK(163, Type.BINARY),
  CLUSTER_BLOCK_DURATION(155, Type.UINT);

  private final VariableLengthInteger identifier;
  private final Type type;

  /**
   * Converted once per constant at class initialisation; SeekID values read in readIndex go
   * through the same fromEncoded call.
   */
  private MkvItem(long id, Type type) {
    this.identifier = VariableLengthInteger.fromEncoded(id);
    this.type = type;
  }

  /**
   * Linear scan over all constants; an identifier not listed gives null, which MkvFile's
   * comparisons treat as an element to skip.
   */
  public static MkvItem itemForIdentifier(VariableLengthInteger identifier) {
    for (MkvItem item : values()) {
      if (item.getIdentifier().equals(identifier)) {
        return item;
      }
    }
    return null;
  }

  @Override
  public VariableLengthInteger getIdentifier() {
    return identifier;
  }

  @Override
  public Type getType() {
    return type;
  }
}
