/*
 * Undoes a multi-level JPEG 2000 wavelet transform on one tile's coefficient plane, with an
 * integer 5/3 path and a float 9/7 path built the same way. Each public decode walks resolutions 1
 * to numRes-1 in order, because each step treats the rectangle rebuilt by the previous step as its
 * low band. Within a step it rebuilds every row of the resolution's rectangle first, then every
 * column. Each line is de-interleaved into scratch, lifted and copied back. Columns go in blocks
 * of up to LANES adjacent columns, so one lifting loop advances all of them together. Large steps
 * split the row and column passes into work items over a thread pool.
 */
package io.github.ellanor.jpx.transform;

import io.github.ellanor.jpx.Jpeg2000Threads;
import io.github.ellanor.jpx.JpxException;
import io.github.ellanor.jpx.internal.Parallel;
import io.github.ellanor.jpx.tile.TileLayout;

/**
 * The inverse 2D discrete wavelet transform over the resolution-ordered coefficient plane, rebuilding
 * it resolution by resolution. For each resolution above 0 it runs the rows then the columns, reading
 * and writing the image-sized plane in place through line scratch buffers.
 *
 * <p>{@code data[j * width + i]} is {@code (i, j)} relative to the tile origin. Each line is
 * de-interleaved into a scratch buffer of {@code sn + dn} values at stride 2, the low band starting at
 * {@code cas} and the high band at {@code 1 - cas}, where {@code cas} is the parity of the
 * resolution's {@code x0} (rows) or {@code y0} (columns).
 */
public final class InverseDwt {

  /** 9/7 inverse lifting constants. */
  static final float ALPHA = -1.5861343f;
  static final float BETA = -0.052980117f;
  static final float GAMMA = 0.8829111f;
  static final float DELTA = 0.44350687f;
  /**
   * The inverse lifting first multiplies the low band by K and the high band by TWO_INV_K, before
   * the four lifting steps.
   */
  static final float K = 1.2301741f;
  static final float TWO_INV_K = 1.6257324f;

  /** Smallest resolution area that is split across the pool. */
  static final int PARALLEL_MIN_AREA = 16384;

  /** Vertical lanes decoded per pass. */
  static final int LANES = 16;

  private InverseDwt() {}

  /** Largest width or height over resolutions {@code 1 .. numRes-1}. */
  private static int maxResolutionSize(TileLayout.Resolution[] res, int numRes) {
    // Resolution 0 is never transformed, so it is skipped; the result sizes scratch so that one
    // buffer serves every step.
    int m = 0;
    for (int i = 1; i < numRes; i++) {
      m = Math.max(m, Math.max(res[i].width(), res[i].height()));
    }
    return m;
  }

  /** Reverses the DWT for a reversible 5/3 image, in place (single-threaded). */
  public static void decode53(int[] a, int width, TileLayout.Resolution[] res, int numRes) {
    try {
      // Runs the threaded overload with Jpeg2000Threads.NONE; its checked JpxException is rethrown
      // wrapped in an IllegalStateException.
      decode53(a, width, res, numRes, Jpeg2000Threads.NONE);
    } catch (JpxException never) {
      throw new IllegalStateException(never);
    }
  }

