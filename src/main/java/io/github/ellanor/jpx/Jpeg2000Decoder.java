/*
 * Decodes JPEG 2000 data into per-component integer sample arrays, clipped to a requested area and
 * shrunk by a resolution-discard level. Every public entry point funnels into one private decode.
 * That decode clips the area to the image, derives each component's window and checks the sample
 * budget. It then hands each intersecting tile to a TileDecoder: one decoder per handler for
 * multi-tile areas, or a single decoder holding the thread policy. decodeImage wraps this with
 * header warnings and JP2 channel processing to build a Jpeg2000Image. In Options, unset fields
 * fall back to the whole image, the process-default threads and defaultMaxSamples.
 */
package io.github.ellanor.jpx;

import io.github.ellanor.jpx.codestream.Codestream;
import io.github.ellanor.jpx.codestream.CodestreamReader;
import io.github.ellanor.jpx.internal.Parallel;
import io.github.ellanor.jpx.jp2.Jp2Channels;
import io.github.ellanor.jpx.tile.TileDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a complete JP2/JPX file or a bare codestream into raw component
 * sample arrays.
 *
 * <p>Multi-tile decodes fan the tiles out across the threads of a
 * {@link Jpeg2000Threads} policy, each worker with its own
 * {@link TileDecoder}; a single-tile decode hands the policy to the tile
 * decoder instead.</p>
 */
public final class Jpeg2000Decoder {

  /**
   * System property ({@code io.github.ellanor.jpx.maxSamples}) giving
   * the default {@link Options#maxSamples} output-sample budget.
   */
  public static final String MAX_SAMPLES_PROPERTY =
      "io.github.ellanor.jpx.maxSamples";

  /** The built-in default output-sample cap (256M samples, ~1 GiB as int). */
  public static final long DEFAULT_MAX_SAMPLES = 1L << 28;

  /**
   * One reconstructed image component.
   *
   * <p>Component data is indexed at the component's own resolution; to map
   * a reference-grid pixel {@code (gx, gy)} to a sample, divide by the
   * component's subsampling factors.</p>
   */
  public static final class Component {
    /** Width and height of the reconstructed array. */
    public final int width, height;
    /** Bit depth of each sample. */
    public final int precision;
    /** Whether the component is signed two's complement. */
    public final boolean signed;
    /** Row-major samples. */
    public final int[] samples;
    /** The JP2 channel type of this component (0 unless set). */
    public final int channelType;

    /** Convenience constructor for components read without a channel map. */
    public Component(int width, int height, int precision, boolean signed,
                     int[] samples) {
      this(width, height, precision, signed, samples, 0);
    }

    public Component(int width, int height, int precision, boolean signed,
                     int[] samples, int channelType) {
      this.width = width;
      this.height = height;
      this.precision = precision;
      this.signed = signed;
      this.samples = samples;
      this.channelType = channelType;
    }

    /** This component with a different channel type (same sample data). */
    public Component withChannelType(int type) {
      // Returns the same instance when the type already matches; otherwise the new component
      // shares the samples array rather than copying it.
      return type == channelType ? this
          : new Component(width, height, precision, signed, samples, type);
    }
  }

  private Jpeg2000Decoder() {}

  /**
   * The output-sample cap: the {@value MAX_SAMPLES_PROPERTY} system
   * property when it holds a positive number, otherwise
   * {@link #DEFAULT_MAX_SAMPLES}.
   */
  public static long defaultMaxSamples() {
    // The property is read on every call, not cached. A zero, negative or unparseable value falls
    // back to the built-in cap, so for example "-5" yields 1 << 28.
    String v = System.getProperty(MAX_SAMPLES_PROPERTY);
    if (v != null) {
      try {
        long max = Long.parseLong(v.trim());
        return max > 0 ? max : DEFAULT_MAX_SAMPLES;
      } catch (NumberFormatException ignored) {
        // Fall through to the built-in default.
      }
    }
    return DEFAULT_MAX_SAMPLES;
  }

