/*
 * Parses the packets of one tile in the order a PacketIterator lists them. Each packet's header
 * updates per-code-block inclusion, bit-plane, pass and length state, and then the body is either
 * attached to the code-blocks as chunks or stepped over. Two cursors persist across packets: pos
 * walks body bytes in data, and headerPos walks the packed header stream when the tile has one.
 * Without that stream, headers are inline and pos serves both. readHeader must run before readData
 * or skipData for the same packet, because it fills the numNewPasses and segment newLength values
 * they consume.
 */
package io.github.ellanor.jpx.tier2;

import io.github.ellanor.jpx.JpxException;
import io.github.ellanor.jpx.codestream.Codestream;
import io.github.ellanor.jpx.codestream.Markers;
import io.github.ellanor.jpx.tile.TileLayout;

/**
 * Reads, per packet in progression order: the packet header (tag trees for code-block inclusion +
 * zero bit-planes, the new-pass count, and code-block segment lengths) either inline or out of the
 * packed packet headers, then - advancing the raw data pointer past each contribution - either
 * copies the body into the code-block's chunks or only advances past it. Stuffing aware
 * (PacketBitReader); a malformed header fails with a {@link JpxException}.
 */
public final class PacketDecoder {

  private final TileLayout tile;
  private final Codestream.TileCoding tcp;
  /**
   * A single reader is reused for every packet; readHeader re-initialises it on each packet's
   * header region.
   */
  private final PacketBitReader bio = new PacketBitReader();

  /**
   * With one tile-part this is the whole codestream array, and pos and end bound the part inside
   * it. With several parts it is a fresh copy indexed from 0. With no tile it is empty, with pos
   * and end both 0.
   */
  private final byte[] data; // body bytes (concatenated when the tile has several parts)
  private int pos;
  private final int end;

  private final byte[] headers; // when packed (PPT/PPM), the packet headers in the same order
  private int headerPos;

  private PacketDecoder(Codestream cs, TileLayout tile) {
    this.tile = tile;
    this.tcp = tile.coding;
    Codestream.Tile t = cs.tile(tile.tileIndex);
    if (t == null) {
      data = new byte[0];
    } else if (t.parts.size() == 1) {
      data = cs.data();
    } else {
      // Tile-parts are copied end to end so packet bodies read as one contiguous run. For example,
      // parts of 100 and 40 bytes give a 140-byte array with pos 0 and end 140.
      byte[] all = new byte[t.dataLength()];
      int o = 0;
      for (Codestream.TilePart p : t.parts) {
        System.arraycopy(cs.data(), p.dataOffset, all, o, p.dataLength);
        o += p.dataLength;
      }
      data = all;
    }
    if (t == null || t.parts.size() == 1) {
      pos = t == null ? 0 : t.parts.get(0).dataOffset;
      end =
          t == null ? data.length : t.parts.get(0).dataOffset + t.parts.get(0).dataLength;
    } else {
      pos = 0;
      end = data.length;
    }
    // Null when packet headers are inline in data; that choice steers readHeader and
    // advanceHeader.
    headers = t == null ? null : t.packedHeaders();
  }

  /**
   * Decodes every packet in {@code pi} (progression order), filling the tile's code-blocks' chunks.
   */
  public static void decode(Codestream cs, TileLayout tile, PacketIterator pi)
      throws JpxException {
    PacketDecoder t2 = new PacketDecoder(cs, tile);
    for (int i = 0; i < pi.count(); i++) {
      // The early stop applies only to inline headers. With a packed header stream, iteration
      // continues after the body bytes run out, because headers are still read from their own
      // array.
      if (t2.pos >= t2.end && t2.headers == null) {
        cs.warningsSink(
            "tile " + tile.tileIndex + ": data ends after " + i + " of " + pi.count() + " packets");
        break;
      }
      int c = pi.component(i), r = pi.resolution(i);
      // Resolutions at or above minimumNumResolutions are still parsed but not kept. For example,
      // a value of 3 keeps resolutions 0 to 2 and only steps over the bodies of 3 and higher.
      boolean skip = r >= tile.components[c].minimumNumResolutions;
      t2.packet(pi.layer(i), r, c, pi.precinct(i), skip);
    }
  }

  private void packet(int layer, int resno, int compno, int precno, boolean skip)
      throws JpxException {
    TileLayout.Resolution res = tile.components[compno].resolutions[resno];
    // The header is parsed even for skipped resolutions, because tag-tree, Lblock and segment
    // state carry into later layers, and pos must land on the next packet.
    boolean present = readHeader(layer, res, compno, precno);
    if (!present) {
      return;
    }
    if (skip) {
      skipData(res, precno);
    } else {
      readData(res, precno);
    }
  }

