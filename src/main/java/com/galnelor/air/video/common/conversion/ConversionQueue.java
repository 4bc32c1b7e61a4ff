/*
 * Contract for a conversion queue with one running item and an ordered list of pending items, each
 * addressed by its QueueItem id for removal and reordering. addItem carries, besides the
 * conversion, whether to add the output to iTunes and to which playlist. pause, resume and
 * stop(keep) act on the running conversion, and containsFile checks output paths.
 */
package com.galnelor.air.video.common.conversion;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public abstract class ConversionQueue {

        public abstract ConversionQueue.QueueItem getCurrentItem();
        public abstract List<ConversionQueue.QueueItem> getQueuedItems();

        public abstract void addItem(Conversion conversion, boolean addToITunes, String addToITunesPlaylist);

        public abstract void pause();

        public abstract void resume();

        public abstract void stop(boolean keep);

        public abstract void clearQueue();

        public abstract void removeQueueItem(String id);

        public abstract void moveQueueItem(String id, String belowId);

        public abstract boolean containsFile(String outputPath);

        public abstract void quit();

        /**
         * Called when the queue should begin to process events.
         */
        public abstract void initialized();

        /**
         * Serializable so that queues can be saved. The id is a random UUID fixed at creation, and
         * deserialized items keep the id read from the stream.
         */
        public static class QueueItem implements Serializable {

            private static final long serialVersionUID = 1L;

            private final String id = UUID.randomUUID().toString();

            private final Conversion conversion;
            private final boolean addToITunes;
            private final String addToITunesPlaylist;

            protected QueueItem(Conversion conversion, boolean addToITunes, String addToITunesPlaylist) {
                this.conversion = conversion;
                this.addToITunes = addToITunes;
                this.addToITunesPlaylist = addToITunesPlaylist;
            }

            public String getId() {
                return id;
            }

            /**
             * Public callers get only the progress view; the control methods of Conversion stay
             * behind the protected getConversion.
             */
            public ConversionInfo getConversionInfo() {
                return conversion;
            }

            protected Conversion getConversion() {
                return conversion;
            }

            public boolean isAddToITunes() {
                return addToITunes;
            }

            public String getAddToITunesPlaylist() {
                return addToITunesPlaylist;
            }
        }

}
