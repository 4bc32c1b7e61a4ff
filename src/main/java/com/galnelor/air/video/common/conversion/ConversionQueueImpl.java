/*
 * Runs conversions one at a time. addItem appends an item and starts it if nothing runs, and each
 * finished conversion calls back through onConversionDone so the next one starts. After every
 * change the running item and the pending items are written together to a status file with Java
 * serialization. The constructor reads that file back, so after a restart the item that was
 * running comes first in the queue. Processing waits for initialized(); quit kills the running job
 * and stops further writes. The synchronized methods share current, queue and keep.
 */
package com.galnelor.air.video.common.conversion;

import com.galnelor.air.video.common.registry.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class will start to process the queue only when {@link ConversionQueue#initialized()} has been called.
 */
public class ConversionQueueImpl extends ConversionQueue implements Conversion.ConversionDoneCallback {

        /**
         * The running item, or null when idle; it is held apart from queue.
         */
        private QueueItem current = null;

        private final List<QueueItem> queue;
        private final String statusFile;
        /**
         * Set by stop(keep) and read when the job finishes: false skips the iTunes add. It is
         * reset to true after every finished job.
         */
        boolean keep = true;

    /**
     * Once quit sets this, persistQueue writes nothing, so the status file keeps the last saved
     * queue, including the killed job.
     */
    boolean disablePersistQueue = false;

        public ConversionQueueImpl(String statusFile) {
                this.statusFile = statusFile;

                queue = loadQueue();
        }

        @Override
        public void initialized() {
            // A failure while starting the first job leaves the queue idle with keep reset,
            // instead of throwing to the caller.
            try {
                next();
            }
            catch (Exception e) {
                current = null;
                keep = true;
            }
        }

        private synchronized void converterFinished() {

                if (keep) {
                    if (current.isAddToITunes())
                        Registry.get().getITunes().addTrack(current.getConversion().getOutputPath(), current.getAddToITunesPlaylist());
                }

                // current is cleared before next() so the following item can start; if the queue
                // is empty it stays idle until addItem.
                current = null;
                keep = true;

                next();

        }

        /**
         * A missing file, a read or cast failure, or a null list all give an empty list, so a
         * damaged status file starts an empty queue.
         */
        @SuppressWarnings("unchecked")
        private List<QueueItem> loadQueue() {
                File f = new File(statusFile);

                if (f.exists() && f.isFile()) {
                        FileInputStream input = null;
                        try {
                        input = new FileInputStream(statusFile);
                        ObjectInputStream objectInput = new ObjectInputStream(input);
                        List<QueueItem> queue = (List<QueueItem>) objectInput.readObject();
                        if (queue != null)
                            return queue;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                            if (input != null) try {
                                    input.close();
                            } catch (IOException e) {
                                    e.printStackTrace();
                            }
                    }
            }
                return new ArrayList<QueueItem>();
        }

        private synchronized void persistQueue() {
            if (disablePersistQueue) {
                return;
            }
            File f = new File(statusFile);
                f.getParentFile().mkdirs();
                FileOutputStream output = null;
                try {
                output = new FileOutputStream(statusFile);
                    ObjectOutputStream objectOutput = new ObjectOutputStream(output);

                    // The running item goes first and the pending items follow, which is the order
                    // loadQueue restores.
                    List<QueueItem> items = new ArrayList<QueueItem>();
                    if (current != null) items.add(current);
                    if (queue != null) items.addAll(queue);
                    objectOutput.writeObject(items);

            } catch (Exception e) {
                    e.printStackTrace();
            } finally {
                    if (output != null) try {
                            output.close();
                    } catch (IOException e) {
                            e.printStackTrace();
                    }
            }

        }

        @Override
        public void onConversionDone() {
                converterFinished();

        }

        private synchronized void next() {

                // The file written here still has the head item first, which is the same content
                // as current followed by the rest after the removal, so no second write is needed.
                persistQueue();
                if (queue.size() > 0) {
                        current = queue.remove(0);
                        // The callback is set before start, so the end of the job reaches
                        // converterFinished.
                        current.getConversion().setConversionDoneCallback(this);
                        current.getConversion().start();
                }


        }

        @Override
        public synchronized void addItem(Conversion conversion, boolean addToItunes, String addToITunesPlaylist) {
                // Idle is checked before the add; if nothing runs, next() takes the new item
                // straight off the queue and starts it.
                boolean start = current == null;
                QueueItem i = new QueueItem(conversion, addToItunes, addToITunesPlaylist);
                queue.add(i);
                persistQueue();
                if (start) {
                        next();
                }
        }

        @Override
        public synchronized void pause() {
                if (current != null)
                        current.getConversion().pause();
        }

        @Override
        public synchronized void resume() {
                if (current != null)
                        current.getConversion().resume();
        }

        @Override
        public synchronized void stop(boolean keep) {
                if (current != null) {
                        this.keep = keep;
                        current.getConversion().stop(keep);
                }
        }

        @Override
        public synchronized void quit() {
            disablePersistQueue = true;
                if (current != null)
                        current.getConversion().kill();
        }

        @Override
        public synchronized void clearQueue() {
                queue.clear();
                persistQueue();
        }

        /**
         * Searches only the pending items, so remove and move never touch the running job; returns
         * null when no id matches. Callers hold the lock.
         */
        private QueueItem getItem(String id) {
                for (QueueItem i : queue) {
                        if (i.getId().equals(id)) return i;
                }
                return null;
        }

        @Override
        public synchronized void removeQueueItem(String id) {
                QueueItem i = getItem(id);
                if (i != null)
                        queue.remove(i);
                persistQueue();
        }

        /**
         * belowId names the item to follow. Trace: with [A,B,C], move(C,A) gives [A,C,B]. An
         * unknown or null belowId, or a belowId equal to id, puts the item at the head.
         */
        @Override
        public synchronized void moveQueueItem(String id, String belowId) {
                QueueItem item = getItem(id);
                if (item != null) {
                        QueueItem above = getItem(belowId);
                        queue.remove(item);
                        int index = above != null ? queue.indexOf(above) + 1 : 0;
                        queue.add(index, item);
                }
                persistQueue();

        }

        /**
         * Compares output paths with equals, across the running item and the pending items.
         */
        @Override
        public synchronized boolean containsFile(String outputPath) {
                if (current != null && current.getConversion().getOutputPath().equals(outputPath))
                        return true;
                for (QueueItem i : queue) {
                        if (i.getConversion().getOutputPath().equals(outputPath))
                                return true;
                }
                return false;
        }

        @Override
        public QueueItem getCurrentItem() {
                return current;
        }

        /**
         * Returns the live list that the other methods change.
         */
        @Override
        public List<QueueItem> getQueuedItems() {
                return queue;
        }

}
