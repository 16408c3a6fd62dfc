/*
 * Builds small JP2 headers with Jp2Reader and passes them to Jp2Channels.apply. The checks cover
 * how pclr and cmap boxes expand index samples into palette columns, and how cdef boxes reorder
 * and type channels. Each case also checks the warnings list that apply fills. When the boxes are
 * unsound, apply returns the very input array.
 */
package io.github.ellanor.jpx.jp2;

import static io.github.ellanor.jpx.Boxes.be;
import static io.github.ellanor.jpx.Boxes.box;
import static io.github.ellanor.jpx.Boxes.cdef;
import static io.github.ellanor.jpx.Boxes.colr;
import static io.github.ellanor.jpx.Boxes.ihdr;
import static io.github.ellanor.jpx.Boxes.jp2;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ellanor.jpx.Jpeg2000Decoder.Component;
import io.github.ellanor.jpx.JpxException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J10 and the channel rules: Jp2Channels.apply on palette and channel definitions. */
class Jp2ChannelsTest {

  /**
   * Wraps the boxes in a JP2 file whose codestream is only the two start-of-codestream bytes, then
   * parses the whole array, so each test writes just its header boxes.
   */
  static Jp2Header header(byte[]... boxes) throws JpxException {
    byte[] f = jp2(new byte[] {(byte) 0xFF, 0x4F}, boxes);
    return Jp2Reader.read(f, 0, f.length);
  }

  static Component comp(int... samples) {
    return new Component(samples.length, 1, 8, false, samples);
  }

  /** A palette of four entries in two columns: column 0 unsigned 8-bit, column 1 signed 4-bit. */
  static final byte[] PCLR = box("pclr", be(2, 4), be(1, 2, 7, 0x83), be(1, 10, 0x0F, 20, 0x07, 30, 0x08, 40, 0x01));

  @Test
  void paletteExpandsIndices() throws JpxException {
    // Each mapping is a 2-byte component index, a 1-byte mapping type (1 means through the
    // palette) and a 1-byte palette column, so both outputs read component 0, via columns 0 and 1.
    byte[] cmap = box("cmap", be(2, 0), be(1, 1, 0), be(2, 0), be(1, 1, 1));
    List<String> warnings = new ArrayList<>();
    Component[] out = Jp2Channels.apply(header(ihdr(4, 1, 1, 7), colr(16), PCLR, cmap), new Component[] {comp(0, 3, 9, -1)}, warnings);
    assertEquals(2, out.length);
    // Indices are clamped to the palette; the signed column is sign-extended.
    assertArrayEquals(new int[] {10, 40, 40, 10}, out[0].samples);
    // Column 1 holds 0x0F for entry 0 and 0x01 for entry 3, which as 4-bit signed values are -1
    // and 1.
    assertArrayEquals(new int[] {-1, 1, 1, -1}, out[1].samples);
    assertTrue(out[1].signed);
    assertEquals(4, out[1].precision);
    assertEquals(List.of(), warnings);
  }

  @Test
  void unsoundPaletteMappingsWarn() throws JpxException {
    List<String> warnings = new ArrayList<>();
    Component[] in = {comp(1, 2, 3, 0)};
    // A mapping to a missing component: the boxes are ignored.
    byte[] missing = box("cmap", be(2, 1), be(1, 1, 0), be(2, 0), be(1, 1, 1));
    assertSame(in, Jp2Channels.apply(header(ihdr(4, 1, 1, 7), PCLR, missing), in, warnings));
    assertEquals(List.of("Invalid component index 1 (>= 1). The pclr and cmap boxes are ignored."), warnings);
    // Direct mappings of one component are rewritten into palette mappings.
    warnings.clear();
    // Mapping type 0 takes component 0 directly for both channels, which apply treats as a mistake
    // when a palette is present.
    byte[] direct = box("cmap", be(2, 0), be(1, 0, 0), be(2, 0), be(1, 0, 0));
    Component[] out = Jp2Channels.apply(header(ihdr(4, 1, 1, 7), PCLR, direct), in, warnings);
    assertEquals(List.of("Component mapping seems wrong. Trying to correct."), warnings);
    // After the rewrite, column 0 maps samples 1, 2, 3, 0 to 20, 30, 40, 10.
    assertArrayEquals(new int[] {20, 30, 40, 10}, out[0].samples);
  }

  @Test
  void channelDefinitionsReorderAndType() throws JpxException {
    Component r = comp(1), g = comp(2), b = comp(3), a = comp(4);
    List<String> warnings = new ArrayList<>();
    // Stored as alpha, B, G, R.
    Jp2Header h = header(ihdr(1, 1, 4, 7), colr(16), cdef(0, 1, 0, 1, 0, 3, 2, 0, 2, 3, 0, 1));
    // Inputs go in stored order a, b, g, r, and apply places each by its association, so reading
    // the first samples gives r, g, b, a as 1 to 4.
    Component[] out = Jp2Channels.apply(h, new Component[] {a, b, g, r}, warnings);
    assertEquals(List.of(1, 2, 3, 4), List.of(out[0].samples[0], out[1].samples[0], out[2].samples[0], out[3].samples[0]));
    assertEquals(List.of(0, 0, 0, 1), List.of(out[0].channelType, out[1].channelType, out[2].channelType, out[3].channelType));
    assertTrue(Jp2Channels.appliesChannelDefinitions(h, 4));
    // A definition that leaves a channel out is ignored with a warning.
    Jp2Header incomplete = header(ihdr(1, 1, 4, 7), colr(16), cdef(0, 0, 1, 1, 0, 2, 2, 0, 3));
    assertFalse(Jp2Channels.appliesChannelDefinitions(incomplete, 4));
    Component[] in = {r, g, b, a};
    assertSame(in, Jp2Channels.apply(incomplete, in, warnings));
    assertEquals(List.of("Incomplete channel definitions. The cdef box is ignored."), warnings);
  }
}
