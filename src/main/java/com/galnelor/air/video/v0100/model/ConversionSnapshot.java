/*
 * Takes a fixed copy of a ConversionQueue's state at construction. The current item, if any,
 * becomes a ConvertedItem carrying its progress, and each queued item becomes a
 * ConversionQueueItem holding its id, paths and iTunes options. All nested classes hold only final
 * fields, and the queue is copied into an unmodifiable list, so later changes to the live queue do
 * not show here. Each level also has an export method that builds nested HashMaps and lists from
 * the same data.
 */
package com.galnelor.air.video.v0100.model;

import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.conversion.ConversionInfo;
import com.galnelor.air.video.common.conversion.ConversionQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversionSnapshot {

    public static class ConversionQueueItem {

        private final String id, in, out;
        private final boolean addToITunes;
        private final String addToITunesPlaylist;

        protected ConversionQueueItem(String id, String in, String out, boolean addToITunes, String addToITunesPlaylist) {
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

        @Serialized
        public String getName() {
            return new java.io.File(in).getName();
        }

        @Serialized
        public String getItemId() {
            return getId();
        }

        public String getOut() {
            return out;
        }

        public boolean isAddToITunes() {
            return addToITunes;
        }

        public String getAddToITunesPlaylist() {
            return addToITunesPlaylist;
        }

        public Object export() {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", getId());
            map.put("in", getIn());
            map.put("out", getOut());
            // With no separator in the path, lastIndexOf gives -1, so the substring starts at 0
            // and the whole path becomes the name; for "/videos/a.avi" with '/' as separator it
            // yields "a.avi".
            map.put("name", getIn().substring(getIn().lastIndexOf(java.io.File.separatorChar) + 1));
            map.put("addToITunes", isAddToITunes());
            map.put("addToITunesPlaylist", getAddToITunesPlaylist());
            return map;
        }

    }

    public static class ConversionState {

        @Serialized
        private final float percentDone;
        /**
         * Boxed, so a null from ConversionInfo.getEta passes through and is exported as a null map
         * value.
         */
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
            // The value passed in is multiplied by 100 here, so 0.25 is stored and exported as
            // 25.0, and getPercentDone returns the scaled number.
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

    public static class ConvertedItem {

        @Serialized
        private final ConversionQueueItem item;
        @Serialized
        private final ConversionState conversionState;

        protected ConvertedItem(ConversionQueueItem item, ConversionState conversionState) {
            this.item = item;
            this.conversionState = conversionState;
        }

        public ConversionQueueItem getItem() {
            return item;
        }

        public ConversionState getConversionState() {
            return conversionState;
        }

        public Object export() {
            Map<String, Object> res = new HashMap<String, Object>();
            res.put("item", getItem().export());
            res.put("conversionState", getConversionState().export());
            return res;
        }
    }

    @Serialized
    private final ConvertedItem convertedItem;

    @Serialized
    private final List<ConversionQueueItem> queue;

    /**
     * convertedItem is null when the queue had no current item; only queue is checked for null.
     */
    protected ConversionSnapshot(ConvertedItem convertedItem, List<ConversionQueueItem> queue) {
        this.convertedItem = convertedItem;
        if (queue == null) {
            throw new IllegalArgumentException("Argument 'queue' may not be null.");
        }
        // Copying before wrapping means later changes to the caller's list cannot reach this
        // snapshot.
        this.queue = Collections.unmodifiableList(new ArrayList<ConversionQueueItem>(queue));
    }

    /**
     * Reads the id and iTunes options from the queue item and both paths from its ConversionInfo;
     * queue() and convertedItem() both use it, so entries are built the same way.
     */
    private static ConversionQueueItem queueItem(ConversionQueue.QueueItem item) {
        ConversionInfo info = item.getConversionInfo();
        return new ConversionQueueItem(item.getId(), info.getInputPath(), info.getOutputPath(),
                item.isAddToITunes(), item.getAddToITunesPlaylist());
    }

    private static List<ConversionQueueItem> queue(List<ConversionQueue.QueueItem> queue) {
        List<ConversionQueueItem> res = new ArrayList<ConversionQueueItem>(queue.size());
        for (ConversionQueue.QueueItem item : queue) {
            res.add(queueItem(item));
        }
        return res;
    }

    /**
     * A null current item yields a null ConvertedItem, which export then leaves out.
     */
    private static ConvertedItem convertedItem(ConversionQueue.QueueItem item) {
        if (item == null) {
            return null;
        }
        ConversionInfo info = item.getConversionInfo();
        ConversionState state = new ConversionState(info.getPercentDone(), info.getEta(), info.isPaused());
        return new ConvertedItem(queueItem(item), state);
    }

    public ConversionSnapshot(ConversionQueue conversion) {
        this(convertedItem(conversion.getCurrentItem()), queue(conversion.getQueuedItems()));
    }

    public ConvertedItem getConvertedItem() {
        return convertedItem;
    }

    public List<ConversionQueueItem> getQueue() {
        return queue;
    }

    public Object export() {
        Map<String, Object> res = new HashMap<String, Object>();
        // The "convertedItem" key is absent rather than null when nothing is being converted,
        // while "queue" is always present, possibly as an empty list.
        if (convertedItem != null) {
            res.put("convertedItem", convertedItem.export());
        }
        List<Object> queue = new ArrayList<Object>(this.queue.size());
        for (ConversionQueueItem o : this.queue) {
            queue.add(o.export());
        }
        res.put("queue", queue);
        return res;
    }

}