  /** Comma code: count 1-bits terminated by a 0. */
  private int commaCode() {
    // Each 1 bit adds one, so bits 1 1 0 give 2. The result is added to a code-block's numLenBits.
    int n = 0;
    while (bio.read(1) != 0) {
      if (++n > 64) {
        break; // hard bound in case of a corrupt (never-terminating) code
      }
    }
    return n;
  }

  /** Number of new coding passes: 1, 2, 3-5, 6-36, or 37-164. */
  private int numPasses() {
    // This is a prefix code. Bits 1 1 11 00101 take the 5-bit branch: read(2) is 3, read(5) is 5,
    // giving 6 + 5 = 11. All-ones prefixes reach 37 plus a 7-bit value, so the largest count is
    // 164.
    if (bio.read(1) == 0) {
      return 1;
    }
    if (bio.read(1) == 0) {
      return 2;
    }
    int n = bio.read(2);
    if (n != 3) {
      return 3 + n;
    }
    n = bio.read(5);
    if (n != 31) {
      return 6 + n;
    }
    return 37 + bio.read(7);
  }

  /**
   * Resets segment {@code index} of {@code cblk} and sets how many passes it may hold, following
   * the code-block style.
   */
  private static void initSeg(TileLayout.CodeBlock cblk, int index, int cblkStyle, boolean first) {
    TileLayout.Segment seg = cblk.segment(index);
    seg.length = 0;
    seg.numPasses = 0;
    seg.realNumPasses = 0;
    seg.numNewPasses = 0;
    seg.newLength = 0;
    // Bit 0x04 is tested first, so it overrides bit 0x01 when both are set.
    if ((cblkStyle & Markers.CBLK_TERMALL) != 0) {
      seg.maxPasses = 1; // TERMALL: one pass per segment
    } else if ((cblkStyle & Markers.CBLK_BYPASS) != 0) {
      // lazy/arithmetic-bypass: 10 passes in the first segment, then alternating 2 and 1
      if (first) {
        seg.maxPasses = 10;
      } else {
        int prev = cblk.segs[index - 1].maxPasses;
        // Starting from 10, the capacities alternate 10, 2, 1, 2, 1 and so on, each derived from
        // the segment before it.
        seg.maxPasses = (prev == 1 || prev == 10) ? 2 : 1;
      }
    } else {
      seg.maxPasses = 109; // all passes in one segment
    }
  }

