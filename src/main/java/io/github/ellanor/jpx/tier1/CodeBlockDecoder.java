/*
 * Decodes one code-block's coded segments into signed sample values held in a reusable row-major
 * array. decode checks the size, clears the sample and flags buffers and resets the MQ contexts.
 * It then hands each segment to the MqDecoder, arithmetic or raw, and runs its passes in the fixed
 * cycle cleanup, significance, refinement, dropping one bit-plane after each cleanup. The flags
 * array holds one word per column of each four-row stripe, and updateFlags keeps the neighbour
 * bits current so zero-coding and sign contexts come from tables built once in the static block.
 * An optional ROI de-shift runs last.
 */
package io.github.ellanor.jpx.tier1;

import io.github.ellanor.jpx.JpxException;
import io.github.ellanor.jpx.codestream.Markers;

import java.util.Arrays;

/**
 * The Tier-1 entropy decoder: one code-block in, its signed magnitudes out.
 */
public final class CodeBlockDecoder {

    // Context numbers.
    static final int CTXNO_ZC = 0;
    /**
     * Context numbers are contiguous: zero coding uses 0..8, sign coding 9..13, magnitude 14..16,
     * then the single aggregation and uniform contexts, 19 in all, matching
     * MqDecoder.NUM_CONTEXTS.
     */
    static final int CTXNO_SC = 9;
    static final int CTXNO_MAG = 14;
    static final int CTXNO_AGG = 17;
    static final int CTXNO_UNI = 18;

    // σ — significance bits of a column's four samples and their neighbours.
    static final int SIGMA_0 = 1 << 0;
    /**
     * Row 0's 3×3 window occupies bits 0..8: bit 4 is the sample itself, 3 and 5 its west and
     * east, 1 and 7 north and south, and the rest diagonals. Row ci uses the same layout shifted
     * by 3·ci, so windows overlap and row 3's lower neighbours land in bits 15..17.
     */
    static final int SIGMA_1 = 1 << 1;
    static final int SIGMA_2 = 1 << 2;
    static final int SIGMA_3 = 1 << 3;
    static final int SIGMA_4 = 1 << 4;
    static final int SIGMA_5 = 1 << 5;
    static final int SIGMA_6 = 1 << 6;
    static final int SIGMA_7 = 1 << 7;
    static final int SIGMA_8 = 1 << 8;
    static final int SIGMA_15 = 1 << 15;
    static final int SIGMA_16 = 1 << 16;
    static final int SIGMA_17 = 1 << 17;
    // χ — sign bit positions, set when that sample is negative.
    static final int CHI_0_I = 18;
    /**
     * Row ci's own sign sits at CHI_1_I + 3·ci (19, 22, 25, 28); bit 18 holds the sign of the
     * sample above row 0 and bit 31 the sign of the one below row 3.
     */
    static final int CHI_1_I = 19;
    static final int CHI_2_I = 22;
    static final int CHI_5_I = 31;
    // μ — the sample has been refined.
    static final int MU_0 = 1 << 20;
    // π — visited in the current bit-plane; cleared by the cleanup pass.
    static final int PI_0 = 1 << 21;
    /**
     * Like μ, each row's π bit is the row-0 bit shifted by 3·ci, so bits 19..30 interleave sign,
     * refined and visited bits in one triplet per row.
     */
    static final int PI_1 = 1 << 24;
    static final int PI_2 = 1 << 27;
    static final int PI_3 = 1 << 30;

    /**
     * Exactly the eight neighbours (0x1ef), without the sample's own bit; shifted by 3·ci it tests
     * whether any neighbour of row ci is significant.
     */
    static final int SIGMA_NEIGHBOURS = SIGMA_0 | SIGMA_1 | SIGMA_2 | SIGMA_3 | SIGMA_5 | SIGMA_6 | SIGMA_7 | SIGMA_8;
    static final int SIGMA_THIS = SIGMA_4;
    static final int MU_THIS = MU_0;
    static final int PI_THIS = PI_0;
    /** All four rows' visited bits. */
    static final int PI_ALL = PI_0 | PI_1 | PI_2 | PI_3;
    /**
     * An 8-bit sign-context key with a significance bit and a sign bit for each of W, N, E and S;
     * the significance bits share positions with SIGMA_3, SIGMA_1, SIGMA_5 and SIGMA_7, so scIndex
     * takes them straight from the shifted flags word.
     */
    static final int LUT_SGN_W = 1 << 0;
    static final int LUT_SIG_N = 1 << 1;
    static final int LUT_SGN_E = 1 << 2;
    static final int LUT_SIG_W = 1 << 3;
    static final int LUT_SGN_N = 1 << 4;
    static final int LUT_SIG_E = 1 << 5;
    static final int LUT_SGN_S = 1 << 6;
    static final int LUT_SIG_S = 1 << 7;

