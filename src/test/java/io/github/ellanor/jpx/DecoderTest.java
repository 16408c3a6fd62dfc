/*
 * Runs the public decoder on committed test files and on codestreams built byte by byte. It covers
 * decoding into components and images, header sniffing, the Options builder (area, reduce,
 * threads, sample limit, progress), thread policies and their defaults, and the two kinds of
 * failure that JpxException.isUnsupported tells apart. Helpers parse headers once so one parse can
 * back several decodes, splice a segment in after SIZ, and assemble a minimal one-tile codestream.
 * Tests that change global state (system properties, Jpeg2000Threads defaults,
 * Parallel.ignoreThresholds) restore it in finally blocks, so later tests see the built-in
 * settings.
 */
package io.github.ellanor.jpx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ellanor.jpx.internal.Parallel;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** J8, J9 and J11: the decoder API, its thread policy and its failures. */
class DecoderTest {

  /**
   * Parses the headers of a whole test file; the result goes to the decodeImage overloads that
   * take headers, so several decodes with different options share one parse.
   */
  static Jpeg2000Headers headers(String name) throws JpxException {
    byte[] b = TestImages.bytes(name);
    return Jpeg2000Headers.read(b, 0, b.length);
  }

  @Test
  void componentsHoldTheSamples() throws JpxException {
    // A codestream inside a larger buffer: signed 12-bit samples.
    byte[] cs = TestImages.bytes("signed12.j2k");
    // Five bytes before and three after the codestream check that decode starts at offset 5 and
    // takes exactly cs.length bytes.
    byte[] buffer = Boxes.cat(new byte[5], cs, new byte[3]);
    Jpeg2000Decoder.Component[] signed = Jpeg2000Decoder.decode(buffer, 5, cs.length, 0);
    assertEquals(1, signed.length);
    assertEquals(12, signed[0].precision);
    assertTrue(signed[0].signed);
    // Samples are row-major: index i is column i % 37 and row i / 37, compared against the formula
    // the file was made from.
    for (int i = 0; i < 37 * 29; i++) {
      assertEquals(TestImages.signed12(i % 37, i / 37), signed[0].samples[i]);
    }
    // 4:2:0 components at their own resolution.
    byte[] sub = TestImages.bytes("sub.j2k");
    Jpeg2000Image image = Jpeg2000Decoder.decodeImage(sub, 0, sub.length, 0);
    assertEquals(Jpeg2000Image.ColourSpace.UNSPECIFIED, image.colourSpace());
    assertNull(image.iccProfile());
    for (int c = 0; c < 3; c++) {
      Jpeg2000Decoder.Component comp = image.components[c];
      // Component 0 is full size; components 1 and 2 are halved both ways, 38 x 30 to 19 x 15, and
      // each keeps its own width as its row stride.
      assertEquals(c == 0 ? 38 : 19, comp.width);
      assertEquals(c == 0 ? 30 : 15, comp.height);
      for (int i = 0; i < comp.width * comp.height; i++) {
        assertEquals(TestImages.sub(i % comp.width, i / comp.width, c), comp.samples[i]);
      }
    }
  }

