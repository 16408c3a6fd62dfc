/*
 * Test helper: builds the JP2 boxes opj_compress does not write around a committed codestream,
 * builds marker segments, and moves the packet headers of a codestream written with SOP and EPH
 * markers into a PPT or PPM segment.
 */
package io.github.ellanor.jpx;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Boxes {

  private Boxes() {}

  /** Big-endian fields of the given byte width. */
  public static byte[] be(int width, long... values) {
    byte[] out = new byte[width * values.length];
    for (int i = 0; i < out.length; i++) {
      out[i] = (byte) (values[i / width] >> (8 * (width - 1 - i % width)));
    }
    return out;
  }

  public static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) {
      out.writeBytes(p);
    }
    return out.toByteArray();
  }

  public static byte[] box(String type, byte[]... payload) {
    byte[] body = cat(payload);
    return cat(be(4, body.length + 8), type.getBytes(StandardCharsets.ISO_8859_1), body);
  }

  /** A marker segment: the marker, its length field, then the body. */
  public static byte[] segment(int marker, byte[]... body) {
    byte[] b = cat(body);
    return cat(be(2, marker, b.length + 2), b);
  }

  /** The signature and file type boxes. */
  public static byte[] start() {
    return cat(box("jP  ", be(4, 0x0d0a870aL)), box("ftyp", "jp2 ".getBytes(StandardCharsets.ISO_8859_1),
        be(4, 0), "jp2 ".getBytes(StandardCharsets.ISO_8859_1)));
  }

  /** A JP2 file: signature, file type, a header box of the given boxes, then the codestream. */
  public static byte[] jp2(byte[] codestream, byte[]... headerBoxes) {
    return cat(start(), box("jp2h", headerBoxes), box("jp2c", codestream));
  }

  public static byte[] ihdr(long width, long height, int components, int bpc) {
    return box("ihdr", be(4, height, width), be(2, components), be(1, bpc, 7, 0, 0));
  }

  /** An enumerated colour specification. */
  public static byte[] colr(int enumcs) {
    return box("colr", be(1, 1, 0, 0), be(4, enumcs));
  }

  /** An ICC colour specification. */
  public static byte[] colrIcc(byte[] profile) {
    return box("colr", be(1, 2, 0, 0), profile);
  }

  /** A cdef box from (channel, type, association) triples. */
  public static byte[] cdef(int... triples) {
    return box("cdef", be(2, triples.length / 3), be(2, Arrays.stream(triples).asLongStream().toArray()));
  }

  /** The codestream of a JP2 test file. */
  public static byte[] codestream(String jp2) {
    byte[] f = TestImages.bytes(jp2);
    for (int p = 0; ; ) {
      int len = (f[p] & 255) << 24 | (f[p + 1] & 255) << 16 | (f[p + 2] & 255) << 8 | f[p + 3] & 255;
      if (new String(f, p + 4, 4, StandardCharsets.ISO_8859_1).equals("jp2c")) {
        return Arrays.copyOfRange(f, p + 8, f.length);
      }
      p += len;
    }
  }

  /**
   * Moves the packet headers of a one-tile-part codestream written with SOP and EPH into a PPT
   * segment of its tile-part header ({@code ppm} false) or a PPM segment of the main header.
   */
  public static byte[] packHeaders(byte[] cs, boolean ppm) {
    int sot = indexOf(cs, 0xFF90, 2);
    int sod = indexOf(cs, 0xFF93, sot);
    int eoc = cs.length - 2;
    ByteArrayOutputStream headers = new ByteArrayOutputStream();
    ByteArrayOutputStream bodies = new ByteArrayOutputStream();
    // Each packet: SOP (6 bytes), the header up to and with its EPH, then the body up to the next SOP.
    for (int p = sod + 2; p < eoc; ) {
      int eph = indexOf(cs, 0xFF92, p + 6) + 2;
      int next = Math.min(indexOf(cs, 0xFF91, eph), eoc);
      bodies.write(cs, p, 6);
      headers.write(cs, p + 6, eph - p - 6);
      bodies.write(cs, eph, next - eph);
      p = next;
    }
    byte[] h = headers.toByteArray();
    byte[] b = bodies.toByteArray();
    byte[] segment = ppm ? segment(0xFF60, be(1, 0), be(4, h.length), h) : segment(0xFF61, be(1, 0), h);
    byte[] main = Arrays.copyOfRange(cs, 0, sot);
    byte[] tileHeader = Arrays.copyOfRange(cs, sot, sod);
    int psot = tileHeader.length + (ppm ? 0 : segment.length) + 2 + b.length;
    System.arraycopy(be(4, psot), 0, tileHeader, 6, 4);
    return ppm ? cat(main, segment, tileHeader, be(2, 0xFF93), b, be(2, 0xFFD9))
        : cat(main, tileHeader, segment, be(2, 0xFF93), b, be(2, 0xFFD9));
  }

  /** The first position at or after {@code from} of the two-byte marker. */
  public static int indexOf(byte[] b, int marker, int from) {
    for (int i = from; i + 1 < b.length; i++) {
      if ((b[i] & 255) == marker >> 8 && (b[i + 1] & 255) == (marker & 255)) {
        return i;
      }
    }
    return b.length;
  }
}