    /** ZC lookup: orientation × 512 + neighbour significance bits. */
    static final byte[] LUT_CTXNO_ZC = new byte[2048];
    /**
     * Both 256-entry tables are indexed by the scIndex key: LUT_CTXNO_SC gives the sign context
     * and LUT_SPB the predicted sign bit that is XORed with the decoded one.
     */
    static final byte[] LUT_CTXNO_SC = new byte[256];
    static final byte[] LUT_SPB = new byte[256];

    /**
     * Counts significant horizontal (h), vertical (v) and diagonal (d) neighbours in a 9-bit
     * window and maps them to an offset 0..8; orient 3 is led by d, and orient 2 swaps h and v
     * first. Example, orient 0 with only west and north-east significant: h=1, v=0, d=1 gives 6.
     */
    static int initCtxnoZc(int f, int orient) {
        int n, hv, h = ((f & SIGMA_3) != 0 ? 1 : 0) + ((f & SIGMA_5) != 0 ? 1 : 0);
        int v = ((f & SIGMA_1) != 0 ? 1 : 0) + ((f & SIGMA_7) != 0 ? 1 : 0);
        int d = ((f & SIGMA_0) != 0 ? 1 : 0) + ((f & SIGMA_2) != 0 ? 1 : 0)
                + ((f & SIGMA_8) != 0 ? 1 : 0) + ((f & SIGMA_6) != 0 ? 1 : 0);
        if (orient == 3) {
            hv = h + v;
            n = d == 0 ? (hv == 0 ? 0 : hv == 1 ? 1 : 2)
                    : (d == 1 ? (hv == 0 ? 3 : hv == 1 ? 4 : 5)
                    : (d == 2 ? (hv == 0 ? 6 : 7) : 8));
        } else {
            if (orient == 2) { int t = h; h = v; v = t; }
            n = h == 0 ? (v == 0 ? (d == 0 ? 0 : d == 1 ? 1 : 2)
                              : (v == 1 ? 3 : 4))
                    : (h == 1 ? (v == 0 ? (d == 0 ? 5 : 6) : 7)
                            : 8);
        }
        return CTXNO_ZC + n;
    }

    /**
     * Returns 1 if some horizontal neighbour is significant and positive and none is negative, −1
     * for the reverse, and 0 when there are none or both signs appear; east positive with west
     * negative gives 1 − 1 = 0. vc does the same for north and south.
     */
    private static int hc(int f) {
        int pos = (f & (LUT_SIG_E | LUT_SGN_E)) == LUT_SIG_E ? 1 : 0;
        pos += (f & (LUT_SIG_W | LUT_SGN_W)) == LUT_SIG_W ? 1 : 0;
        int neg = (f & (LUT_SIG_E | LUT_SGN_E)) == (LUT_SIG_E | LUT_SGN_E) ? 1 : 0;
        neg += (f & (LUT_SIG_W | LUT_SGN_W)) == (LUT_SIG_W | LUT_SGN_W) ? 1 : 0;
        return Math.min(pos, 1) - Math.min(neg, 1);
    }

    private static int vc(int f) {
        int pos = (f & (LUT_SIG_N | LUT_SGN_N)) == LUT_SIG_N ? 1 : 0;
        pos += (f & (LUT_SIG_S | LUT_SGN_S)) == LUT_SIG_S ? 1 : 0;
        int neg = (f & (LUT_SIG_N | LUT_SGN_N)) == (LUT_SIG_N | LUT_SGN_N) ? 1 : 0;
        neg += (f & (LUT_SIG_S | LUT_SGN_S)) == (LUT_SIG_S | LUT_SGN_S) ? 1 : 0;
        return Math.min(pos, 1) - Math.min(neg, 1);
    }