  @Test
  void headersAndImageDescribeTheFile() throws JpxException {
    byte[] rgba = TestImages.bytes("rgba.jp2");
    // Both a JP2 file and a bare codestream are recognised, the codestream from its first four
    // bytes alone; starting one byte into the JP2, the signature no longer matches.
    assertTrue(Jpeg2000Headers.sniff(rgba, 0, rgba.length));
    assertTrue(Jpeg2000Headers.sniff(TestImages.bytes("rgb.j2k"), 0, 4));
    assertFalse(Jpeg2000Headers.sniff(rgba, 1, rgba.length - 1));
    assertEquals(3, headers("rgba.jp2").maxReduce());
    assertEquals(2, headers("tiles.j2k").maxReduce());

    Jpeg2000Image image = Jpeg2000Decoder.decodeImage(rgba, 0, rgba.length, 0);
    assertEquals(Jpeg2000Image.ColourSpace.SRGB, image.colourSpace());
    assertEquals(List.of(), image.warnings());
    // The fourth component holds the alpha: its channel type is the only one that differs, and its
    // samples equal the top byte of the source ARGB values.
    int[] types = Arrays.stream(image.components).mapToInt(c -> c.channelType).toArray();
    assertArrayEquals(new int[] {0, 0, 0, 1}, types);
    // Pixel (4, 5) of the 33-wide image is at index 5 * 33 + 4; the unsigned shift by 24 takes the
    // alpha byte without sign extension.
    assertEquals(TestImages.argb(4, 5) >>> 24, image.components[3].samples[5 * 33 + 4]);

    byte[] profile = ICC_Profile.getInstance(ColorSpace.CS_GRAY).getData();
    // The grey file's codestream is rewrapped in a JP2 whose colr box carries an ICC profile, and
    // the decoded profile must match the written bytes exactly.
    byte[] icc = Boxes.jp2(Boxes.codestream("grey.jp2"), Boxes.ihdr(61, 47, 1, 7), Boxes.colrIcc(profile));
    assertArrayEquals(profile, Jpeg2000Decoder.decodeImage(icc, 0, icc.length, 0).iccProfile());
  }

  @Test
  void optionsSelectAnAreaAndAResolution() throws JpxException {
    // Area (10, 5)-(40, 30) across six 16 x 16 tiles at reduce 1 is columns 5..19, rows 3..14 of the
    // reduce 1 image.
    Jpeg2000Headers h = headers("tiles.j2k");
    // The whole image at reduce 1 is the reference. Its 61 columns become ceil(61 / 2) = 31, hence
    // the row stride of 31 below.
    Jpeg2000Image whole = Jpeg2000Decoder.decodeImage(h, new Jpeg2000Decoder.Options().reduce(1));
    List<String> progress = new ArrayList<>();
    // Progress counts only the six tiles the area overlaps, reported in order from 1/6 to 6/6. The
    // limit of 15 * 12 * 3 = 540 samples equals the area's output, and the decode still succeeds.
    Jpeg2000Image area = Jpeg2000Decoder.decodeImage(h, new Jpeg2000Decoder.Options().reduce(1)
        .area(10, 5, 40, 30).threads(Jpeg2000Threads.NONE).maxSamples(15 * 12 * 3)
        .progress((done, total) -> progress.add(done + "/" + total)));
    assertEquals(List.of("1/6", "2/6", "3/6", "4/6", "5/6", "6/6"), progress);
    Jpeg2000Decoder.Component c = area.components[1];
    assertEquals(15, c.width);
    assertEquals(12, c.height);
    for (int i = 0; i < 15 * 12; i++) {
      // Area row r, column k maps to whole-image row 3 + r, column 5 + k: 10 / 2 = 5 and ceil(5 /
      // 2) = 3.
      assertEquals(whole.components[1].samples[(3 + i / 15) * 31 + 5 + i % 15], c.samples[i]);
    }
    // A subsampled component takes its part of the area: ceil(3 / 2) = 2 to ceil(20 / 2) = 10.
    Jpeg2000Decoder.Component chroma = Jpeg2000Decoder.decodeImage(headers("sub.j2k"),
        new Jpeg2000Decoder.Options().area(3, 3, 20, 17)).components[2];
    // Columns run from ceil(3 / 2) = 2 to 10, so there are 8; rows run from ceil(3 / 2) = 2 to
    // ceil(17 / 2) = 9, so there are 7.
    assertEquals(8, chroma.width);
    assertEquals(7, chroma.height);
    // Area sample (7, 6) is component sample (2 + 7, 2 + 6), because the area starts at 2 in both
    // directions of the subsampled grid.
    assertEquals(TestImages.sub(2 + 7, 2 + 6, 2), chroma.samples[6 * 8 + 7]);
    // An area partly outside is clipped; one wholly outside fails.
    assertEquals(61, Jpeg2000Decoder.decodeImage(h, 0, -5, -5, 100, 100, null).components[0].width);
    // x0 = 61 equals the image width, so no column of the area lies inside the image.
    assertThrows(JpxException.class, () -> Jpeg2000Decoder.decodeImage(h, 0, 61, 0, 70, 10, null));
    assertThrows(IllegalArgumentException.class, () -> new Jpeg2000Decoder.Options().reduce(-1));
  }

