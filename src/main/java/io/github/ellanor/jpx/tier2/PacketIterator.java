/*
 * Builds once per tile the ordered list of (layer, resolution, component, precinct) packets that
 * PacketDecoder walks. The constructor copies each component's sampling steps, precinct exponents
 * and precinct grid sizes, and allocates a flag cube with one slot per possible packet. of then
 * runs the tile's progression, or each progression change in turn, through run. run enumerates in
 * one of five orders, and emit appends a packet only the first time it is seen, so overlapping
 * changes never repeat one. The position-driven orders step over canvas positions by minStep and
 * ask precinctAt which precinct starts at each.
 */
package io.github.ellanor.jpx.tier2;

import io.github.ellanor.jpx.JpxException;
import io.github.ellanor.jpx.codestream.Codestream;
import io.github.ellanor.jpx.codestream.Markers;
import io.github.ellanor.jpx.tile.TileLayout;

import java.util.Arrays;

/**
 * The tile's packet sequence in progression order. Packet {@code i} is {@code (layer, resolution,
 * component, precinct)}; for the position-driven progressions, {@link #precinctAt} decides which
 * precinct of each component starts at a given canvas position of the tile.
 */
public final class PacketIterator {

  // packed (layer, res, comp, precinct) quad stream, emitted on first encounter
  private int[] packets = new int[64];
  /**
   * The number of packets recorded; packets holds four ints per packet and doubles its capacity
   * when full.
   */
  private int count;

  // captured per-component geometry
  private final int numComps;
  /**
   * dx and dy are each component's sampling steps, and numRes is its resolution count.
   */
  private final int[] dx,
      dy,
      numRes; // per component
  /**
   * pdx and pdy are precinct size exponents used as shifts; pw and ph are the precinct counts
   * across and down at each resolution.
   */
  private final int[][] pdx,
      pdy,
      pw,
      ph; // per component, per resolution
  private final int tx0; // tile bounds in canvas coordinates
  private final int ty0;
  private final int tx1;
  private final int ty1;

  // dedup: one flag per (layer, res, comp, precinct) point in the layer x res x comp x prec cube.
  private final boolean[] include;
  /**
   * A packet's flag index is l*stepL + r*stepR + c*stepC + p. For example, with 4 precincts
   * maximum, 3 components and 2 resolutions, the strides are stepC 4, stepR 12 and stepL 24.
   */
  private final int stepC, stepR, stepL; // strides derived from the bounds

  private PacketIterator(Codestream cs, TileLayout tile) throws JpxException {
    Codestream.TileCoding tcp = tile.coding;
    this.numComps = tile.components.length;
    this.dx = new int[numComps];
    this.dy = new int[numComps];
    this.numRes = new int[numComps];
    this.pdx = new int[numComps][];
    this.pdy = new int[numComps][];
    this.pw = new int[numComps][];
    this.ph = new int[numComps][];
    int maxRes = 0, maxPrec = 0;
    for (int c = 0; c < numComps; c++) {
      TileLayout.Component tc = tile.components[c];
      dx[c] = cs.components[c].dx;
      dy[c] = cs.components[c].dy;
      numRes[c] = tc.numResolutions;
      maxRes = Math.max(maxRes, tc.numResolutions);
      pdx[c] = new int[tc.numResolutions];
      pdy[c] = new int[tc.numResolutions];
      pw[c] = new int[tc.numResolutions];
      ph[c] = new int[tc.numResolutions];
      for (int r = 0; r < tc.numResolutions; r++) {
        pdx[c][r] = tcp.components[c].precinctWidthExp[r];
        pdy[c][r] = tcp.components[c].precinctHeightExp[r];
        pw[c][r] = tc.resolutions[r].pw;
        ph[c][r] = tc.resolutions[r].ph;
        maxPrec = Math.max(maxPrec, pw[c][r] * ph[c][r]);
      }
    }
    this.tx0 = tile.x0;
    this.ty0 = tile.y0;
    this.tx1 = tile.x1;
    this.ty1 = tile.y1;
    this.stepC = maxPrec;
    this.stepR = numComps * stepC;
    this.stepL = maxRes * stepR;
    // Guard the dedup-cube allocation against a hostile header (layers * caps product could OOM).
    long size = (long) (tcp.numLayers + 1) * maxRes * numComps * maxPrec;
    // The cube is multiplied out and checked against the bound in long arithmetic before the int
    // cast, so the product cannot wrap; within the bound the int strides above don't wrap either.
    if (size > MAX_INCLUDE) {
      throw new JpxException("tile " + tile.tileIndex + ": too many packets");
    }
    this.include = new boolean[(int) size];
  }

  /** Upper bound on the dedup cube size (one flag per possible packet). */
  private static final long MAX_INCLUDE = 1L << 28;