  /** ceil(a/b). */
  static int ceilDiv(long numerator, long denominator) {
    // Adds denominator - 1 before the integer division, so ceilDiv(7, 2) = (7 + 1) / 2 = 4; the
    // long result is cast to int, so callers keep it within int range.
    return (int) ((numerator + denominator - 1) / denominator);
  }

  /** ceil(a / 2^shift). */
  static int ceilDivPow2(long value, int shift) {
    // Adds 2^shift - 1 before the right shift: value 5 with shift 1 gives (5 + 1) >> 1 = 3, and
    // shift 0 leaves the value unchanged.
    return (int) ((value + (1L << shift) - 1) >> shift);
  }

  /** Reports tile progress as (tiles done, total). */
  public interface Progress { boolean tileDone(int done, int total); }

  /** Everything that selects and steers a decode. */
  public static final class Options {
    /**
     * All fields start at 0 or null. decodeImage treats a null area as the full image, null
     * threads as Jpeg2000Threads.defaults(), and maxSamples <= 0 as defaultMaxSamples().
     */
    int reduce;
    long[] area;
    Progress progress;
    Jpeg2000Threads threads;
    long maxSamples;

    /**
     * Cap on the decoded samples (image and widest-tile working state);
     * values {@code <= 0} mean {@link Jpeg2000Decoder#defaultMaxSamples()}.
     */
    public Options maxSamples(long maxSamples) { this.maxSamples = maxSamples; return this; }

    /** Resolution-discard level (0 = full resolution). */
    public Options reduce(int reduce) {
      // Only negative levels are rejected here; no upper bound against the file's resolution count
      // is checked.
      if (reduce < 0) throw new IllegalArgumentException("reduce " + reduce);
      this.reduce = reduce;
      return this;
    }

    /** Decode only this area {@code {x0, y0, x1, y1}}. */
    public Options area(long x0, long y0, long x1, long y1) {
      // Coordinates are stored as given. The decode clips them to the image and fails only when
      // the clipped area is empty.
      this.area = new long[] {x0, y0, x1, y1};
      return this;
    }

    /**
     * A null callback means no per-tile reports.
     */
    public Options progress(Progress progress) {
      this.progress = progress;
      return this;
    }

    /**
     * A null policy means decodeImage uses Jpeg2000Threads.defaults().
     */
    public Options threads(Jpeg2000Threads threads) {
      this.threads = threads;
      return this;
    }
  }

  /**
   * Parses the headers from the buffer, then decodes the whole image at the given level with the
   * default thread policy and sample cap.
   */
  public static Jpeg2000Image decodeImage(byte[] data, int offset, int length,
                                          int reduce) throws JpxException {
    return decodeImage(Jpeg2000Headers.read(data, offset, length),
        new Options().reduce(reduce));
  }

  /**
   * Decodes an area of a parsed file, reusing headers a previous probe
   * parsed, with optional per-tile progress, on the calling thread.
   */
  public static Jpeg2000Image decodeImage(Jpeg2000Headers h, int reduce,
      long x0, long y0, long x1, long y1, Progress progress) throws JpxException {
    // Forces Jpeg2000Threads.NONE so every tile is decoded on the caller's thread.
    return decodeImage(h, new Options().reduce(reduce)
        .area(x0, y0, x1, y1).progress(progress).threads(Jpeg2000Threads.NONE));
  }

  /** Decodes a file described by previously probed headers. */
  public static Jpeg2000Image decodeImage(Jpeg2000Headers h, Options o)
      throws JpxException {
    Codestream cs = h.codestream;
    long[] area = o.area != null ? o.area
        : new long[] {cs.x0, cs.y0, cs.x1, cs.y1};
    Jpeg2000Threads threads = o.threads != null ? o.threads
        : Jpeg2000Threads.defaults();
    // Copies the headers' unmodifiable warnings into a fresh list, so the decode and channel steps
    // can append to it.
    List<String> warnings = new ArrayList<>(h.warnings());
    long max = o.maxSamples > 0 ? o.maxSamples : defaultMaxSamples();
    // The sample cap is resolved here, so an Options left at 0 still gets the property or built-in
    // limit.
    Component[] comps = decode(cs, o.reduce, area[0], area[1], area[2], area[3],
        o.progress, threads, max);
    // Codestream warnings follow the header ones.
    warnings.addAll(cs.warnings());
    if (h.jp2 != null) {
      // Apply the JP2 channel processing to the decoded components.
      comps = Jp2Channels.apply(h.jp2, comps, warnings);
    }
    return new Jpeg2000Image(comps, h.jp2, warnings);
  }

