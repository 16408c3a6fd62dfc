package io.github.ellanor.jpx.imageio;

import static io.github.ellanor.jpx.imageio.ImageIoReadTest.reader;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.ellanor.jpx.Boxes;
import io.github.ellanor.jpx.TestImages;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J3: reading part of an image. */
class ReadPartTest {

  @BeforeAll
  static void preferThisReader() {
    Jpeg2000ImageReaderSpi.preferOverOtherReaders();
  }

  static ImageReadParam param(ImageReader r, int x, int y, int w, int h, int sx, int sy) {
    ImageReadParam p = r.getDefaultReadParam();
    p.setSourceRegion(new Rectangle(x, y, w, h));
    p.setSourceSubsampling(sx, sy, 0, 0);
    return p;
  }

  @Test
  void sourceRegionAndSubsamplingGiveThosePixels() throws IOException {
    // Subsampling by 3 x 2 does not divide into a resolution level: every third column of every
    // second row, at full resolution, across tile edges.
    ImageReader r = reader("tiles.j2k");
    BufferedImage image = r.read(0, param(r, 5, 3, 50, 40, 3, 2));
    assertEquals(17, image.getWidth());
    assertEquals(20, image.getHeight());
    for (int y = 0; y < 20; y++) {
      for (int x = 0; x < 17; x++) {
        for (int c = 0; c < 3; c++) {
          assertEquals(TestImages.rgb(5 + 3 * x, 3 + 2 * y, c), image.getRaster().getSample(x, y, c));
        }
      }
    }
  }

  @Test
  void evenSubsamplingDecodesAtAReducedResolution() throws IOException {
    // Subsampling by 2 (and by 4 from an origin that 4 divides) is read from the lower
    // resolution levels, as OpenJPEG's own reduce=1 decode gives them.
    int[][] ref = TestImages.pnm("rgb-reduce1.ppm");
    ImageReader r = reader("rgb.jp2");
    BufferedImage half = r.read(0, param(r, 0, 0, TestImages.W, TestImages.H, 2, 2));
    BufferedImage quarter = r.read(0, param(r, 4, 8, 40, 30, 4, 4));
    assertEquals(31, half.getWidth());
    assertEquals(24, half.getHeight());
    for (int i = 0; i < 31 * 24; i++) {
      for (int c = 0; c < 3; c++) {
        assertEquals(ref[c][i], half.getRaster().getSample(i % 31, i / 31, c));
      }
    }
    // The quarter image is the reduce=2 level, which is the reduce=1 image halved again; compare
    // its size and a pixel decoded through reduce 2 from the same file.
    assertEquals(10, quarter.getWidth());
    assertEquals(8, quarter.getHeight());
    BufferedImage again = r.read(0, param(r, 0, 0, TestImages.W, TestImages.H, 4, 4));
    assertEquals(again.getRGB(1, 2), quarter.getRGB(0, 0));
  }

  @Test
  void bandsAndDestination() throws IOException {
    ImageReader r = reader("rgb.j2k");
    BufferedImage dest = new BufferedImage(70, 60, BufferedImage.TYPE_BYTE_GRAY);
    ImageReadParam p = param(r, 10, 10, 20, 15, 1, 1);
    p.setDestination(dest);
    p.setDestinationOffset(new Point(4, 6));
    p.setSourceBands(new int[] {2});
    p.setDestinationBands(new int[] {0});
    assertSame(dest, r.read(0, p));
    assertEquals(0, dest.getRaster().getSample(3, 6, 0));
    for (int y = 0; y < 15; y++) {
      for (int x = 0; x < 20; x++) {
        assertEquals(TestImages.rgb(10 + x, 10 + y, 2), dest.getRaster().getSample(4 + x, 6 + y, 0));
      }
    }
    p.setSourceBands(new int[] {3});
    assertThrows(IllegalArgumentException.class, () -> r.read(0, p));
  }

  @Test
  void tilesAndRasters() throws IOException {
    ImageReader r = reader("tiles.j2k");
    BufferedImage tile = r.readTile(0, 3, 2);
    Raster tileRaster = r.readTileRaster(0, 1, 1);
    // The last tile of the 16-pixel grid is 61 - 48 = 13 wide and 47 - 32 = 15 high.
    assertEquals(13, tile.getWidth());
    assertEquals(15, tile.getHeight());
    assertEquals(TestImages.rgb(48 + 12, 32 + 14, 1), tile.getRaster().getSample(12, 14, 1));
    assertEquals(TestImages.rgb(16, 16, 0), tileRaster.getSample(0, 0, 0));
    assertThrows(IllegalArgumentException.class, () -> r.readTile(0, 4, 0));

    // A raster holds the stored components: channel order before the alpha channel is moved
    // last for display, and signed samples offset by half their range.
    byte[] alphaFirst = Boxes.jp2(Boxes.codestream("rgba.jp2"), Boxes.ihdr(33, 21, 4, 7), Boxes.colr(16),
        Boxes.cdef(0, 1, 0, 1, 0, 65535, 2, 0, 65535, 3, 0, 65535));
    ImageReader alpha = reader(alphaFirst);
    int red = TestImages.argb(7, 9) >> 16 & 255;
    assertEquals(red, alpha.readRaster(0, null).getSample(7, 9, 0));
    assertEquals(red, alpha.read(0).getRaster().getSample(7, 9, 3));
    ImageReader signed = reader("signed12.j2k");
    ImageReadParam p = param(signed, 20, 10, 10, 10, 1, 1);
    p.setSourceBands(new int[] {0});
    Raster raster = signed.readRaster(0, p);
    assertEquals(10, raster.getWidth());
    assertEquals(TestImages.signed12(25, 13) + 2048, raster.getSample(5, 3, 0));
  }
}