  /** Reverses the DWT for a reversible 5/3 image, in place. */
  public static void decode53(int[] a, int width, TileLayout.Resolution[] res, int numRes,
      Jpeg2000Threads threads) throws JpxException {
    if (numRes <= 1 || width == 0) return;             // nothing to rebuild, or an empty image
    // Scratch for the sequential path, allocated once and reused by every resolution; the lane
    // buffer holds LANES values per coefficient row.
    int[] mem = new int[maxResolutionSize(res, numRes)];
    int[] lanes = new int[maxResolutionSize(res, numRes) * LANES];
    int rw = res[0].width(), rh = res[0].height();     // the resolution-0 (LL) band
    for (int r = 1; r < numRes; r++) {
      // The previous resolution's size becomes the low-band count, and the growth is the high-band
      // count: e.g. a 3-wide level 0 under a 5-wide level 1 gives hsn 3 and hdn 2.
      int hsn = rw, vsn = rh;
      int lw = res[r].width(), lh = res[r].height();   // the resolution-r size
      rw = lw;
      rh = lh;
      int hdn = rw - hsn;                              // high-pass counts
      // An odd origin coordinate starts the line with a high-pass sample: e.g. x0 = 5 gives hcas
      // 1, so low samples land on odd positions.
      int hcas = res[r].x0 % 2;                        // sub-band parity within the plane
      int vdn = rh - vsn;
      int vcas = res[r].y0 % 2;
      // The column pass reads what the row pass wrote, so every row item of this step must be
      // complete before the columns start.
      if (parallel(threads, rw, rh)) {
        // Row items cover LANES rows each: e.g. 100 rows give items(100, 16) = 7, the last holding
        // rows 96 to 99. Each call of the factory allocates its own lw-sized buffer.
        Parallel.forEach(threads, items(rh, LANES), () -> {
          int[] m = new int[lw];
          return item -> {
            int j0 = item * LANES;
            for (int j = j0, e = Math.min(lh, j0 + LANES); j < e; j++) {
              row53(a, j * width, m, hsn, hdn, hcas, lw);
            }
          };
        });
        // Column items are 4 * LANES = 64 columns wide and are worked in blocks of up to LANES:
        // e.g. 100 columns give two items, the second covering columns 64 to 99 in blocks of 16,
        // 16 and 4.
        Parallel.forEach(threads, items(rw, 4 * LANES), () -> {
          int[] ln = new int[lh * LANES];
          return item -> {
            for (int i = item * 4 * LANES, e = Math.min(lw, i + 4 * LANES); i < e; ) {
              int n = Math.min(LANES, e - i);
              columns53(a, i, width, ln, vsn, vdn, vcas, n, lh);
              i += n;
            }
          };
        });
      } else {
        // The resolution's rectangle sits at the plane's top-left; only its first rh rows and rw
        // columns are touched.
        for (int j = 0; j < rh; j++) row53(a, j * width, mem, hsn, hdn, hcas, rw);
        for (int i = 0; i < rw; i += LANES) {
          columns53(a, i, width, lanes, vsn, vdn, vcas, Math.min(LANES, rw - i), rh);
        }
      }
    }
  }

  /**
   * In the plane, a row's first sn values are low-pass and the next dn are high-pass; after
   * de-interleaving and lifting, all rw = sn + dn values are copied back over them.
   */
  private static void row53(int[] a, int off, int[] mem, int sn, int dn, int cas, int rw) {
    interleave(a, off, 1, mem, sn, dn, cas);
    decode1(mem, dn, sn, cas);
    System.arraycopy(mem, 0, a, off, rw);
  }

  /**
   * Inverse-transforms one column segment: gathers {@code nl} adjacent columns row-interleaved into
   * {@code lanes} (stride {@link #LANES}), reverses the 1-D 5/3 lifting on all lanes, and scatters
   * them back. The adjacent columns are contiguous in memory, so the gather and scatter are
   * cache-friendly.
   */
  private static void columns53(int[] a, int i, int width, int[] lanes,
      int sn, int dn, int cas, int nl, int rh) {
    interleaveV(a, i, width, lanes, sn, dn, cas, nl);
    decodeLanes(lanes, dn, sn, cas, nl);
    // Lane row k holds the k-th rebuilt coefficient of every column in the block, so it goes back
    // to plane row k.
    for (int k = 0, o = i; k < rh; k++, o += width) {
      System.arraycopy(lanes, k * LANES, a, o, nl);
    }
  }