    /**
     * Negates both contributions when hc is negative, so only hc of 0 or 1 remains; for example
     * hc=−1, vc=1 becomes hc=1, vc=−1, which is offset 2, context 11.
     */
    static int initCtxnoSc(int f) {
        int ctxno, hc = hc(f), vc = vc(f);
        if (hc < 0) { hc = -hc; vc = -vc; }
        ctxno = hc == 0 ? (vc == -1 ? 1 : (vc == 0 ? 0 : 1))
                : (hc == 1 ? (vc == -1 ? 2 : (vc == 0 ? 3 : 4)) : 0);
        return CTXNO_SC + ctxno;
    }

    /**
     * Predicts a negative sign (1) when the horizontal contribution is negative, or zero with a
     * negative vertical one; no contribution at all predicts 0.
     */
    static int initSpb(int f) {
        int hc = hc(f), vc = vc(f);
        return hc == 0 && vc == 0 ? 0 : ((hc <= 0 && (hc != 0 || vc <= 0)) ? 1 : 0);
    }

    static {
        // Row orient is filled with the contexts for j, with 1 and 2 exchanged: row 1 gets the
        // swapped-h/v contexts and row 2 the same contexts as row 0.
        for (int j = 0; j < 4; ++j) {
            for (int i = 0; i < 512; ++i) {
                int orient = j == 2 ? 1 : (j == 1 ? 2 : j);
                LUT_CTXNO_ZC[(orient << 9) | i] = (byte) initCtxnoZc(i, j);
            }
        }
        for (int i = 0; i < 256; ++i) {
            LUT_CTXNO_SC[i] = (byte) initCtxnoSc(i);
            LUT_SPB[i] = (byte) initSpb(i);
        }
    }

    /** Largest code-block accepted. */
    private static final int SMALL_BLOCK_MAX_W = 1024;
    private static final int SMALL_BLOCK_MAX_H = 1024;
    /**
     * Either side may reach 1024, but the area cap binds first: 1024×4 and 64×64 are accepted,
     * while 128×64 (8192) is rejected.
     */
    private static final int SMALL_BLOCK_MAX_AREA = 4096;

    /**
     * One decoder serves every segment of a block; its context states carry across segments and
     * are cleared only by resetContexts.
     */
    private final MqDecoder mqc = new MqDecoder();
    /**
     * Holds w·h values row-major; the array only grows, so it may be longer than w·h.
     */
    private int[] data = new int[0];
    /** Per-sample-group state words (see the SIGMA_* bits), stride = w + 2. */
    private int[] flags = new int[0];
    /**
     * stride is w + 2, one padding word on each side, so updateFlags can write at p − 1 and p + 1
     * for the edge columns.
     */
    private int w, h, stride;
    /** Base offset of the current sub-band's zero-coding LUT rows (band << 9). */
    private int zcOffset;

    /**
     * Returns the internal buffer itself, which the next decode overwrites and which may be longer
     * than width·height.
     */
    public int[] data() { return data; }

    public int width() { return w; }

    public int height() { return h; }

    /**
     * Example for height 10: three stripes, so five flags rows counting the two borders. Since 10
     * % 4 = 2, rows 2 and 3 of the last stripe get the visited marks.
     */
    private void allocate(int width, int height) {
        int size = width * height;
        if (data.length < size) {
            data = new int[size];
        } else {
            // Passes OR bits into flags and refinement adds into data, so a reused buffer must
            // start at zero, and samples that no pass reaches read as zero.
            Arrays.fill(data, 0, size, 0);
        }
        stride = width + 2;
        int flagsHeight = (height + 3) / 4;
        int flagsSize = (flagsHeight + 2) * stride;
        if (flags.length < flagsSize) {
            flags = new int[flagsSize];
        } else {
            Arrays.fill(flags, 0, flagsSize, 0);
        }
        // The border rows, and the rows of the last stripe that lie below
        // the block, are marked visited.
        for (int x = 0; x < stride; ++x) {
            flags[x] = PI_ALL;
            flags[(flagsHeight + 1) * stride + x] = PI_ALL;
        }
        if (height % 4 != 0) {
            int v = height % 4 == 1 ? PI_1 | PI_2 | PI_3
                    : (height % 4 == 2 ? PI_2 | PI_3
                    : PI_3);
            for (int x = 0; x < stride; ++x) {
                flags[flagsHeight * stride + x] = v;
            }
        }
        w = width;
        h = height;
    }

