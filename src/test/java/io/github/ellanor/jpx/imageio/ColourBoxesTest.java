/*
 * Wraps known codestreams in JP2 box sets built with the Boxes helpers, reads each file through
 * ImageIO, and checks the colour model, the samples and the exact warning text. The read helper
 * adds a warning listener before decoding, so all warnings from one read are collected beside its
 * image. Every test relies on preferOverOtherReaders having run, because ImageIoReadTest.reader
 * asserts that ImageIO returns this reader.
 */
package io.github.ellanor.jpx.imageio;

import static io.github.ellanor.jpx.Boxes.be;
import static io.github.ellanor.jpx.Boxes.box;
import static io.github.ellanor.jpx.Boxes.cdef;
import static io.github.ellanor.jpx.Boxes.colr;
import static io.github.ellanor.jpx.Boxes.colrIcc;
import static io.github.ellanor.jpx.Boxes.ihdr;
import static io.github.ellanor.jpx.Boxes.jp2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ellanor.jpx.Boxes;
import io.github.ellanor.jpx.TestImages;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageReader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J2: colour from the JP2 boxes, as the reader presents it. */
class ColourBoxesTest {

  /**
   * Bare codestreams taken from the sample JP2 files, so each test can wrap them in boxes of its
   * own.
   */
  static final byte[] RGB = Boxes.codestream("rgb.jp2");
  static final byte[] GREY = Boxes.codestream("grey.jp2");
  static final byte[] RGBA = Boxes.codestream("rgba.jp2");

  /** What a read of a file gave: the image and the warnings. */
  record Read(BufferedImage image, List<String> warnings) {}

  @BeforeAll
  static void preferThisReader() {
    Jpeg2000ImageReaderSpi.preferOverOtherReaders();
  }

  /**
   * The listener has to be in place before read(0) or decode-time warnings are lost. Returning the
   * full list lets tests demand an exact list, even an empty one.
   */
  static Read read(byte[] file) throws IOException {
    ImageReader r = ImageIoReadTest.reader(file);
    List<String> warnings = new ArrayList<>();
    r.addIIOReadWarningListener((source, warning) -> warnings.add(warning));
    return new Read(r.read(0), warnings);
  }

  @Test
  void paletteMapsIndicesToColours() throws IOException {
    // 256 entries of three 8-bit columns: k -> (k, 255 - k, k / 2).
    long[] values = new long[256 * 3];
    for (int k = 0; k < 256; k++) {
      values[3 * k] = k;
      values[3 * k + 1] = 255 - k;
      values[3 * k + 2] = k / 2;
    }
    // The palette header is 256 entries as a 2-byte count, then 3 columns whose depth bytes are 7.
    // JP2 stores depth minus one, so 7 means 8 bits.
    byte[] pclr = box("pclr", be(2, 256), be(1, 3, 7, 7, 7), be(1, values));
    // Each of the three cmap entries maps codestream component 0 through the palette (mapping type
    // 1), to column 0, 1 and 2 in turn.
    byte[] cmap = box("cmap", be(2, 0), be(1, 1, 0), be(2, 0), be(1, 1, 1), be(2, 0), be(1, 1, 2));
    Read read = read(jp2(GREY, ihdr(TestImages.W, TestImages.H, 1, 7), colr(16), pclr, cmap));
    assertEquals(List.of(), read.warnings);
    for (int i = 0; i < TestImages.W * TestImages.H; i++) {
      int k = TestImages.grey(i % TestImages.W, i / TestImages.W);
      // A grey sample of 200 becomes (200, 55, 100) through the palette, so getRGB masked to 24
      // bits must be 0xC83764.
      assertEquals(k << 16 | (255 - k) << 8 | k / 2, read.image.getRGB(i % TestImages.W, i / TestImages.W) & 0xFFFFFF);
    }
  }

  @Test
  void channelDefinitionsReorderAndMarkAlpha() throws IOException {
    // Codestream channels 0 and 2 swap places; channel 3 is premultiplied alpha.
    Read read = read(jp2(RGBA, ihdr(33, 21, 4, 7), colr(16), cdef(0, 0, 3, 1, 0, 2, 2, 0, 1, 3, 2, 0)));
    ColorModel cm = read.image.getColorModel();
    assertTrue(cm.hasAlpha() && cm.isAlphaPremultiplied());
    // cdef triples are (channel, type, association). Channels 0 and 2 are associated with colours
    // 3 and 1, so band 0 (red) comes from codestream channel 2 and holds argb & 255. Channel 3 has
    // type 2 with association 0, which is premultiplied alpha for the whole image.
    int argb = TestImages.argb(5, 7);
    assertEquals(argb & 255, read.image.getRaster().getSample(5, 7, 0));
    assertEquals(argb >>> 16 & 255, read.image.getRaster().getSample(5, 7, 2));
    assertEquals(argb >>> 24, read.image.getRaster().getSample(5, 7, 3));
  }