  /** Lane version of {@link #interleave}: lane {@code l} sits at {@code [a*LANES + l]}. */
  private static void interleaveV(int[] a, int col, int width, int[] lanes,
      int sn, int dn, int cas, int nl) {
    // The column is read top-down: the sn low rows go to lane rows cas, cas + 2, ..., then the dn
    // high rows go to lane rows 1 - cas, 3 - cas, ....
    int ai = col, bi = cas;
    for (int i = 0; i < sn; i++, bi += 2, ai += width) {
      System.arraycopy(a, ai, lanes, bi * LANES, nl);
    }
    bi = 1 - cas;
    for (int i = 0; i < dn; i++, bi += 2, ai += width) {
      System.arraycopy(a, ai, lanes, bi * LANES, nl);
    }
  }

  /** Vectorised symmetric-extension inverse 5/3 over {@code nl} adjacent lanes. */
  private static void decodeLanes(int[] a, int dn, int sn, int cas, int nl) {
    // With cas 0, low samples are at even positions. Each even sample first loses floor((left odd
    // + right odd + 2) / 4), then each odd sample gains floor((left even + right even) / 2). The
    // odd step needs the rebuilt evens, so the two loops cannot swap. A lone low sample (sn 1, dn
    // 0) passes through unchanged.
    if (cas == 0) {
      if (dn > 0 || sn > 1) {
        for (int i = 0; i < sn; i++) {
          int t = 2 * i * LANES, d0 = dLane(i - 1, dn), d1 = dLane(i, dn);
          for (int l = 0; l < nl; l++) a[t + l] -= (a[d0 + l] + a[d1 + l] + 2) >> 2;
        }
        for (int i = 0; i < dn; i++) {
          int t = (2 * i + 1) * LANES, s0 = sLane(i, sn), s1 = sLane(i + 1, sn);
          for (int l = 0; l < nl; l++) a[t + l] += (a[s0 + l] + a[s1 + l]) >> 1;
        }
      }
    } else if (sn == 0 && dn == 1) {
      // A line holding one high-pass sample at an odd origin is only halved; Java integer division
      // rounds toward zero.
      for (int l = 0; l < nl; l++) a[l] /= 2;
    } else {
      // With cas 1 the roles swap: the odd positions hold the low band and are corrected first,
      // then the even high-band positions.
      for (int i = 0; i < sn; i++) {
        int t = (2 * i + 1) * LANES, s0 = sLane(i, dn), s1 = sLane(i + 1, dn);
        for (int l = 0; l < nl; l++) a[t + l] -= (a[s0 + l] + a[s1 + l] + 2) >> 2;
      }
      for (int i = 0; i < dn; i++) {
        int t = 2 * i * LANES, d0 = dLane(i, sn), d1 = dLane(i - 1, sn);
        for (int l = 0; l < nl; l++) a[t + l] += (a[d0 + l] + a[d1 + l]) >> 1;
      }
    }
  }

  /**
   * Returns the lane-buffer offset of the i-th even lane row, with i clamped to 0..n-1 so that a
   * neighbour past an edge repeats the end row; e.g. n 3 and i 3 give row 4.
   */
  private static int sLane(int i, int n) { return (i < 0 ? 0 : (i >= n ? 2 * (n - 1) : 2 * i)) * LANES; }

  /**
   * The odd-row counterpart: i of -1 maps to row 1, and i at or past n maps to row 2n - 1.
   */
  private static int dLane(int i, int n) {
    return (i < 0 ? 1 : (i >= n ? 1 + 2 * (n - 1) : 1 + 2 * i)) * LANES;
  }

  /** Whether a resolution step is large enough to be worth splitting across the pool. */
  private static boolean parallel(Jpeg2000Threads threads, int rw, int rh) {
    // 16384 is a 128 by 128 area; the product is taken in long so that it cannot overflow int.
    return Parallel.worthIt(threads, (long) rw * rh >= PARALLEL_MIN_AREA);
  }

  /** Number of {@code per}-wide work items in {@code n}. */
  private static int items(int n, int per) {
    // Ceiling division: e.g. n 100 and per 64 give 2, and n 0 gives 0 items.
    return (n + per - 1) / per;
  }