  @Test
  void sampleLimitsFailBeforeDecoding() throws JpxException {
    Jpeg2000Headers h = headers("rgb.jp2");
    // 61 * 47 * 3 = 8601 samples, one over the limit. Exceeding the limit is reported as
    // unsupported rather than malformed, and before any decoding.
    JpxException image = assertThrows(JpxException.class,
        () -> Jpeg2000Decoder.decodeImage(h, new Jpeg2000Decoder.Options().maxSamples(61 * 47 * 3 - 1)));
    assertTrue(image.isUnsupported());
    assertTrue(image.getMessage().startsWith("image of 8601 samples is over the limit of 8600"), image.getMessage());
    // A small area of one large tile: the tile's working state counts too.
    JpxException tile = assertThrows(JpxException.class, () -> Jpeg2000Decoder.decodeImage(h,
        new Jpeg2000Decoder.Options().area(0, 0, 4, 4).maxSamples(1000)));
    assertTrue(tile.getMessage().startsWith("tile of 8601 samples"), tile.getMessage());
    // The system property sets the default limit; an unusable value keeps the built-in one.
    byte[] rgb = TestImages.bytes("rgb.j2k");
    // A property value of 100 is below the file's 8601 samples, so the overload without options,
    // which uses the default limit, fails.
    System.setProperty(Jpeg2000Decoder.MAX_SAMPLES_PROPERTY, "100");
    try {
      assertTrue(assertThrows(JpxException.class, () -> Jpeg2000Decoder.decodeImage(rgb, 0, rgb.length, 0))
          .isUnsupported());
      // A limit given in the options takes precedence over the property.
      assertEquals(3, Jpeg2000Decoder.decodeImage(h, new Jpeg2000Decoder.Options().maxSamples(61 * 47 * 3))
          .components.length);
      System.setProperty(Jpeg2000Decoder.MAX_SAMPLES_PROPERTY, "-5");
      // -5 cannot serve as a limit, so defaultMaxSamples falls back to DEFAULT_MAX_SAMPLES.
      assertEquals(Jpeg2000Decoder.DEFAULT_MAX_SAMPLES, Jpeg2000Decoder.defaultMaxSamples());
    } finally {
      // Cleared in finally so that a failed assertion does not leave a limit of 100 for other
      // tests.
      System.clearProperty(Jpeg2000Decoder.MAX_SAMPLES_PROPERTY);
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"rgb.jp2", "tiles.j2k", "irreversible.jp2", "sub.j2k"})
  void parallelDecodeGivesTheSequentialResult(String name) throws JpxException {
    ExecutorService pool = Executors.newFixedThreadPool(4);
    // Parallel.ignoreThresholds is a static flag seen by every decode, so it is set only for this
    // test and reset in finally together with shutting down the pool.
    Parallel.ignoreThresholds = true;
    try {
      Jpeg2000Headers h = headers(name);
      Jpeg2000Image sequential = Jpeg2000Decoder.decodeImage(h, new Jpeg2000Decoder.Options().threads(Jpeg2000Threads.NONE));
      Jpeg2000Image parallel = Jpeg2000Decoder.decodeImage(h,
          new Jpeg2000Decoder.Options().threads(Jpeg2000Threads.of(pool, 4)));
      for (int c = 0; c < sequential.components.length; c++) {
        // Every component must match sample for sample, so splitting the work across four threads
        // may not change any value.
        assertArrayEquals(sequential.components[c].samples, parallel.components[c].samples);
      }
      if (name.startsWith("rgb") || name.startsWith("tiles")) {
        // Only the rgb and tiles files are checked against the rgb formula; index 61 * 47 - 1 is
        // pixel (60, 46), the last one.
        assertEquals(TestImages.rgb(60, 46, 2), parallel.components[2].samples[61 * 47 - 1]);
      }
    } finally {
      Parallel.ignoreThresholds = false;
      pool.shutdown();
    }
  }