    /**
     * Every context returns to table index 0 before three get their own starting entries; setState
     * stores prob·2 + MPS, so the third argument is a state row of MqDecoder's tables.
     */
    private void resetContexts() {
        mqc.resetStates();
        mqc.setState(CTXNO_UNI, 0, 46);
        mqc.setState(CTXNO_AGG, 0, 3);
        mqc.setState(CTXNO_ZC, 0, 4);
    }

    /**
     * Decode one code-block from its codeword segments.
     * {@code segLength[i]}/{@code segPasses[i]} are the byte length and
     * pass count of segment {@code i}; {@code numSegs} says how many of
     * them are decoded. {@code numBitPlanes} is the count of coded
     * bit-planes, {@code band} the sub-band kind, which selects the
     * zero-coding table.
     */
    public void decode(int width, int height, byte[] buf, int bufOffset,
                       int[] segLength, int[] segPasses, int numSegs, int numBitPlanes, int band,
                       int roiShift, int cblkStyle) throws JpxException {

        // Zero width or height is accepted and leaves no samples.
        if (width < 0 || height < 0 || width > SMALL_BLOCK_MAX_W || height > SMALL_BLOCK_MAX_H
                || width * height > SMALL_BLOCK_MAX_AREA) {
            throw new JpxException("code-block " + width + "x" + height);
        }
        allocate(width, height);
        // band selects one 512-entry row of LUT_CTXNO_ZC, so it must be 0..3.
        zcOffset = band << 9;

        // Passes build values from 1 << bpno, so 31 or more planes would reach the sign bit; bpno
        // 8 gives a first cleanup value of 256 | 128 = 384.
        int bpno = roiShift + numBitPlanes;
        if (bpno >= 31) {
            throw JpxException.unsupported("code-block with " + bpno + " bit-planes");
        }

        // Pass types are 0 significance, 1 refinement and 2 cleanup; the first pass of a block is
        // always cleanup.
        int type = 2;
        resetContexts();
        // With this style bit, updateFlags never writes into the stripe above when row 0 turns
        // significant, so a stripe's contexts ignore the row just below it.
        boolean vsc = (cblkStyle & Markers.CBLK_VSC) != 0;
        int pos = bufOffset;

        for (int seg = 0; seg < numSegs; ++seg) {
            // Bypass is chosen once per segment, from the pass the segment begins with. It needs
            // style bit 0x01, a significance or refinement pass, and bpno at least four below
            // numBitPlanes; with 8 planes and no ROI shift that is bpno 4. Cleanup is always
            // arithmetic.
            boolean raw = bpno <= numBitPlanes - 4 && type < 2 && (cblkStyle & Markers.CBLK_BYPASS) != 0;
            int len = segLength[seg];
            // Segments lie back to back in buf from bufOffset; one that runs past the buffer
            // aborts the block.
            if (pos + len > buf.length || len < 0) {
                throw new JpxException("code-block segment past its data");
            }
            if (raw) {
                mqc.initRawDecoder(buf, pos, len);
            } else {
                mqc.initDecoder(buf, pos, len);
            }
            pos += len;

            // Passes stop once bpno reaches 0, and any passes left in the segment are skipped.
            for (int passNo = 0; passNo < segPasses[seg] && bpno >= 1; ++passNo) {
                switch (type) {
                    case 0: sigpass(bpno, vsc, raw); break;
                    case 1: refpass(bpno, raw); break;
                    default: clnpass(bpno, vsc, (cblkStyle & Markers.CBLK_SEGSYM) != 0); break;
                }
                // Style bit 0x02 restores the initial context states after every arithmetic pass;
                // raw passes use no contexts.
                if ((cblkStyle & Markers.CBLK_RESET) != 0 && !raw) {
                    resetContexts();
                }
                // After a cleanup the cycle wraps to significance and moves one plane down.
                ++type;
                if (type == 3) {
                    type = 0;
                    --bpno;
                }
            }
        }

        if (roiShift != 0) {
            deShiftRoi(roiShift);
        }
    }