  /** De-interleaves a line of {@code sn + dn} coefficients (stride {@code step}): S even, D odd (offset by {@code cas}). */
  private static void interleave(int[] a, int start, int step, int[] mem, int sn, int dn, int cas) {
    int ai = start;
    // Example with sn 3, dn 2, cas 0: inputs 0, 1, 2 go to mem 0, 2, 4, and inputs 3, 4 go to mem
    // 1, 3.
    for (int i = 0, bi = cas; i < sn; i++, bi += 2, ai += step) mem[bi] = a[ai];
    for (int i = 0, bi = 1 - cas; i < dn; i++, bi += 2, ai += step) mem[bi] = a[ai];
  }

  /** Inverse symmetric-extension 1-D 5/3 lifting on an interleaved line. */
  private static void decode1(int[] a, int dn, int sn, int cas) {
    if (cas == 0) {
      if (dn > 0 || sn > 1) {
        // sClamp and dClamp repeat a band's end sample past its edge, which gives the symmetric
        // boundary the 5/3 lifting reads there.
        for (int i = 0; i < sn; i++) a[2 * i] -= (dClamp(a, i - 1, dn) + dClamp(a, i, dn) + 2) >> 2;
        for (int i = 0; i < dn; i++) a[2 * i + 1] += (sClamp(a, i, sn) + sClamp(a, i + 1, sn)) >> 1;
      }
    } else if (sn == 0 && dn == 1) {
      a[0] /= 2;
    } else {
      for (int i = 0; i < sn; i++) a[2 * i + 1] -= (sClamp(a, i, dn) + sClamp(a, i + 1, dn) + 2) >> 2;
      for (int i = 0; i < dn; i++) a[2 * i] += (dClamp(a, i, sn) + dClamp(a, i - 1, sn)) >> 1;
    }
  }

  private static int sClamp(int[] a, int i, int n) {
    // Reads the i-th even-position value, with i clamped into 0..n-1.
    return i < 0 ? a[0] : (i >= n ? a[2 * (n - 1)] : a[2 * i]);
  }

  private static int dClamp(int[] a, int i, int n) {
    return i < 0 ? a[1] : (i >= n ? a[1 + 2 * (n - 1)] : a[1 + 2 * i]);
  }

  // -------------------------------------------------------------------------------------------
  // Irreversible 9/7 inverse. The single-threaded form delegates to the threaded one; both run row
  // passes over contiguous lines and column passes over a block of LANES adjacent columns advanced
  // through the 1-D 9/7 lifting together.
  // -------------------------------------------------------------------------------------------

  /** Reverses the DWT for an irreversible 9/7 image, in place (single-threaded). */
  public static void decode97(float[] a, int width, TileLayout.Resolution[] res, int numRes) {
    try {
      decode97(a, width, res, numRes, Jpeg2000Threads.NONE);
    } catch (JpxException never) {
      throw new IllegalStateException(never);
    }
  }

  /** Reverses the DWT for an irreversible 9/7 image, in place. */
  public static void decode97(float[] a, int width, TileLayout.Resolution[] res, int numRes,
      Jpeg2000Threads threads) throws JpxException {
    if (numRes <= 1 || width == 0) return;
    // The float scratch gets one slot beyond the longest line.
    float[] wav = new float[maxResolutionSize(res, numRes) + 1];
    float[] lanes = new float[(maxResolutionSize(res, numRes) + 1) * LANES];
    int rw = res[0].width(), rh = res[0].height();  // the resolution-0 (LL) band
    for (int r = 1; r < numRes; r++) {
      int hsn = rw, vsn = rh;
      int lw = res[r].width(), lh = res[r].height();  // the resolution-r size
      rw = lw;
      rh = lh;
      int hdn = rw - hsn;
      int hcas = res[r].x0 % 2;                       // sub-band parity within the plane
      int vdn = rh - vsn;
      int vcas = res[r].y0 % 2;
      if (parallel(threads, rw, rh)) {
        Parallel.forEach(threads, items(rh, LANES), () -> {
          float[] wv = new float[lw + 1];
          return item -> {
            int j0 = item * LANES;
            for (int j = j0, e = Math.min(lh, j0 + LANES); j < e; j++) {
              row97(a, j * width, wv, hsn, hdn, hcas, lw);
            }
          };
        });
        Parallel.forEach(threads, items(rw, 4 * LANES), () -> {
          float[] ln = new float[(lh + 1) * LANES];
          return item -> {
            for (int i = item * 4 * LANES, e = Math.min(lw, i + 4 * LANES); i < e; ) {
              int n = Math.min(LANES, e - i);
              columns97(a, i, width, ln, vsn, vdn, vcas, n, lh);
              i += n;
            }
          };
        });
      } else {
        for (int j = 0; j < rh; j++) row97(a, j * width, wav, hsn, hdn, hcas, rw);
        for (int i = 0; i < rw; i += LANES) {
          columns97(a, i, width, lanes, vsn, vdn, vcas, Math.min(LANES, rw - i), rh);
        }
      }
    }
  }

