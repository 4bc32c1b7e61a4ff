/*
 * A numbered chunk of output that fills in over time: a producer appends byte arrays and then
 * marks the segment finished, while a reader drains the pieces joined into one array. Every
 * accessor is synchronized on the segment, so appends and reads from different threads don't
 * interleave.
 */
package com.galnelor.air.video.common.live2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Segment {

    private final int index;

    private boolean finished = false;

    private List<byte[]> data = null;

    public Segment(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Package-private, so only code in this package can mark a segment complete.
     */
    synchronized void finish() {
        finished = true;
    }

    public synchronized boolean isFinished() {
        return finished;
    }


    public synchronized void addData(byte[] data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }

        this.data.add(data);
    }


    public synchronized byte[] getData() {
        return getData(true);
    }

    /**
     * With reset true, the pieces are handed out once and then cleared. E.g. adding [1,2] and then
     * [3] makes the first read return [1,2,3] and the next read return an empty array.
     */
    public synchronized byte[] getData(boolean reset) {
        if (this.data == null) {
            return new byte[0];
        }

        List<byte[]> data = this.data;
        if (reset) {
            this.data = null;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] b : data) {
            try {
                stream.write(b);
            } catch (IOException e) {
            }
        }

        return stream.toByteArray();
    }
}
