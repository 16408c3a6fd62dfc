/*
 * Decodes one tile into one sample array per component. After the packets fill the code-blocks,
 * each component gets a single array at the top resolution: int for the reversible transform,
 * float otherwise. The code-block, wavelet, component-transform and level-shift steps then update
 * that array in turn. Which of the two arrays is non-null for a component is the flag every later
 * step tests. The steps must run in this order because each reads the output of the one before.
 * ICT is held back so that its colour conversion and the level shift run in a single pass.
 */
package io.github.ellanor.jpx.tile;

import io.github.ellanor.jpx.Jpeg2000Threads;
import io.github.ellanor.jpx.JpxException;
import io.github.ellanor.jpx.codestream.Codestream;
import io.github.ellanor.jpx.internal.Parallel;
import io.github.ellanor.jpx.tier1.CodeBlockDecoder;
import io.github.ellanor.jpx.tier2.PacketDecoder;
import io.github.ellanor.jpx.tier2.PacketIterator;
import io.github.ellanor.jpx.transform.InverseDwt;
import io.github.ellanor.jpx.transform.InverseMct;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes one tile: build the layout, drive the packet iterator, then per
 * tile-component per resolution per band per precinct per code-block decode the
 * concatenated MQ segments into the sub-band array and dequantise, then apply the
 * intra-component inverse wavelet transform (5/3 or 9/7) up to the reduced
 * resolution and, where the tile's multiple component transform is enabled
 * (RCT/ICT), the inverse multiple component transform. The DC level shift always
 * runs at the end, clamped to the component precision.
 */
public final class TileDecoder
{

    /**
     * One decoded component: its bounds at the output resolution, and width()*height() samples
     * stored row by row, already level-shifted and clamped.
     */
    public static final class DecodedComponent
    {
        public final int x0;
        public final int y0;
        public final int x1;
        public final int y1;
        public final int[] samples;

        DecodedComponent(int x0, int y0, int x1, int y1, int[] samples)
        {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.samples = samples;
        }

        public int width()
        {
            return x1 - x0;
        }

        public int height()
        {
            return y1 - y0;
        }
    }

    /**
     * Worker of the serial path; holds one {@link CodeBlockDecoder} reused across
     * code-blocks, so this decoder is not thread-safe. Use one instance per
     * concurrently-decoding thread.
     */
    private final BlockWorker serial = new BlockWorker();

    /**
     * Samples per parallel work item in ranges, or 256 when Parallel.ignoreThresholds is set.
     */
    static final int SAMPLES_PER_ITEM = 1 << 16;

    /** data-parallel decoder steps: one contiguous output range [from,to). */
    interface Range
    {
        void run(int from, int to);
    }

    /**
     * Results of mct; only ICT changes what decode does next.
     */
    static final int NO_MCT = 0;
    static final int RCT = 1;
    static final int ICT = 2;

    public DecodedComponent[] decode(Codestream cs, int tileIndex, int reduce)
            throws JpxException
    {
        // Same as the four-argument form, with no thread budget.
        return decode(cs, tileIndex, reduce, Jpeg2000Threads.NONE);
    }