    /** De-shift an ROI region: samples whose magnitude reaches
     * {@code 1 << roiShift} are shifted down by {@code roiShift}; the
     * others are left as decoded. */
    private void deShiftRoi(int roiShift) {
        // Example with roiShift 3: the threshold is 8, so −40 becomes −5 while 6 stays 6.
        int n = w * h;
        if (roiShift >= 31) {
            Arrays.fill(data, 0, n, 0);
            return;
        }
        int thresh = 1 << roiShift;
        for (int i = 0; i < n; ++i) {
            int val = data[i];
            int mag = Math.abs(val);
            if (mag >= thresh) {
                mag >>= roiShift;
                data[i] = val < 0 ? -mag : mag;
            }
        }
    }

    /**
     * Expects f already shifted so that the row's window sits in bits 0..8; the mask
     * SIGMA_NEIGHBOURS drops the sample's own bit and everything above the window.
     */
    private int zc(int f) {
        return LUT_CTXNO_ZC[zcOffset + (f & SIGMA_NEIGHBOURS)];
    }

    /** The sign-coding context index/prediction for sample group {@code ci}
     * (0..3), from this column's flags and its west and east neighbours'
     * flags: see {@code LUT_CTXNO_SC}. */
    private static int scIndex(int fX, int pfX, int nfX, int ci) {
        // Shifting by 3·ci lines row ci's N, W, E and S significance bits up with the LUT_SIG_*
        // positions.
        int lu = (fX >>> (ci * 3)) & (LUT_SIG_N | LUT_SIG_E | LUT_SIG_W | LUT_SIG_S);
        // The west column's χ for row ci lands on bit 0, and the east column's χ lands on bit 2.
        lu |= (pfX >>> (CHI_1_I + ci * 3)) & LUT_SGN_W;
        lu |= (nfX >>> (CHI_1_I - 2 + ci * 3)) & LUT_SGN_E;
        // Row 0's northern sign is bit 18, written by the stripe above; the other rows take the χ
        // of row ci − 1 in this same word.
        if (ci == 0) {
            lu |= (fX >>> (CHI_0_I - 4)) & LUT_SGN_N;
        } else {
            lu |= (fX >>> (CHI_1_I - 4 + (ci - 1) * 3)) & LUT_SGN_N;
        }
        // Row ci + 1's χ lands on bit 6; for row 3 that is bit 31, set by the stripe below.
        lu |= (fX >>> (CHI_2_I - 6 + ci * 3)) & LUT_SGN_S;
        return lu;
    }

    /**
     * Magnitude context 16 once the sample has been refined, else 15 with a significant neighbour
     * and 14 without; f must already be shifted to the row.
     */
    private static int mag(int f) {
        return (f & MU_0) != 0 ? CTXNO_MAG + 2 : (f & SIGMA_NEIGHBOURS) != 0 ? CTXNO_MAG + 1 : CTXNO_MAG;
    }

    /**
     * Shares the public name decode: sets the MQ context, then decodes one symbol.
     */
    private int decode(int ctx) {
        mqc.curctx = ctx;
        return mqc.decode();
    }

    /** Mark sample group {@code ci} of flags word {@code p} significant with
     * sign {@code s}: sets its own σ and χ bits and the neighbours' σ bits
     * (and χ bits above and below). */
    private int updateFlags(int f, int p, int ci, int s, boolean vsc) {
        // The sample's own bits go into the returned f and not into flags[p], because the caller
        // holds flags[p] in a local and stores it back, which would drop a direct write. Neighbour
        // words are written in place, and s must be 0 or 1.
        int[] fl = flags;
        int opi = 3 * ci;
        fl[p - 1] |= SIGMA_5 << opi;

        f |= (s << CHI_1_I | SIGMA_4) << opi;
        fl[p + 1] |= SIGMA_3 << opi;

        if (ci == 0 && !vsc) {
            int north = p - stride;
            fl[north] |= s << CHI_5_I | SIGMA_16;
            fl[north - 1] |= SIGMA_17;
            fl[north + 1] |= SIGMA_15;
        }
        // Row 3's significance reaches the stripe below as its row 0's north, north-west and
        // north-east bits, plus its sign.
        if (ci == 3) {
            int south = p + stride;
            fl[south] |= s << CHI_0_I | SIGMA_1;
            fl[south - 1] |= SIGMA_2;
            fl[south + 1] |= SIGMA_0;
        }
        return f;
    }

