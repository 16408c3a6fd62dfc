/*
 * Decodes binary symbols from one codeword segment, either by MQ arithmetic decoding with adaptive
 * per-context states or as raw bits. A caller sets curctx (or calls setCurrentContext) before each
 * decode, and initDecoder or initRawDecoder must run first for every segment. Context states
 * survive both init calls and change only through decode, resetStates and setState. Bytes past the
 * segment end read as 0xFF, so a short segment yields padding instead of an exception.
 */
package io.github.ellanor.jpx.tier1;

import java.util.Arrays;

/** The MQ binary arithmetic decoder behind the Tier-1 code-block decoder:
 * per-context states in a 47-state probability automaton, each state
 * stored once per MPS value. */
public final class MqDecoder {

    /**
     * One slot per context number used by the code-block decoder, 0 to 18.
     */
    public static final int NUM_CONTEXTS = 19;

    /**
     * Four parallel tables indexed by a context's stored value, prob·2 + MPS. NMPS and NLPS hold
     * the next index itself, so an MPS flip is carried by the index with no separate bookkeeping.
     */
    static final int[] QE = new int[94];
    static final int[] MPS = new int[94];
    static final int[] NMPS = new int[94];
    static final int[] NLPS = new int[94];

    static {
        int[] t = {
                0x5601,0,2,3,   0x5601,1,3,2,   0x3401,0,4,12,  0x3401,1,5,13,  0x1801,0,6,18,  0x1801,1,7,19,
                0x0AC1,0,8,24,  0x0AC1,1,9,25,  0x0521,0,10,58, 0x0521,1,11,59, 0x0221,0,76,66, 0x0221,1,77,67,
                0x5601,0,14,13, 0x5601,1,15,12, 0x5401,0,16,28, 0x5401,1,17,29, 0x4801,0,18,28, 0x4801,1,19,29,
                0x3801,0,20,28, 0x3801,1,21,29, 0x3001,0,22,34, 0x3001,1,23,35, 0x2401,0,24,36, 0x2401,1,25,37,
                0x1C01,0,26,40, 0x1C01,1,27,41, 0x1601,0,58,42, 0x1601,1,59,43, 0x5601,0,30,29, 0x5601,1,31,28,
                0x5401,0,32,28, 0x5401,1,33,29, 0x5101,0,34,30, 0x5101,1,35,31, 0x4801,0,36,32, 0x4801,1,37,33,
                0x3801,0,38,34, 0x3801,1,39,35, 0x3401,0,40,36, 0x3401,1,41,37, 0x3001,0,42,38, 0x3001,1,43,39,
                0x2801,0,44,38, 0x2801,1,45,39, 0x2401,0,46,40, 0x2401,1,47,41, 0x2201,0,48,42, 0x2201,1,49,43,
                0x1C01,0,50,44, 0x1C01,1,51,45, 0x1801,0,52,46, 0x1801,1,53,47, 0x1601,0,54,48, 0x1601,1,55,49,
                0x1401,0,56,50, 0x1401,1,57,51, 0x1201,0,58,52, 0x1201,1,59,53, 0x1101,0,60,54, 0x1101,1,61,55,
                0x0AC1,0,62,56, 0x0AC1,1,63,57, 0x09C1,0,64,58, 0x09C1,1,65,59, 0x08A1,0,66,60, 0x08A1,1,67,61,
                0x0521,0,68,62, 0x0521,1,69,63, 0x0441,0,70,64, 0x0441,1,71,65, 0x02A1,0,72,66, 0x02A1,1,73,67,
                0x0221,0,74,68, 0x0221,1,75,69, 0x0141,0,76,70, 0x0141,1,77,71, 0x0111,0,78,72, 0x0111,1,79,73,
                0x0085,0,80,74, 0x0085,1,81,75, 0x0049,0,82,76, 0x0049,1,83,77, 0x0025,0,84,78, 0x0025,1,85,79,
                0x0015,0,86,80, 0x0015,1,87,81, 0x0009,0,88,82, 0x0009,1,89,83, 0x0005,0,90,84, 0x0005,1,91,85,
                0x0001,0,90,86, 0x0001,1,91,87, 0x5601,0,92,92, 0x5601,1,93,93,
        };
        // Unpacks the flat four-per-entry table into the parallel arrays.
        for (int i = 0; i < 94; ++i) {
            QE[i] = t[4 * i];
            MPS[i] = t[4 * i + 1];
            NMPS[i] = t[4 * i + 2];
            NLPS[i] = t[4 * i + 3];
        }
    }

    /**
     * Each slot holds an index into QE, MPS, NMPS and NLPS.
     */
    final int[] ctxs = new int[NUM_CONTEXTS];
    int curctx;
    /**
     * Its top half is compared against Qe in decode.
     */
    int c;                  // Chigh:Clow view
    int a;                  // A register
    int ct;                 // bits available in Clow
    int endOfByteStreamCounter;

    byte[] data;
    int bp;
    int start;              // segment offsets, for position() and the
    int end;                //   virtual 0xFF tail

    /** Byte {@code i} as the decoder sees it; past the segment, 0xFF. */
    private int byteAt(int i) {
        return i < end ? (data[i] & 0xff) : 0xff;
    }