  /**
   * The float counterpart of row53, with the same low-then-high layout in the plane.
   */
  private static void row97(float[] a, int off, float[] wav, int sn, int dn, int cas, int rw) {
    interleave(a, off, 1, wav, sn, dn, cas);
    decode1(wav, sn, dn, cas);
    System.arraycopy(wav, 0, a, off, rw);
  }

  /** 9/7 column segment: lane-interleave, lane lifting, scatter. */
  private static void columns97(float[] a, int i, int width, float[] lanes,
      int sn, int dn, int cas, int nl, int rh) {
    interleaveV(a, i, width, lanes, sn, dn, cas, nl);
    decodeLanes(lanes, sn, dn, cas, nl);
    for (int k = 0, o = i; k < rh; k++, o += width) {
      System.arraycopy(lanes, k * LANES, a, o, nl);
    }
  }

  /** Lane version of {@link #interleave} for {@code float} columns at stride {@link #LANES}. */
  private static void interleaveV(float[] a, int col, int width, float[] lanes,
      int sn, int dn, int cas, int nl) {
    int ai = col, bi = cas;
    for (int i = 0; i < sn; i++, bi += 2, ai += width) {
      System.arraycopy(a, ai, lanes, bi * LANES, nl);
    }
    bi = 1 - cas;
    for (int i = 0; i < dn; i++, bi += 2, ai += width) {
      System.arraycopy(a, ai, lanes, bi * LANES, nl);
    }
  }

  /**
   * Vectorised inverse 9/7 lifting over {@code nl} adjacent lanes of {@code wav}. One lifting step is
   * a tight loop across all lanes, the scalar lifting repeated on every lane in the same order.
   */
  private static void decodeLanes(float[] wav, int sn, int dn, int cas, int nl) {
    // cas 0 puts the low band on even lane rows (a 0) and the high band on odd rows (b 1); cas 1
    // swaps them. The early returns leave a one-sample line as is: sn 1 with cas 0, or a lone dn 1
    // with cas 1.
    int a, b;                                  // strided bases: low band a, high band b
    if (cas == 0) {
      if (!(dn > 0 || sn > 1)) return;
      a = 0;
      b = 1;
    } else {
      if (!(sn > 0 || dn > 1)) return;
      a = 1;
      b = 0;
    }
    // Scaling comes first, then the four lifting steps run in the order delta, gamma, beta, alpha
    // with negated constants. Each step updates one band from the other band's current values, so
    // reordering them changes the result.
    step1Lanes(wav, a, sn, K, nl);
    step1Lanes(wav, b, dn, TWO_INV_K, nl);
    step2Lanes(wav, b, a + 1, sn, Math.min(sn, dn - a), -DELTA, nl);
    step2Lanes(wav, a, b + 1, dn, Math.min(dn, sn - b), -GAMMA, nl);
    step2Lanes(wav, b, a + 1, sn, Math.min(sn, dn - a), -BETA, nl);
    step2Lanes(wav, a, b + 1, dn, Math.min(dn, sn - b), -ALPHA, nl);
  }