  private boolean readHeader(int layer, TileLayout.Resolution res, int compno, int precno)
      throws JpxException {
    // A zero numSegs later marks a code-block as never included. That routes it through the
    // inclusion and zero-bit-plane tag trees instead of the single inclusion bit.
    if (layer == 0) { // tag-tree inclusion/ZBP state resets per precinct
      for (TileLayout.Band band : res.bands) {
        if (band.isEmpty()) {
          continue;
        }
        if (precno >= band.precincts.length) {
          throw new JpxException("invalid precinct " + precno);
        }
        TileLayout.Precinct prc = band.precincts[precno];
        if (prc.inclusion != null) {
          prc.inclusion.reset();
          prc.zeroBitPlanes.reset();
        }
        for (TileLayout.CodeBlock cb : prc.codeBlocks) {
          cb.numSegs = 0;
          cb.realNumSegs = 0;
        }
      }
    }

    // Optional SOP (skip 6 bytes) - signalled by Scod bit 1.
    if ((tcp.csty & Markers.CSTY_SOP) != 0
        && end - pos >= 6
        && (data[pos] & 0xFF) == 0xFF
        && (data[pos + 1] & 0xFF) == 0x91) {
      // The six bytes are the SOP marker, its two-byte length and a two-byte packet index. They
      // always precede the header in the body bytes, even when headers are packed.
      pos += 6;
    }

    // Point the header bit-reader at the header region: the PPT/PPM stream when packed headers are
    // present (body data stays in `data` at `pos`), otherwise inline at `pos`.
    byte[] hdr = headers != null ? headers : data;
    int hdrStart = headers != null ? headerPos : pos;
    int hdrEnd = headers != null ? headers.length : end;
    // Bounding the reader to the header region makes a header that runs past the tile data or
    // packed stream show up as an overrun.
    bio.init(hdr, hdrStart, hdrEnd - hdrStart);

    int present = bio.read(1); // packet-present bit
    if (present == 0) {
      // An empty packet's header is just the zero bit padded to one byte, plus EPH if required.
      // For example, p ends at hdrStart + 1 when EPH is off.
      bio.alignToByte();
      int p = hdrStart + bio.bytesRead();
      p = readEph(hdr, p, hdrEnd);
      advanceHeader(p);
      return false;
    }

    int cblkStyle = tcp.components[compno].cblkStyle;
    for (TileLayout.Band band : res.bands) {
      if (band.isEmpty()) {
        continue;
      }
      TileLayout.Precinct prc = band.precincts[precno];
      TileLayout.CodeBlock[] blocks = prc.codeBlocks;
      for (int cblkno = 0; cblkno < blocks.length; cblkno++) {
        TileLayout.CodeBlock cblk = blocks[cblkno];
        boolean included;
        if (cblk.numSegs == 0) {
          // For a block never included before, the tag tree decides inclusion with threshold layer
          // + 1, meaning first included at or before this layer. Afterwards a single bit decides.
          included = prc.inclusion.decode(bio, cblkno, layer + 1);
        } else {
          included = bio.read(1) != 0;
        }
        if (!included) {
          // A zero here makes readData and skipData pass over the block for this packet.
          cblk.numNewPasses = 0;
          continue;
        }
        if (cblk.numSegs == 0) {
          int i = 0;
          // The zero bit-plane count is the smallest i the tag tree confirms. Overruns and counts
          // past 74 are treated as a corrupt tree.
          while (!prc.zeroBitPlanes.decode(bio, cblkno, i)) {
            ++i;
            if (bio.overrun() || i > 74) {
              throw new JpxException("corrupt zero bit-plane tag tree");
            }
          }
          // Reject a stream claiming MORE zero bit-planes than the band has. It would compute a
          // negative numBitPlanes -> bogus pass count -> bogus arithmetic decode downstream.
          if (band.numBitPlanes + 1 < i) {
            throw new JpxException("more zero bit-planes than the band has");
          }
          // For example, numBitPlanes 8 and i = 3 give 8 + 1 - 3 = 6 bit-planes. numLenBits then
          // starts at 3 and only grows through the comma code on later packets.
          cblk.numBitPlanes = band.numBitPlanes + 1 - i;
          cblk.numLenBits = 3;
        }
        cblk.numNewPasses = numPasses();
        cblk.numLenBits += commaCode();

        // numSegs is advanced only by readData and skipData. This chooses the same segment those
        // methods will: the last one if it still has room, otherwise a new one.
        int segno = 0;
        if (cblk.numSegs == 0) {
          initSeg(cblk, 0, cblkStyle, true);
        } else {
          segno = cblk.numSegs - 1;
          if (cblk.segs[segno].numPasses == cblk.segs[segno].maxPasses) {
            ++segno;
            initSeg(cblk, segno, cblkStyle, false);
          }
        }
        int n = cblk.numNewPasses;
        do {
          TileLayout.Segment seg = cblk.segs[segno];
          // Passes fill each segment up to its capacity. For example, under the 0x01 style a first
          // packet with 12 passes puts 10 in segment 0 and 2 in segment 1, each with its own
          // length field.
          seg.numNewPasses = Math.min(seg.maxPasses - seg.numPasses, n);
          // The length field width is numLenBits plus floor(log2(passes)). For example, numLenBits
          // 3 and 5 passes give a 5-bit length.
          int bits = cblk.numLenBits + floorLog2(seg.numNewPasses);
          // A corrupt comma code can drive numLenBits past what the bit reader can express; bound
          // it here (rather than masking in read and silently producing a bogus length).
          if (bits > 32) {
            throw new JpxException("invalid code-block length field of " + bits + " bits");
          }
          seg.newLength = bio.read(bits);
          n -= seg.numNewPasses;
          if (n > 0) {
            ++segno;
            initSeg(cblk, segno, cblkStyle, false);
          }
        } while (n > 0);
      }
    }
    if (!bio.alignToByte()) {
      // Truncated packet header - the byte that should terminate it is past the end.
      throw new JpxException("packet header runs past its data");
    }
    if (bio.overrun()) {
      throw new JpxException("packet header runs past its data");
    }
    // The absolute end of the header within hdr, before any EPH marker.
    int p = hdrStart + bio.bytesRead();
    p = readEph(hdr, p, hdrEnd);
    // A zero-byte packet header is invalid (and would not advance - an infinite loop if we let the
    // caller re-read the same position forever).
    if (p == hdrStart) {
      throw new JpxException("empty packet header");
    }
    advanceHeader(p);
    return true;
  }

  /** Consumes the required EPH marker (Scod bit 2) at {@code p}; returns the position after it. */
  private int readEph(byte[] hdr, int p, int hdrEnd) throws JpxException {
    // EPH follows the header in whichever array holds headers, so with packed headers it is
    // checked in that stream, not in the body.
    if ((tcp.csty & Markers.CSTY_EPH) != 0) {
      if (hdrEnd - p < 2) {
        throw new JpxException("not enough space for the required EPH marker");
      }
      if ((hdr[p] & 0xFF) != 0xFF || (hdr[p + 1] & 0xFF) != 0x92) {
        throw new JpxException("expected an EPH marker");
      }
      return p + 2;
    }
    return p;
  }

