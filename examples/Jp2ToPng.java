/*
 * Reads the JPEG 2000 file named by the first argument through ImageIO, prints its size and any
 * warning the reader reports, and writes the image as PNG to the second argument.
 */

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Converts a JP2 or J2K file to PNG: {@code java -cp jpx-imageio.jar Jp2ToPng.java in.jp2 out.png}.
 */
public final class Jp2ToPng {

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: Jp2ToPng in.jp2 out.png");
      System.exit(2);
    }
    try (ImageInputStream in = ImageIO.createImageInputStream(new File(args[0]))) {
      Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
      if (readers == null || !readers.hasNext()) {
        System.err.println(args[0] + ": no ImageIO reader for this file");
        System.exit(1);
      }
      ImageReader reader = readers.next();
      reader.addIIOReadWarningListener((source, warning) -> System.out.println("warning: " + warning));
      reader.setInput(in);
      BufferedImage image = reader.read(0);
      System.out.println(args[0] + ": " + image.getWidth() + " x " + image.getHeight());
      ImageIO.write(image, "png", new File(args[1]));
      reader.dispose();
    }
  }
}
