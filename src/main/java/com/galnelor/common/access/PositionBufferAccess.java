package com.galnelor.common.access;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Adds a cursor to a FileBufferAccess. Reading does not move the cursor; skip and setPosition do,
 * also past the end of the file, after which reads return fewer bytes or none.
 */
public class PositionBufferAccess implements Closeable {

  private final FileBufferAccess access;
  private long position = 0;

  public PositionBufferAccess(FileBufferAccess access) {
    this.access = access;
  }

  /**
   * The next length bytes at the cursor; fewer where the file ends.
   */
  public ByteBuffer getByteBuffer(int length) throws IOException {
    return access.getByteBuffer(position, length);
  }

  public void skip(long n) {
    position += n;
  }

  public long getPosition() {
    return position;
  }

  public void setPosition(long position) {
    this.position = position;
  }

  public void close() throws IOException {
    access.close();
  }
}
