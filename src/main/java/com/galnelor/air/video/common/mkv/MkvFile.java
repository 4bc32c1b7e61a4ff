/*
 * Reads a Matroska file through one shared EbmlReader: readFile finds the EBML header and Segment,
 * builds an index of saved reader states for Info, Tracks and Cues (directly or through SeekHead
 * entries), then fills the segment info and the track list. Later calls use that index to seek:
 * searchCues and getStateForCluster find the cluster covering a file time, readClusterBlocks
 * passes each matching block's payload to a callback, and nextCluster steps to the following
 * cluster. All of these move the same reader, so readFile must run first, and the public lookups
 * other than nextCluster put the reader back where it was. Times are in file-time ticks, converted
 * to seconds with the segment's timecode scale.
 */
package com.galnelor.air.video.common.mkv;

import com.galnelor.air.video.common.mkv.ebml.EbmlItem;
import com.galnelor.air.video.common.mkv.ebml.EbmlReader;
import com.galnelor.air.video.common.mkv.ebml.Item;
import com.galnelor.air.video.common.mkv.ebml.VariableLengthInteger;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MkvFile implements Closeable {

  private final EbmlReader reader;
  /**
   * Filled by readFile and readSegment; the seek and block methods reset the reader to these
   * states, so they need readFile to have run.
   */
  private final Map<Item, EbmlReader.State> index = new HashMap<>(); // saved state points
  /**
   * Filled with one entry per TrackEntry by readTracks and returned as the same list by getTracks.
   */
  private final List<MkvTrack> tracks = new ArrayList<>();
  /**
   * Starts with default values; readSegmentInfo overwrites it from the Info element.
   */
  private final MkvSegment segment = new MkvSegment();

  public MkvFile(EbmlReader reader) {
    this.reader = reader;
  }

  public List<MkvTrack> getTracks() {
    return tracks;
  }

  /**
   * Linear scan returning the first track with the given number, or null if none matches, as is
   * always the case before readFile.
   */
  public MkvTrack getTrack(int number) {
    for (MkvTrack mkvTrack : getTracks()) {
      if (mkvTrack.getTrackNumber() == number) {
        return mkvTrack;
      }
    }
    return null;
  }

  public MkvSegment getSegment() {
    return segment;
  }

  /**
   * Must run before any other reading method, since it fills the index, segment and tracks they
   * use; throws InvalidMkvFileException when the EBML header, Segment, Info, Tracks or Cues cannot
   * be found.
   */
  public void readFile() throws IOException {
    // Parses the reader's current element for the EBML header and Segment; their saved states are
    // where the rest of reading starts.
    Map<Item, Object> rootIndex = reader.parseCurrentElementBody(EbmlItem.EBML, MkvItem.SEGMENT);
    EbmlReader.State ebmlState = (EbmlReader.State) rootIndex.get(EbmlItem.EBML);
    EbmlReader.State segmentState = (EbmlReader.State) rootIndex.get(MkvItem.SEGMENT);
    if (ebmlState == null || segmentState == null) {
      throw new InvalidMkvFileException();
    }
    index.put(EbmlItem.EBML, ebmlState);
    index.put(MkvItem.SEGMENT, segmentState);

    checkEbmlHeader();

    readSegment();
    readTracks();
  }

  private void checkEbmlHeader() {
  }

  /**
   * True only when Info, Tracks and Cues all have saved states, so readSegment rejects a file that
   * has no Cues element.
   */
  private boolean allImportantPartsFound() {
    if (index.containsKey(MkvItem.INFO) && index.containsKey(MkvItem.TRACKS) && index.containsKey(MkvItem.CUES)) {
      return true;
    }

    return false;
  }

  /**
   * Walks the SeekHead at the reader's current state. For each Seek entry with both an ID and a
   * position it jumps to the Segment position plus SeekPosition, reads that element's header and
   * records its state for Info, Tracks or Cues; a nested SeekHead is followed by recursion and its
   * results merged. Entries with other IDs, or lacking an ID or position, are ignored.
   */
  private Map<Item, EbmlReader.State> readIndex() throws IOException {
    Map<Item, EbmlReader.State> res = new HashMap<>();
    EbmlReader.State originalState = reader.getState();
    while (reader.anyElementLeftWithin(originalState)) {
      reader.readElement();
      if (MkvItem.SEEK.getIdentifier().equals(reader.getCurrentElement().getIdentifier())) {
        Map<Item, Object> seekItems = reader.parseCurrentElementBody(MkvItem.SEEK_ID, MkvItem.SEEK_POSITION);
        Long id = (Long) seekItems.get(MkvItem.SEEK_ID);
        Long position = (Long) seekItems.get(MkvItem.SEEK_POSITION);
        if (id != null && position != null) {
          // Saves the place inside the SeekHead so the walk can resume after the jump; the
          // popState below runs on every path through this branch.
          reader.pushState();
          // SeekID holds an element ID in encoded form, so it goes through fromEncoded like the
          // enum identifiers; an unknown ID yields null and is skipped.
          MkvItem item = MkvItem.itemForIdentifier(VariableLengthInteger.fromEncoded(id));
          if (item == MkvItem.INFO || item == MkvItem.TRACKS || item == MkvItem.CUES || item == MkvItem.SEEK_HEAD) {
            long segmentPositoon = index.get(MkvItem.SEGMENT).getPosition();
            reader.setPosition(position + segmentPositoon);
            reader.readElement();
            if (item == MkvItem.SEEK_HEAD) {
              res.putAll(readIndex());
            } else {
              res.put(item, reader.getState());
            }
          }
          reader.popState();
        }
      }
      reader.skipElementBody();
    }

    return res;
  }

  /**
   * Indexes the Segment's top-level elements. A first pass stops at the first Cluster; if Info,
   * Tracks or Cues are still missing, it follows the SeekHead when one was seen, or else parses
   * again with no stop list. Throws if any of the three is still absent, then reads Info. The raw
   * casts treat the parsed values as reader states.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void readSegment() throws IOException {
    reader.setState(index.get(MkvItem.SEGMENT));

    List<? extends Item> knownItems = Arrays.asList(MkvItem.SEEK_HEAD, MkvItem.INFO, MkvItem.TRACKS, MkvItem.CUES);
    List<? extends Item> stopItems = Arrays.asList(MkvItem.CLUSTER);

    Map<Item, Object> map = reader.parseCurrentElementBody(knownItems, stopItems);
    index.putAll((Map<? extends Item, ? extends EbmlReader.State>) (Map) map);

    if (!allImportantPartsFound()) {
      EbmlReader.State seek = index.get(MkvItem.SEEK_HEAD);
      if (seek != null) {
        reader.setState(seek);
        // This local map shadows the field, hence this.index on the next line.
        Map<Item, EbmlReader.State> index = readIndex();
        this.index.putAll(index);
      } else {
        map = reader.parseCurrentElementBody(knownItems, null);
        index.putAll((Map<? extends Item, ? extends EbmlReader.State>) (Map) map);
      }
    }

    if (!allImportantPartsFound()) {
      throw new InvalidMkvFileException();
    }

    readSegmentInfo();
  }

  private void readSegmentInfo() throws IOException {
    reader.setState(index.get(MkvItem.INFO));

    // Passing every MkvItem as known collects all Info children the enum names; MkvSegment picks
    // out the ones it stores.
    Map<Item, Object> map = reader.parseCurrentElementBody(Arrays.asList(MkvItem.values()), null);
    segment.setFromProperties(map);
  }

  /**
   * Turns each TrackEntry child of Tracks into an MkvTrack from its parsed properties and skips
   * other children; the loop is bounded by the saved Tracks state.
   */
  private void readTracks() throws IOException {
    reader.setState(index.get(MkvItem.TRACKS));

    while (reader.anyElementLeftWithin(index.get(MkvItem.TRACKS))) {
      reader.readElement();
      MkvItem item = MkvItem.itemForIdentifier(reader.getCurrentElement().getIdentifier());
      if (item == MkvItem.TRACK_ENTRY) {
        Map<Item, Object> found = reader.parseCurrentElementBody(MkvItem.values());

        MkvTrack track = new MkvTrack();
        track.setFromProperties(found);
        tracks.add(track);
      }

      reader.skipElementBody();
    }
  }

  /**
   * Receives one block: its track number, its absolute time in ticks (cluster timecode plus the
   * block's offset), the BlockDuration or null when the group has none, and the frame bytes after
   * the block header.
   */
  public static interface BlockCallback {

    void onBlockData(int number, long timecode, Long duration, byte[] data);
  }

  /**
   * One cue point: its time in ticks and, per track that gave a position, where the cluster
   * holding that time starts.
   */
  public static class PositionMarker {

    private long time; // in file time
    private List<Track> tracks;

    public long getTime() {
      return time;
    }

    public void setTime(long time) {
      this.time = time;
    }

    public void setTracks(List<Track> tracks) {
      this.tracks = tracks;
    }

    public List<Track> getTracks() {
      return tracks;
    }

    /**
     * clusterPosition is relative to the Segment position, which getStateForClusterIndexed adds
     * back; blockNumber stays null when the cue gives none.
     */
    public static class Track {

      private int trackNumber;
      private long clusterPosition;
      private Integer blockNumber;

      public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
      }

      public int getTrackNumber() {
        return trackNumber;
      }

      public long getClusterPosition() {
        return clusterPosition;
      }

      public void setClusterPosition(long clusterPosition) {
        this.clusterPosition = clusterPosition;
      }

      public Integer getBlockNumber() {
        return blockNumber;
      }

      public void setBlockNumber(Integer blockNumber) {
        this.blockNumber = blockNumber;
      }
    }

    /**
     * First entry for the track number, or null if the cue has no position for it.
     */
    public Track getTrack(int trackNumber) {
      for (Track track : tracks) {
        if (track.getTrackNumber() == trackNumber) {
          return track;
        }
      }
      return null;
    }
  }

  /**
   * Reads the CuePoint body at the reader's current state. A CueTrackPositions counts only with
   * both CueTrack and CueClusterPosition; CueBlockNumber is optional. Returns null when CueTime is
   * missing or no usable position was found, so a returned marker never has an empty track list.
   */
  private PositionMarker readPositionMarker() throws IOException {
    Long time = null;
    List<PositionMarker.Track> tracks = new ArrayList<>();
    EbmlReader.State current = reader.getState();
    while (reader.anyElementLeftWithin(current)) {
      reader.readElement();

      MkvItem element = MkvItem.itemForIdentifier(reader.getCurrentElement().getIdentifier());
      if (element == MkvItem.CUE_TIME) {
        time = reader.readUnsignedInteger();
      } else if (element == MkvItem.CUE_TRACK_POSITION) {
        Map<Item, Object> items = reader.parseCurrentElementBody(MkvItem.CUE_TRACK, MkvItem.CUE_CLUSTER_POSITION, MkvItem.CUE_BLOCK_NUMBER);
        if (items.containsKey(MkvItem.CUE_TRACK) && items.containsKey(MkvItem.CUE_CLUSTER_POSITION)) {
          PositionMarker.Track track = new PositionMarker.Track();
          track.setTrackNumber(((Long) items.get(MkvItem.CUE_TRACK)).intValue());
          track.setClusterPosition((Long) items.get(MkvItem.CUE_CLUSTER_POSITION));
          if (items.containsKey(MkvItem.CUE_BLOCK_NUMBER)) {
            track.setBlockNumber(((Long) items.get(MkvItem.CUE_BLOCK_NUMBER)).intValue());
          }
          tracks.add(track);
        }
        reader.skipElementBody();
      } else {
        reader.skipElementBody();
      }
    }

    if (time == null || tracks.isEmpty()) {
      return null;
    } else {
      PositionMarker res = new PositionMarker();
      res.setTime(time);
      res.setTracks(tracks);
      return res;
    }
  }

  /**
   * Scans Cues in order and returns the last cue point whose time is at or before the given time;
   * if the first usable cue is already later, that cue is returned, and null if there is none. For
   * cues at 0, 5000 and 10000 and time 7000, the 5000 cue is returned as soon as the 10000 cue is
   * read. Push and pop keep the caller's reader position.
   */
  public PositionMarker searchCues(long time) throws IOException {
    reader.pushState();

    reader.setState(index.get(MkvItem.CUES));
    PositionMarker last = null;
    while (reader.anyElementLeftWithin(index.get(MkvItem.CUES))) {
      reader.readElement();
      MkvItem element = MkvItem.itemForIdentifier(reader.getCurrentElement().getIdentifier());
      if (element == MkvItem.CUE_POINT) {
        PositionMarker marker = readPositionMarker();
        if (marker != null) {
          if (last != null && marker.getTime() > time) {
            reader.popState();
            return last;
          } else if (marker.getTime() > time) {
            reader.popState();
            return marker;
          } else {
            last = marker;
          }
        }
      } else {
        reader.skipElementBody();
      }
    }
    reader.popState();

    return last;
  }

  /**
   * Jumps to a cluster through the cue from searchCues. With a track list it takes the first
   * listed track the cue has a position for; with null it takes the cue's first position, which
   * exists because readPositionMarker never returns an empty marker. Returns null with no Cues
   * state, no cue or no matching track; on success the reader is left at the cluster header.
   */
  private EbmlReader.State getStateForClusterIndexed(long time, List<Integer> trackNumbers) throws IOException {
    if (index.get(MkvItem.CUES) != null) {
      PositionMarker marker = searchCues(time);
      PositionMarker.Track track = null;
      if (marker != null) {
        if (trackNumbers != null) {
          for (Integer i : trackNumbers) {
            track = marker.getTrack(i);
            if (track != null) {
              break;
            }
          }
        } else {
          // get cue for first track
          track = marker.getTracks().iterator().next();
        }

        if (track != null) {
          // Cue cluster positions count from the Segment position, the same base readIndex uses
          // for seek positions.
          reader.setPosition(track.getClusterPosition() + index.get(MkvItem.SEGMENT).getPosition());
          reader.readElement(); // read cluster header
          return reader.getState();
        }
      }
    }

    return null;
  }

  /**
   * Parses the current Cluster body for its timecode, stopping at the first BlockGroup or
   * SimpleBlock; null when no timecode comes before the first block.
   */
  private Long getClusterTimestamp() throws IOException {
    List<? extends MkvItem> known = Arrays.asList(MkvItem.CLUSTER_TIME_CODE);
    List<? extends MkvItem> stop = Arrays.asList(MkvItem.CLUSTER_BLOCK_GROUP, MkvItem.CLUSTER_SIMPLE_BLOCK);
    Map<Item, Object> res = reader.parseCurrentElementBody(known, stop);
    return (Long) res.get(MkvItem.CLUSTER_TIME_CODE);
  }

  /**
   * Reads the timecode of the cluster at the given state, restoring the reader's previous state
   * even when parsing throws.
   */
  public Long getClusterTimestamp(EbmlReader.State clusterState) throws IOException {
    EbmlReader.State old = reader.getState();
    try {
      reader.setState(clusterState);
      return getClusterTimestamp();
    } finally {
      reader.setState(old);
    }
  }

  /**
   * Tries the cues first; failing that, walks elements from the saved Cluster state and picks a
   * cluster by the same rule as searchCues: the last whose timecode is at or before the time, or
   * the first later one when none is earlier. Clusters without a timecode are passed over, and end
   * of file returns the last candidate or null.
   */
  private EbmlReader.State getStateForClusterInternal(long time, List<Integer> trackNumbers) throws IOException {
    EbmlReader.State lastState = getStateForClusterIndexed(time, trackNumbers);
    if (lastState != null) {
      return lastState;
    }

    // fallback: search all clusters
    reader.setState(index.get(MkvItem.CLUSTER));
    try {
      while (reader.getCurrentElement() != null) {
        if (MkvItem.CLUSTER.getIdentifier().equals(reader.getCurrentElement().getIdentifier())) {
          Long timestamp = getClusterTimestamp();
          if (timestamp != null) {
            // Clusters at 0, 4000 and 8000 with time 5000: the 0 and then 4000 states are kept,
            // and the 4000 state is returned on reading 8000.
            if (lastState != null && timestamp > time) {
              return lastState;
            } else if (timestamp > time) {
              return reader.getState();
            } else {
              lastState = reader.getState();
            }
          }
        }
        // Moves past the current element and reads the next header, visiting siblings in file
        // order; an EOFException from here ends the search.
        reader.skipElementBody();
        reader.readElement();
      }
    } catch (EOFException e) {
      // ignore, end of file reached
    }
    return lastState;
  }

  /**
   * Wraps getStateForClusterInternal and restores the reader afterwards; the caller gets a saved
   * state to pass to readClusterBlocks, getClusterTimestamp or nextCluster.
   */
  public EbmlReader.State getStateForCluster(long time, List<Integer> trackNumbers) throws IOException {
    EbmlReader.State old = reader.getState();
    try {
      return getStateForClusterInternal(time, trackNumbers);
    } finally {
      reader.setState(old);
    }
  }

  /**
   * Reads the track number of the first block in this block group, or null if it has none.
   */
  private VariableLengthInteger getBlockGroupTrack() throws IOException {
    // Push and pop leave the reader on the BlockGroup, so readClusterBlocksInternal can parse the
    // same group afterwards.
    reader.pushState();

    VariableLengthInteger res = null;
    EbmlReader.State blockGroup = reader.getState();
    while (reader.anyElementLeftWithin(blockGroup)) {
      reader.readElement();
      if (MkvItem.CLUSTER_BLOCK.getIdentifier().equals(reader.getCurrentElement().getIdentifier())) {
        // The Block payload begins with the track number as a variable-length integer; two bytes
        // are fetched to decode it.
        ByteBuffer buffer = reader.getBufferAccess().getByteBuffer(2);
        res = reader.getDecoder().decodeVariableLengthInteger(buffer);
        break;
      }
      reader.skipElementBody();
    }
    reader.popState();
    return res;
  }

  /**
   * Reads the cluster timecode, then for each BlockGroup whose Block belongs to a listed track
   * sends the payload, absolute time and duration to the callback; SimpleBlocks and other children
   * are skipped. trackNumbers must be non-null, and the cluster must have a timecode for the
   * unboxing into a long.
   */
  private void readClusterBlocksInternal(EbmlReader.State cluster, BlockCallback callback, List<Integer> trackNumbers) throws IOException {
    reader.setState(cluster);
    long timestamp = getClusterTimestamp();
    while (reader.anyElementLeftWithin(cluster)) {
      reader.readElement();
      if (MkvItem.CLUSTER_BLOCK_GROUP.getIdentifier().equals(reader.getCurrentElement().getIdentifier())) {
        VariableLengthInteger number = getBlockGroupTrack();
        if (number != null && trackNumbers.contains((int) number.getPlainValue())) {
          int trackNumberLength = number.getEncodedValueLength();
          Map<Item, Object> res = reader.parseCurrentElementBody(MkvItem.CLUSTER_BLOCK, MkvItem.CLUSTER_BLOCK_DURATION);
          // strip track number
          byte[] blockData = (byte[]) res.get(MkvItem.CLUSTER_BLOCK);
          // With a one-byte track number the frame data starts at byte 4; a missing Block, or one
          // shorter than the header, is rejected.
          int offset = trackNumberLength + 2 + 1; // track number + time code + flags
          if (blockData == null || blockData.length < offset) {
            throw new InvalidMkvFileException("Block too short");
          }
          byte[] data = copyOfRange(blockData, offset, blockData.length);
          // Java bytes are signed, so each byte is shifted into 0..255 before combining.
          int timeHigh = blockData[trackNumberLength];
          if (timeHigh < 0) {
            timeHigh = timeHigh + 256;
          }
          int timeLow = blockData[trackNumberLength + 1];
          if (timeLow < 0) {
            timeLow = timeLow + 256;
          }
          // Bytes 0xFF 0xFE give 65534, which the cast turns into -2, so the block time is two
          // ticks before the cluster timecode.
          int blockTime = (short) ((timeHigh << 8) + (timeLow << 0)); // signed 16-bit offset
          callback.onBlockData((int) number.getPlainValue(), timestamp + blockTime, (Long) res.get(MkvItem.CLUSTER_BLOCK_DURATION), data);
        }
      }
      reader.skipElementBody();
    }
  }

  /**
   * Copies the given range of the array; bytes past the end of the original are left zero.
   */
  private static byte[] copyOfRange(byte[] original, int from, int to) {
    // Called with to equal to the array length and from already checked to fit, so the whole tail
    // is copied: from 4 on a 10-byte block yields 6 bytes.
    int newLength = to - from;
    if (newLength < 0) {
      throw new IllegalArgumentException(from + " > " + to);
    }
    byte[] copy = new byte[newLength];
    System.arraycopy(original, from, copy, 0,
        Math.min(original.length - from, newLength));
    return copy;
  }

  /**
   * Runs readClusterBlocksInternal from the given cluster state and puts the reader back where it
   * was, even on error.
   */
  public void readClusterBlocks(EbmlReader.State cluster, BlockCallback callback, List<Integer> trackNumbers) throws IOException {
    EbmlReader.State currentState = reader.getState();
    try {
      readClusterBlocksInternal(cluster, callback, trackNumbers);
    } finally {
      reader.setState(currentState);
    }
  }

  /**
   * Skips the given cluster's body and reads following siblings until the next Cluster header,
   * returning its state; end of file gives null. The reader is left at the returned cluster, not
   * restored.
   */
  public EbmlReader.State nextCluster(EbmlReader.State cluster) throws IOException {
    try {
      reader.setState(cluster);
      reader.skipElementBody();
      reader.readElement();
      // skip elements until the next cluster or end of file
      while (!MkvItem.CLUSTER.getIdentifier().equals(reader.getCurrentElement().getIdentifier())) {
        reader.skipElementBody();
        reader.readElement();
      }

      return reader.getState();
    } catch (EOFException e) {
      return null;
    }
  }

  /**
   * Rounds to whole nanoseconds, then divides by the timecode scale with truncation: at scale
   * 1,000,000, 1.5 s gives 1,500,000,000 ns and 1500 ticks.
   */
  public long secondsToFileTime(double timeInSeconds) {
    long nanoseconds = Math.round(timeInSeconds * 1000000000);
    return nanoseconds / segment.getTimecodeScale();
  }

  /**
   * Inverse of secondsToFileTime up to its truncation: 1500 ticks at scale 1,000,000 is
   * 1,500,000,000 ns, or 1.5 s.
   */
  public double fileTimeToSeconds(long fileTime) {
    long nanoseconds = fileTime * segment.getTimecodeScale();
    return (double) nanoseconds / 1000000000;
  }

  @Override
  public void close() throws IOException {
    reader.close();
  }
}