    public DecodedComponent[] decode(Codestream cs, int tileIndex, int reduce, Jpeg2000Threads threads)
            throws JpxException
    {
        // The packet decoder must fill the layout's code-blocks before any of them is decoded.
        TileLayout tile = TileLayout.build(cs, tileIndex, reduce);
        PacketIterator pi = PacketIterator.of(cs, tile);
        PacketDecoder.decode(cs, tile, pi);

        int nc = tile.components.length;

        // Per component output array at the top (cropped) resolution. The integer
        // path accumulates into (signed) ints and the real path into floats.
        int[][] ints = new int[nc][];
        float[][] floats = new float[nc][];
        for (int c = 0; c < nc; c++) {
            TileLayout.Resolution top = tile.components[c].top();
            long size = (long) top.width() * top.height();
            // Keeps the sample count below the int array limit before it is cast to int.
            if (size > Integer.MAX_VALUE - 8) {
                throw JpxException.unsupported("tile-component of " + size + " samples");
            }
            // Transform 1 selects the integer (5/3) path. Exactly one of ints[c] and floats[c] is
            // allocated, and later steps test which one is null to pick their path.
            if (tile.coding.components[c].transform == 1) {
                ints[c] = new int[(int) size];
            } else {
                floats[c] = new float[(int) size];
            }
        }

        decodeCodeBlocks(tile, ints, floats, threads);

        // Intra-component inverse DWT, in place, up to the decoded resolution.
        for (int c = 0; c < nc; c++) {
            TileLayout.Component tc = tile.components[c];
            // The top width is the row stride the inverse DWT uses across the whole array.
            int w = tc.top().width();

            if (tile.coding.components[c].transform == 1) {
                InverseDwt.decode53(ints[c], w, tc.resolutions,
                        tc.minimumNumResolutions, threads);
            } else {
                InverseDwt.decode97(floats[c], w, tc.resolutions,
                        tc.minimumNumResolutions, threads);
            }
        }

        // Inverse multiple component transform (RCT/ICT) across the first three
        // components at the output (decoded) resolution.
        int kind = mct(tile, ints, floats, threads);
        // ICT leaves the float arrays untransformed, so its inverse and the level shift run
        // together here for components 0 to 2. RCT has already changed the int arrays in place, so
        // those components take the ordinary shift below.
        int[][] fused = (kind == ICT) ? ictLevelShift(cs, tile, floats, threads) : null;

        // DC level shift at the output, clamped to the component precision.
        DecodedComponent[] out = new DecodedComponent[nc];
        for (int c = 0; c < nc; c++) {
            TileLayout.Component tc = tile.components[c];
            TileLayout.Resolution top = tc.top();
            // Components past the third, and all components when ICT is not used, are shifted one
            // at a time.
            int[] samples = (fused != null && c < 3)
                    ? fused[c]
                    : dcLevelShift(cs.components[c], tile.coding.components[c],
                            ints[c], floats[c], top.width() * top.height(), threads);
            // The output bounds are those of the top resolution, so a larger reduce gives smaller
            // bounds.
            out[c] = new DecodedComponent(top.x0, top.y0, top.x1, top.y1, samples);
        }
        return out;
    }

    /**
     * Splits [0,n) into ceil(n/per) blocks and runs them on the thread pool. It runs the whole
     * range in one call when there is only one block or worthIt declines. Example: n = 200000 with
     * per 65536 gives 4 items, and the last one covers [196608, 200000).
     */
    static void ranges(Jpeg2000Threads threads, int n, Range body) throws JpxException
    {
        int per = Parallel.ignoreThresholds ? 256 : SAMPLES_PER_ITEM;
        int items = (n + per - 1) / per;
        if (items > 1 && Parallel.worthIt(threads, true)) {
            Parallel.forEach(threads, items,
                    () -> i -> body.run(i * per, Math.min(n, (i + 1) * per)));
        } else {
            body.run(0, n);
        }
    }

    /**
     * Inverts the irreversible colour transform on the first three float arrays, then rounds,
     * shifts and clamps each result into a new int array. The sample count comes from component 0;
     * mct has already checked that components 1 and 2 match it.
     */
    private static int[][] ictLevelShift(Codestream cs, TileLayout tile, float[][] floats,
                                         Jpeg2000Threads threads) throws JpxException
    {
        int n = tile.components[0].top().width() * tile.components[0].top().height();
        float[] c0 = floats[0];
        float[] c1 = floats[1];
        float[] c2 = floats[2];
        int[] o0 = new int[n];
        int[] o1 = new int[n];
        int[] o2 = new int[n];
        int[] min = new int[3];
        int[] max = new int[3];
        int[] shift = new int[3];
        for (int c = 0; c < 3; c++) {
            Codestream.Component ic = cs.components[c];
            if (ic.signed) {
                // Range of the component: precision 8 gives -128..127 when signed or 0..255 when
                // unsigned. The unsigned case shifts a long, so precision 31 still yields
                // Integer.MAX_VALUE.
                min[c] = -(1 << (ic.precision - 1));
                max[c] = (1 << (ic.precision - 1)) - 1;
            } else {
                min[c] = 0;
                max[c] = (int) ((1L << ic.precision) - 1);
            }
            shift[c] = tile.coding.components[c].dcLevelShift;
        }
        final int min0 = min[0], max0 = max[0], s0 = shift[0];
        final int min1 = min[1], max1 = max[1], s1 = shift[1];
        final int min2 = min[2], max2 = max[2], s2 = shift[2];
        // Each block writes only its own indices of o0, o1 and o2, so the blocks share no output.
        ranges(threads, n, (from, to) -> {
            for (int i = from; i < to; i++) {
                float y = c0[i];
                float u = c1[i];
                float v = c2[i];
                o0[i] = levelShift(y + 1.402F * v, s0, min0, max0);
                o1[i] = levelShift(y - 0.34413F * u - 0.71414F * v,
                        s1, min1, max1);
                o2[i] = levelShift(y + 1.772F * u, s2, min2, max2);
            }
        });
        return new int[][] {o0, o1, o2};
    }

