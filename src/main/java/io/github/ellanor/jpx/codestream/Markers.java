/*
 * Gathers the two-byte JPEG 2000 marker codes and the bit and enumeration values found inside
 * marker segments, all as int constants, so that parsing code can compare against named values.
 * Marker codes start with 0xFF. The coding-style and code-block-style flags are single bits that
 * are tested with a mask. Quantization styles and progression orders are small consecutive
 * integers. hasNoSegment tells whether a marker code is in the range that never carries a length
 * and payload.
 */
package io.github.ellanor.jpx.codestream;

/**
 * JPEG 2000 codestream marker codes
 */
public final class Markers {

    // Delimiting marker segments
    public static final int SOC = 0xFF4F; // Start of codestream
    public static final int SOT = 0xFF90; // Start of tile-part
    public static final int SOD = 0xFF93; // Start of data
    public static final int EOC = 0xFFD9; // End of codestream

    // Fixed information segments
    public static final int CAP = 0xFF50; // Extended capabilities
    public static final int CPF = 0xFF59; // Corresponding profile

    // Functional segments
    public static final int SIZ = 0xFF51; // Image and tile size
    public static final int COD = 0xFF52; // Coding style default
    public static final int COC = 0xFF53; // Coding style component
    public static final int RGN = 0xFF5E; // Region of interest
    public static final int QCD = 0xFF5C; // Quantization default
    public static final int QCC = 0xFF5D; // Quantization component
    public static final int POC = 0xFF5F; // Progression order change
    public static final int PPM = 0xFF60; // Packed packet headers, main header
    public static final int PPT = 0xFF61; // Packed packet headers, tile-part header
    public static final int TLM = 0xFF55; // Tile-part lengths (main header)
    public static final int PLM = 0xFF57; // Packet length, main header
    public static final int PLT = 0xFF58; // Packet length, tile-part header
    public static final int CRG = 0xFF63; // Component registration
    public static final int COM = 0xFF64; // Comment

    public static final int MCT = 0xFF74; // Multiple component transform definition (Part 2)
    public static final int MCC = 0xFF75; // Multiple component collection (Part 2)

    /** Multiple component transformation ordering (Part 2) */
    public static final int MCO = 0xFF77;

    /** Component bit depth definition (Part 2) */
    public static final int CBD = 0xFF78;
    /**
     * These two are numbered next to SOT and SOD, in the 0xFF90 range, not with the functional
     * segments.
     */
    public static final int SOP = 0xFF91; // Start of packet
    public static final int EPH = 0xFF92; // End of packet header (no payload of its own)

    /** Coding-style flags */
    public static final int CSTY_PRECINCTS = 0x01;
    /**
     * The flags are separate bits that combine with OR. For example, a Scod value of 0x06 means
     * both SOP and EPH markers are used.
     */
    public static final int CSTY_SOP = 0x02;
    public static final int CSTY_EPH = 0x04;

    /** Code-block style flags */
    public static final int CBLK_BYPASS = 0x01;
    /**
     * Each code-block style is one bit of a single style byte, so several may be set together. For
     * example, 0x41 is BYPASS plus HT.
     */
    public static final int CBLK_RESET = 0x02;
    public static final int CBLK_TERMALL = 0x04;
    public static final int CBLK_VSC = 0x08;
    public static final int CBLK_PTERM = 0x10;
    public static final int CBLK_SEGSYM = 0x20;
    /** Mixed HT and Part 1 code-blocks (Part 15) */
    public static final int CBLK_HT_MIXED = 0x80;
    /** HTJ2K code-blocks (Part 15) */
    public static final int CBLK_HT = 0x40;

    /** Qstyle: no quantization */
    public static final int QNT_NONE = 0;
    /** Qstyle: scalar derived (deduced from LL band) */
    public static final int QNT_SCALAR_DERIVED = 1;
    /** Qstyle: scalar expounded (explicit per-subband) */
    public static final int QNT_SCALAR_EXPOUNDED = 2;

    /** Progression orders */
    public static final int LRCP = 0;
    /**
     * Consecutive values starting at 0 with LRCP, in the order shown, so each can serve directly
     * as an index or switch case.
     */
    public static final int RLCP = 1;
    public static final int RPCL = 2;
    public static final int PCRL = 3;
    public static final int CPRL = 4;

    /**
     * Markers that never carry a segment: 0xFF30-0xFF3F.
     */
    public static boolean hasNoSegment(int marker) {
        // An inclusive range check. 0xFF30 and 0xFF3F return true, while SOC (0xFF4F) and EPH
        // (0xFF92) return false.
        return marker >= 0xFF30 && marker <= 0xFF3F;
    }

    /**
     * The private constructor means the class is never instantiated and is used only for its
     * static members.
     */
    private Markers() {
    }
}
