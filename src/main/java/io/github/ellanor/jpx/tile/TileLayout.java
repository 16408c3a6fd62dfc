/*
 * Builds and holds the decoding geometry of one tile, from its reference-grid rectangle down
 * through each component's resolutions, sub-bands, precincts and code-blocks, with every rectangle
 * derived by ceiling divisions by powers of two. build is the only way to get an instance; it
 * reads the tile's coding parameters from the Codestream and fills an immutable tree of nested
 * arrays. The mutable per-code-block fields and the precinct tag trees start empty and are filled
 * later by packet-header parsing, which also appends each block's body fragments through addChunk.
 * A running element count caps allocation across the whole tile.
 */
package io.github.ellanor.jpx.tile;

import io.github.ellanor.jpx.JpxException;
import io.github.ellanor.jpx.codestream.Codestream;
import io.github.ellanor.jpx.tier2.TagTree;

import java.util.Arrays;

/**
 * EBCOT geometry for one tile: the resolution -&gt; sub-band -&gt; precinct -&gt;
 * code-block hierarchy, with the tier-2 state (tag trees,
 * inclusion / truncation counters) held per precinct / per code-block.
 *
 * <p>A tile is decoded for a given {@code reduce} (resolution levels discarded,
 * 0 = full resolution): the full hierarchy is always built, and reduction only
 * limits how many resolutions count as decoded ({@code minimumNumResolutions}).</p>
 */
public final class TileLayout {

    /**
     * Raster index of the tile in the codestream's tile grid, kept as passed to build.
     */
    public final int tileIndex;
    /** Tile bounds on the reference grid. */
    public final int x0, y0, x1, y1;
    /**
     * Coding parameters for this tile as returned by cs.coding(tileIndex); components[c] here
     * matches coding.components[c].
     */
    public final Codestream.TileCoding coding;
    public final Component[] components;

    private TileLayout(int tileIndex, int x0, int y0, int x1, int y1,
                      Codestream.TileCoding coding, Component[] components) {
        this.tileIndex = tileIndex;
        this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
        this.coding = coding;
        this.components = components;
    }

    /** One tile-component. */
    public static final class Component {
        public final int x0, y0, x1, y1;
        /** Native number of resolution levels. */
        public final int numResolutions;
        /** Resolution levels kept after the reduce (>= 1). */
        public final int minimumNumResolutions;
        /** resolutions[0] is the coarsest. */
        public final Resolution[] resolutions;

        /**
         * Takes the arrays by reference; build passes minimumNumResolutions already clamped to
         * between 1 and numResolutions.
         */
        Component(int x0, int y0, int x1, int y1, int numResolutions,
                         int minimumNumResolutions, Resolution[] resolutions) {
            this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
            this.numResolutions = numResolutions;
            this.minimumNumResolutions = minimumNumResolutions;
            this.resolutions = resolutions;
        }

        /** The highest resolution level kept after the reduce. */
        public Resolution top() { return resolutions[minimumNumResolutions - 1]; }
    }

    public static final class Resolution {
        /**
         * Rectangle of the component scaled by 2^levelNo with ceiling rounding, so later
         * resolutions in the array are larger.
         */
        public final int x0, y0, x1, y1; // this level's rectangle
        /**
         * Precincts per row and per column, shared by every band of this resolution; 0 by 0 when
         * the resolution rectangle is empty along either axis.
         */
        public final int pw, ph;        // precinct grid
        public final Band[] bands;      // LL at the lowest level, HL,LH,HH above it

        Resolution(int x0, int y0, int x1, int y1, int pw, int ph, Band[] bands) {
            this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
            this.pw = pw; this.ph = ph;
            this.bands = bands;
        }

        public int width() { return x1 - x0; }
        public int height() { return y1 - y0; }
    }

    public static final class Band {
        public final int bandNo; // 0 = LL, 1 = HL, 2 = LH, 3 = HH
        public final int x0, y0, x1, y1; // sub-band rectangle
        public final float stepSize;     // quantizer step
        public final int numBitPlanes;   // magnitude bit-planes, Mb
        public final Precinct[] precincts;