  /**
   * Builds the packet sequence for {@code tile} from the codestream's progression + POC. Throws
   * {@link JpxException} if the geometry is so large the per-packet dedup cube would not fit (a
   * corrupt header would otherwise trigger a multi-GB allocation).
   */
  public static PacketIterator of(Codestream cs, TileLayout tile) throws JpxException {
    PacketIterator pi = new PacketIterator(cs, tile);
    Codestream.TileCoding tcp = tile.coding;
    // maxRes spans all components, so the default run reaches every component's highest
    // resolution.
    int maxRes = 0;
    for (int n : pi.numRes) {
      maxRes = Math.max(maxRes, n);
    }
    if (tcp.pocs.isEmpty()) {
      pi.run(tcp.progression, 0, 0, 0, maxRes, pi.numComps, tcp.numLayers);
    } else {
      for (Codestream.Poc poc : tcp.pocs) {
        // Every change restarts at layer 0, and its layer end is clamped to numLayers so indices
        // stay inside the cube. Packets already sent by an earlier change are dropped by emit.
        pi.run(
            poc.progression,
            poc.resStart,
            poc.compStart,
            0,
            poc.resEnd,
            poc.compEnd,
            Math.min(poc.layerEnd, tcp.numLayers));
      }
    }
    return pi;
  }

  public int count() {
    return count;
  }

  public int layer(int i) {
    return packets[4 * i];
  }

  public int resolution(int i) {
    return packets[4 * i + 1];
  }

  public int component(int i) {
    return packets[4 * i + 2];
  }

  public int precinct(int i) {
    return packets[4 * i + 3];
  }

  /**
   * Records packet {@code (l,r,c,p)} in the tile's packet sequence unless already recorded. An
   * index past the dedup-cube bound is out-of-range geometry (a corrupt POC/COD region), so it is
   * surfaced as a {@link JpxException} rather than a crash.
   */
  private void emit(int l, int r, int c, int p) throws JpxException {
    // Negative or oversized indices come from resolution, component or precinct values outside the
    // strides' range.
    int index = l * stepL + r * stepR + c * stepC + p;
    if (index < 0 || index >= include.length) {
      throw new JpxException("packet index out of range");
    }
    if (include[index]) {
      return;
    }
    include[index] = true;
    // Packets are stored four ints at a time, so growth is tested against the next four slots.
    if (4 * count + 4 > packets.length) {
      packets = Arrays.copyOf(packets, packets.length * 2);
    }
    packets[4 * count] = l;
    packets[4 * count + 1] = r;
    packets[4 * count + 2] = c;
    packets[4 * count + 3] = p;
    count++;
  }

  private void run(int prg, int res0, int comp0, int lay0, int res1, int comp1, int lay1)
      throws JpxException {
    // A POC component bound must fit the component count; a crafted POC could otherwise index past
    // dx[]/pdx[][] in minStep/precinctAt. Surface it as a catchable exception (corrupt tile).
    if (comp0 >= numComps || comp1 > numComps) {
      throw new JpxException("progression component range " + comp0 + ".." + comp1);
    }
    long[] d;
    switch (prg) {
      case Markers.LRCP: // layer, resolution, component, precinct
        for (int l = lay0; l < lay1; l++) {
          for (int r = res0; r < res1; r++) {
            for (int c = comp0; c < comp1; c++) {
              // Components with fewer resolutions simply have no packets at r.
              if (r >= numRes[c]) continue;
              // Precincts are numbered in raster order, so there are pw*ph of them.
              int n = pw[c][r] * ph[c][r];
              for (int p = 0; p < n; p++) emit(l, r, c, p);
            }
          }
        }
        break;
      case Markers.RLCP: // resolution, layer, component, precinct
        for (int r = res0; r < res1; r++) {
          for (int l = lay0; l < lay1; l++) {
            for (int c = comp0; c < comp1; c++) {
              if (r >= numRes[c]) continue;
              int n = pw[c][r] * ph[c][r];
              for (int p = 0; p < n; p++) emit(l, r, c, p);
            }
          }
        }
        break;
      case Markers.RPCL: // resolution, precinct, component, layer
        d = minStep(0, numComps); // minimum partition step across all components
        if (d == null) return;
        for (int r = res0; r < res1; r++) {
          // Each step jumps to the next multiple of the minimum step. For example, with ty0 = 10
          // and d = 16, y runs 10, 16, 32 and so on. The tile origin is visited even when
          // unaligned, and precinctAt accepts it.
          for (long y = ty0; y < ty1; y += (d[1] - (y % d[1]))) {
            for (long x = tx0; x < tx1; x += (d[0] - (x % d[0]))) {
              for (int c = comp0; c < comp1; c++) {
                if (r >= numRes[c]) continue;
                int p = precinctAt(c, r, x, y);
                if (p < 0) continue; // this component has no precinct here at r
                for (int l = lay0; l < lay1; l++) emit(l, r, c, p);
              }
            }
          }
        }
        break;
      case Markers.PCRL: // precinct, component, resolution, layer
        d = minStep(0, numComps);
        if (d == null) return;
        for (long y = ty0; y < ty1; y += (d[1] - (y % d[1]))) {
          for (long x = tx0; x < tx1; x += (d[0] - (x % d[0]))) {
            for (int c = comp0; c < comp1; c++) {
              for (int r = res0; r < Math.min(res1, numRes[c]); r++) {
                int p = precinctAt(c, r, x, y);
                if (p < 0) continue;
                for (int l = lay0; l < lay1; l++) emit(l, r, c, p);
              }
            }
          }
        }
        break;
      case Markers.CPRL: // component, precinct, resolution, layer
        for (int c = comp0; c < comp1; c++) {
          d = minStep(c, c + 1); // this component's own partition step
          // A component with no usable step ends the whole run, not just this component.
          if (d == null) return;
          for (long y = ty0; y < ty1; y += (d[1] - (y % d[1]))) {
            for (long x = tx0; x < tx1; x += (d[0] - (x % d[0]))) {
              for (int r = res0; r < Math.min(res1, numRes[c]); r++) {
                int p = precinctAt(c, r, x, y);
                if (p < 0) continue;
                for (int l = lay0; l < lay1; l++) emit(l, r, c, p);
              }
            }
          }
        }
        break;
      default:
        throw new JpxException("unknown progression order " + prg);
    }
  }