    /** Significance code one sample in the significance pass: zero-coding
     * context on the band LUT (or a raw bit), then the sign bit on hits. */
    private int sigStep(int f, int p, int d, int ci, int oneplushalf, boolean vsc, boolean raw) {
        // Skips samples already visited or significant and those with no significant neighbour, so
        // only samples next to significance are coded here.
        if ((f & ((PI_THIS | SIGMA_THIS) << (ci * 3))) != 0 || (f & (SIGMA_NEIGHBOURS << (ci * 3))) == 0) {
            return f;
        }
        if (raw) {
            if (mqc.rawDecode() != 0) {
                int v = mqc.rawDecode();
                // Reconstructs at the middle of the new interval: bpno 3 gives ±(8 | 4) = ±12.
                data[d + ci * w] = v != 0 ? -oneplushalf : oneplushalf;
                f = updateFlags(f, p, ci, v, vsc);
            }
        } else if (decode(zc(f >>> (ci * 3))) != 0) {
            int lu = scIndex(f, flags[p - 1], flags[p + 1], ci);
            // XOR with the predicted bit turns the decoded symbol into the sign, where 1 means
            // negative.
            int v = decode(LUT_CTXNO_SC[lu]) ^ LUT_SPB[lu];
            data[d + ci * w] = v != 0 ? -oneplushalf : oneplushalf;
            f = updateFlags(f, p, ci, v, vsc);
        }
        // Visited is set whether or not the sample turned significant, so refinement and cleanup
        // skip it in this plane.
        f |= PI_0 << (ci * 3);
        return f;
    }

    /**
     * d tracks the row-0 sample of the current column and ci·w reaches the lower rows; p moves
     * through flags in step with it, one word per column.
     */
    private void sigpass(int bpno, boolean vsc, boolean raw) {
        int one = 1 << bpno;
        int oneplushalf = one | (one >> 1);
        int p = stride + 1; // first flags index, 1 past the top border row
        int d = 0;

        int k = 0;
        for (; k < (h & ~3); k += 4) {
            for (int i = 0; i < w; ++i, ++d, ++p) {
                int f = flags[p];
                if (f == 0) {
                    continue; // no significant neighbour: nothing to code
                }
                f = sigStep(f, p, d, 0, oneplushalf, vsc, raw);
                f = sigStep(f, p, d, 1, oneplushalf, false, raw);
                f = sigStep(f, p, d, 2, oneplushalf, false, raw);
                f = sigStep(f, p, d, 3, oneplushalf, false, raw);
                flags[p] = f;
            }
            d += 3 * w;         // back to the top row of the next 4-high stripe
            p += 2;             // each row of flags has two padding columns
        }
        // The last, shorter stripe is coded sample by sample without the f == 0 shortcut.
        if (k < h) {
            for (int i = 0; i < w; ++i, ++d, ++p) {
                for (int j = 0; j < h - k; ++j) {
                    flags[p] = sigStep(flags[p], p, d, j, oneplushalf, vsc, raw);
                }
            }
        }
    }

    /**
     * Skips samples visited in this plane and refines only those already significant; each coded
     * bit moves the value half a step away from zero or toward it.
     */
    private int refStep(int f, int d, int ci, int poshalf, boolean raw) {
        if ((f & (PI_0 << (ci * 3))) != 0) {
            return f;
        }
        if ((f & (SIGMA_THIS << (ci * 3))) == (SIGMA_4 << (ci * 3))) {
            int v = raw ? mqc.rawDecode() : decode(mag(f >>> (ci * 3)));
            // add or subtract half a step depending on the bit and the sign
            int idx = d + ci * w;
            // Example at bpno 2 (poshalf 2): 12 becomes 14 on a 1 and 10 on a 0, and −12 becomes
            // −14 on a 1.
            data[idx] += (v ^ (data[idx] < 0 ? 1 : 0)) != 0 ? poshalf : -poshalf;
            // From now on mag picks context 16 for this sample.
            f |= MU_0 << (ci * 3);
        }
        return f;
    }

