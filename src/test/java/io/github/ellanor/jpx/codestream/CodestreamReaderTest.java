/*
 * Checks how CodestreamReader parses codestream headers into the Codestream model, using committed
 * test files and codestreams assembled from SOC, SIZ, COD, QCD, SOT and EOC pieces defined here.
 * The error helper joins the pieces, requires read to throw and returns the message, so most
 * checks compare exact messages, while isUnsupported separates declined features from malformed
 * input. Cases cover SIZ validation, coding and quantization styles, component overrides,
 * progression order changes, packed packet headers, marker order, tile-part counts, and the faults
 * that only warn.
 */
package io.github.ellanor.jpx.codestream;

import static io.github.ellanor.jpx.Boxes.be;
import static io.github.ellanor.jpx.Boxes.cat;
import static io.github.ellanor.jpx.Boxes.segment;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ellanor.jpx.JpxException;
import io.github.ellanor.jpx.TestImages;

import java.util.List;

import org.junit.jupiter.api.Test;

/** J10 and the marker rules: CodestreamReader's model of a codestream. */
class CodestreamReaderTest {

  static Codestream read(byte[] cs) throws JpxException {
    return CodestreamReader.read(cs, 0, cs.length);
  }

  static String error(byte[]... parts) {
    // Fails the test if reading succeeds, so each call also asserts that the bytes are rejected.
    return assertThrows(JpxException.class, () -> read(cat(parts))).getMessage();
  }

  /** SIZ for a 64 x 32 image of 32 x 32 tiles and the given 8-bit components. */
  static byte[] siz(int components) {
    byte[] comps = new byte[3 * components];
    for (int c = 0; c < components; c++) {
      // Each component is three bytes: Ssiz 7, then horizontal and vertical sampling of 1.
      comps[3 * c] = 7;
      comps[3 * c + 1] = 1;
      comps[3 * c + 2] = 1;
    }
    // Rsiz is followed by a 64 x 32 image and 32 x 32 tiles, both with origin (0, 0), which gives
    // two tiles across and one down. Xsiz sits at bytes 6 to 9, XTOsiz at 30 to 33 and the first
    // Ssiz at 40; these are the offsets the SIZ checks patch.
    return segment(0xFF51, be(2, 0), be(4, 64, 32, 0, 0, 32, 32, 0, 0), be(2, components), comps);
  }

  static final byte[] SOC = be(2, 0xFF4F);
  static final byte[] EOC = be(2, 0xFFD9);
  /** COD: no precincts, LRCP, one layer, no MCT, 2 levels, 64 x 64 blocks, 5/3. */
  static final byte[] COD = segment(0xFF52, be(1, 0, 0), be(2, 1), be(1, 0, 2, 4, 4, 0, 1));
  /** QCD: no quantization, two guard bits, seven sub-bands. */
  static final byte[] QCD = segment(0xFF5C, be(1, 0x40, 8 << 3, 9 << 3, 9 << 3, 10 << 3, 9 << 3, 9 << 3, 10 << 3));

  /** An empty tile-part of tile t: the SOT segment alone (Psot 12). */
  static byte[] sot(int t, int part, int parts, byte[]... header) {
    byte[] h = cat(header);
    // Psot counts the tile-part from SOT's marker: the 12-byte SOT segment, the header segments
    // and the 2-byte SOD give 14 + h.length. With no header, no SOD is written and Psot is 12.
    return h.length == 0 ? segment(0xFF90, be(2, t), be(4, 12), be(1, part, parts))
        : cat(segment(0xFF90, be(2, t), be(4, 14 + h.length), be(1, part, parts)), h, be(2, 0xFF93));
  }