  /**
   * Decodes a bare codestream into its components.
   *
   * @param data   buffer holding the codestream.
   * @param offset offset of the codestream.
   * @param length length of the codestream.
   * @param reduce resolution-discard level (0 = full resolution); each level
   *               halves the result dimensions (ceiling division).
   * @return one {@link Component} per codestream component.
   */
  public static Component[] decode(byte[] data, int offset, int length, int reduce)
      throws JpxException {
    // Parses the codestream, then decodes the full image on the calling thread.
    return decode(CodestreamReader.read(data, offset, length), reduce);
  }

  /**
   * Decodes an already parsed codestream into its components, on the
   * calling thread.
   */
  public static Component[] decode(Codestream cs, int reduce) throws JpxException {
    // Uses the full image rectangle, no progress callback and sequential execution.
    return decode(cs, reduce, cs.x0, cs.y0, cs.x1, cs.y1, null,
        Jpeg2000Threads.NONE);
  }

  /**
   * Decodes only the area {@code {x0, y0, x1, y1}} of an already parsed
   * codestream, on the calling thread. Only the tiles intersecting the
   * area are decoded. An area partly outside the image is clipped; one
   * fully outside fails.
   *
   * @param progress optional per-tile callback.
   */
  public static Component[] decode(Codestream cs, int reduce, long x0, long y0,
                                   long x1, long y1, Progress progress)
      throws JpxException {
    return decode(cs, reduce, x0, y0, x1, y1, progress, Jpeg2000Threads.NONE);
  }

  /**
   * Like {@link #decode(Codestream, int, long, long, long, long, Progress)}
   * with an explicit execution policy — {@link Jpeg2000Threads#NONE}
   * decodes sequentially.
   */
  public static Component[] decode(Codestream cs, int reduce, long x0, long y0,
                                   long x1, long y1, Progress progress,
                                   Jpeg2000Threads threads)
      throws JpxException {
    // Public callers of this overload always get the default sample cap; only decodeImage passes
    // its own.
    return decode(cs, reduce, x0, y0, x1, y1, progress, threads,
        defaultMaxSamples());
  }