        Band(int bandNo, int x0, int y0, int x1, int y1, float stepSize,
                    int numBitPlanes, Precinct[] precincts) {
            this.bandNo = bandNo;
            this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
            this.stepSize = stepSize;
            this.numBitPlanes = numBitPlanes;
            this.precincts = precincts;
        }

        /**
         * A band rectangle can collapse to zero width or height when the tile is narrow and the
         * level is deep; such bands still get precinct arrays.
         */
        public boolean isEmpty() { return x1 - x0 == 0 || y1 - y0 == 0; }
    }

    public static final class Precinct {
        public final int x0, y0, x1, y1; // trimmed precinct rectangle (clipped to band)
        public final int cw, ch;          // code-block grid
        public final CodeBlock[] codeBlocks;
        /** Inclusion tag tree over blocks; null when the grid is empty. */
        public final TagTree inclusion;
        /** Tag tree of the missing-MSB counts Zbp; null when the grid is empty. */
        public final TagTree zeroBitPlanes;

        /**
         * The tag trees are sized to the code-block grid, so both share its row-major indexing
         * with codeBlocks.
         */
        Precinct(int x0, int y0, int x1, int y1, int cw, int ch, CodeBlock[] codeBlocks) {
            this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
            this.cw = cw; this.ch = ch;
            this.codeBlocks = codeBlocks;
            this.inclusion = (cw > 0 && ch > 0) ? new TagTree(cw, ch) : null;
            this.zeroBitPlanes = (cw > 0 && ch > 0) ? new TagTree(cw, ch) : null;
        }
    }

    /**
     * One code-block's tier-2 state plus the codestream bytes it contributed.
     * The chunks (packet body fragments, in packet/layer order) are what
     * tier-1 decodes; here they are only collected.
     */
    public static final class CodeBlock {
        public final int x0, y0, x1, y1;
        /** Missing most-significant bit-planes (Zbp). */
        public int numBitPlanes;
        /** Current lBlock (length-signalling width). */
        public int numLenBits;
        /** Segments (length/pass suite), indexed by segment number. */
        public Segment[] segs = new Segment[0];
        /** Segments signalled in the current packet header (tier-2). */
        public int numSegs;
        /** Where a peek pass left numSegs; 0 if it hasn't run. */
        public int realNumSegs;
        /** Coding passes contributed by the current packet. */
        public int numNewPasses;
        /** Per-layer data fragments awaiting tier-1. */
        public byte[][] chunkData = new byte[2][];
        public int[] chunkOffset = new int[2];
        public int[] chunkLength = new int[2];
        public int numChunks;
        /** Set when tier-2 parsing of this block failed. */
        public boolean corrupted;

        CodeBlock(int x0, int y0, int x1, int y1) {
            this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
        }

        /** Segment N, creating empty segments up to it. */
        public Segment segment(int n) {
            if (n >= segs.length) {
                // Grows to at least n + 1 and by at least ten slots, so repeated calls for
                // consecutive segments rarely copy; from an empty array, segment(3) makes ten.
                Segment[] grown = Arrays.copyOf(segs, Math.max(n + 1, segs.length + 10));
                // Fills every new slot with a fresh Segment so the returned value is never null
                // for a non-negative n.
                for (int i = segs.length; i < grown.length; i++) grown[i] = new Segment();
                segs = grown;
            }
            return segs[n];
        }

        public void addChunk(byte[] data, int offset, int length) {
            // The three parallel arrays always share one capacity, so a single test on chunkOffset
            // covers all of them.
            if (numChunks == chunkOffset.length) {
                // Capacity goes 2, 5, 11, 23 and so on, roughly doubling.
                int n = numChunks * 2 + 1;
                chunkData = Arrays.copyOf(chunkData, n);
                chunkOffset = Arrays.copyOf(chunkOffset, n);
                chunkLength = Arrays.copyOf(chunkLength, n);
            }
            // The caller's byte array is kept by reference together with the offset and length
            // that mark the fragment.
            chunkData[numChunks] = data;
            chunkOffset[numChunks] = offset;
            chunkLength[numChunks] = length;
            numChunks++;
        }
    }

    /** One (segno) segment's tier-2 state. */
    public static final class Segment {
        /** Byte length of the segment. */
        public int length;
        /** Coding passes this segment carries. */
        public int numPasses;
        /** Peek-pass save. */
        public int realNumPasses;
        /** Max passes this segment may hold. */
        public int maxPasses;
        /** Peek-pass save. */
        public int numNewPasses;
        /** Peek-pass save. */
        public int newLength;
    }

