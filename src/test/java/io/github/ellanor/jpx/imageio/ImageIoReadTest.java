/*
 * Reads the sample JPEG 2000 files through the public ImageIO entry points and compares the pixels
 * with the source values from TestImages: exactly for lossless files, within one for lossy ones.
 * The reader helpers, shared with the other test classes, let ImageIO choose a reader by content
 * and fail unless it is this one. That is why each class calls preferOverOtherReaders first.
 * assertRgb is the shared check of the first three bands of a full-size image.
 */
package io.github.ellanor.jpx.imageio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ellanor.jpx.Boxes;
import io.github.ellanor.jpx.TestImages;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** J1: JPEG 2000 files read through ImageIO. */
class ImageIoReadTest {

  @BeforeAll
  static void preferThisReader() {
    // The test class path also holds another JPEG 2000 reader.
    Jpeg2000ImageReaderSpi.preferOverOtherReaders();
  }

  /** The reader ImageIO picks for a test file, with the file as its input. */
  static ImageReader reader(String name) throws IOException {
    return reader(TestImages.bytes(name));
  }

  /** The reader ImageIO picks for the bytes of a file, with them as its input. */
  static ImageReader reader(byte[] file) throws IOException {
    ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file));
    // getImageReaders probes the stream through each provider's canDecodeInput. The stream must
    // still be at position 0 afterwards, so that setInput gives the reader the whole file.
    ImageReader r = ImageIO.getImageReaders(in).next();
    assertInstanceOf(Jpeg2000ImageReader.class, r);
    r.setInput(in);
    return r;
  }

  static void assertRgb(BufferedImage image) {
    assertEquals(TestImages.W, image.getWidth());
    assertEquals(TestImages.H, image.getHeight());
    Raster r = image.getRaster();
    for (int y = 0; y < TestImages.H; y++) {
      for (int x = 0; x < TestImages.W; x++) {
        for (int c = 0; c < 3; c++) {
          assertEquals(TestImages.rgb(x, y, c), r.getSample(x, y, c), "(" + x + "," + y + ") band " + c);
        }
      }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"rgb.jp2", "rgb.j2k", "tiles.j2k", "LRCP.j2k", "RLCP.j2k", "RPCL.j2k", "PCRL.j2k",
      "CPRL.j2k", "poc.j2k", "blocks.j2k", "bypass.j2k", "sop-eph.j2k", "roi.j2k", "offsets.j2k",
      "tile-parts.j2k", "tlm-plt.j2k"})
  void losslessColourFilesGiveTheSourcePixels(String name) throws IOException {
    assertRgb(ImageIO.read(TestImages.file(name)));
  }

  @ParameterizedTest
  @ValueSource(strings = {"irreversible.jp2", "irreversible-tiles.j2k"})
  void lossyFilesAreWithinOneOfOpenJpeg(String name) throws IOException {
    BufferedImage image;
    try (InputStream in = new java.io.FileInputStream(TestImages.file(name))) {
      image = ImageIO.read(in);
    }
    // The reference name replaces everything from the first ".j" onward, so
    // "irreversible-tiles.j2k" becomes "irreversible-tiles.ppm". ref is indexed by band, then by
    // row-major pixel.
    int[][] ref = TestImages.pnm(name.replaceFirst("\\.j.*", ".ppm"));
    for (int i = 0; i < TestImages.W * TestImages.H; i++) {
      for (int c = 0; c < 3; c++) {
        int v = image.getRaster().getSample(i % TestImages.W, i / TestImages.W, c);
        assertTrue(Math.abs(v - ref[c][i]) <= 1, "pixel " + i + " band " + c + ": " + v + " vs " + ref[c][i]);
      }
    }
  }

  @Test
  void greyAnd16BitFiles() throws IOException {
    Raster grey = ImageIO.read(TestImages.file("grey.jp2")).getRaster();
    Raster grey16 = ImageIO.read(TestImages.file("grey16.jp2")).getRaster();
    assertEquals(1, grey.getNumBands());
    for (int i = 0; i < TestImages.W * TestImages.H; i++) {
      assertEquals(TestImages.grey(i % TestImages.W, i / TestImages.W), grey.getSample(i % TestImages.W, i / TestImages.W, 0));
    }
    // The 16-bit file has its own 37 x 29 size, so it is walked with its own width.
    for (int i = 0; i < 37 * 29; i++) {
      assertEquals(TestImages.grey16(i % 37, i / 37), grey16.getSample(i % 37, i / 37, 0));
    }
  }

  @ParameterizedTest
  @ValueSource(booleans = {false, true})
  void packedPacketHeaders(boolean ppm) throws IOException {
    byte[] packed = Boxes.packHeaders(TestImages.bytes("sop-eph.j2k"), ppm);
    // 0xFF60 is the PPM marker (packed headers in the main header) and 0xFF61 is PPT (in tile-part
    // headers). A position inside the array shows the repacked file carries the chosen kind.
    assertTrue(Boxes.indexOf(packed, ppm ? 0xFF60 : 0xFF61, 0) < packed.length);
    assertRgb(ImageIO.read(new ByteArrayInputStream(packed)));
  }

  @Test
  void onlyJpeg2000InputIsClaimed() throws IOException {
    Jpeg2000ImageReaderSpi spi = new Jpeg2000ImageReaderSpi();
    File png = File.createTempFile("jpx", ".png");
    png.deleteOnExit();
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
    try (ImageInputStream in = ImageIO.createImageInputStream(png)) {
      assertFalse(spi.canDecodeInput(in));
      // Probing must leave the stream where it started; otherwise the next provider, or the chosen
      // reader, would begin part-way through the file.
      assertEquals(0, in.getStreamPosition());
    }
    try (ImageInputStream in = ImageIO.createImageInputStream(TestImages.file("rgb.j2k"))) {
      assertTrue(spi.canDecodeInput(in));
      assertEquals(0, in.getStreamPosition());
    }
    // No provider claims two bytes, so ImageIO.read returns null rather than throwing. The PNG
    // read that follows shows this provider leaves other formats to their own readers.
    assertNull(ImageIO.read(new ByteArrayInputStream(new byte[] {0x4a, 0x50})));
    assertNotNull(ImageIO.read(png));
  }
}
