/*
 * Test helper: the formulas behind the test files in src/test/resources/data, a reader for the
 * committed OpenJPEG reference decodes (binary PGM/PPM), and main, which writes the source images
 * that data/make.sh compresses.
 */
package io.github.ellanor.jpx;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public final class TestImages {

  public static final int W = 61, H = 47;

  private TestImages() {}

  /** The colour test image, component c at (x, y). */
  public static int rgb(int x, int y, int c) {
    return (c == 0 ? x * 7 + y * 3 : c == 1 ? x * y : 255 - x * 4 + y * 5) & 255;
  }

  /** The 8-bit grey test image, 61 x 47. */
  public static int grey(int x, int y) {
    return (x * 5 + y * 11) & 255;
  }

  /** The 16-bit grey test image, 37 x 29. */
  public static int grey16(int x, int y) {
    return (x * 1500 + y * 977) & 65535;
  }

  /** The signed 12-bit test image, 37 x 29. */
  public static int signed12(int x, int y) {
    return (x * 131 + y * 71) % 4096 - 2048;
  }

  /** The 4:2:0 test image: component 0 is 38 x 30, components 1 and 2 are 19 x 15. */
  public static int sub(int x, int y, int c) {
    return (c == 0 ? x * 3 + y * 5 : x * 17 + y * 9 + (c - 1) * 50) & 255;
  }

  /** The 33 x 21 RGBA test image as an ARGB int. */
  public static int argb(int x, int y) {
    return ((x * 9 + y * 4) & 255) << 24 | ((x * 7) & 255) << 16 | ((y * 11) & 255) << 8 | (x * y) & 255;
  }

  /** A file of the test data folder. */
  public static File file(String name) {
    try {
      return new File(TestImages.class.getResource("/data/" + name).toURI());
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  public static byte[] bytes(String name) {
    try {
      return Files.readAllBytes(file(name).toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** A binary PGM/PPM as {@code [component][y * width + x]}. */
  public static int[][] pnm(String name) {
    byte[] b = bytes(name);
    int[] v = new int[4];
    int p = 0;
    for (int t = 0; t < 4; ) {
      while (Character.isWhitespace(b[p])) {
        p++;
      }
      if (b[p] == '#') {
        while (b[p] != '\n') {
          p++;
        }
        continue;
      }
      int s = p;
      while (!Character.isWhitespace(b[p])) {
        p++;
      }
      String token = new String(b, s, p - s);
      v[t] = t == 0 ? token.charAt(1) - '0' : Integer.parseInt(token);
      t++;
    }
    p++;
    int nc = v[0] == 6 ? 3 : 1;
    int[][] out = new int[nc][v[1] * v[2]];
    for (int i = 0; i < v[1] * v[2]; i++) {
      for (int c = 0; c < nc; c++) {
        out[c][i] = v[3] > 255 ? (b[p++] & 255) << 8 | b[p++] & 255 : b[p++] & 255;
      }
    }
    return out;
  }

  /** Writes the source images into the folder named by the first argument. */
  public static void main(String[] args) throws IOException {
    File dir = new File(args[0]);
    try (OutputStream o = pnmHeader(new File(dir, "rgb.ppm"), "P6", W, H, 255)) {
      for (int i = 0; i < W * H; i++) {
        for (int c = 0; c < 3; c++) {
          o.write(rgb(i % W, i / W, c));
        }
      }
    }
    try (OutputStream o = pnmHeader(new File(dir, "grey.pgm"), "P5", W, H, 255)) {
      for (int i = 0; i < W * H; i++) {
        o.write(grey(i % W, i / W));
      }
    }
    try (DataOutputStream o = new DataOutputStream(pnmHeader(new File(dir, "grey16.pgm"), "P5", 37, 29, 65535))) {
      for (int i = 0; i < 37 * 29; i++) {
        o.writeShort(grey16(i % 37, i / 37));
      }
    }
    try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(dir, "signed12.raw")))) {
      for (int i = 0; i < 37 * 29; i++) {
        o.writeShort(signed12(i % 37, i / 37));
      }
    }
    try (OutputStream o = new FileOutputStream(new File(dir, "sub.raw"))) {
      for (int c = 0; c < 3; c++) {
        int w = c == 0 ? 38 : 19;
        for (int i = 0; i < w * (c == 0 ? 30 : 15); i++) {
          o.write(sub(i % w, i / w, c));
        }
      }
    }
    BufferedImage rgba = new BufferedImage(33, 21, BufferedImage.TYPE_INT_ARGB);
    for (int i = 0; i < 33 * 21; i++) {
      rgba.setRGB(i % 33, i / 33, argb(i % 33, i / 33));
    }
    ImageIO.write(rgba, "png", new File(dir, "rgba.png"));
  }

  private static OutputStream pnmHeader(File f, String magic, int w, int h, int max) throws IOException {
    OutputStream o = new FileOutputStream(f);
    o.write((magic + "\n" + w + " " + h + "\n" + max + "\n").getBytes("US-ASCII"));
    return o;
  }
}
