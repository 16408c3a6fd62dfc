/*
 * Reads JPEG 2000 data through ImageIO. The whole input stream is buffered into memory once, and
 * the headers and layout are parsed lazily by check, which every query and read calls first. A
 * read works in stages: it clips the source and destination regions, rejects oversized output
 * before decoding, decodes the region at a power-of-two reduction chosen from the subsampling and
 * origin, and then copies the remaining subsampling through a Decoded holder into the raster. Tile
 * queries are turned into source regions, so tiles are read along the same path. setInput, reset
 * and dispose clear the cached state, so the next call reloads the input.
 */
package io.github.ellanor.jpx.imageio;

import io.github.ellanor.jpx.Jpeg2000Decoder;
import io.github.ellanor.jpx.Jpeg2000Headers;
import io.github.ellanor.jpx.Jpeg2000Image;
import io.github.ellanor.jpx.Jpeg2000Threads;
import io.github.ellanor.jpx.JpxException;
import io.github.ellanor.jpx.codestream.Codestream;
import io.github.ellanor.jpx.internal.Parallel;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * ImageIO reader for JPEG 2000 (JP2/JPX/raw codestream) backed by the library’s pure-Java {@link Jpeg2000Decoder}. It
 * supports tiled images, reduced-resolution decoding, and source regions/subsampling/bands.
 */
public final class Jpeg2000ImageReader extends ImageReader {
  /** The full encoded input, or null before it is loaded or after reset. */
  private byte[] data;

  /** Parsed headers of the whole image, or null before the input is loaded. */
  private Jpeg2000Headers headers;

  /** Image layout derived from the headers, or null before the input is loaded. */
  private Jpeg2000Layout layout;

  /**
   * Package-private: instances are created by the SPI's createReaderInstance.
   */
  Jpeg2000ImageReader(ImageReaderSpi spi) {
    super(spi);
  }

