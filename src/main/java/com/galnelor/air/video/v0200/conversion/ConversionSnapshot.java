/*
 * Immutable, serializable picture of the conversion queue at one moment: the item being converted,
 * if any, with its progress, plus the ordered list of waiting items. The public constructor reads
 * the queue's current and queued items and copies them into the nested value classes, so later
 * queue changes do not appear in an existing snapshot. Each class also offers export, which builds
 * nested maps and lists with fixed string keys, separate from the annotation-based serialization.
 */
package com.galnelor.air.video.v0200.conversion;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.conversion.ConversionInfo;
import com.galnelor.air.video.common.conversion.ConversionQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Serializable(name="air.video.ConversionSnapshot", version = 200)
public class ConversionSnapshot {

  /**
   * Null when the queue has no current item; export then omits the key.
   */
  @Serialized
  private final ConvertedItem convertedItem;

  @Serializable(name="air.video.ConversionQueueItem", version = 200)
  public static class ConversionQueueItem {
    
    private final String id;
    
    private final String in;

    private final String out;
    
    private final boolean addToITunes;
    
    private final String addToITunesPlaylist;

    protected ConversionQueueItem (String id, String in, String out, boolean addToITunes, String addToITunesPlaylist) {
      this.id = id;
      this.in = in;
      this.out = out;
      this.addToITunes = addToITunes;
      this.addToITunesPlaylist = addToITunesPlaylist;
    }
    
    public String getId() {
      return id;
    }
    
    public String getIn() {
      return in;
    }
    
    /**
     * Only name and itemId are serialized for a queue item. The in, out and iTunes fields are
     * reachable only through the getters and export.
     */
    @Serialized
    public String getName() {
      return new File(in).getName();
    }
    
    @Serialized
    public String getItemId() {
      return getId();
    }
    
    public String getOut() {
      return out;
    }
    
    public boolean isAddToITunes () {
      return addToITunes;
    }
    
    public String getAddToITunesPlaylist () {
      return addToITunesPlaylist;
    }
    
    public Object export() {
      Map<String,Object> map = new HashMap<String, Object>();
      map.put("id", getId());
      map.put("in", getIn());
      map.put("out", getOut());
      // Cuts after the last platform separator rather than parsing with File. For example,
      // /videos/a.avi gives a.avi, and a path with no separator gives the whole string because
      // lastIndexOf returns -1.
      map.put("name", getIn().substring(getIn().lastIndexOf(File.separatorChar) + 1));
      map.put("addToITunes", isAddToITunes());
      map.put("addToITunesPlaylist", getAddToITunesPlaylist());
      return map;
    }

  }

  @Serializable(name="air.video.ConversionState", version = 128)
  public static class ConversionState {
    
    @Serialized
    private final float percentDone;
    
    @Serialized
    private final Integer eta;
    
    @Serialized
    private final boolean paused;
    
    public float getPercentDone() {
      return percentDone;
    }
    
    public Integer getEta() {
      return eta;
    }
    
    public boolean isPaused() {
      return paused;
    }
    
    protected ConversionState(float percentDone, Integer eta, boolean paused) {
      // Arrives as a fraction and is stored as a percent, so 0.42 becomes 42.0. The getter and
      // export both return the scaled value.
      this.percentDone = percentDone * 100;
      this.eta = eta;
      this.paused = paused;
    }
    
    public Object export() {
      Map<String, Object> res = new HashMap<String, Object>();
      res.put("percentDone", getPercentDone());
      res.put("eta", getEta());
      res.put("paused", isPaused());
      return res;
    }
    
  }
  
  @Serializable(name="air.video.ConvertedItem", version = 128)
  public static class ConvertedItem {
    
    @Serialized
    private final ConversionSnapshot.ConversionQueueItem item; 

    @Serialized
    private final ConversionSnapshot.ConversionState conversionState; 

    protected ConvertedItem(ConversionSnapshot.ConversionQueueItem item, ConversionSnapshot.ConversionState conversionState) {
      this.item = item;
      this.conversionState = conversionState;
    }

    public ConversionSnapshot.ConversionQueueItem getItem() {
      return item;
    }
    
    public ConversionSnapshot.ConversionState getConversionState() {
      return conversionState;
    }
    
    /**
     * Both parts are always set when built by convertedItem below, so export can call through them
     * without null checks.
     */
    public Object export() {
      Map<String, Object> res = new HashMap<String, Object>();
      res.put("item", getItem().export());
      res.put("conversionState", getConversionState().export());
      return res;
    }

  }

  @Serialized
  private final List<ConversionSnapshot.ConversionQueueItem> queue;

  /**
   * convertedItem may be null; queue may be empty but must not be null.
   */
  protected ConversionSnapshot(ConvertedItem convertedItem, List<ConversionQueueItem> queue) {
    this.convertedItem = convertedItem;
    if (queue == null) {
      throw new IllegalArgumentException("Argument 'queue' may not be null.");
    }
    // A defensive unmodifiable copy: callers of getQueue cannot alter it, and later changes to the
    // source list do not leak in.
    this.queue = Collections.unmodifiableList(new ArrayList<ConversionSnapshot.ConversionQueueItem>(queue));
  }
  
  private static ConversionSnapshot.ConversionQueueItem queueItem(ConversionQueue.QueueItem item) {
    ConversionInfo info = item.getConversionInfo();
    return new ConversionQueueItem(item.getId(), info.getInputPath(), info.getOutputPath(), item.isAddToITunes(), item.getAddToITunesPlaylist());
  }
  
  /**
   * Keeps the queue's order, one entry per queued item.
   */
  private static List<ConversionSnapshot.ConversionQueueItem> queue(List<ConversionQueue.QueueItem> queue) {
    List<ConversionSnapshot.ConversionQueueItem> res = new ArrayList<ConversionSnapshot.ConversionQueueItem>(queue.size());
    for (ConversionQueue.QueueItem item : queue) {
      res.add(queueItem(item));
    }
    return res;
  }

  private static ConversionSnapshot.ConvertedItem convertedItem(ConversionQueue.QueueItem item) {
    if (item == null) {
      // no active conversion
      return null;
    }
    ConversionInfo info = item.getConversionInfo();
    // Progress, ETA and the pause flag are read once here; the percent scaling happens in
    // ConversionState.
    ConversionState state = new ConversionState(info.getPercentDone(), info.getEta(), info.isPaused());
    return new ConvertedItem(queueItem(item), state);
  }
  
  /**
   * Used by ConversionService after every queue action to report the resulting state.
   */
  public ConversionSnapshot(ConversionQueue conversion) {
    this(convertedItem(conversion.getCurrentItem()), queue(conversion.getQueuedItems()));
  }

  public ConversionSnapshot.ConvertedItem getConvertedItem() {
    return convertedItem;
  }
  
  public List<ConversionSnapshot.ConversionQueueItem> getQueue() {
    return queue;
  }

  /**
   * The local list shadows the field, so this.queue is the source. The key "queue" is always
   * present, possibly empty, while "convertedItem" appears only during an active conversion.
   */
  public Object export() {
    Map<String, Object> res = new HashMap<String, Object>();
    if (convertedItem != null) {
      res.put("convertedItem", convertedItem.export());
    }
    List<Object> queue = new ArrayList<Object>(this.queue.size());
    for(ConversionQueueItem o : this.queue) {
      queue.add(o.export());
    }
    res.put("queue", queue);
    return res;
  }

}