    /**
     * Rounds to nearest with ties to even, adds the shift in long arithmetic and clamps. Values
     * outside the int range go straight to max or min. Example: 127.6 with shift 128 and bounds
     * 0..255 gives 128 + 128 = 256, which clamps to 255. NaN fails both guards and converts to 0
     * before the shift is added.
     */
    private static int levelShift(float value, int shift, int min, int max)
    {
        if (value > 2147483647.0F) {
            return max;
        }
        if (value < -2147483648.0F) {
            return min;
        }
        long v = (long) Math.rint(value) + shift;
        return (int) Math.max(min, Math.min(max, v));
    }

    /** One code-block decode job: band context (for its Tier-1 parameters) plus the
     * placement in the tile-component array. */
    private static final class BlockJob
    {
        final TileLayout.CodeBlock cblk;
        final TileLayout.Band band;
        final int component;
        /**
         * x and y give the code-block's top-left corner in the tile-component array, inside its
         * band's quadrant.
         */
        final int x;
        final int y;

        BlockJob(TileLayout.CodeBlock cblk, TileLayout.Band band, int component,
                 int x, int y)
        {
            this.cblk = cblk;
            this.band = band;
            this.component = component;
            this.x = x;
            this.y = y;
        }
    }

    /** Minimum code-blocks in a tile to fan out their Tier-1 decode across
     * the thread pool. */
    static final int PARALLEL_MIN_BLOCKS = 8;

    /**
     * Collect every decodable code-block of the tile and decode them,
     * concurrently when a thread budget is set. Disjoint input chunks, disjoint
     * output rectangles and one worker per task keep it race-free.
     */
    private void decodeCodeBlocks(TileLayout tile, int[][] ints, float[][] floats,
                                  Jpeg2000Threads threads) throws JpxException
    {
        // Only resolutions below minimumNumResolutions are collected, so resolutions removed by
        // reduce never reach Tier-1 decoding.
        List<BlockJob> jobs = new ArrayList<>();
        for (int c = 0; c < tile.components.length; c++) {
            TileLayout.Component tc = tile.components[c];
            for (int r = 0; r < tc.minimumNumResolutions; r++) {
                TileLayout.Resolution res = tc.resolutions[r];
                for (TileLayout.Band band : res.bands) {
                    if (band.isEmpty()) {
                        continue;
                    }
                    for (TileLayout.Precinct prc : band.precincts) {
                        for (TileLayout.CodeBlock cblk : prc.codeBlocks) {
                            // Code-blocks with zero width or height are skipped.
                            if (cblk.x1 - cblk.x0 <= 0 || cblk.y1 - cblk.y0 <= 0) {
                                continue;
                            }
                            // The offset within the band is moved into the band's quadrant. Bit 0
                            // of bandNo places the block right of the next lower resolution's
                            // width, and bit 1 places it below that resolution's height. Example:
                            // a bandNo 3 block at the band origin, with a 16x16 lower resolution,
                            // lands at (16, 16).
                            int x = cblk.x0 - band.x0;
                            int y = cblk.y0 - band.y0;
                            if ((band.bandNo & 1) != 0) {
                                x += tc.resolutions[r - 1].width();
                            }
                            if ((band.bandNo & 2) != 0) {
                                y += tc.resolutions[r - 1].height();
                            }
                            jobs.add(new BlockJob(cblk, band, c, x, y));
                        }
                    }
                }
            }
        }
        // The job count tells worthIt whether there are enough blocks to split. In the parallel
        // path, each lambda from the supplier gets a fresh BlockWorker, so it shares no decoder or
        // scratch array with another lambda or with serial.
        if (Parallel.worthIt(threads, jobs.size() >= PARALLEL_MIN_BLOCKS)) {
            Parallel.forEach(threads, jobs.size(), () -> {
                BlockWorker worker = new BlockWorker();
                return i -> worker.run(tile, jobs.get(i), ints, floats);
            });
        } else {
            for (BlockJob j : jobs) {
                serial.run(tile, j, ints, floats);
            }
        }
    }

