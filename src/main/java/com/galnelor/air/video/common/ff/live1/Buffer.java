/*
 * Collects bytes from a writer and hands out only whole 188-byte packets, keeping any partial tail
 * for the next call.
 */
package com.galnelor.air.video.common.ff.live1;

import java.io.ByteArrayOutputStream;

/**
 * Collects stream data and hands it out in whole 188-byte packets.
 */
public class Buffer {
    private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    public synchronized void write(byte[] data, int length) {
        outputStream.write(data, 0, length);
    }

    public synchronized byte[] get() {
        byte[] current = outputStream.toByteArray();


        // Example: 500 buffered bytes gives remain 124, returns the first 376 and keeps 124.
        int remain = current.length % 188;
        int length = current.length - remain;
        byte[] res = new byte[length];
        System.arraycopy(current, 0, res, 0, length);

        outputStream.reset();
        if (remain > 0)
            outputStream.write(current, length, remain);

        return res;
    }

    public synchronized void reset() {
        outputStream.reset();
    }
}
