/*
 * Checks that a position-tracking wrapper over a file channel reads chunks at its current
 * position, that reading leaves the position unchanged, and that reads are cut short at the end of
 * the file. A 100000-byte temp file, where byte i holds (byte)(i*7), gives known content to
 * compare against, and the wrapper is closed in finally.
 */
package com.galnelor.common.access;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import org.junit.Test;

public class PositionBufferAccessTest {

  @Test
  public void readsAtAndPastEndOfFile() throws Exception {
    File file = File.createTempFile("access", ".bin");
    file.deleteOnExit();
    byte[] data = new byte[100000];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (i * 7);
    }
    Files.write(file.toPath(), data);

    PositionBufferAccess access =
        new PositionBufferAccess(new FileBufferAccess(new RandomAccessFile(file, "r").getChannel()));
    try {
      access.setPosition(70000);
      ByteBuffer b = access.getByteBuffer(8);
      assertEquals(8, b.remaining());
      assertEquals(data[70000], b.get());
      // getByteBuffer did not advance the position, so the skip(3) that follows lands at 70003.
      assertEquals(70000, access.getPosition());
      access.skip(3);
      assertEquals(data[70003], access.getByteBuffer(8).get());
      access.setPosition(10);
      assertEquals(data[10], access.getByteBuffer(2).get());

      // Three bytes before the end, an 8-byte request returns only the 3 bytes that remain, and
      // the last of them is data[99999].
      access.setPosition(data.length - 3);
      b = access.getByteBuffer(8);
      assertEquals(3, b.remaining());
      assertEquals(data[data.length - 1], b.get(2));
      // Skipping 10 from 99997 goes past the end, and a read there yields an empty buffer rather
      // than failing.
      access.skip(10);
      assertEquals(0, access.getByteBuffer(8).remaining());
    } finally {
      access.close();
    }
  }
}
