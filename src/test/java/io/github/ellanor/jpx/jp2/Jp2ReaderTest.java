/*
 * Checks Jp2Reader's header model against a real test image and against hand-built files. It
 * covers the errors for boxes out of order or of bad size, the choice among several colr boxes,
 * and the resolution boxes. It also covers the cross-check of ihdr against the codestream's SIZ
 * marker, made by Jpeg2000Headers. Each failing file is judged by the exact message of the
 * JpxException it raises.
 */
package io.github.ellanor.jpx.jp2;

import static io.github.ellanor.jpx.Boxes.be;
import static io.github.ellanor.jpx.Boxes.box;
import static io.github.ellanor.jpx.Boxes.cat;
import static io.github.ellanor.jpx.Boxes.colr;
import static io.github.ellanor.jpx.Boxes.ihdr;
import static io.github.ellanor.jpx.Boxes.jp2;
import static io.github.ellanor.jpx.Boxes.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ellanor.jpx.Boxes;
import io.github.ellanor.jpx.Jpeg2000Headers;
import io.github.ellanor.jpx.JpxException;
import io.github.ellanor.jpx.TestImages;

import java.util.List;

import org.junit.jupiter.api.Test;

/** J10 and the box rules: Jp2Reader's model of a JP2 file. */
class Jp2ReaderTest {

  /**
   * The codestream of grey.jp2, whose SIZ gives 61 by 47, which is why the ihdr boxes below use
   * those sizes.
   */
  static final byte[] CS = Boxes.codestream("grey.jp2");

  static Jp2Header read(byte[] file) throws JpxException {
    return Jp2Reader.read(file, 0, file.length);
  }

  /**
   * Joins the parts into one file, asserts that reading it throws, and returns the message for
   * comparison.
   */
  static String error(byte[]... parts) {
    return assertThrows(JpxException.class, () -> read(cat(parts))).getMessage();
  }

  @Test
  void theModelMatchesTheFile() throws JpxException {
    byte[] f = TestImages.bytes("rgba.jp2");
    assertTrue(Jp2Reader.isJp2(f, 0, f.length));
    // The JP2 signature box is 12 bytes long, so 11 bytes cannot hold it.
    assertFalse(Jp2Reader.isJp2(f, 0, 11));
    Jp2Header h = read(f);
    assertEquals("jp2 ", Jp2Header.boxName(h.brand));
    assertEquals(List.of(33L, 21L, 4, 7), List.of(h.width, h.height, h.components, h.bitsPerComponent));
    assertEquals(16, h.enumeratedColourSpace());
    assertEquals(4, h.channelDefinitions.length);
    assertEquals(Jp2Header.CHANNEL_OPACITY, h.channelDefinitions[3].type);
    assertEquals(List.of(), h.warnings());
    // The codestream lies at the end of the file.
    assertEquals(f.length, h.codestreamOffset + h.codestreamLength);
    assertEquals((byte) 0xFF, f[h.codestreamOffset]);
    assertEquals((byte) 0x4F, f[h.codestreamOffset + 1]);
  }

  @Test
  void boxOrder() {
    byte[] jp2h = box("jp2h", ihdr(61, 47, 1, 7), colr(17));
    assertEquals("Malformed JP2 file format: first box must be JPEG 2000 signature box",
        error(box("uuid", new byte[4]), start(), jp2h, box("jp2c", CS)));
    assertEquals("The ftyp box must be the second box in the file.",
        error(box("ftyp", new byte[8]), jp2h, box("jp2c", CS)));
    // A signature box followed directly by jp2h, with no ftyp box, must fail; only the failure is
    // checked, not its message.
    error(box("jP  ", be(4, 0x0d0a870aL)), jp2h, box("jp2c", CS));
    assertEquals("bad placed jpeg codestream", error(start(), box("jp2c", CS), jp2h));
    assertEquals("JP2H box missing. Required.", error(start(), box("uuid", new byte[4])));
    assertEquals("Stream error while reading JP2 Header box: no 'ihdr' box.",
        error(start(), box("jp2h", colr(17)), box("jp2c", CS)));
  }

