package com.galnelor.common.util;

import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class ImageUtil {

  public static Logger getThumbnailLogger() {
    return LoggerManager.getInstance().getLogger("thumbnail", "Thumbnail");
  }

  /**
   * Scales the image to exactly width x height and encodes it as JPEG. A null or empty image is
   * returned as it is.
   */
  public static byte[] resizeImageAsJPG(byte[] image, int width, int height) throws IOException {
    if (image == null || image.length == 0) {
      return image;
    }
    return writeJPG(scale(read(image), width, height));
  }

  /**
   * Scales the image down to maxWidth keeping its aspect, as JPEG. An image not wider than maxWidth,
   * and a null or empty one, is returned as it is.
   */
  public static byte[] resizeImageAsJPG(byte[] image, int maxWidth) throws IOException {
    if (image == null || image.length == 0) {
      return image;
    }
    BufferedImage source = read(image);
    if (source.getWidth() <= maxWidth) {
      return image;
    }
    int height = Math.max(1, Math.round((float) source.getHeight() * maxWidth / source.getWidth()));
    return writeJPG(scale(source, maxWidth, height));
  }

  private static BufferedImage read(byte[] image) throws IOException {
    BufferedImage res = ImageIO.read(new ByteArrayInputStream(image));
    if (res == null) {
      throw new IOException("Unsupported image format");
    }
    return res;
  }

  private static BufferedImage scale(BufferedImage source, int width, int height) {
    BufferedImage res = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = res.createGraphics();
    try {
      g.drawImage(source.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
    } finally {
      g.dispose();
    }
    return res;
  }

  private static byte[] writeJPG(BufferedImage image) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (!ImageIO.write(image, "jpg", out)) {
      throw new IOException("No JPEG writer");
    }
    return out.toByteArray();
  }
}
