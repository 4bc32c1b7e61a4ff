/*
 * Tests ConversionQueueImpl's ordering, persistence and locking with Recorded conversions, which
 * only note that they were started, and checks that ConversionFolderManager leaves a folder file
 * as it found it. The queue helper builds a queue on a fresh status file and adds items; the tests
 * expect the first added item to run and the rest to wait. The id and waiting helpers map between
 * input paths and queue ids. Held lets a test pause one item's serialization midway, to see what
 * another thread can do while the queue is saving.
 */
package com.galnelor.air.video.common.conversion;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;

/**
 * The queue's own rules, over conversions that only note that they were started, and the
 * conversion folders' file.
 */
public class ConversionQueueImplTest {

    /**
     * name is saved with the queue's status file, while started is transient, so a reloaded item
     * reports PENDING until start runs again.
     */
    static class Recorded extends Conversion {
        private final String name;
        private transient boolean started;

        Recorded(String name) {
            this.name = name;
        }

        public String getInputPath() { return name; }
        public String getOutputPath() { return name + ".m4v"; }
        public float getPercentDone() { return 0; }
        public Integer getEta() { return null; }
        public boolean isPaused() { return false; }
        public State getState() { return started ? State.STARTED : State.PENDING; }
        public void start() { started = true; }
        public void pause() { }
        public void resume() { }
        public void stop(boolean keep) { }
        public void kill() { }
        public void setConversionDoneCallback(ConversionDoneCallback callback) { }
    }

    /** Holds the status file's write of this item, once armed, until go is counted down. */
    static class Held extends Recorded {
        /**
         * hold is volatile because the test thread sets it while another thread reads it during
         * serialization.
         */
        transient volatile boolean hold;
        transient CountDownLatch writing = new CountDownLatch(1), go = new CountDownLatch(1);

        Held(String name) {
            super(name);
        }

        /**
         * This is the serialization hook: when armed it disarms itself, so later saves of the item
         * pass straight through, signals writing, and blocks until go is counted down.
         */
        private void writeObject(ObjectOutputStream out) throws IOException, InterruptedException {
            if (hold) {
                hold = false;
                writing.countDown();
                go.await();
            }
            out.defaultWriteObject();
        }
    }

    /**
     * initialized is called before any item is added; the restart test shows that a queue loaded
     * from file leaves its head waiting until initialized runs.
     */
    private static ConversionQueueImpl queue(File status, String... names) {
        ConversionQueueImpl q = new ConversionQueueImpl(status.getPath());
        q.initialized();
        for (String n : names) {
            q.addItem(new Recorded(n), false, null);
        }
        return q;
    }

    private static File status() throws Exception {
        // Each call makes its own temp folder, so no two tests share a status file.
        return new File(Files.createTempDirectory("queue").toFile(), "conversionStatus2");
    }

    /** Id of the waiting item of this name, else of the running one. */
    private static String id(ConversionQueue q, String name) {
        // indexOf gives -1 when the name is not waiting, and the running item's id is returned
        // instead; this is how "r" gets its id.
        int i = waiting(q).indexOf(name);
        return i < 0 ? q.getCurrentItem().getId() : q.getQueuedItems().get(i).getId();
    }

    private static List<String> waiting(ConversionQueue q) {
        List<String> names = new ArrayList<String>();
        for (ConversionQueue.QueueItem i : q.getQueuedItems()) {
            names.add(i.getConversionInfo().getInputPath());
        }
        return names;
    }

    @Test
    public void moveAndRemoveTouchOnlyWaitingItems() throws Exception {
        ConversionQueueImpl q = queue(status(), "r", "a", "b", "c");
        // Moving c to follow a turns a, b, c into a, c, b.
        q.moveQueueItem(id(q, "c"), id(q, "a"));
        assertEquals(List.of("a", "c", "b"), waiting(q));
        q.moveQueueItem(id(q, "b"), id(q, "r")); // after the running item: to the front
        assertEquals(List.of("b", "a", "c"), waiting(q));
        // Neither call acts on the running item's id: r stays current and only the removal of a
        // changes the list, leaving b, c.
        q.moveQueueItem(id(q, "r"), null);
        q.removeQueueItem(id(q, "r"));
        q.removeQueueItem(id(q, "a"));
        assertEquals(List.of("b", "c"), waiting(q));
        assertEquals("r", q.getCurrentItem().getConversionInfo().getInputPath());
    }

    @Test
    public void restartKeepsOrderAndIdsAndStartsTheHeadWhenInitialized() throws Exception {
        File status = status();
        ConversionQueueImpl before = queue(status, "r", "a", "b");
        // A null target puts b at the head, so b, a wait behind the running r.
        before.moveQueueItem(id(before, "b"), null);
        List<String> ids = List.of(id(before, "r"), id(before, "b"), id(before, "a"));

        // The second queue reads the same file before initialized: the saved running item is first
        // among the waiting ones, there is no current item, and each id is unchanged.
        ConversionQueueImpl after = new ConversionQueueImpl(status.getPath());
        assertNull(after.getCurrentItem());
        assertEquals(List.of("r", "b", "a"), waiting(after));
        assertEquals(ids, List.of(id(after, "r"), id(after, "b"), id(after, "a")));
        // initialized takes the head off the waiting list and calls start on it, which the
        // transient flag reports as STARTED.
        after.initialized();
        assertEquals(ids.get(0), after.getCurrentItem().getId());
        assertEquals(ConversionInfo.State.STARTED, after.getCurrentItem().getConversionInfo().getState());
        assertEquals(List.of("b", "a"), waiting(after));
    }

    @Test(timeout = 10000)
    public void itemAddedWhileTheRunningOneFinishesWaitsForTheNext() throws Exception {
        ConversionQueueImpl q = queue(status(), "r");
        Held b = new Held("b");
        q.addItem(b, false, null);
        b.hold = true;
        // onConversionDone runs on its own thread so that it can block inside Held's writeObject
        // while this thread goes on.
        Thread done = new Thread(q::onConversionDone);
        done.start();
        b.writing.await(); // r is done and b not yet taken off the list
        Thread add = new Thread(() -> q.addItem(new Recorded("c"), false, null));
        add.start();
        // Spins until the adding thread is blocked on a lock owned by the done thread, proving
        // addItem waits for the whole finish step; getLockOwnerId is -1 while add is not blocked.
        while (ManagementFactory.getThreadMXBean().getThreadInfo(add.getId()).getLockOwnerId() != done.getId()) {
            Thread.sleep(10);
        }
        // Releasing the save lets onConversionDone finish with b running, and only then is c
        // added, so c waits.
        b.go.countDown();
        done.join();
        add.join();
        assertEquals("b", q.getCurrentItem().getConversionInfo().getInputPath());
        assertEquals(List.of("c"), waiting(q));
    }

    @Test
    public void folderFileThatFailsToLoadIsNotRewritten() throws Exception {
        File config = new File(status().getParentFile(), "conversion-folders.txt");
        // The second entry has an id but no name; the assertion requires the file to be byte for
        // byte the same after getFolders.
        String json = "{\"folders\":[{\"name\":\"Movies\",\"id\":\"/movies\"},{\"id\":\"/shows\"}]}";
        Files.write(config.toPath(), json.getBytes("UTF-8"));
        new ConversionFolderManager(config.getPath()).getFolders();
        assertEquals(json, new String(Files.readAllBytes(config.toPath()), "UTF-8"));
    }
}