  @Test
  void boxSizes() {
    assertEquals("Bad image header box (bad size)", error(start(), box("jp2h", box("ihdr", new byte[13])), box("jp2c", CS)));
    byte[] longBox = box("jp2h", ihdr(61, 47, 1, 7));
    // Byte 3 is the low byte of the big-endian box length, so the box now claims 4 bytes past the
    // end of the file.
    longBox[3] += 4;
    assertTrue(error(start(), longBox).startsWith("Invalid box size"));
    byte[] longSub = box("jp2h", ihdr(61, 47, 1, 7), colr(17));
    // Offset 8 skips the jp2h box header and 22 skips the whole ihdr box, landing on the colr box,
    // whose length field ends at its byte 3.
    longSub[8 + 22 + 3] += 4; // the colr box claims more than the header box holds
    assertEquals("Stream error while reading JP2 Header box: box length is inconsistent.", error(start(), longSub, box("jp2c", CS)));
    // BPC 255 in ihdr calls for a bpcc box with one byte per component; here there is one
    // component but two bytes.
    assertEquals("Bad BPCC header box (bad size)", error(start(), box("jp2h", ihdr(61, 47, 1, 255), box("bpcc", be(1, 7, 7))), box("jp2c", CS)));
    assertEquals("Insufficient data for CDEF box.", error(start(), box("jp2h", ihdr(61, 47, 1, 7), box("cdef", be(2, 2, 0, 0, 0))), box("jp2c", CS)));
    // A palette may hold at most 1024 entries, so 1025 is one too many.
    assertEquals("Invalid PCLR box. Reports 1025 entries", error(start(), box("jp2h", ihdr(61, 47, 1, 7), box("pclr", be(2, 1025), be(1, 1, 7))), box("jp2c", CS)));
    assertEquals("Need to read a PCLR box before the CMAP box.", error(start(), box("jp2h", ihdr(61, 47, 1, 7), box("cmap", be(2, 0), be(1, 1, 0))), box("jp2c", CS)));
  }

  @Test
  void colourSpecifications() throws JpxException {
    // The first colr box is chosen and must be sound; later ones are kept, or warned about.
    assertEquals("Bad COLR header box (bad size: 5)", error(start(), box("jp2h", ihdr(61, 47, 1, 7), box("colr", be(1, 1, 0, 0, 0, 17))), box("jp2c", CS)));
    assertEquals("Empty ICC profile in COLR box", error(start(), box("jp2h", ihdr(61, 47, 1, 7), box("colr", be(1, 2, 0, 0))), box("jp2c", CS)));
    // Of three colr boxes, the first (enumerated 17) is chosen, and the empty ICC box is dropped
    // with a warning, leaving two entries in colours().
    Jp2Header h = read(jp2(CS, ihdr(61, 47, 1, 7), colr(17), box("colr", be(1, 2, 0, 0)), box("colr", be(1, 9, 0, 0))));
    assertEquals(17, h.enumeratedColourSpace());
    assertNull(h.iccProfile());
    assertEquals(2, h.colours().size());
    assertEquals(List.of("ignored colr box: empty ICC profile"), h.warnings());
    // A first colr box with method 3 is dropped with a warning, so the later enumerated box
    // becomes the chosen one.
    Jp2Header method3 = read(jp2(CS, ihdr(61, 47, 1, 7), box("colr", be(1, 3, 0, 0)), colr(17)));
    assertEquals(17, method3.enumeratedColourSpace());
    assertEquals(List.of("COLR BOX meth value is not a regular value (3), so we will ignore the entire Colour Specification box."), method3.warnings());
    // CIELab without its parameters takes the defaults.
    Jp2Header lab = read(jp2(CS, ihdr(61, 47, 1, 7), colr(14)));
    assertEquals(0x44454600L, lab.colour().cielab[1]);
    assertEquals(0x443530L, lab.colour().cielab[8]);
  }

  @Test
  void otherBoxesAndTheCrossCheck() throws JpxException {
    // res with a capture and a display resolution; an image box outside jp2h.
    byte[] res = box("res ", box("resc", be(2, 300, 1, 600, 2), be(1, 2, 0xFE)), box("resd", be(2, 1, 0, 1, 1), be(1, 0, 0)));
    Jp2Header h = read(cat(start(), box("jp2h", ihdr(61, 47, 1, 7), colr(17), res), colr(16), box("jp2c", CS)));
    assertEquals(30000.0, h.captureResolution.verticalPerMetre(), 1e-9);
    assertEquals(3.0, h.captureResolution.horizontalPerMetre(), 1e-9);
    assertEquals(0.0, h.displayResolution.verticalPerMetre());
    assertEquals(List.of("Found a misplaced 'colr' box outside jp2h box"), h.warnings());
    assertEquals(2, h.colours().size());

    // ihdr must agree with SIZ; a single BPC that SIZ contradicts only warns.
    byte[] wrong = jp2(CS, ihdr(60, 47, 1, 7), colr(17));
    assertEquals("Error with SIZ marker: IHDR w(60) h(47) vs. SIZ w(61) h(47)",
        assertThrows(JpxException.class, () -> Jpeg2000Headers.read(wrong, 0, wrong.length)).getMessage());
    byte[] rgba = Boxes.codestream("rgba.jp2");
    byte[] twoDepths = rgba.clone();
    // SOC plus the SIZ marker take 4 bytes, and Lsiz through Csiz take 38 more, reaching the
    // 3-byte per-component entries. The fourth entry's Ssiz becomes 0x0F, precision 16, while ihdr
    // gives 8 bits for all.
    twoDepths[4 + 38 + 3 * 3] = 0x0F; // SIZ: the fourth component becomes 16-bit
    byte[] f = jp2(twoDepths, ihdr(33, 21, 4, 7), colr(16));
    assertEquals(List.of("Despite JP2 BPC!=255, precision and/or sgnd values for comp[3] is different than comp[0]"),
        Jpeg2000Headers.read(f, 0, f.length).warnings());
  }
}