  @Test
  void threadPolicies() {
    // With no executor, or with one thread, the policy is the NONE instance itself; zero threads
    // is rejected.
    assertSame(Jpeg2000Threads.NONE, Jpeg2000Threads.of(null, 4));
    assertSame(Jpeg2000Threads.NONE, Jpeg2000Threads.of(Runnable::run, 1));
    assertThrows(IllegalArgumentException.class, () -> Jpeg2000Threads.of(Runnable::run, 0));
    assertEquals(3, Jpeg2000Threads.of(Runnable::run, 3).parallelism());

    Jpeg2000Threads before = Jpeg2000Threads.defaults();
    // defaults() returns the same instance on each call until setDefaults replaces it, and the
    // original is put back in finally.
    assertSame(before, Jpeg2000Threads.defaults());
    try {
      Jpeg2000Threads.setDefaults(Jpeg2000Threads.NONE);
      assertSame(Jpeg2000Threads.NONE, Jpeg2000Threads.defaults());
    } finally {
      Jpeg2000Threads.setDefaults(before);
    }
    System.setProperty(Jpeg2000Threads.PARALLELISM_PROPERTY, "3");
    try {
      // A value of 3 is used as given and -2 yields 1; a value that is not a number falls back to
      // the processor count, capped at 8.
      assertEquals(3, Jpeg2000Threads.defaultParallelism());
      System.setProperty(Jpeg2000Threads.PARALLELISM_PROPERTY, "-2");
      assertEquals(1, Jpeg2000Threads.defaultParallelism());
      System.setProperty(Jpeg2000Threads.PARALLELISM_PROPERTY, "many");
      assertEquals(Math.min(Runtime.getRuntime().availableProcessors(), 8), Jpeg2000Threads.defaultParallelism());
    } finally {
      System.clearProperty(Jpeg2000Threads.PARALLELISM_PROPERTY);
    }
  }

  /** The codestream with a marker segment inserted right after SIZ. */
  static byte[] afterSiz(byte[] cs, byte[] segment) {
    // Bytes 4 and 5 are SIZ's length field, which counts itself but not the marker; adding 4 for
    // SOC and the SIZ marker gives the offset just past SIZ.
    int end = 4 + ((cs[4] & 255) << 8 | cs[5] & 255);
    return Boxes.cat(Arrays.copyOf(cs, end), segment, Arrays.copyOfRange(cs, end, cs.length));
  }

  @Test
  void failuresTellDeclinedFilesFromMalformedOnes() throws JpxException {
    byte[] garbage = "not a JPEG 2000 file at all".getBytes();
    // Plain text fails as malformed, not as unsupported.
    assertFalse(assertThrows(JpxException.class, () -> Jpeg2000Headers.read(garbage, 0, garbage.length))
        .isUnsupported());
    byte[] rgb = TestImages.bytes("rgb.j2k");
    byte[] broken = rgb.clone();
    broken[3] = 0x50; // SIZ becomes CAP
    // Once SIZ's marker is replaced, the failure is malformed rather than unsupported.
    assertFalse(assertThrows(JpxException.class, () -> Jpeg2000Decoder.decode(broken, 0, broken.length, 0))
        .isUnsupported());

    // The segment with marker 0xFF50 inserted after SIZ is reported as the HTJ2K feature and
    // counts as unsupported.
    byte[] htj2k = afterSiz(rgb, Boxes.be(2, 0xFF50, 6, 2, 0));
    JpxException ht = assertThrows(JpxException.class, () -> Jpeg2000Decoder.decode(htj2k, 0, htj2k.length, 0));
    assertTrue(ht.isUnsupported());
    assertEquals("unsupported JPEG 2000 feature: HTJ2K (Part 15) codestream", ht.getMessage());
    // A segment with marker 0xFF74 is declined as unsupported as well.
    byte[] mct = afterSiz(rgb, Boxes.be(2, 0xFF74, 4, 0));
    assertTrue(assertThrows(JpxException.class, () -> Jpeg2000Decoder.decode(mct, 0, mct.length, 0)).isUnsupported());

    // A truncated stream decodes what is there and warns.
    byte[] cut = Arrays.copyOf(rgb, 2500);
    // Cut at 2500 bytes, the stream still yields the full 61-column component; the missing EOC
    // becomes a warning instead of an exception.
    Jpeg2000Image part = Jpeg2000Decoder.decodeImage(cut, 0, cut.length, 0);
    assertEquals(61, part.components[0].width);
    assertTrue(part.warnings().contains("codestream ends without EOC"), part.warnings().toString());
  }