  /** Sets the input, clearing any previously loaded image so that the next read reloads it. */
  @Override
  public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
    super.setInput(input, seekForwardOnly, ignoreMetadata);
    // The cache must be cleared after the new input is set. load returns early while headers is
    // non-null, so without this the previous input's image would keep being used.
    release();
  }

  /** Resets the reader to its initial state; any previously set input is forgotten. */
  @Override
  public void reset() {
    super.reset();
    release();
  }

  /** Releases the loaded image data. */
  @Override
  public void dispose() {
    release();
  }

  /** Drops all loaded input and parsed headers. */
  private void release() {
    data = null;
    headers = null;
    layout = null;
  }

  /**
   * Loads the input stream and parses the headers (once), setting up the layout and surfacing decoder warnings.
   */
  private void load() throws IOException {
    // headers doubles as the loaded flag; data, headers and layout are always set and cleared
    // together.
    if (headers != null) {
      return;
    }
    // A null input or any other input type is refused; the SPI declares ImageInputStream as its
    // only input type.
    if (!(input instanceof ImageInputStream)) {
      throw new IllegalStateException("no input set");
    }
    ImageInputStream in = (ImageInputStream) input;
    // The initial capacity is the stream length when it is known, capped at 1 << 30 so the int
    // cast cannot overflow. Otherwise length() is -1 and 64 KiB is used.
    ByteArrayOutputStream out = new ByteArrayOutputStream(in.length() > 0 ? (int) Math.min(in.length(), 1 << 30) : 64 * 1024);
    byte[] buf = new byte[64 * 1024];
    int n;
    // Reads from the stream's current position until read returns -1 at end of stream, so all
    // remaining bytes are buffered.
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    data = out.toByteArray();
    headers = Jpeg2000Headers.read(data, 0, data.length);
    layout = new Jpeg2000Layout(headers);
    // Header and layout warnings reach the listeners once per load, not once per read.
    for (String w : headers.warnings()) {
      processWarningOccurred(w);
    }
    for (String w : layout.warnings) {
      processWarningOccurred(w);
    }
  }

  /** Validates the image index and ensures the input is loaded. */
  private void check(int imageIndex) throws IOException {
    // Only index 0 is accepted; the index is checked before any loading happens.
    if (imageIndex != 0) {
      throw new IndexOutOfBoundsException("JPEG 2000 has one image, not " + imageIndex);
    }
    load();
  }

  @Override
  public int getNumImages(boolean allowSearch) {
    // Unlike the other queries, this only requires an input and never loads or parses it.
    if (input == null) {
      throw new IllegalStateException("no input set");
    }
    return 1;
  }

  /** Returns the image width in pixels. */
  @Override
  public int getWidth(int imageIndex) throws IOException {
    check(imageIndex);
    return headers.codestream.width();
  }

  /** Returns the image height in pixels. */
  @Override
  public int getHeight(int imageIndex) throws IOException {
    check(imageIndex);
    return headers.codestream.height();
  }

  /**
   * Lists the suggested destination image types: the layout's display type and a generic RGB (or ARGB) type.
   */
  @Override
  public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
    check(imageIndex);
    List<ImageTypeSpecifier> types = new ArrayList<>();
    // The display type comes first, so ImageIO's getDestination picks it when the parameter names
    // no destination type.
    types.add(layout.displayType());
    types.add(ImageTypeSpecifier.createFromBufferedImageType(layout.hasAlpha()
        ? BufferedImage.TYPE_INT_ARGB
        : BufferedImage.TYPE_INT_RGB));
    return types.iterator();
  }

  /** Returns the layout's display type as the raw image type. */
  @Override
  public ImageTypeSpecifier getRawImageType(int imageIndex) throws IOException {
    check(imageIndex);
    return layout.displayType();
  }

  /** The stream metadata (not used by this reader, so always null). */
  @Override
  public IIOMetadata getStreamMetadata() {
    return null;
  }

  /** Returns metadata describing the image. */
  @Override
  public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
    check(imageIndex);
    return new Jpeg2000Metadata(headers, layout);
  }

  /** Returns a {@link Jpeg2000ImageReadParam} with defaults. */
  @Override
  public ImageReadParam getDefaultReadParam() {
    return new Jpeg2000ImageReadParam();
  }

  /** Whether the image is encoded as more than one tile. */
  @Override
  public boolean isImageTiled(int imageIndex) throws IOException {
    check(imageIndex);
    return headers.codestream.numTiles() > 1;
  }

  @Override
  public int getTileWidth(int imageIndex) throws IOException {
    // An untiled image is reported as a single tile covering the whole image.
    return isImageTiled(imageIndex)
        ? headers.codestream.tileWidth
        : getWidth(imageIndex);
  }

  @Override
  public int getTileHeight(int imageIndex) throws IOException {
    return isImageTiled(imageIndex)
        ? headers.codestream.tileHeight
        : getHeight(imageIndex);
  }

  @Override
  public int getTileGridXOffset(int imageIndex) throws IOException {
    // The tile grid origin is given relative to the image origin, e.g. tileX0 0 and x0 10 give an
    // offset of -10.
    return isImageTiled(imageIndex)
        ? headers.codestream.tileX0 - headers.codestream.x0
        : 0;
  }

  @Override
  public int getTileGridYOffset(int imageIndex) throws IOException {
    return isImageTiled(imageIndex)
        ? headers.codestream.tileY0 - headers.codestream.y0
        : 0;
  }

  @Override
  public BufferedImage readTile(int imageIndex, int tileX, int tileY) throws IOException {
    // A tile is read through the normal read path, with a source region covering exactly that
    // tile.
    return read(imageIndex, tileParam(imageIndex, tileX, tileY));
  }

  @Override
  public Raster readTileRaster(int imageIndex, int tileX, int tileY) throws IOException {
    return readRaster(imageIndex, tileParam(imageIndex, tileX, tileY));
  }

  /** A read parameter selecting exactly the given tile’s area (clipped to the image). */
  private ImageReadParam tileParam(int imageIndex, int tileX, int tileY) throws IOException {
    check(imageIndex);
    Codestream cs = headers.codestream;
    if (tileX < 0 || tileY < 0 || tileX >= cs.tilesX || tileY >= cs.tilesY) {
      throw new IllegalArgumentException(
          "no tile " + tileX + "," + tileY + " (" + cs.tilesX + "x" + cs.tilesY + ")");
    }
    // These are reference-grid bounds of the tile, clipped to the image. The longs keep index
    // times tile size from overflowing. Example: tileX0 0, tileWidth 256, x0 100, x1 600 and tileX
    // 0 give 100..256.
    long x0 = Math.max(cs.x0, cs.tileX0 + (long) tileX * cs.tileWidth);
    long y0 = Math.max(cs.y0, cs.tileY0 + (long) tileY * cs.tileHeight);
    long x1 = Math.min(cs.x1, cs.tileX0 + (long) (tileX + 1) * cs.tileWidth);
    long y1 = Math.min(cs.y1, cs.tileY0 + (long) (tileY + 1) * cs.tileHeight);
    ImageReadParam p = getDefaultReadParam();
    // The bounds are made image-relative; in the example the region is x 0, width 156.
    p.setSourceRegion(new Rectangle((int) (x0 - cs.x0), (int) (y0 - cs.y0),
        (int) (x1 - x0), (int) (y1 - y0)));
    return p;
  }

  /** Raster reading is supported. */
  @Override
  public boolean canReadRaster() {
    return true;
  }

  /**
   * Reads the raster as stored components (no color conversion), with the source region, subsampling, and source bands
   * applied.
   */
  @Override
  public Raster readRaster(int imageIndex, ImageReadParam param) throws IOException {
    check(imageIndex);
    if (param == null) {
      param = getDefaultReadParam();
    }
    int w = headers.codestream.width(), h = headers.codestream.height();
    // Oversized output is rejected before any decoding work or allocation.
    checkSize(param, w, h);
    Rectangle src = new Rectangle(), dst = new Rectangle();
    // No destination image here, so dst only gets the subsampled size; the raster is always filled
    // from its own origin.
    computeRegions(param, w, h, null, src, dst);
    int[] sourceBands = param.getSourceBands();
    int bands = sourceBands == null ? layout.channels : sourceBands.length;
    // Source bands are validated here by hand, because checkReadParamBandSettings needs a
    // destination band count.
    if (sourceBands != null) {
      for (int b : sourceBands) {
        if (b < 0 || b >= layout.channels) {
          throw new IllegalArgumentException("no source band " + b);
        }
      }
    }
    // The abort flag is cleared first, so an abort requested during an earlier read does not
    // cancel this one.
    clearAbortRequest();
    processImageStarted(imageIndex);
    Decoded decoded = decode(param, src, dst.width, dst.height);
    // Band b sits at offset b in each pixel, and the scanline stride is width times bands, so the
    // samples are fully interleaved.
    int[] offsets = new int[bands];
    for (int b = 0; b < bands; b++) {
      offsets[b] = b;
    }
    WritableRaster raster = Raster.createWritableRaster(
        new PixelInterleavedSampleModel(layout.dataType, dst.width, dst.height, bands, dst.width * bands, offsets), null);
    int[] channels = new int[bands];
    for (int b = 0; b < bands; b++) {
      // Raw reads index stored components directly, without the displayOrder mapping that read
      // applies.
      channels[b] = sourceBands == null ? b : sourceBands[b];
    }
    decoded.copy(channels, raster, 0, 0, offsets);
    finish();
    return raster;
  }

  /**
   * Reads the image into the destination, applying the source region, subsampling and bands. Samples are copied band by
   * band when bands are selected or the destination has the layout's color model; otherwise they go through RGB.
   */
  @Override
  public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
    check(imageIndex);
    if (param == null) {
      param = getDefaultReadParam();
    }
    int w = headers.codestream.width(), h = headers.codestream.height();
    checkSize(param, w, h);
    // The destination comes from the parameter, or else from the first entry of getImageTypes,
    // sized for the full w x h.
    BufferedImage dest = getDestination(param, getImageTypes(imageIndex), w, h);
    Rectangle src = new Rectangle(), dst = new Rectangle();
    computeRegions(param, w, h, dest, src, dst);
    WritableRaster out = dest.getRaster();
    int[] sourceBands = param.getSourceBands();
    int[] destBands = param.getDestinationBands();
    // Samples are copied band by band when bands are selected, or when the destination already
    // uses the layout's color model. Any other destination needs Java2D color conversion.
    boolean bandCopy = sourceBands != null || destBands != null || layout.colorModel.equals(dest.getColorModel());
    if (bandCopy) {
      // Inconsistent source or destination band settings are rejected before decoding starts.
      checkReadParamBandSettings(param, layout.channels, out.getNumBands());
    }
    clearAbortRequest();
    processImageStarted(imageIndex);
    Decoded decoded = decode(param, src, dst.width, dst.height);
    if (bandCopy) {
      // Without source bands, the copy covers as many bands as both sides have, e.g. 4 channels
      // into a 3-band destination copies 3.
      int n = sourceBands == null ? Math.min(layout.channels, out.getNumBands()) : sourceBands.length;
      int[] channels = new int[n];
      int[] bands = new int[n];
      for (int i = 0; i < n; i++) {
        // Source band numbers are in display order and are mapped to stored components through
        // displayOrder.
        channels[i] = layout.displayOrder[sourceBands == null ? i : sourceBands[i]];
        bands[i] = destBands == null ? i : destBands[i];
      }
      decoded.copy(channels, out, dst.x, dst.y, bands);
    } else {
      // Conversion path: a temporary image in the layout's color model is built, then copied row
      // by row with getRGB/setRGB, so Java2D converts into the destination's model.
      BufferedImage tmp = image(decoded, dst.width, dst.height);
      int[] row = new int[dst.width];
      for (int y = 0; y < dst.height; y++) {
        tmp.getRGB(0, y, dst.width, 1, row, 0, dst.width);
        dest.setRGB(dst.x, dst.y + y, dst.width, 1, row, 0, dst.width);
      }
    }
    finish();
    return dest;
  }

  /** The maximum decoded samples allowed ({@link Jpeg2000ImageReadParam#getMaxSamples}, else the process default). */
  private static long maxSamples(ImageReadParam param) {
    // A parameter that is not a Jpeg2000ImageReadParam, or that has a non-positive limit, falls
    // back to the decoder default.
    long max = param instanceof Jpeg2000ImageReadParam ? ((Jpeg2000ImageReadParam) param).getMaxSamples() : 0;
    return max > 0 ? max : Jpeg2000Decoder.defaultMaxSamples();
  }

  /** Fails early (before decoding) when the read parameters would produce too many samples. */
  private void checkSize(ImageReadParam param, int w, int h) throws IOException {
    Rectangle region = param.getSourceRegion();
    long rw = w, rh = h;
    if (region != null) {
      // The region is clipped to the image, using longs so x + width cannot overflow. Example: w
      // 100 with region x -10, width 50 gives min(100, 40) - 0 = 40 columns.
      rw = Math.max(0, Math.min(w, (long) region.x + region.width) - Math.max(0, region.x));
      rh = Math.max(0, Math.min(h, (long) region.y + region.height) - Math.max(0, region.y));
    }
    // Ceiling division counts the sampled columns, e.g. 10 columns with subsampling 3 give 4
    // (columns 0, 3, 6, 9).
    long outW = (rw + param.getSourceXSubsampling() - 1) / param.getSourceXSubsampling();
    long outH = (rh + param.getSourceYSubsampling() - 1) / param.getSourceYSubsampling();
    // All channels are counted, even when only some source bands are selected.
    long samples = outW * outH * layout.channels;
    long max = maxSamples(param);
    if (samples > max) {
      throw JpxException.tooLarge("image", samples, max);
    }
  }

  /** Reports completion (or an abort) to the ImageIO listeners, once all pixels are delivered. */
  private void finish() {
    // The abort flag is checked only after all copying is done, so an aborted read still returns
    // whatever was produced.
    if (abortRequested()) {
      processReadAborted();
    } else {
      processImageComplete();
    }
  }

  /** Builds a BufferedImage with the layout's color model from the decoded samples. */
  private BufferedImage image(Decoded decoded, int w, int h) throws JpxException {
    ColorModel cm = layout.colorModel;
    WritableRaster r = cm.createCompatibleWritableRaster(w, h);
    int[] bands = new int[layout.channels];
    for (int b = 0; b < bands.length; b++) {
      bands[b] = b;
    }
    // Band b of the temporary raster receives component displayOrder[b].
    decoded.copy(layout.displayOrder, r, 0, 0, bands);
    return new BufferedImage(cm, r, cm.isAlphaPremultiplied(), new Hashtable<>());
  }

  /** Decodes the requested region at the subsampled resolution, picking a power-of-two reduce where it divides evenly. */
  private Decoded decode(ImageReadParam param, Rectangle src, int outW, int outH) throws IOException {
    int sx = param.getSourceXSubsampling(), sy = param.getSourceYSubsampling();
    int reduce = 0, maxReduce = headers.maxReduce();
    // Each reduction level halves the resolution. The level is raised while the subsampling
    // factors and the region origin are all divisible by 2^(reduce+1), up to maxReduce. Example:
    // sx = sy = 4, src.x 8, src.y 4: levels 1 and 2 pass, 8 does not divide 4, so reduce is 2 and
    // rsx = rsy = 1.
    while (reduce < maxReduce && sx % (2 << reduce) == 0 && sy % (2 << reduce) == 0 && src.x % (2 << reduce) == 0 && src.y % (2 << reduce) == 0) {
      reduce++;
    }
    int rsx = sx >> reduce, rsy = sy >> reduce;
    Codestream cs = headers.codestream;
    // The region is converted to absolute reference-grid coordinates for the decoder's area
    // option.
    long ax0 = (long) cs.x0 + src.x;
    long ay0 = (long) cs.y0 + src.y;
    long ax1 = ax0 + src.width;
    long ay1 = ay0 + src.height;
    Jpeg2000Threads threads = param instanceof Jpeg2000ImageReadParam ? ((Jpeg2000ImageReadParam) param).getThreads() : null;
    Jpeg2000Image image = Jpeg2000Decoder.decodeImage(headers, new Jpeg2000Decoder.Options()
        .reduce(reduce)
        .area(ax0, ay0, ax1, ay1)
        .threads(threads)
        .maxSamples(maxSamples(param))
        .progress((done, total) -> {
      // Progress is reported as a percentage, and the callback returns false once an abort has
      // been requested.
      processImageProgress(100f * done / total);
      return !abortRequested();
    }));
    List<String> warnings = image.warnings();
    // The first headers.warnings().size() entries are skipped; load has already reported those.
    for (int i = headers.warnings().size(); i < warnings.size(); i++) {
      processWarningOccurred(warnings.get(i));
    }
    // The decoded extent at the reduction uses ceiling division at both edges, e.g. ax0 3, ax1 10,
    // reduce 1 gives 5 - 2 = 3.
    int rw = ceilDivPow2(ax1, reduce) - ceilDivPow2(ax0, reduce);
    int rh = ceilDivPow2(ay1, reduce) - ceilDivPow2(ay0, reduce);
    // The array is cloned, so copy can null out entries without touching the image's own array.
    return new Decoded(image.components.clone(), outW, outH, rsx, rsy, rw, rh,
        threads != null ? threads : Jpeg2000Threads.defaults());
  }

  /** The decoded area at its subsampled size; components are cleared once copied. */
  private final class Decoded {
    /** Rows copied as one parallel work item. */
    private static final int ROWS_PER_ITEM = 32;
    /** Minimum total sample count before the final copy is parallelised. */
    private static final long PARALLEL_MIN_SAMPLES = 48 * 1024;

    /** Decoded components (cleared after copying). */
    private final Jpeg2000Decoder.Component[] components;

    /** Output width/height after subsampling. */
    private final int outW, outH;

    /** Subsampling within the decoded area (after reductions). */
    private final int rsx, rsy;

    /** Decoded area size in pixels at the applied reduction. */
    private final int rw, rh;

    /** Thread budget for the final copy. */
    private final Jpeg2000Threads threads;

    /**
     * rsx and rsy are the subsampling left over after the reduction, applied during copy.
     */
    Decoded(Jpeg2000Decoder.Component[] components, int outW, int outH, int rsx, int rsy, int rw, int rh,
        Jpeg2000Threads threads) {
      this.components = components;
      this.outW = outW;
      this.outH = outH;
      this.rsx = rsx;
      this.rsy = rsy;
      this.rw = rw;
      this.rh = rh;
      this.threads = threads;
    }

    /**
     * Copies the given components into {@code r} at offset ({@code x0}, {@code y0}), storing component {@code i} at band
     * {@code bands[i]}. Rows are processed in disjoint stripes using a per-source-column mapping table and per-worker
     * reusable buffers, with a direct byte/short path (which may run in parallel) for band-identity destinations.
     */
    void copy(int[] channels, WritableRaster r, int x0, int y0, int[] bands) throws JpxException {
      int n = channels.length;
      Jpeg2000Decoder.Component[] comps = new Jpeg2000Decoder.Component[n];
      int[] shift = new int[n];
      int[][] cols = new int[n][];
      for (int i = 0; i < n; i++) {
        int c = channels[i];
        comps[i] = components[c];
        // layout.stored(c, 0) is added to every sample of the component as it is copied.
        shift[i] = layout.stored(c, 0);
        // A column table is needed when subsampling remains, or when the component's width differs
        // from the decoded area or the output. Otherwise output column x reads source column x
        // directly.
        if (rsx != 1 || comps[i].width != rw || comps[i].width != outW) {
          cols[i] = new int[outW];
          for (int x = 0; x < outW; x++) {
            // Output column x scaled by rsx is mapped into this component's column range, e.g. rsx
            // 2 with equal sizes reads column 2x.
            cols[i][x] = index((long) x * rsx, comps[i].width, rw);
          }
        }
      }
      int transfer = r.getTransferType();
      // The fast path needs exactly n bands of one byte or ushort element each, stored in identity
      // band order. Then a whole interleaved row can be written with one setDataElements call.
      boolean banded = r.getNumDataElements() == n && r.getNumBands() == n
          && (transfer == DataBuffer.TYPE_BYTE || transfer == DataBuffer.TYPE_USHORT);
      for (int i = 0; banded && i < n; i++) {
        banded = bands[i] == i;
      }
      // This is an effectively final copy, because the lambda below captures it.
      boolean packed = banded;
      // Only the packed path may run in parallel. Rows are handed out in stripes of 32, and
      // threads are used only when there are at least 48K samples and Parallel.worthIt agrees.
      Jpeg2000Threads t = packed && Parallel.worthIt(threads, (long) outW * outH * n >= PARALLEL_MIN_SAMPLES)
          ? threads : Jpeg2000Threads.NONE;
      Parallel.forEach(t, (outH + ROWS_PER_ITEM - 1) / ROWS_PER_ITEM, () -> {
        // Each worker allocates its row buffers once and reuses them for every stripe it handles.
        byte[] bytes = packed && transfer == DataBuffer.TYPE_BYTE ? new byte[outW * n] : null;
        short[] shorts = packed && transfer == DataBuffer.TYPE_USHORT ? new short[outW * n] : null;
        int[] row = packed ? null : new int[outW];
        return item -> {
          int y = item * ROWS_PER_ITEM;
          int end = Math.min(outH, y + ROWS_PER_ITEM);
          for (; y < end; y++) {
            for (int ci = 0; ci < n; ci++) {
              int[] samples = comps[ci].samples;
              // The start of the source row for output row y uses the same scaled, clamped mapping
              // as the columns.
              int from = index((long) y * rsy, comps[ci].height, rh) * comps[ci].width;
              int add = shift[ci];
              int[] col = cols[ci];
              if (bytes != null) {
                // Component ci fills every n-th element from offset ci, interleaving one pixel's
                // samples.
                for (int x = 0, o = ci; x < outW; x++, o += n) {
                  bytes[o] = (byte) (samples[col == null ? from + x : from + col[x]] + add);
                }
              } else if (shorts != null) {
                for (int x = 0, o = ci; x < outW; x++, o += n) {
                  shorts[o] = (short) (samples[col == null ? from + x : from + col[x]] + add);
                }
              } else {
                for (int x = 0; x < outW; x++) {
                  row[x] = samples[col == null ? from + x : from + col[x]] + add;
                }
                // In the general path each band is written separately, with setSamples at band
                // bands[ci].
                r.setSamples(x0, y0 + y, outW, 1, bands[ci], row);
              }
            }
            if (bytes != null) {
              r.setDataElements(x0, y0 + y, outW, 1, bytes);
            } else if (shorts != null) {
              r.setDataElements(x0, y0 + y, outW, 1, shorts);
            }
          }
        };
      });
      // Copied components are dropped to free memory, so each channel can be copied only once per
      // Decoded.
      for (int c : channels) {
        components[c] = null;
      }
    }
  }

  /**
   * A source position (output coordinate scaled back to image coordinates) within a component of a given extent, for a
   * decoded area of a given size, clamped to its bounds.
   */
  private static int index(long p, int size, int full) {
    // p is scaled from the decoded area's extent to the component's extent, then clamped to
    // 0..size-1. Example: size 50, full 100, p 37 gives 18. Math.max keeps an empty area from
    // dividing by zero.
    long i = size == full ? p : p * size / Math.max(1, full);
    return (int) Math.max(0, Math.min(size - 1, i));
  }

  /** Computes the ceiling of a non-negative value divided by 2^b (the reduced image extent). */
  private static int ceilDivPow2(long a, int b) {
    // Example: a 5 and b 1 give (5 + 1) >> 1 = 3.
    return (int) ((a + (1L << b) - 1) >> b);
  }
}