  @Test
  void theModelMatchesTheFile() throws JpxException {
    // Image origin (7, 5), tile origin (3, 2), 20 x 20 tiles, two resolutions.
    Codestream cs = read(TestImages.bytes("offsets.j2k"));
    // Width and height are x1 - x0 and y1 - y0: 68 - 7 = 61 and 52 - 5 = 47.
    assertEquals(List.of(7, 5, 68, 52, 61, 47), List.of(cs.x0, cs.y0, cs.x1, cs.y1, cs.width(), cs.height()));
    // Tiles are counted from the tile origin: ceil((68 - 3) / 20) = 4 across and ceil((52 - 2) /
    // 20) = 3 down, 12 in all.
    assertEquals(List.of(20, 20, 3, 2, 4, 3, 12), List.of(cs.tileWidth, cs.tileHeight, cs.tileX0, cs.tileY0,
        cs.tilesX, cs.tilesY, cs.numTiles()));
    assertEquals(3, cs.components.length);
    assertEquals(8, cs.components[2].precision);
    Codestream.TileCoding coding = cs.coding(11);
    assertEquals(1, coding.mct);
    assertEquals(2, coding.components[0].numResolutions);
    assertEquals(1, coding.components[0].transform);
    assertEquals(1, cs.tile(11).parts.size());
    assertEquals(List.of("Created by OpenJPEG version 2.5.0"), cs.comments());
    assertEquals(List.of(), cs.warnings());
    assertEquals(0, cs.capabilities());

    Codestream layers = read(TestImages.bytes("RPCL.j2k"));
    assertEquals(3, layers.coding(0).numLayers);
    assertEquals(Markers.RPCL, layers.coding(0).progression);
    assertEquals(2, layers.coding(0).components[1].precinctWidthExp[0]);
    assertEquals(5, layers.coding(0).components[1].precinctHeightExp[3]);
    Codestream blocks = read(TestImages.bytes("blocks.j2k"));
    assertEquals(3, blocks.coding(0).components[0].cblkWidthExp);
    assertEquals(63, blocks.coding(0).components[0].cblkStyle);
    assertEquals(3, read(TestImages.bytes("roi.j2k")).coding(0).components[0].roiShift);
    assertEquals(9, read(TestImages.bytes("tile-parts.j2k")).tile(0).parts.size());
  }

  @Test
  void sizChecks() {
    // A 37-byte body gives Lsiz 39, which no component count fits, since Lsiz is 38 + 3 * Csiz.
    assertEquals("bad SIZ marker size", error(SOC, segment(0xFF51, new byte[37])));
    assertEquals("SIZ: illegal number of components 0", error(SOC, siz(0)));
    byte[] empty = siz(1);
    empty[9] = 0; // x1 = 0
    assertEquals("SIZ: zero or negative image size", error(SOC, empty));
    byte[] offset = siz(1);
    offset[30] = 1; // tile origin x = 1, past the image origin 0
    assertEquals("SIZ: illegal tile offset", error(SOC, offset));
    byte[] deep = siz(1);
    deep[40] = 31; // 32-bit samples
    // Ssiz 31 asks for 32-bit samples, which is declined as unsupported rather than malformed.
    assertTrue(assertThrows(JpxException.class, () -> read(cat(SOC, deep))).isUnsupported());
    assertEquals("SIZ must follow SOC", error(SOC, COD));
    assertEquals("no SOC marker: not a JPEG 2000 codestream", error(siz(1)));
  }

  @Test
  void codingStyleChecks() {
    // The COD body holds Scod, progression, a two-byte layer count, MCT, levels, block width and
    // height exponents, block style and transform; each case breaks one field.
    assertEquals("COD: unknown Scod value 8", error(SOC, siz(1), segment(0xFF52, be(1, 8, 0), be(2, 1), be(1, 0, 2, 4, 4, 0, 1))));
    assertEquals("COD: unknown progression order 5", error(SOC, siz(1), segment(0xFF52, be(1, 0, 5), be(2, 1), be(1, 0, 2, 4, 4, 0, 1))));
    assertEquals("COD: zero layers", error(SOC, siz(1), segment(0xFF52, be(1, 0, 0), be(2, 0), be(1, 0, 2, 4, 4, 0, 1))));
    assertEquals("COD marker has trailing bytes", error(SOC, siz(1), segment(0xFF52, be(1, 0, 0), be(2, 1), be(1, 0, 2, 4, 4, 0, 1, 0))));
    // Exponent bytes 5 and 4 stand for 2^(5+2) by 2^(4+2). Together 7 + 6 = 13 exceeds the limit
    // of 12 the standard sets.
    assertEquals("invalid code-block size 2^7 x 2^6", error(SOC, siz(1), segment(0xFF52, be(1, 0, 0), be(2, 1), be(1, 0, 2, 5, 4, 0, 1))));
    // Precinct sizes: only resolution 0 may have a zero exponent.
    assertEquals("invalid precinct size", error(SOC, siz(1), segment(0xFF52, be(1, 1, 0), be(2, 1), be(1, 0, 2, 4, 4, 0, 1, 0, 0, 0x55))));
    // Block style 0x40 is declined as unsupported, not rejected as malformed.
    assertTrue(assertThrows(JpxException.class, () -> read(cat(SOC, siz(1), segment(0xFF52, be(1, 0, 0), be(2, 1),
        be(1, 0, 2, 4, 4, 0x40, 1))))).isUnsupported());
    // The low five bits of Sqcd select the style, and 3 is none the reader knows.
    assertEquals("unknown quantization style 3", error(SOC, siz(1), COD, segment(0xFF5C, be(1, 3))));
    // Sqcd 0x42 selects style 2, which takes two bytes per sub-band; three bytes cannot be a whole
    // number of entries.
    assertEquals("SQcd size mismatch", error(SOC, siz(1), COD, segment(0xFF5C, be(1, 0x42, 0, 0, 0))));
    assertEquals("main header has no COD marker", error(SOC, siz(1), QCD, sot(0, 0, 1), EOC));
    assertEquals("main header has no QCD marker", error(SOC, siz(1), COD, sot(0, 0, 1), EOC));
  }