    /**
     * Owns one CodeBlockDecoder and its own scratch arrays, reused across job
     * runs (reallocated only when a larger size is seen). Not thread-safe: the
     * parallel path runs one instance per task and the serial path shares one
     * across the whole tile.
     *
     * <p>Decodes a code-block and writes its dequantised samples into the
     * tile-component array at the job's position.</p>
     */
    private static final class BlockWorker
    {
        /**
         * Its output buffer, read through data(), is overwritten by each decodeCodeBlock call, so
         * run copies the samples out before the next job.
         */
        private final CodeBlockDecoder t1 = new CodeBlockDecoder();
        // Concatenated (multi-chunk) code-block data scratch, grown on demand and reused.
        private byte[] concat = new byte[0];
        /**
         * Segment lengths and pass counts handed to t1. They grow to numSegs but never shrink, and
         * only the first numSegs entries are filled for each block.
         */
        private int[] segLength = new int[16];
        private int[] segPasses = new int[16];

        void run(TileLayout tile, BlockJob job, int[][] ints, float[][] floats)
                throws JpxException
        {
            TileLayout.CodeBlock cblk = job.cblk;
            int cw = cblk.x1 - cblk.x0;
            int ch = cblk.y1 - cblk.y0;
            // The destination row stride is the full top-resolution width, not the code-block
            // width.
            int tileW = tile.components[job.component].top().width();
            decodeCodeBlock(cblk, job.band, tile.coding.components[job.component], cw, ch);

            // The decoder yields doubled samples; the real path scales them by
            // half the band's step size.
            int[] d = t1.data();
            int x = job.x;
            int y = job.y;
            int[] ia = ints[job.component];
            if (ia != null) {
                // The integer path halves the samples (truncating).
                for (int j = 0; j < ch; j++) {
                    int o = (y + j) * tileW + x;
                    for (int i = 0; i < cw; i++) {
                        // Example: 7 gives 3 and -7 gives -3, since int division rounds toward
                        // zero.
                        ia[o + i] = d[j * cw + i] / 2;
                    }
                }
            } else {
                float[] fa = floats[job.component];
                // Example: d = 6 with stepSize 0.25 gives 6 × 0.125 = 0.75.
                float step = 0.5f * job.band.stepSize;
                for (int j = 0; j < ch; j++) {
                    int o = (y + j) * tileW + x;
                    for (int i = 0; i < cw; i++) {
                        fa[o + i] = d[j * cw + i] * step;
                    }
                }
            }
        }

        private void decodeCodeBlock(TileLayout.CodeBlock cblk,
                                     TileLayout.Band band,
                                     Codestream.ComponentCoding tccp,
                                     int cw, int ch) throws JpxException
        {
            // Corrupted blocks and blocks with no data are decoded with zero segments, so they
            // still go through t1 and run still writes their samples.
            int numSegs = (cblk.corrupted || cblk.numChunks == 0) ? 0 : cblk.realNumSegs;

            byte[] buf;
            int off;
            // A single chunk is decoded in place from its own buffer. Otherwise, including when
            // there are zero chunks, the chunks are copied end to end into concat, which grows
            // only when it is too small.
            if (cblk.numChunks == 1) {
                buf = cblk.chunkData[0];
                off = cblk.chunkOffset[0];
            } else {
                int len = 0;
                for (int i = 0; i < cblk.numChunks; i++) {
                    len += cblk.chunkLength[i];
                }
                if (concat.length < len) {
                    concat = new byte[len];
                }
                int o = 0;
                for (int i = 0; i < cblk.numChunks; i++) {
                    System.arraycopy(cblk.chunkData[i], cblk.chunkOffset[i],
                            concat, o, cblk.chunkLength[i]);
                    o += cblk.chunkLength[i];
                }
                buf = concat;
                off = 0;
            }

            // Both arrays are regrown together so they always have equal length.
            if (segLength.length < numSegs) {
                segLength = new int[numSegs];
                segPasses = new int[numSegs];
            }
            for (int s = 0; s < numSegs; s++) {
                segLength[s] = cblk.segs[s].length;
                segPasses[s] = cblk.segs[s].realNumPasses;
            }

            t1.decode(cw, ch, buf, off, segLength, segPasses, numSegs,
                    cblk.numBitPlanes, band.bandNo, tccp.roiShift, tccp.cblkStyle);
        }
    }