    private void refpass(int bpno, boolean raw) {
        int one = 1 << bpno;
        int poshalf = one >> 1;
        int p = stride + 1;
        int d = 0;

        int k = 0;
        for (; k < (h & ~3); k += 4) {
            for (int i = 0; i < w; ++i, ++d, ++p) {
                int f = flags[p];
                if (f == 0) {
                    continue;
                }
                f = refStep(f, d, 0, poshalf, raw);
                f = refStep(f, d, 1, poshalf, raw);
                f = refStep(f, d, 2, poshalf, raw);
                f = refStep(f, d, 3, poshalf, raw);
                flags[p] = f;
            }
            d += 3 * w;
            p += 2;
        }
        if (k < h) {
            for (int i = 0; i < w; ++i, ++d, ++p) {
                for (int j = 0; j < h - k; ++j) {
                    flags[p] = refStep(flags[p], d, j, poshalf, raw);
                }
            }
        }
    }

    /**
     * checkFlags is false in run-length mode, where the whole column is known to be untouched.
     * partial skips the zero-coding symbol because the run length already made the sample
     * significant, leaving only its sign to decode.
     */
    private int clnStep(boolean checkFlags, boolean partial, int f, int p, int d, int ci, int oneplushalf, boolean vsc) {
        if (checkFlags && (f & ((PI_THIS | SIGMA_THIS) << (ci * 3))) != 0) {
            return f;
        }
        if (!partial && decode(zc(f >>> (ci * 3))) == 0) {
            return f;
        }
        int lu = scIndex(f, flags[p - 1], flags[p + 1], ci);
        int v = decode(LUT_CTXNO_SC[lu]) ^ LUT_SPB[lu];
        data[d + ci * w] = v != 0 ? -oneplushalf : oneplushalf;
        f = updateFlags(f, p, ci, v, vsc);
        return f;
    }

    /**
     * Codes every sample not visited in this plane. A column whose word is zero uses one
     * aggregation symbol, and a 0 there leaves all four rows insignificant with no further
     * symbols.
     */
    private void clnpass(int bpno, boolean vsc, boolean segsym) {
        int one = 1 << bpno;
        int oneplushalf = one | (one >> 1);
        int p = stride + 1;
        int d = 0;

        int k = 0;
        for (; k < (h & ~3); k += 4) {
            for (int i = 0; i < w; ++i, ++d, ++p) {
                int f = flags[p];
                if (f == 0) {
                    if (decode(CTXNO_AGG) != 0) {
                        // run-length mode: at least one of the four is significant
                        mqc.curctx = CTXNO_UNI;
                        // Two uniform symbols, MSB first, give the first significant row, 0..3.
                        // For example, bits 1, 0 give 2: rows 0 and 1 stay zero, row 2 decodes
                        // only its sign, and row 3 is coded normally.
                        int runlen = mqc.decode();
                        runlen = (runlen << 1) | mqc.decode();
                        boolean partial = true;
                        // the sample at runlen needs only its sign; the ones after it are coded normally
                        switch (runlen) {
                            case 0: f = clnStep(false, true, f, p, d, 0, oneplushalf, vsc); partial = false;
                            case 1: f = clnStep(false, partial, f, p, d, 1, oneplushalf, false); partial = false;
                            case 2: f = clnStep(false, partial, f, p, d, 2, oneplushalf, false); partial = false;
                            default:
                        }
                        f = clnStep(false, partial, f, p, d, 3, oneplushalf, false);
                        flags[p] = f & ~PI_ALL; // clear the visited bits
                    }
                    continue;
                }
                f = clnStep(true, false, f, p, d, 0, oneplushalf, vsc);
                f = clnStep(true, false, f, p, d, 1, oneplushalf, false);
                f = clnStep(true, false, f, p, d, 2, oneplushalf, false);
                f = clnStep(true, false, f, p, d, 3, oneplushalf, false);
                flags[p] = f & ~PI_ALL;
            }
            d += 3 * w;
            p += 2;
        }
        // The short last stripe never uses aggregation.
        if (k < h) {
            for (int i = 0; i < w; ++i, ++p, ++d) {
                for (int j = 0; j < h - k; ++j) {
                    flags[p] = clnStep(true, false, flags[p], p, d, j, oneplushalf, vsc);
                }
                flags[p] &= ~PI_ALL;
            }
        }

        // Style bit 0x20 ends each cleanup with four uniform-context symbols that are decoded and
        // discarded.
        if (segsym) {
            mqc.curctx = CTXNO_UNI;
            mqc.decode();
            mqc.decode();
            mqc.decode();
            mqc.decode();
        }
    }
}