  private static Component[] decode(Codestream cs, int reduce, long x0, long y0,
                                   long x1, long y1, Progress progress,
                                   Jpeg2000Threads threads, long maxSamples)
      throws JpxException {
    // Intersects the requested area with the image rectangle; an empty intersection, including an
    // area entirely outside the image, throws below.
    int x0i = (int) Math.max(x0, cs.x0);
    int y0i = (int) Math.max(y0, cs.y0);
    int x1i = (int) Math.min(x1, cs.x1);
    int y1i = (int) Math.min(y1, cs.y1);
    if (x0i >= x1i || y0i >= y1i) {
      throw new JpxException("decode area " + x0 + "," + y0 + "," + x1 + ","
          + y1 + " is outside the image");
    }
    int nc = cs.components.length;
    int[] cx0 = new int[nc];
    int[] cy0 = new int[nc];
    int[] cw = new int[nc];
    int[] ch = new int[nc];
    int[][] samples = new int[nc][];
    for (int c = 0; c < nc; c++) {
      Codestream.Component ic = cs.components[c];
      // Maps the image-grid window to the component grid: ceiling-divide by the subsampling
      // factor, then ceiling-divide by 2^reduce. For example, x0i=3, x1i=10, dx=2 and reduce=1
      // give ceil(3/2)=2 then 1, and ceil(10/2)=5 then 3, so cx0=1 and the width is 2.
      int cx = ceilDivPow2(ceilDiv(x0i, ic.dx), reduce);
      int cy = ceilDivPow2(ceilDiv(y0i, ic.dy), reduce);
      int cx1 = ceilDivPow2(ceilDiv(x1i, ic.dx), reduce);
      int cy1 = ceilDivPow2(ceilDiv(y1i, ic.dy), reduce);
      cx0[c] = cx;
      cy0[c] = cy;
      cw[c] = cx1 - cx;
      ch[c] = cy1 - cy;
      long size = (long) cw[c] * ch[c];
      // A component must fit one Java array.
      if (size > Integer.MAX_VALUE - 8) {
        // Oversized components are flagged as unsupported rather than malformed.
        throw JpxException.unsupported("component of " + size + " samples");
      }
    }
    // Cap the decode before any per-component allocation, with two checks
    // against one limit: the result area, and the working state of the
    // widest tile per subsampling factor.
    long output = 0, tileSamples = 0;
    // 256 slots, one per possible subsampling factor. Each slot stores widest + 1 so that 0 means
    // not yet computed, and components sharing a factor reuse one widestTile scan.
    int[] widestX = new int[256];
    int[] widestY = new int[256];
    for (int c = 0; c < nc; c++) {
      Codestream.Component ic = cs.components[c];
      output += (long) cw[c] * ch[c];
      if (widestX[ic.dx] == 0) widestX[ic.dx] =
          1 + widestTile(cs.tileX0, cs.tileWidth, cs.tilesX, cs.x0, cs.x1, ic.dx, reduce);
      if (widestY[ic.dy] == 0) widestY[ic.dy] =
          1 + widestTile(cs.tileY0, cs.tileHeight, cs.tilesY, cs.y0, cs.y1, ic.dy, reduce);
      // Multiplies the widest tile width by the widest tile height, which may come from different
      // tiles. The sum over components therefore bounds the largest per-tile working set from
      // above.
      tileSamples += (long) (widestX[ic.dx] - 1) * (widestY[ic.dy] - 1);
    }
    // Both checks run before any sample array is allocated, so an over-budget decode fails without
    // allocating.
    if (output > maxSamples) {
      throw JpxException.tooLarge("image", output, maxSamples);
    }
    if (tileSamples > maxSamples) {
      throw JpxException.tooLarge("tile", tileSamples, maxSamples);
    }
    // Per-component arrays are 0-based at the component's own decoded origin
    // (cx0/cy0 above); the merge below maps image points through it.

    int p0 = (int) Math.max(0, ((long) x0i - cs.tileX0) / cs.tileWidth);
    // Tile columns and rows touched by the clipped area: the start is floored and the end is
    // ceiled and clamped to the grid. For example, tileX0=0, tileWidth=256, x0i=300 and x1i=600
    // give p0=1 and p1=3, so columns 1 and 2.
    int q0 = (int) Math.max(0, ((long) y0i - cs.tileY0) / cs.tileHeight);
    int p1 = Math.min(cs.tilesX, ceilDiv((long) x1i - cs.tileX0, cs.tileWidth));
    int q1 = Math.min(cs.tilesY, ceilDiv((long) y1i - cs.tileY0, cs.tileHeight));
    int tw = p1 - p0;
    // total counts the tiles in the p0..p1 by q0..q1 block; each work item below is one of them.
    int total = tw * (q1 - q0);

    // Multi-tile: decode each tile independently and merge its window into
    // the result. Single-tile decodes keep the direct path.
    boolean tiles = total > 1;
    // Multi-tile output is allocated up front because every tile copies its own region into these
    // shared arrays.
    if (tiles) {
      for (int c = 0; c < nc; c++) samples[c] = new int[cw[c] * ch[c]];
    }
    // Tiles run in parallel with sequential tile decodes, or a single tile
    // decode gets the threads; never both.
    Jpeg2000Threads inner = tiles ? Jpeg2000Threads.NONE : threads;
    // The factory lambda gives each handler it builds a fresh TileDecoder, so decoder state is not
    // shared between handlers.
    Parallel.forEach(tiles ? threads : Jpeg2000Threads.NONE, total,
        () -> {
          TileDecoder decoder = new TileDecoder();
          return item -> {
          // Turns the item index into a raster tile index. For example, p0=1, q0=2, tw=3 and
          // tilesX=5 with item 4 give row 3 and column 2, so t = 3*5 + 2 = 17.
          int t = (q0 + item / tw) * cs.tilesX + p0 + item % tw;
          // A tile without tile-parts has no bitstream: leave it empty
          // (zeros) and warn, keeping the rest of the image.
          if (cs.tile(t) == null) {
            cs.warningsSink("tile " + t + " has no tile-parts; left empty");
            return;
          }
            // Passes inner, so a multi-tile decode keeps each tile sequential while a lone tile
            // may use the caller's threads.
            TileDecoder.DecodedComponent[] tile =
                decoder.decode(cs, t, reduce, inner);
          for (int c = 0; c < nc; c++) {
            TileDecoder.DecodedComponent dc = tile[c];
            if (!tiles && dc.x0 == cx0[c] && dc.y0 == cy0[c]
                && dc.width() == cw[c] && dc.height() == ch[c]) {
              // Single decoded tile covering the whole window: reuse the
              // buffer instead of copying it.
              samples[c] = dc.samples;
            } else {
              // Allocation here only happens on the single-tile path, when the tile's extent does
              // not match the window and its samples must be copied into a fresh array.
              if (samples[c] == null) samples[c] = new int[cw[c] * ch[c]];
              copy(dc, samples[c], cx0[c], cy0[c], cw[c], ch[c]);
            }
          }
          };
        },
        progress == null ? null : done -> progress.tileDone(done, total));
    // Zero-fills any component still without an array, as when a single-tile area's tile had no
    // tile-parts, so every returned Component has samples.
    for (int c = 0; c < nc; c++) {
      if (samples[c] == null) samples[c] = new int[cw[c] * ch[c]];
    }
    // Result dimensions are the window sizes, not the tile sizes.
    return result(cs, cw, ch, samples);
  }