  @Test
  void iccProfileGivesTheColourSpace() throws IOException {
    // The Java grey profile is embedded as an ICC colr box, so the colour space must be an
    // ICC_ColorSpace built from those bytes.
    byte[] profile = ICC_Profile.getInstance(ColorSpace.CS_GRAY).getData();
    Read read = read(jp2(GREY, ihdr(TestImages.W, TestImages.H, 1, 7), colrIcc(profile)));
    assertEquals(ColorSpace.TYPE_GRAY, read.image.getColorModel().getColorSpace().getType());
    assertTrue(read.image.getColorModel().getColorSpace() instanceof java.awt.color.ICC_ColorSpace);
  }

  @Test
  void enumeratedColourSpaces() throws IOException {
    Read grey = read(jp2(GREY, ihdr(TestImages.W, TestImages.H, 1, 7), colr(17)));
    assertEquals(ColorSpace.TYPE_GRAY, grey.image.getColorModel().getColorSpace().getType());
    // With enumerated CMYK, all four channels are colour, so none of them is taken as alpha.
    Read cmyk = read(jp2(RGBA, ihdr(33, 21, 4, 7), colr(12)));
    assertEquals(ColorSpace.TYPE_CMYK, cmyk.image.getColorModel().getColorSpace().getType());
    assertFalse(cmyk.image.getColorModel().hasAlpha());
    Read ycc = read(jp2(RGB, ihdr(TestImages.W, TestImages.H, 3, 7), colr(18)));
    assertEquals(List.of("EnumCS 18 (YCC) samples are not converted to RGB"), ycc.warnings);
    // sRGB over four channels without cdef: the surplus channel is alpha.
    Read rgba = read(jp2(RGBA, ihdr(33, 21, 4, 7), colr(16)));
    // Without cdef, the one channel beyond the three sRGB colours is treated as alpha, so getRGB
    // returns the full ARGB value.
    assertTrue(rgba.image.getColorModel().hasAlpha());
    assertEquals(TestImages.argb(3, 4), rgba.image.getRGB(3, 4));
  }

  @Test
  void surplusChannelsGiveAGenericColourModel() throws IOException {
    // cdef leaves channel 3 unspecified: not alpha, and beyond the three sRGB channels.
    Read read = read(jp2(RGBA, ihdr(33, 21, 4, 7), colr(16), cdef(0, 0, 1, 1, 0, 2, 2, 0, 3, 3, 65535, 65535)));
    // The unspecified fourth channel has no place in sRGB, so the reader falls back to a
    // four-component colour space with no alpha and keeps that channel's samples in band 3.
    assertEquals(4, read.image.getColorModel().getNumComponents());
    assertFalse(read.image.getColorModel().hasAlpha());
    assertEquals(ColorSpace.TYPE_4CLR, read.image.getColorModel().getColorSpace().getType());
    assertEquals(List.of("1 channel(s) beyond the RGB colour channels; generic colour model"), read.warnings);
    assertEquals(TestImages.argb(6, 2) >>> 24, read.image.getRaster().getSample(6, 2, 3));
  }

  @Test
  void unusableBoxesWarnAndTheColourSpaceIsGuessed() throws IOException {
    // Four bytes cannot be a valid ICC profile. The reader warns, guesses RGB from the three
    // components, and the pixels still decode unchanged.
    Read icc = read(jp2(RGB, ihdr(TestImages.W, TestImages.H, 3, 7), colrIcc(new byte[] {1, 2, 3, 4})));
    assertEquals(1, icc.warnings.size());
    assertTrue(icc.warnings.get(0).startsWith("ICC profile in colr box is unusable"), icc.warnings.get(0));
    assertEquals(ColorSpace.TYPE_RGB, icc.image.getColorModel().getColorSpace().getType());
    ImageIoReadTest.assertRgb(icc.image);

    // cdef declares three colour channels while colr says grey. The channel count decides, and the
    // colour space becomes RGB.
    Read enumcs = read(jp2(RGB, ihdr(TestImages.W, TestImages.H, 3, 7), colr(17), cdef(0, 0, 1, 1, 0, 2, 2, 0, 3)));
    assertEquals(List.of("colr says GRAY but there are 3 colour channels; colour space guessed"), enumcs.warnings);
    assertEquals(ColorSpace.TYPE_RGB, enumcs.image.getColorModel().getColorSpace().getType());

    // There are only two cdef triples for three channels, so the whole box is dropped and the
    // default channel order gives the source pixels.
    Read badCdef = read(jp2(RGB, ihdr(TestImages.W, TestImages.H, 3, 7), colr(16), cdef(0, 0, 1, 1, 0, 2)));
    assertEquals(List.of("Incomplete channel definitions. The cdef box is ignored."), badCdef.warnings);
    ImageIoReadTest.assertRgb(badCdef.image);
  }
}