  /** Step 1 over lanes: scale a lane band by {@code c} (row offsets are contiguous lanes of width {@code nl}). */
  private static void step1Lanes(float[] wav, int base, int n, float c, int nl) {
    // Rows of one band are two lane rows apart, so the offset advances by 2 * LANES.
    for (int i = 0, o = base * LANES; i < n; i++, o += 2 * LANES) {
      for (int l = 0; l < nl; l++) wav[o + l] *= c;
    }
  }

  /**
   * Step 2 over lanes: for {@code i = 0, 1, ...} adds {@code c} times the sum of lane rows
   * {@code fl} and {@code fw} to lane row {@code fw - 1}, where {@code fw = base + 2i}; if
   * {@code m < end}, one more output gets {@code 2c} times its left neighbour only.
   */
  private static void step2Lanes(float[] wav, int l0, int base, int end, int m, float c, int nl) {
    int imax = Math.min(end, m);
    // This is the scalar step2 index pattern scaled by LANES and applied to nl lanes at once.
    int fl = l0 * LANES, fw = base * LANES;    // the output trails fw by one lane row
    for (int i = 0; i < imax; i++) {
      for (int l = 0, t = fw - LANES; l < nl; l++) {
        wav[t + l] += c * (wav[fl + l] + wav[fw + l]);
      }
      fl = fw;
      fw += 2 * LANES;
    }
    if (m < end) {
      // The lone left neighbour is weighted twice, because it stands in for the mirrored right
      // neighbour as well.
      float cm = c + c;
      for (int l = 0, t = fw - LANES; l < nl; l++) {
        wav[t + l] += cm * wav[fl + l];
      }
    }
  }

  /** De-interleaves a line of {@code sn + dn} {@code float} coefficients (stride {@code step}). */
  private static void interleave(float[] a, int start, int step, float[] wav, int sn, int dn, int cas) {
    int ai = start;
    for (int i = 0, bi = cas; i < sn; i++, bi += 2, ai += step) wav[bi] = a[ai];
    for (int i = 0, bi = 1 - cas; i < dn; i++, bi += 2, ai += step) wav[bi] = a[ai];
  }

  /** Scalar 9/7 inverse lifting on a de-interleaved line. */
  private static void decode1(float[] wav, int sn, int dn, int cas) {
    // As in the lane version, a is the low band's first index and b is the high band's first
    // index.
    int a, b;
    if (cas == 0) {
      if (!(dn > 0 || sn > 1)) return;
      a = 0;
      b = 1;
    } else {
      if (!(sn > 0 || dn > 1)) return;
      a = 1;
      b = 0;
    }
    step1(wav, a, sn, K);
    step1(wav, b, dn, TWO_INV_K);
    step2(wav, b, a + 1, sn, Math.min(sn, dn - a), -DELTA);
    step2(wav, a, b + 1, dn, Math.min(dn, sn - b), -GAMMA);
    step2(wav, b, a + 1, sn, Math.min(sn, dn - a), -BETA);
    step2(wav, a, b + 1, dn, Math.min(dn, sn - b), -ALPHA);
  }

  private static void step1(float[] wav, int base, int n, float c) {
    // Multiplies every second value from base: e.g. base 1 and n 2 scale indices 1 and 3.
    for (int i = 0; i < n; i++) wav[base + 2 * i] *= c;
  }

  private static void step2(float[] wav, int l, int base, int end, int m, float c) {
    int imax = Math.min(end, m);
    int fl = l, fw = base;
    // Example with sn 3, dn 2, cas 0 on the delta step (l 1, base 1, end 3, m 2): wav[0] += c *
    // (wav[1] + wav[1]), then wav[2] += c * (wav[1] + wav[3]). The first pair reads the same
    // sample twice, which mirrors the left edge.
    for (int i = 0; i < imax; i++, fl = fw, fw += 2) {
      wav[fw - 1] += c * (wav[fl] + wav[fw]);
    }
    // When the target band has more samples than pairs (m < end), the last target has only a left
    // neighbour: in the example above, wav[4] += 2c * wav[3].
    if (m < end) wav[fw - 1] += (c + c) * wav[fl];
  }
}