  /**
   * Widest extent, in component samples at the given subsampling and
   * reduce level, of any tile-grid cell clipped to the image.
   */
  private static int widestTile(int tileOrigin, int size, int count,
                                int imageStart, int imageEnd, int subsampling,
                                int reduce) {
    // Clips each cell to the image, then maps both ends through the same ceiling divisions as the
    // window. For example, origin 0, size 100, image 0..250, subsampling 1 and reduce 1 give
    // widths 50, 50 and 125-100=25, so the result is 50.
    int widest = 0;
    for (int i = 0; i < count; i++) {
      long start = Math.max(tileOrigin + (long) i * size, imageStart);
      long end = Math.min(tileOrigin + (long) (i + 1) * size, imageEnd);
      widest = Math.max(widest, ceilDivPow2(ceilDiv(end, subsampling), reduce)
          - ceilDivPow2(ceilDiv(start, subsampling), reduce));
    }
    return widest;
  }

  private static void copy(TileDecoder.DecodedComponent dc, int[] dst,
                           int wx0, int wy0, int ww, int wh) {
    // Intersects the tile's extent with the window in component coordinates. Both buffers are
    // 0-based at their own origin, so each offset subtracts its own x0/y0.
    int sx0 = Math.max(dc.x0, wx0);
    int sx1 = Math.min(dc.x1, wx0 + ww);
    int sy0 = Math.max(dc.y0, wy0);
    int sy1 = Math.min(dc.y1, wy0 + wh);
    // An empty horizontal overlap returns at once; an empty vertical one simply skips the loop.
    if (sx0 >= sx1) return;
    for (int y = sy0; y < sy1; y++) {
      System.arraycopy(dc.samples, (y - dc.y0) * dc.width() + (sx0 - dc.x0),
                       dst, (y - wy0) * ww + (sx0 - wx0), sx1 - sx0);
    }
  }

  /**
   * Wraps each window array with the component's precision and signedness; the channel type stays
   * 0 until JP2 channel processing changes it.
   */
  private static Component[] result(Codestream cs, int[] cw, int[] ch, int[][] samples) {
    int nc = cs.components.length;
    Component[] out = new Component[nc];
    for (int c = 0; c < nc; c++) {
      out[c] = new Component(cw[c], ch[c], cs.components[c].precision,
          cs.components[c].signed, samples[c]);
    }
    return out;
  }
}
