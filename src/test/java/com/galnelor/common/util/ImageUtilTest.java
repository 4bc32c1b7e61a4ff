/*
 * Encodes a blank 640x360 JPEG and checks resizeImageAsJPG on it. A single bound scales the width
 * to that bound and keeps the aspect ratio. An image already within the bound comes back as the
 * same array. A width-and-height call gives exactly that size. Empty or null input is passed
 * through unchanged.
 */
package com.galnelor.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class ImageUtilTest {

  private static BufferedImage decode(byte[] jpeg) throws Exception {
    return ImageIO.read(new ByteArrayInputStream(jpeg));
  }

  @Test
  public void resizeKeepsAspectAndToleratesEmpty() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB), "jpg", out);
    byte[] jpeg = out.toByteArray();

    BufferedImage small = decode(ImageUtil.resizeImageAsJPG(jpeg, 256));
    assertEquals(256, small.getWidth());
    // Scaling 640x360 to a width of 256 gives a height of 360*256/640 = 144.
    assertEquals(144, small.getHeight());
    assertSame(jpeg, ImageUtil.resizeImageAsJPG(jpeg, 1000));

    BufferedImage display = decode(ImageUtil.resizeImageAsJPG(jpeg, 480, 360));
    assertEquals(480, display.getWidth());
    assertEquals(360, display.getHeight());

    byte[] empty = new byte[0];
    assertSame(empty, ImageUtil.resizeImageAsJPG(empty, 256));
    assertNull(ImageUtil.resizeImageAsJPG(null, 256));
  }
}