    /** Start (re)decoding the segment {@code data[offset .. offset+length)}.
     * The context states are untouched. */
    public void initDecoder(byte[] data, int offset, int length) {
        // C gets the first byte (0xFF for an empty segment) at bits 16..23, and byteIn adds the
        // next one. A 7-bit shift then leaves ct − 7 bits in hand, and A starts at 0x8000.
        initCommon(data, offset, length);
        curctx = 0;
        endOfByteStreamCounter = 0;
        c = length == 0 ? 0xff0000 : ((data[bp] & 0xff) << 16);
        byteIn();
        c <<= 7;
        ct -= 7;
        a = 0x8000;
    }

    /** Start a bypass (raw-bit) segment: bits are read from the bit-stuffed
     * byte stream without MQ arithmetic. */
    public void initRawDecoder(byte[] data, int offset, int length) {
        // ct of 0 makes the first rawDecode load a byte; the context states and curctx are left as
        // they were.
        initCommon(data, offset, length);
        c = 0;
        ct = 0;
    }

    private void initCommon(byte[] data, int offset, int length) {
        // The bounds are checked before any field changes, so a rejected call leaves the previous
        // segment in place.
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException("segment " + offset + "+" + length
                    + " outside " + data.length);
        }
        this.data = data;
        start = offset;
        end = offset + length;
        bp = offset;
    }

    public void resetStates() {
        Arrays.fill(ctxs, 0);
    }

    public void setState(int ctxno, int msb, int prob) {
        // Stores the table index prob·2 + msb, so msb must be 0 or 1.
        ctxs[ctxno] = msb + (prob << 1);
    }

    public void setCurrentContext(int ctxno) {
        curctx = ctxno;
    }

    /** Byte offset of the read position within the segment. */
    public int position() {
        // Counts bytes consumed, not bits, so bp can run ahead of the bits still held in C.
        return bp - start;
    }

    public int endOfByteStreamCount() {
        return endOfByteStreamCounter;
    }

    /** Feed the next byte into C, dropping the stuffed bit after 0xFF and
     * feeding 0xFF once a marker is reached. */
    void byteIn() {
        // Normally the next byte enters C just above the 8 bits in hand. After 0xFF it enters one
        // bit higher with ct 7, dropping the stuffed bit. If the following byte is above 0x8F, bp
        // does not move, so every later call feeds 0xFF again and counts it; past the segment end
        // byteAt always leads here.
        int next = byteAt(bp + 1);
        if (byteAt(bp) == 0xff) {
            if (next > 0x8f) {          // a marker: keep feeding 0xFF
                c += 0xff00;
                ct = 8;
                endOfByteStreamCounter++;
            } else {
                bp++;
                c += next << 9;
                ct = 7;
            }
        } else {
            bp++;
            c += next << 8;
            ct = 8;
        }
    }

    /** Shift A and C together until A is normalised (>= 0x8000). */
    private void renormalize() {
        // need is the shift that brings A's bit 15 up; for example, A = 0x2000 gives 2. Bytes are
        // loaded mid-shift whenever ct runs out.
        int need = Integer.numberOfLeadingZeros(a) - 16;
        do {
            if (ct == 0) {
                byteIn();
            }
            int k = Math.min(need, ct);
            a <<= k;
            c <<= k;
            ct -= k;
            need -= k;
        } while (need > 0);
    }

    /** Decode one binary symbol in the current context. */
    public int decode() {
        int[] ctx = ctxs;
        int cx = curctx;
        int state = ctx[cx];
        int qe = QE[state];
        int mps = MPS[state];

        // lps is -1 when C falls into the LPS interval, else 0; exch is -1
        // when the MPS interval is smaller than Qe (conditional exchange).
        int sub = a - qe;
        // Branch-free split: A becomes Qe in the LPS case and A − Qe otherwise, and only the MPS
        // case subtracts Qe from C's top half.
        int lps = ((c >>> 16) - qe) >> 31;
        int exch = (sub - qe) >> 31;
        a = (qe & lps) | (sub & ~lps);
        c -= (qe << 16) & ~lps;
        // The state is left unchanged when the MPS leaves A normalised.
        if (lps == 0 && (sub & 0x8000) != 0) {
            return mps; // MPS without renormalisation
        }

        // The symbol is the LPS when exactly one of lps and exch is set. For example, a hit in the
        // MPS interval with A − Qe below Qe returns 1 − MPS and moves the state to NLPS.
        int lpsOut = (lps ^ exch) & 1;
        ctx[cx] = lpsOut != 0 ? NLPS[state] : NMPS[state];

        renormalize();
        return mps ^ lpsOut;
    }

    /** Decode one raw (bypass) bit: the next bit of the segment, MSB first,
     * skipping the stuffed bit after 0xFF. Past the segment end every bit
     * is 1. */
    public int rawDecode() {
        // After a 0xFF byte C still equals 0xFF, so the next byte gives only its lower 7 bits. If
        // that byte is above 0x8F, it is not consumed and 8 one bits are fed instead.
        if (ct == 0) {
            if (c == 0xff) {
                if (byteAt(bp) > 0x8f) {
                    c = 0xff;
                    ct = 8;
                } else {
                    c = byteAt(bp);
                    bp++;
                    ct = 7;
                }
            } else {
                c = byteAt(bp);
                bp++;
                ct = 8;
            }
        }
        --ct;
        // Bits leave C from the top of its remaining ct bits.
        return (c >>> ct) & 1;
    }
}