  @Test
  void componentSegmentsOverrideTheDefaultsWhateverTheOrder() throws JpxException {
    // COC and QCC for component 1 come before COD and QCD; a tile COD changes that tile only.
    byte[] coc = segment(0xFF53, be(1, 1, 0, 1, 3, 3, 0, 0));
    // The COC above gives component 1 one level and transform 0, hence 2 resolutions. This QCC
    // uses Sqcc 0x22, meaning one guard bit and style 2, and four two-byte entries whose top five
    // bits are exponents: 0x4800 gives 9.
    byte[] qcc = segment(0xFF5D, be(1, 1, 0x22), be(2, 0x4800, 0x4000, 0x4000, 0x3800));
    // Placed in tile 1's header, this COD gives that tile two layers and one level, so both
    // components there have 2 resolutions.
    byte[] tileCod = segment(0xFF52, be(1, 0, 0), be(2, 2), be(1, 0, 1, 4, 4, 0, 1));
    Codestream cs = read(cat(SOC, siz(2), coc, qcc, COD, QCD, sot(1, 0, 1, tileCod), sot(0, 0, 1), EOC));
    Codestream.ComponentCoding c0 = cs.coding(0).components[0];
    Codestream.ComponentCoding c1 = cs.coding(0).components[1];
    // Component 0 keeps the main COD's 2 levels and so has 3 resolutions.
    assertEquals(List.of(3, 2, 0), List.of(c0.numResolutions, c1.numResolutions, c1.transform));
    assertEquals(List.of(0, 2, 9, 1), List.of(c0.quantStyle, c1.quantStyle, c1.stepExponent[0], c1.guardBits));
    assertEquals(List.of(2, 2, 2), List.of(cs.coding(1).numLayers, cs.coding(1).components[0].numResolutions,
        cs.coding(1).components[1].numResolutions));
    assertEquals(1, cs.coding(0).numLayers);
    // An 8-bit unsigned component gets a DC level shift of 2^7 = 128.
    assertEquals(128, cs.coding(0).components[0].dcLevelShift);
  }

  @Test
  void progressionOrderChanges() throws JpxException {
    // Each POC entry is 7 bytes: resolution start, component start, two-byte layer end, resolution
    // end, component end and progression.
    byte[] poc = segment(0xFF5F, be(1, 0, 0), be(2, 1), be(1, 3, 1, Markers.RPCL));
    byte[] tilePoc = segment(0xFF5F, be(1, 1, 0), be(2, 1), be(1, 2, 1, Markers.CPRL));
    // Tile 0 comes in two parts, each carrying the same POC, with tile 1's part between them.
    Codestream cs = read(cat(SOC, siz(1), COD, QCD, poc, sot(0, 0, 2, tilePoc), sot(1, 0, 1), sot(0, 1, 2, tilePoc), EOC));
    assertEquals(1, cs.coding(1).pocs.size());
    assertEquals(Markers.RPCL, cs.coding(1).pocs.get(0).progression);
    // Tile 0's first POC replaces the main header's; its second adds to it.
    assertEquals(2, cs.coding(0).pocs.size());
    assertEquals(Markers.CPRL, cs.coding(0).pocs.get(0).progression);
    assertEquals(1, cs.coding(0).pocs.get(0).resStart);
    // A three-byte body is shorter than one seven-byte entry.
    assertEquals("bad POC marker size", error(SOC, siz(1), COD, QCD, segment(0xFF5F, be(1, 0, 0, 1))));
    // Thirty-two zeroed seven-byte entries exceed the number of entries the reader allows.
    byte[] many = new byte[7 * 32];
    assertEquals("too many POC entries", error(SOC, siz(1), COD, QCD, segment(0xFF5F, many)));
  }

