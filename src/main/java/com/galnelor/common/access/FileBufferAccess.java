package com.galnelor.common.access;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads a file channel by absolute position. Small reads are served from a window of WINDOW_SIZE
 * bytes, refilled from the requested position when a read does not fit in it.
 */
public class FileBufferAccess {

  private static final int WINDOW_SIZE = 64 * 1024;

  private final FileChannel channel;

  private ByteBuffer window = null;
  private long windowPosition = 0;

  public FileBufferAccess(FileChannel channel) {
    this.channel = channel;
  }

  /**
   * Returns the bytes from position on, length of them or fewer where the file ends (none past
   * its end). The buffer is the caller's: its position and limit may be changed freely.
   */
  public synchronized ByteBuffer getByteBuffer(long position, int length) throws IOException {
    if (length > WINDOW_SIZE) {
      return read(position, length);
    }
    if (window == null || position < windowPosition ||
        position + length > windowPosition + window.limit()) {
      window = read(position, WINDOW_SIZE);
      windowPosition = position;
    }
    ByteBuffer res = window.duplicate();
    int start = (int) (position - windowPosition);
    res.position(start);
    res.limit(Math.min(window.limit(), start + length));
    return res.slice();
  }

  private ByteBuffer read(long position, int length) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(length);
    while (buffer.hasRemaining()) {
      if (channel.read(buffer, position + buffer.position()) < 0) {
        break;
      }
    }
    buffer.flip();
    return buffer;
  }

  public void close() throws IOException {
    channel.close();
  }
}