  /**
   * Minimum precinct step {@code dx, dy} in canvas coordinates over components {@code [c0,c1)} and
   * all their resolutions, or null if no resolution yields a representable step in x or in y.
   */
  private long[] minStep(int c0, int c1) {
    long mdx = 0, mdy = 0;
    for (int c = c0; c < c1; c++) {
      for (int r = 0; r < numRes[c]; r++) {
        // The exponent adds the precinct exponent to the number of levels below full resolution.
        // For example, dx 1, precinct exponent 15, 6 resolutions and r = 0 give 1 << 20 canvas
        // units.
        int ex = (pdx[c][r] + numRes[c] - 1 - r), ey = (pdy[c][r] + numRes[c] - 1 - r);
        // Steps that do not fit in 32 unsigned bits are ignored, and zero stands for no step found
        // yet.
        if (ex < 32 && ((long) dx[c] << ex) <= 0xFFFFFFFFL) {
          long v = (long) dx[c] << ex;
          mdx = mdx == 0 ? v : Math.min(mdx, v);
        }
        if (ey < 32 && ((long) dy[c] << ey) <= 0xFFFFFFFFL) {
          long v = (long) dy[c] << ey;
          mdy = mdy == 0 ? v : Math.min(mdy, v);
        }
      }
    }
    return (mdx == 0 || mdy == 0) ? null : new long[] {mdx, mdy};
  }

  /** Ceiling of {@code a / b} for non-negative {@code a} and positive {@code b}. */
  private static long ceilDiv(long a, long b) {
    // For example, ceilDiv(10, 4) = 3 and ceilDiv(8, 4) = 2.
    return (a + b - 1) / b;
  }

  /**
   * The index of the precinct of component {@code c} at resolution {@code r} that starts at canvas
   * position {@code (x, y)} (or at the tile origin), or -1 if none starts there.
   */
  private int precinctAt(int c, int r, long x, long y) {
    // levelNo is how many halvings separate resolution r from the full one. cdx and cdy are the
    // canvas size of one sample at r.
    int levelNo = numRes[c] - 1 - r;
    if (levelNo >= 32) {
      return -1; // shift out of range: this grid never reaches the point
    }
    long cdx = (long) dx[c] << levelNo, cdy = (long) dy[c] << levelNo;
    // The tile bounds mapped to resolution-r coordinates by ceiling division.
    long trx0 = ceilDiv(tx0, cdx), try0 = ceilDiv(ty0, cdy);
    long trx1 = ceilDiv(tx1, cdx), try1 = ceilDiv(ty1, cdy);
    // These exponents make dx << rpx the precinct width in canvas units.
    int rpx = pdx[c][r] + levelNo, rpy = pdy[c][r] + levelNo;
    if (rpx >= 63 || rpy >= 63) return -1; // shift out of range
    // A point qualifies if it lies on a precinct boundary. It also qualifies if it is the tile
    // origin and the tile's first row at r is not itself on a boundary, since the first, partial
    // precinct then starts at the origin. The same test applies to columns below.
    if (y % ((long) dy[c] << rpy) != 0 && (y != ty0 || (try0 << levelNo) % (1L << rpy) == 0)) {
      return -1;
    }
    if (x % ((long) dx[c] << rpx) != 0 && (x != tx0 || (trx0 << levelNo) % (1L << rpx) == 0)) {
      return -1;
    }
    if (pw[c][r] == 0 || ph[c][r] == 0) {
      return -1; // degenerate resolution
    }
    // A tile with no samples at r in either direction has no precincts.
    if (trx0 == trx1 || try0 == try1) {
      return -1;
    }
    // The precinct column is the point's precinct index minus that of the tile's first column at
    // r. For example, trx0 = 0, exponent 2 and ceilDiv(x, cdx) = 8 give column 2.
    long prci = (ceilDiv(x, cdx) >> pdx[c][r]) - (trx0 >> pdx[c][r]);
    long prcj = (ceilDiv(y, cdy) >> pdy[c][r]) - (try0 >> pdy[c][r]);
    long p = prci + prcj * pw[c][r];
    // Indices outside the pw*ph grid report no precinct rather than a bad index.
    return (p < 0 || p >= (long) pw[c][r] * ph[c][r]) ? -1 : (int) p;
  }
}