  @Test
  void packedHeaderSegments() throws JpxException {
    // The PPM body is Zppm 0, a four-byte Nppm of 1, then that one byte of packet headers.
    byte[] ppm = segment(0xFF60, be(1, 0), be(4, 1), be(1, 0));
    assertEquals("PPT and PPM in the same codestream",
        error(SOC, siz(1), COD, QCD, ppm, sot(0, 0, 1, segment(0xFF61, be(1, 0, 0))), EOC));
    assertEquals("PPM Zppm 0 repeated", error(SOC, siz(1), COD, QCD, ppm, ppm, sot(0, 0, 1), EOC));
    // Nppm 2 announces two bytes, but only one follows.
    assertEquals("PPM: corrupted Nppm", error(SOC, siz(1), COD, QCD, segment(0xFF60, be(1, 0), be(4, 2), be(1, 0)), sot(0, 0, 1), EOC));
    // One chunk for two tile-parts: the second gets none, with a warning.
    Codestream cs = read(cat(SOC, siz(1), COD, QCD, ppm, sot(0, 0, 1), sot(1, 0, 1), EOC));
    assertEquals(List.of("PPM holds headers for 1 of 2 tile-parts"), cs.warnings());
    assertEquals(1, cs.tile(0).parts.get(0).ppmHeaders.length);
    // PPT fragments are joined in Zppt order.
    byte[] ppt1 = segment(0xFF61, be(1, 1, 7));
    byte[] ppt0 = segment(0xFF61, be(1, 0, 5));
    // ppt1 appears first, yet the joined headers put Zppt 0's byte 5 before Zppt 1's byte 7.
    assertArrayEquals(new byte[] {5, 7}, read(cat(SOC, siz(1), COD, QCD, sot(0, 0, 1, ppt1, ppt0), EOC))
        .tile(0).packedHeaders());
  }

  @Test
  void markerOrderAndTileParts() throws JpxException {
    // siz(1) makes only tiles 0 and 1, so index 2 is out of range.
    assertEquals("SOT: tile 2 out of range", error(SOC, siz(1), COD, QCD, sot(2, 0, 1), EOC));
    // A tile's first tile-part must have index 0.
    assertEquals("tile 0: tile-part 1 where 0 was expected", error(SOC, siz(1), COD, QCD, sot(0, 1, 2), EOC));
    assertEquals("marker ff93 not allowed in the main header", error(SOC, siz(1), COD, QCD, be(2, 0xFF93), EOC));
    assertEquals("codestream ends in the main header", error(SOC, siz(1), COD, QCD));
    assertEquals("tile 0: marker ff51 not allowed in a tile-part header",
        error(SOC, siz(1), COD, QCD, sot(0, 0, 1, siz(1)), EOC));
    assertEquals("SOT: invalid Psot 13", error(SOC, siz(1), COD, QCD, segment(0xFF90, be(2, 0), be(4, 13), be(1, 0, 1))));
    // An unknown segment is skipped, a missing EOC and a low TNsot only warn.
    Codestream cs = read(cat(SOC, siz(1), segment(0xFF6A, be(1, 1, 2)), COD, QCD, sot(0, 0, 1), sot(0, 1, 1)));
    // Offset 45 is where the unknown marker starts: 2 bytes of SOC plus the 43-byte SIZ segment
    // for one component.
    assertEquals(List.of("unknown marker ff6a at 45 skipped", "tile 0: tile-part 1 beyond TNsot 1 (encoder under-count; ignored)",
        "codestream ends without EOC"), cs.warnings());
    // Both tile-parts are kept even though the second exceeds TNsot.
    assertEquals(2, cs.tile(0).parts.size());
  }
}
