/*
 * Takes an immutable picture of a conversion queue: the item now being converted, with its
 * progress, and the items waiting behind it. The public constructor walks the live ConversionQueue
 * through static helpers. They copy each QueueItem's id, input and output paths and iTunes options
 * into a ConversionQueueItem, and the current item's progress into a ConversionState. Fields
 * marked @Serialized feed the serialization library. Each export method builds nested HashMaps and
 * lists of plain values, which ServerControl turns into JSON.
 */
package com.galnelor.air.video.common.control;

import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.conversion.ConversionInfo;
import com.galnelor.air.video.common.conversion.ConversionQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversionSnapshot
{
    /**
     * Null when nothing is being converted; export then leaves out the convertedItem key.
     */
    @Serialized
    private final ConvertedItem convertedItem;

    @Serialized
    private final List<ConversionQueueItem> queue;

    public static class ConversionQueueItem
    {
        private final String id;
        private final String in;
        private final String out;
        private final boolean addToITunes;
        private final String addToITunesPlaylist;

        protected ConversionQueueItem(String id, String in, String out, boolean addToITunes,
                                      String addToITunesPlaylist)
        {
            this.id = id;
            this.in = in;
            this.out = out;
            this.addToITunes = addToITunes;
            this.addToITunesPlaylist = addToITunesPlaylist;
        }

        public String getId()
        {
            return id;
        }

        public String getIn()
        {
            return in;
        }

        /**
         * Takes the last path element through File, so the running platform's separator rules
         * apply; export works out the same name by hand.
         */
        @Serialized
        public String getName()
        {
            return new File(in).getName();
        }

        /**
         * Serializes the id under the name itemId.
         */
        @Serialized
        public String getItemId()
        {
            return getId();
        }

        public String getOut()
        {
            return out;
        }

        public boolean isAddToITunes()
        {
            return addToITunes;
        }

        public String getAddToITunesPlaylist()
        {
            return addToITunesPlaylist;
        }

        public Object export()
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", getId());
            map.put("in", getIn());
            map.put("out", getOut());
            // Keeps everything after the last platform separator. For "/a/b.mkv" on Unix,
            // lastIndexOf gives 2 and the name is "b.mkv". With no separator it gives -1, so the
            // whole path is kept.
            map.put("name", getIn().substring(getIn().lastIndexOf(File.separatorChar) + 1));
            map.put("addToITunes", isAddToITunes());
            map.put("addToITunesPlaylist", getAddToITunesPlaylist());

            return map;
        }
    }

    public static class ConversionState
    {
        @Serialized
        private final float percentDone;
        /**
         * Boxed, so a null from ConversionInfo passes through unchanged into export.
         */
        @Serialized
        private final Integer eta;
        @Serialized
        private final boolean paused;


        public float getPercentDone()
        {
            return percentDone;
        }

        public Integer getEta()
        {
            return eta;
        }

        public boolean isPaused()
        {
            return paused;
        }

        protected ConversionState(float percentDone, Integer eta, boolean paused)
        {
            // Stored as the input times 100, so an input of 0.25 is kept and exported as 25.0;
            // getPercentDone returns the scaled value.
            this.percentDone = percentDone * 100;
            this.eta = eta;
            this.paused = paused;
        }

        public Object export()
        {
            Map<String, Object> res = new HashMap<String, Object>();

            res.put("percentDone", getPercentDone());
            res.put("eta", getEta());
            res.put("paused", isPaused());

            return res;
        }
    }

    public static class ConvertedItem
    {
        @Serialized
        private final ConversionQueueItem item;
        @Serialized
        private final ConversionState conversionState;

        protected ConvertedItem(ConversionQueueItem item, ConversionState conversionState)
        {
            this.item = item;
            this.conversionState = conversionState;
        }

        public ConversionQueueItem getItem()
        {
            return item;
        }

        public ConversionState getConversionState()
        {
            return conversionState;
        }

        public Object export()
        {
            Map<String, Object> res = new HashMap<String, Object>();
            res.put("item", getItem().export());
            res.put("conversionState", getConversionState().export());

            return res;
        }
    }

    protected ConversionSnapshot(ConvertedItem convertedItem,
                                 List<ConversionQueueItem> queue)
    {
        this.convertedItem = convertedItem;
        // Only the queue must be non-null; a null convertedItem is allowed.
        if (queue == null)
        {
            throw new IllegalArgumentException("Argument 'queue' may not be null.");
        }
        // Copy, then read-only wrap: later changes to the caller's list do not show here, and
        // changing the list returned by getQueue throws UnsupportedOperationException.
        this.queue = Collections.unmodifiableList(new ArrayList<ConversionQueueItem>(queue));
    }

    private static ConversionQueueItem queueItem(ConversionQueue.QueueItem item)
    {
        ConversionInfo info = item.getConversionInfo();
        return new ConversionQueueItem(item.getId(), info.getInputPath(), info.getOutputPath(), item.isAddToITunes(), item.getAddToITunesPlaylist());
    }

    private static List<ConversionQueueItem> queue(List<ConversionQueue.QueueItem> queue)
    {
        List<ConversionQueueItem> res = new ArrayList<ConversionQueueItem>(queue.size());
        // Keeps the queue's order, one ConversionQueueItem per entry.
        for (ConversionQueue.QueueItem item : queue)
        {
            res.add(queueItem(item));
        }

        return res;
    }

    private static ConvertedItem convertedItem(ConversionQueue.QueueItem item)
    {
        // A queue with no current item gives a null ConvertedItem rather than an error.
        if (item == null) return null;
        ConversionInfo info = item.getConversionInfo();
        ConversionState state = new ConversionState(info.getPercentDone(), info.getEta(), info.isPaused());
        return new ConvertedItem(queueItem(item), state);
    }

    public ConversionSnapshot(ConversionQueue conversion)
    {
        this(convertedItem(conversion.getCurrentItem()),
                queue(conversion.getQueuedItems()));
    }

    public ConvertedItem getConvertedItem()
    {
        return convertedItem;
    }


    public List<ConversionQueueItem> getQueue()
    {
        return queue;
    }

    public Object export()
    {
        Map<String, Object> res = new HashMap<String, Object>();
        if (convertedItem != null)
        {
            res.put("convertedItem", convertedItem.export());
        }

        // Items are exported in queue order; an empty queue still yields the "queue" key with an
        // empty list.
        List<Object> queue = new ArrayList<Object>(this.queue.size());
        for (ConversionQueueItem o : this.queue)
        {
            queue.add(o.export());
        }
        res.put("queue", queue);

        return res;
    }
}