  /** Advances the active header cursor (packed header stream or inline data) to {@code p}. */
  private void advanceHeader(int p) {
    // With packed headers pos is left at the first body byte, which is where readData and skipData
    // will start.
    if (headers != null) {
      headerPos = p;
    } else {
      pos = p;
    }
  }

  private static int floorLog2(int a) {
    // Clamping to 1 makes both 0 and 1 map to 0. For example, 5 maps to 2 and 8 maps to 3.
    return 31 - Integer.numberOfLeadingZeros(Math.max(a, 1));
  }

  /**
   * Copies each included code-block's new segment bytes into its chunks. Once the data runs short,
   * the affected and all following code-blocks of the packet are marked corrupted.
   */
  private void readData(TileLayout.Resolution res, int precno) {
    // Once one block runs short, partial stays true for the rest of this packet.
    boolean partial = false;
    for (TileLayout.Band band : res.bands) {
      if (band.isEmpty()) {
        continue;
      }
      for (TileLayout.CodeBlock cblk : band.precincts[precno].codeBlocks) {
        if (cblk.numNewPasses == 0) {
          continue;
        }
        if (partial || cblk.corrupted) {
          cblk.numChunks = 0;
          cblk.corrupted = true;
          continue;
        }

        int segno;
        // This must pick the same starting segment readHeader chose, or segment lengths and pass
        // counts would pair with the wrong segment.
        if (cblk.numSegs == 0) {
          segno = 0;
          cblk.numSegs++;
        } else {
          segno = cblk.numSegs - 1;
          if (cblk.segs[segno].numPasses == cblk.segs[segno].maxPasses) {
            ++segno;
            cblk.numSegs++;
          }
        }
        do {
          TileLayout.Segment seg = cblk.segs[segno];
          // newLength is unsigned, and the long sum keeps a large 32-bit newLength from wrapping
          // past end.
          if (pos + Integer.toUnsignedLong(seg.newLength) > end) {
            partial = true;
            cblk.corrupted = true;
            cblk.numChunks = 0;
            break;
          }
          cblk.addChunk(data, pos, seg.newLength);
          pos += seg.newLength;
          seg.length += seg.newLength;
          seg.numPasses += seg.numNewPasses;
          // Passes are subtracted per segment, so numNewPasses reaches 0 once all segments for
          // this packet are consumed.
          cblk.numNewPasses -= seg.numNewPasses;
          seg.realNumPasses = seg.numPasses;
          if (cblk.numNewPasses > 0) {
            ++segno;
            cblk.numSegs++;
          }
        } while (cblk.numNewPasses > 0);
        // realNumSegs records the segment count only for blocks whose data was complete.
        cblk.realNumSegs = cblk.numSegs;
      }
    }
    if (partial) {
      // Moving pos to end makes decode stop at the next packet when headers are inline.
      pos = end;
    }
  }

  /**
   * Advances the data pointer and segment counters past the packet body with NO data copy, for
   * resolutions that are not decoded.
   */
  private void skipData(TileLayout.Resolution res, int precno) {
    for (TileLayout.Band band : res.bands) {
      if (band.isEmpty()) {
        continue;
      }
      for (TileLayout.CodeBlock cblk : band.precincts[precno].codeBlocks) {
        if (cblk.numNewPasses == 0) {
          continue;
        }
        int segno;
        if (cblk.numSegs == 0) {
          segno = 0;
          cblk.numSegs++;
        } else {
          segno = cblk.numSegs - 1;
          if (cblk.segs[segno].numPasses == cblk.segs[segno].maxPasses) {
            ++segno;
            cblk.numSegs++;
          }
        }
        do {
          TileLayout.Segment seg = cblk.segs[segno];
          // On a shortfall this returns at once, leaving later blocks of the packet with their
          // segment counters unchanged.
          if (pos + Integer.toUnsignedLong(seg.newLength) > end) {
            pos = end;
            return;
          }
          pos += seg.newLength;
          // Only pass counts and numSegs advance here; seg.length is left as is, since no bytes
          // are kept.
          seg.numPasses += seg.numNewPasses;
          cblk.numNewPasses -= seg.numNewPasses;
          if (cblk.numNewPasses > 0) {
            ++segno;
            cblk.numSegs++;
          }
        } while (cblk.numNewPasses > 0);
      }
    }
  }
}