    /**
     * Reports which component transform applies; it inverts RCT in place now but leaves ICT for
     * ictLevelShift. Component 0's transform chooses between RCT and ICT. Components 1 and 2 must
     * have the same resolution count, sample count and int or float path as component 0, or a
     * JpxException is thrown.
     */
    private static int mct(TileLayout tile, int[][] ints, float[][] floats,
                           Jpeg2000Threads threads) throws JpxException
    {
        if (tile.coding.mct == 0) {
            return NO_MCT;
        }
        if (tile.components.length < 3) {
            return NO_MCT;
        }

        int n = tile.components[0].top().width() * tile.components[0].top().height();
        for (int c = 1; c < 3; c++) {
            TileLayout.Resolution r = tile.components[c].top();
            if (tile.components[c].minimumNumResolutions
                    != tile.components[0].minimumNumResolutions
                    || r.width() * r.height() != n) {
                throw new JpxException("multiple component transform over "
                        + "components of different sizes");
            }
        }
        if (tile.coding.components[0].transform == 1) {
            // RCT is reversible; needs all three components 5/3-decoded as ints.
            if (ints[1] == null || ints[2] == null) {
                throw new JpxException("RCT over components with different transforms");
            }
            int[] c0 = ints[0];
            int[] c1 = ints[1];
            int[] c2 = ints[2];
            // Each block touches only indices [from, to) of the three arrays.
            ranges(threads, n, (from, to) -> InverseMct.decodeReversible(c0, c1, c2, from, to));
            return RCT;
        }

        // ICT is irreversible (float). Needs 9/7 components.
        if (floats[1] == null || floats[2] == null) {
            throw new JpxException("ICT over components with different transforms");
        }
        return ICT;
    }

    /**
     * Turns one component's reconstructed values into output samples by adding the DC shift and
     * clamping to the precision range. The int path overwrites and returns the same array; the
     * float path rounds into a new array.
     */
    private static int[] dcLevelShift(Codestream.Component ic,
                                      Codestream.ComponentCoding tccp,
                                      int[] ints, float[] floats, int n,
                                      Jpeg2000Threads threads) throws JpxException
    {
        int min;
        int max;
        if (ic.signed) {
            min = -(1 << (ic.precision - 1));
            max = (1 << (ic.precision - 1)) - 1;
        } else {
            min = 0;
            max = (int) ((1L << ic.precision) - 1);
        }
        int shift = tccp.dcLevelShift;
        if (ints != null) {
            // 5/3 components arrive as ints, signed, centred on 0.
            ranges(threads, n, (from, to) -> {
                for (int i = from; i < to; i++) {
                    // Long addition stops large values from wrapping before the clamp. Example:
                    // unsigned 8-bit with shift 128 turns -130 into -2 and then 0, and turns 100
                    // into 228.
                    long v = (long) ints[i] + shift;
                    ints[i] = (int) Math.max(min, Math.min(max, v));
                }
            });
            return ints;
        } else {
            // 9/7 components arrive as floats; round, shift and clamp.
            int[] out = new int[n];
            ranges(threads, n, (from, to) -> {
                for (int i = from; i < to; i++) {
                    out[i] = levelShift(floats[i], shift, min, max);
                }
            });
            return out;
        }
    }

}
