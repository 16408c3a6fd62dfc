/*
 * Parses a JPEG 2000 buffer into its JP2 box header, if any, and its codestream headers, kept for
 * a later decode. read routes on the first two bytes: a codestream start marker goes straight to
 * CodestreamReader. Anything else is parsed as JP2 boxes, and the codestream they locate is then
 * read and cross-checked against the box header. Warnings from box parsing and the cross-check are
 * kept in an unmodifiable list, which decodeImage copies ahead of the decode's own warnings.
 */
package io.github.ellanor.jpx;

import io.github.ellanor.jpx.codestream.Codestream;
import io.github.ellanor.jpx.codestream.CodestreamReader;
import io.github.ellanor.jpx.jp2.Jp2Header;
import io.github.ellanor.jpx.jp2.Jp2Reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parsed JP2/J2K file: the JP2 box header (when wrapped) and the
 * codestream headers, ready to {@linkplain Jpeg2000Decoder#decodeImage decode}.
 * Splitting the probe from the decode lets callers parse the headers once
 * and hand them to the decode instead of reparsing.
 */
public final class Jpeg2000Headers {

  /** The JP2 box header, or {@code null} for a bare codestream. */
  public final Jp2Header jp2;
  /** The codestream headers. */
  public final Codestream codestream;
  /** Non-fatal conditions from parsing the file headers, copied into a
   *  decode's warning list. */
  private final List<String> warnings;

  private Jpeg2000Headers(Jp2Header jp2, Codestream codestream, List<String> warnings) {
    this.jp2 = jp2;
    this.codestream = codestream;
    // Wraps the passed list rather than copying it; read always passes a list it created itself.
    this.warnings = Collections.unmodifiableList(warnings);
  }

  /**
   * Whether the buffer looks like a JPEG 2000 file: a raw codestream start
   * ({@code FF 4F FF 51}) or the JP2 signature box.
   */
  public static boolean sniff(byte[] data, int offset, int length) {
    // Checks four bytes here while read checks only the first two; anything else is left to
    // Jp2Reader.isJp2.
    if (length >= 4 && (data[offset] & 0xff) == 0xff && (data[offset + 1] & 0xff) == 0x4f
        && (data[offset + 2] & 0xff) == 0xff && (data[offset + 3] & 0xff) == 0x51) {
      return true; // bare codestream
    }
    return Jp2Reader.isJp2(data, offset, length);
  }

  /**
   * Probes a JP2/J2K file and parses its headers.
   */
  public static Jpeg2000Headers read(byte[] data, int offset, int length)
      throws JpxException {
    if (length >= 2 && (data[offset] & 0xff) == 0xff
        && (data[offset + 1] & 0xff) == 0x4f) {
      return new Jpeg2000Headers(null,
          CodestreamReader.read(data, offset, length), new ArrayList<>());
    }
    // Anything not starting with the codestream marker is handed to the box parser, which throws
    // if it cannot parse the buffer.
    Jp2Header h = Jp2Reader.read(data, offset, length);
    // Reads only the range the box parser located, not the whole buffer.
    Codestream cs = CodestreamReader.read(data, h.codestreamOffset, h.codestreamLength);
    // An ihdr size that disagrees with the codestream SIZ is rejected.
    long sizW = (long) cs.x1 - cs.x0;
    long sizH = (long) cs.y1 - cs.y0;
    // A size mismatch fails the whole read rather than being downgraded to a warning.
    if (h.width != sizW || h.height != sizH) {
      throw new JpxException("Error with SIZ marker: IHDR w(" + h.width
          + ") h(" + h.height + ") vs. SIZ w(" + sizW + ") h(" + sizH + ")");
    }
    List<String> warnings = new ArrayList<>(h.warnings());
    // ihdr BPC 255 means per-component depths live in SIZ. Any other value
    // claims one depth for all components: warn when SIZ disagrees.
    if (h.bitsPerComponent != 0xff) {
      // Compares every later component with component 0, adding one warning per differing
      // component; a single-component image never warns.
      for (int c = 1; c < cs.components.length; c++) {
        if (cs.components[c].precision != cs.components[0].precision
            || cs.components[c].signed != cs.components[0].signed) {
          warnings.add("Despite JP2 BPC!=255, precision and/or sgnd values"
              + " for comp[" + c + "] is different than comp[0]");
        }
      }
    }
    return new Jpeg2000Headers(h, cs, warnings);
  }

  /**
   * The highest resolution-discard level decodable from every tile: the
   * minimum resolution count minus one across all tiles and components,
   * at least 0.
   */
  public int maxReduce() {
    // Each tile and component lowers the value to its resolution count minus one. With counts 6
    // and 4 the result is min(5, 3) = 3; if nothing is visited, 33 is returned.
    int max = Codestream.MAX_RESOLUTIONS; // start above any level the loop can find
    for (int t = 0; t < codestream.numTiles(); t++) {
      for (Codestream.ComponentCoding cc :
          codestream.coding(t).components) {
        max = Math.min(max, cc.numResolutions - 1);
      }
    }
    return Math.max(0, max);
  }

  /** Non-fatal conditions from header parsing. */
  public List<String> warnings() { return warnings; }
}