  /**
   * A one-tile, one-layer codestream without decomposition levels: components as Ssiz, XRsiz and
   * YRsiz triples, 64 x 64 code-blocks, the given precinct size byte, then the tile's packets.
   */
  static byte[] oneTile(int width, int height, long[] components, int precinct, byte[] packets) {
    // Psot is 14 + packets.length: the 12-byte SOT segment plus the 2-byte SOD, then the packets;
    // EOC lies outside the tile-part.
    return Boxes.cat(Boxes.be(2, 0xFF4F),
        Boxes.segment(0xFF51, Boxes.be(2, 0), Boxes.be(4, width, height, 0, 0, width, height, 0, 0),
            Boxes.be(2, components.length / 3), Boxes.be(1, components)),
        Boxes.segment(0xFF52, Boxes.be(1, 1, 0, 0, 1, 0, 0, 4, 4, 0, 1, precinct)),
        Boxes.segment(0xFF5C, Boxes.be(1, 0x40, 0x48)),
        Boxes.segment(0xFF90, Boxes.be(2, 0), Boxes.be(4, 14 + packets.length), Boxes.be(1, 0, 1)),
        Boxes.be(2, 0xFF93), packets, Boxes.be(2, 0xFFD9));
  }

  @Test
  void corruptTilesDropTheirDataOrFail() throws JpxException {
    // The one code-block's length field grows to 32 bits (29 Lblock steps) and has its top bit
    // set: it runs past the data, so the block is left out like any other over-long one.
    byte[] packet = Boxes.be(1, 0xEF, 0xFF, 0x7F, 0xFF, 0x68, 0, 0, 1, 0, 1, 2, 3);
    // One 4 x 4 component with Ssiz 7, an 8-bit unsigned sample, sampled 1 by 1.
    byte[] negative = oneTile(4, 4, new long[] {7, 1, 1}, 0xFF, packet);
    int[] samples = Jpeg2000Decoder.decode(negative, 0, negative.length, 0)[0].samples;
    // With the block left out, every coefficient stays zero, and the level shift of 128 for 8-bit
    // unsigned samples makes every sample 128.
    assertTrue(Arrays.stream(samples).allMatch(v -> v == 128), Arrays.toString(samples));
    // 512 x 384 one-sample precincts in the first of 16384 components: the packet count is past
    // the int range.
    long[] components = new long[3 * 16384];
    for (int i = 0; i < components.length; i++) {
      // Component 0 is sampled 1 by 1 and every other component 255 by 255, so only the first is
      // full size.
      components[i] = i % 3 == 0 ? 7 : i < 3 ? 1 : 255;
    }
    // Precinct byte 0 makes one-sample precincts: 512 * 384 = 196608 in the first component, times
    // 16384 components is about 3.2 billion, past 2^31 - 1.
    byte[] many = oneTile(512, 384, components, 0, new byte[1]);
    assertEquals("tile 0: too many packets",
        assertThrows(JpxException.class, () -> Jpeg2000Decoder.decode(many, 0, many.length, 0)).getMessage());
  }
}