    /** Hard ceiling on precincts+code-blocks per tile, so that a hostile
     *  codestream cannot drive arbitrary heap allocation. */
    private static final long MAX_ELEMENTS = 1L << 24;

    /**
     * Builds the geometry for {@code tileIndex}; throws if the tile is empty.
     */
    public static TileLayout build(Codestream cs, int tileIndex, int reduce) throws JpxException {
        Codestream.TileCoding tcp = cs.coding(tileIndex);
        // Tiles are numbered row by row; with tilesX = 4, index 6 gives column 2, row 1.
        int p = tileIndex % cs.tilesX; // column
        int q = tileIndex / cs.tilesX; // row
        // Long arithmetic keeps p * tileWidth from overflowing before the tile is clipped to the
        // image area.
        long tx0 = cs.tileX0 + (long) p * cs.tileWidth;
        int tileX0 = (int) Math.max(tx0, cs.x0);
        int tileX1 = (int) Math.min(tx0 + cs.tileWidth, cs.x1);
        long ty0 = cs.tileY0 + (long) q * cs.tileHeight;
        int tileY0 = (int) Math.max(ty0, cs.y0);
        int tileY1 = (int) Math.min(ty0 + cs.tileHeight, cs.y1);
        // Rejects a clipped tile with no area; this also rules out negative origins after the cast
        // back to int.
        if (tileX0 < 0 || tileX1 <= tileX0 || tileY0 < 0 || tileY1 <= tileY0) {
            throw new JpxException("tile " + tileIndex + " is empty");
        }

        // Counts precincts once per resolution and code-blocks once per band precinct across all
        // components, and is checked after every addition.
        long elements = 0L;
        Component[] comps = new Component[cs.components.length];
        for (int c = 0; c < comps.length; c++) {
            Codestream.Component ic = cs.components[c];
            Codestream.ComponentCoding tccp = tcp.components[c];
            if (tccp.numResolutions == 0) {
                throw new JpxException("component " + c + " has no resolutions");
            }
            // Tile rectangle in this component's own grid: ceil over the
            // component's subsampling factors.
            int cx0 = ceilDiv(tileX0, ic.dx), cy0 = ceilDiv(tileY0, ic.dy);
            int cx1 = ceilDiv(tileX1, ic.dx), cy1 = ceilDiv(tileY1, ic.dy);

            int numRes = tccp.numResolutions;
            // Clamps the kept levels to at least 1: with numRes = 6, reduce 2 keeps 4, while
            // reduce 6 or 7 keeps 1.
            int minRes = numRes < reduce ? 1 : Math.max(1, numRes - reduce);
            Resolution[] resolutions = new Resolution[numRes];
            // Resolution r is scaled down by 2^(numRes - 1 - r), so index 0 is the most reduced
            // and the last index is the component itself.
            int levelNo = numRes; // counts down to 0 at the top resolution
            // One step-size entry per band in build order: LL of r = 0 uses 0, the three bands of
            // r = 1 use 1 to 3, and so on.
            int stepIndex = 0;

            for (int r = 0; r < numRes; r++) {
                levelNo--;
                // Resolution rectangle: ceil(tile / 2^levelNo).
                int rx0 = ceilDivPow2(cx0, levelNo), ry0 = ceilDivPow2(cy0, levelNo);
                int rx1 = ceilDivPow2(cx1, levelNo), ry1 = ceilDivPow2(cy1, levelNo);
                int pdx = tccp.precinctWidthExp[r];
                int pdy = tccp.precinctHeightExp[r];
                // Precinct grid (long math: with large precinct exponents
                // brPrcX can overflow int and corrupt the grid size).
                // Degenerate resolutions get a 0x0 grid.
                int tlPrcX = floorDivPow2(rx0, pdx) << pdx;
                int tlPrcY = floorDivPow2(ry0, pdy) << pdy;
                long brPrcX = ((long) ceilDivPow2(rx1, pdx)) << pdx;
                long brPrcY = ((long) ceilDivPow2(ry1, pdy)) << pdy;
                if (brPrcX > Integer.MAX_VALUE || brPrcY > Integer.MAX_VALUE) {
                    throw new JpxException("precinct grid overflow");
                }
                // Without the equality test an empty resolution at an unaligned coordinate would
                // still get one precinct: rx0 = rx1 = 3 with pdx = 5 gives tl 0 and br 32.
                int pw = rx0 == rx1 ? 0 : (int) ((brPrcX - tlPrcX) >> pdx);
                int ph = ry0 == ry1 ? 0 : (int) ((brPrcY - tlPrcY) >> pdy);

                long numPrecincts = (long) pw * ph;
                elements += numPrecincts;
                if (elements > MAX_ELEMENTS) {
                    throw new JpxException("tile " + tileIndex + ": too many precincts");
                }

                // Sub-band precinct-partition origins + exponents.
                // At r == 0 bands == [LL]; the sub-band rectangle equals the
                // resolution rectangle then.
                int bandPdx, bandPdy, tlBandPx, tlBandPy, cbgXExp, cbgYExp, nbBands;
                // The lowest level has only the LL band at resolution scale; higher levels hold
                // three half-size bands, so their precinct origin and size are halved.
                if (r == 0) {
                    nbBands = 1;
                    tlBandPx = tlPrcX; tlBandPy = tlPrcY;
                    bandPdx = pdx; bandPdy = pdy;
                    cbgXExp = pdx; cbgYExp = pdy;
                } else {
                    nbBands = 3;
                    tlBandPx = ceilDivPow2(tlPrcX, 1);
                    tlBandPy = ceilDivPow2(tlPrcY, 1);
                    bandPdx = pdx - 1; bandPdy = pdy - 1;
                    cbgXExp = pdx - 1; cbgYExp = pdy - 1;
                }
                // Code-blocks never exceed the band-level precinct size, so each block lies inside
                // one precinct partition cell.
                int xcbExp = Math.min(tccp.cblkWidthExp, cbgXExp);
                int ycbExp = Math.min(tccp.cblkHeightExp, cbgYExp);

                Band[] bands = new Band[nbBands];
                for (int b = 0; b < nbBands; b++) {
                    int bandNo, bx0, by0, bx1, by1;
                    if (r == 0) {
                        bandNo = 0;
                        bx0 = ceilDivPow2(cx0, levelNo); by0 = ceilDivPow2(cy0, levelNo);
                        bx1 = ceilDivPow2(cx1, levelNo); by1 = ceilDivPow2(cy1, levelNo);
                    } else {
                        bandNo = b + 1;
                        // Bit 0 of bandNo marks a horizontal high-pass band and bit 1 a vertical
                        // one: HL is (1, 0), LH is (0, 1), HH is (1, 1).
                        int x0b = bandNo & 1, y0b = bandNo >> 1;
                        // Shifts the component origin by half a period before halving once more;
                        // with cx0 = 0, cx1 = 100 at levelNo 0, HL spans x from 0 to 50.
                        bx0 = ceilDivPow2(cx0 - ((long) x0b << levelNo), levelNo + 1);
                        by0 = ceilDivPow2(cy0 - ((long) y0b << levelNo), levelNo + 1);
                        bx1 = ceilDivPow2(cx1 - ((long) x0b << levelNo), levelNo + 1);
                        by1 = ceilDivPow2(cy1 - ((long) y0b << levelNo), levelNo + 1);
                    }
                    // Adds 0 to the bit depth for LL, 1 for HL or LH and 2 for HH, but only when
                    // tccp.transform is non-zero.
                    int log2Gain = tccp.transform == 0 ? 0
                            : (bandNo == 0 ? 0 : (bandNo == 3 ? 2 : 1));
                    // Step size from the band's exponent/mantissa; the index
                    // is clamped to the last quantization entry.
                    int numbps = ic.precision + log2Gain;
                    int expn = tccp.stepExponent[Math.min(stepIndex, Codestream.MAX_BANDS - 1)];
                    int mant = tccp.stepMantissa[Math.min(stepIndex, Codestream.MAX_BANDS - 1)];
                    // Mantissa is an 11-bit fraction; precision 8, HH with a non-zero transform,
                    // expn 9 and mant 0 give 2^(10 - 9) = 2.0.
                    float stepSize = (float) ((1.0 + mant / 2048.0) * Math.pow(2.0, numbps - expn));
                    // Stored as the band's numBitPlanes; it depends only on the exponent and guard
                    // bits, not on precision or gain.
                    int numBps = expn + tccp.guardBits - 1;

                    // Every band of a resolution gets pw * ph precincts in row-major order; the
                    // cast fits because the element cap was already checked.
                    Precinct[] precincts = new Precinct[(int) numPrecincts];
                    for (int pr = 0; pr < precincts.length; pr++) {
                        // Precinct pr sits at column pr % pw and row pr / pw of the band-level
                        // partition, starting from the aligned origin.
                        int cbgX = tlBandPx + (pr % pw) * (1 << bandPdx);
                        int cbgY = tlBandPy + (pr / pw) * (1 << bandPdy);
                        // Clipping to the band can leave a precinct cell with no overlap, where
                        // the max/min bounds cross.
                        int px0 = Math.max(cbgX, bx0), py0 = Math.max(cbgY, by0);
                        int px1 = Math.min(cbgX + (1 << cbgXExp), bx1);
                        int py1 = Math.min(cbgY + (1 << cbgYExp), by1);
                        // precinct-partition grid aligned down to the block grid
                        int tlCblkX = floorDivPow2(px0, xcbExp) << xcbExp;
                        int tlCblkY = floorDivPow2(py0, ycbExp) << ycbExp;
                        int brCblkX = ceilDivPow2(px1, xcbExp) << xcbExp;
                        int brCblkY = ceilDivPow2(py1, ycbExp) << ycbExp;
                        // Math.max turns a crossed or empty precinct into a zero-block grid, which
                        // also leaves its tag trees null.
                        int cw = Math.max(0, (brCblkX - tlCblkX) >> xcbExp);
                        int ch = Math.max(0, (brCblkY - tlCblkY) >> ycbExp);
                        elements += (long) cw * ch;
                        if (elements > MAX_ELEMENTS) {
                            throw new JpxException("tile " + tileIndex + ": too many code-blocks");
                        }

                        // Block k sits at column k % cw and row k / cw, matching the tag-tree leaf
                        // order.
                        CodeBlock[] blocks = new CodeBlock[cw * ch];
                        for (int k = 0; k < blocks.length; k++) {
                            int cbx = tlCblkX + (k % cw) * (1 << xcbExp);
                            int cby = tlCblkY + (k / cw) * (1 << ycbExp);
                            // Each block is the aligned grid cell clipped to its precinct, so edge
                            // blocks can be smaller than 2^xcbExp by 2^ycbExp.
                            blocks[k] = new CodeBlock(
                                    Math.max(cbx, px0), Math.max(cby, py0),
                                    Math.min(cbx + (1 << xcbExp), px1),
                                    Math.min(cby + (1 << ycbExp), py1));
                        }
                        precincts[pr] = new Precinct(px0, py0, px1, py1, cw, ch, blocks);
                    }
                    bands[b] = new Band(bandNo, bx0, by0, bx1, by1, stepSize, numBps, precincts);
                    // Advances after every band, so the numbering runs across resolutions rather
                    // than restarting per level.
                    stepIndex++;
                }

                resolutions[r] = new Resolution(rx0, ry0, rx1, ry1, pw, ph, bands);
            }
            comps[c] = new Component(cx0, cy0, cx1, cy1, numRes, minRes, resolutions);
        }
        // Keeps the clipped reference-grid tile bounds, not the per-component ones.
        return new TileLayout(tileIndex, tileX0, tileY0, tileX1, tileY1, tcp, comps);
    }

    /**
     * Ceiling division for a positive divisor; the long sum keeps a + b - 1 from overflowing near
     * Integer.MAX_VALUE.
     */
    static int ceilDiv(int a, int b) { return (int) (((long) a + b - 1) / b); }

    /**
     * Ceiling of a / 2^b; the arithmetic shift also rounds negative values up, e.g. a = -1, b = 1
     * gives 0.
     */
    static int ceilDivPow2(long a, int b) { return (int) ((a + (1L << b) - 1) >> b); }

    /**
     * Arithmetic shift, so negative values round down, not toward zero.
     */
    static int floorDivPow2(int a, int b) { return a >> b; }
}
