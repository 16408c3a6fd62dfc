/*
 * Parses one JPEG 2000 codestream, held as a range of a byte array, into a Codestream model.
 * Broken structure throws JpxException, and problems it can recover from become warnings. parse
 * requires SOC then SIZ, then reads the main-header segments into cs.defaults. It then reads the
 * tile-parts, and each new tile gets a clone of those defaults that its own header segments
 * override. COD/COC and QCD/QCC share the cocSet and qccSet flags, which are reset at each tile's
 * first tile-part. PPM segments are gathered in the main header, joined and split before the
 * tile-parts are read, and handed out only after all tile-parts are known.
 */
package io.github.ellanor.jpx.codestream;

import io.github.ellanor.jpx.JpxException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Reads a JPEG 2000 codestream's marker segments into {@link Codestream} model objects. One instance parses one
 * contiguous codestream: the main header, then the tile-parts, and finally hands the PPM packet headers out to the
 * tile-parts in codestream order.
 */
public final class CodestreamReader {
    /**
     * All positions are absolute indices into data, and end is exclusive. Error messages subtract
     * start, so they report offsets within the codestream.
     */
    private final byte[] data;
    private final int start;
    private final int end;
    /** the codestream model objects */
    private Codestream cs;
    /**
     * Whether a COC (or QCC) has been read for each component, so that a later COD (or QCD) leaves that component's
     * own parameters alone.
     */
    private boolean[] cocSet;
    /**
     * Both flag arrays are sized from the SIZ component count, so they can only be created after
     * readSiz. Later segments index them by component number.
     */
    private boolean[] qccSet;
    /** PPM segments by Zppm index: the packed packet headers may span several segments */
    private final TreeMap<Integer, byte[]> ppm = new TreeMap<>();
    /** tile-parts in codestream order — the target of the packed tile-part headers */
    private final List<Codestream.TilePart> partsInOrder = new ArrayList<>();

    /**
     * Only the bounds are stored here. cs stays null until readSiz runs, so warn and any component
     * lookup must come after SIZ.
     */
    private CodestreamReader(final byte[] data, final int offset, final int length) {
        this.data = data;
        this.start = offset;
        this.end = offset + length;
    }

    /** @param length the codestream's byte length; offset and length must lie within the data */
    public static Codestream read(final byte[] data, final int offset, final int length) throws JpxException {
        // Rejecting a range outside the array up front keeps end within data. Every later check
        // then only has to compare against end or a smaller segment limit.
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException("codestream " + offset + "+" + length + " outside " + data.length);
        }
        // A reader keeps per-parse state (the PPM map, the tile-part list, the flags), so each
        // call parses with a new instance.
        return new CodestreamReader(data, offset, length).parse();
    }

    // bounds-checked big-endian reads: every offset comes from a marker segment length, which a malformed
    // file controls, so the array index can go past the data at any point

    private int u8(final int pos, final int limit) throws JpxException {
        // limit is usually the segment's own end rather than end. A field that overruns its
        // segment therefore fails even when more codestream bytes follow.
        if (pos >= limit) {
            throw new JpxException("marker segment too short at " + (pos - start));
        }
        return data[pos] & 0xFF;
    }

    private int u16(final int pos, final int limit) throws JpxException {
        if (pos + 2 > limit) {
            throw new JpxException("marker segment too short at " + (pos - start));
        }
        // For example, the bytes FF 52 give 0xFF52.
        return (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
    }

    private long u32(final int pos, final int limit) throws JpxException {
        if (pos + 4 > limit) {
            throw new JpxException("marker segment too short at " + (pos - start));
        }
        // The result is a long, so a field with its top bit set, such as 0x80000000, stays
        // positive instead of wrapping to a negative int.
        return (long) (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8
                | (data[pos + 3] & 0xFF);
    }

    /**
     * Returns -1 instead of throwing, so callers can handle running out of data as a case of their
     * own. Any two bytes are returned, so a value below 0xFF00 means pos is not on a marker.
     */
    private int marker(final int pos) {
        if (pos + 2 > end) {
            return -1;
        }
        return (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
    }

    /** the end offset of the marker segment whose length field is at {@code pos}, bounded by {@code limit} */
    private int segmentEnd(final int pos, final int limit) throws JpxException {
        // Lmar counts itself (2) plus the parameters — at least 2 in every segment
        final int len = u16(pos, limit);
        // For example, with the length field at p and Lmar = 10, the segment ends at p + 10 and
        // its body holds 8 parameter bytes starting at p + 2.
        if (len < 2) {
            throw new JpxException(String.format("invalid marker segment length %d at %d", len, pos - start));
        }
        if (pos + len > limit) {
            throw new JpxException(String.format("marker segment at %d runs past the end", pos - start));
        }
        return pos + len;
    }

    /**
     * This dereferences cs, so it may only be called once readSiz has built the model.
     */
    private void warn(final String w) {
        cs.warnings.add(w);
    }

    private Codestream parse() throws JpxException {
        // The codestream must open with SOC and then SIZ, because SIZ supplies the component count
        // and tile grid that every later segment depends on.
        if (marker(start) != Markers.SOC) {
            throw new JpxException("no SOC marker: not a JPEG 2000 codestream");
        }
        int pos = start + 2;
        if (marker(pos) != Markers.SIZ) {
            throw new JpxException("SIZ must follow SOC");
        }
        // The length field follows SIZ's two code bytes, and the parameters start two bytes after
        // that, at pos + 4.
        var segEnd = segmentEnd(pos + 2, end);
        readSiz(pos + 4, segEnd);
        pos = segEnd;
        var hasCod = false;
        var hasQcd = false;
        // the component count is known once SIZ is read
        cocSet = new boolean[cs.components.length];
        qccSet = new boolean[cs.components.length];
        // Each pass handles the marker at pos and moves pos to the next marker. SOT breaks out
        // with pos left on that SOT for readTileParts.
        while (true) {
            final var code = marker(pos);
            if (code < 0) {
                throw new JpxException("codestream ends in the main header");
            }
            if (code == Markers.SOT) {
                break;
            }
            // A value below 0xFF00 means stray bytes sit where a marker code must be.
            if (code < 0xFF00) {
                throw new JpxException(String.format("expected a marker at %d, found %04x", pos - start, code));
            }
            if (code == Markers.SIZ || code == Markers.SOD || code == Markers.EOC || code == Markers.PLT
                    || code == Markers.PPT) {
                throw new JpxException(String.format("marker %04x not allowed in the main header", code));
            }
            // Markers that Markers.hasNoSegment reports as having no length field are stepped over
            // by their two code bytes alone.
            if (Markers.hasNoSegment(code)) {
                pos += 2;
                continue;
            }
            // Every segment's length is validated here, before the switch, even for markers that
            // are only skipped.
            final var body = pos + 4;
            segEnd = segmentEnd(pos + 2, end);
            switch (code) {
            case Markers.COD -> {
                readCod(cs.defaults, body, segEnd);
                hasCod = true;
            }
            case Markers.COC -> readCoc(cs.defaults, body, segEnd);
            case Markers.QCD -> {
                readQcd(cs.defaults, body, segEnd);
                hasQcd = true;
            }
            case Markers.QCC -> readQcc(cs.defaults, body, segEnd);
            case Markers.RGN -> readRgn(cs.defaults, body, segEnd);
            case Markers.POC -> readPoc(cs.defaults, body, segEnd);
            case Markers.PPM -> readPpm(body, segEnd);
            // These segments are length-checked by segmentEnd above and then passed over unread.
            case Markers.TLM, Markers.PLM, Markers.CPF, Markers.CRG -> {
                /* optional markers not used by this decoder */
            }
            case Markers.COM -> readCom(body, segEnd);
            case Markers.CAP -> readCap(body, segEnd);
            // Part 2 multiple component transform markers: MCT, MCC, MCO, CBD
            case Markers.MCT, Markers.MCC, Markers.MCO, Markers.CBD ->
                throw JpxException
                        .unsupported(String.format("Part 2 multiple component transform (marker %04x)", code));
            // skipUnknown already returns the next marker's position, so continue bypasses the pos
            // = segEnd step below.
            default -> {
                pos = skipUnknown(pos, end);
                continue;
            }
            }
            pos = segEnd;
        }
        // Presence is checked only after the loop, so COD and QCD may appear in any order among
        // the other main-header segments.
        if (!hasCod) {
            throw new JpxException("main header has no COD marker");
        }
        if (!hasQcd) {
            throw new JpxException("main header has no QCD marker");
        }
        // the PPM data is split into one chunk per tile-part, handed out in codestream order once all are read
        final var ppmChunks = splitPpm();
        // pos is now on the first SOT. splitPpm has already run, so a broken Nppm fails before any
        // tile data is read.
        readTileParts(pos);
        if (ppmChunks != null) {
            // Extra chunks are dropped by the loop bound without a warning. For example, 3 chunks
            // and 5 tile-parts warn, and only parts 0 to 2 get headers.
            if (ppmChunks.size() < partsInOrder.size()) {
                // the remaining tile-parts get no packed headers
                warn("PPM holds headers for " + ppmChunks.size() + " of " + partsInOrder.size() + " tile-parts");
            }
            for (var i = 0; i < partsInOrder.size() && i < ppmChunks.size(); i++) {
                partsInOrder.get(i).ppmHeaders = ppmChunks.get(i);
            }
        }
        return cs;
    }

    /**
     * An unknown marker segment skipped with a warning.
     *
     * <p>
     * The length field is trusted first, but only where it lands on another marker; otherwise the data is
     * scanned forward for the next known marker.
     *
     * @return the found marker's position
     */
    private int skipUnknown(final int pos, final int limit) throws JpxException {
        // The warning is recorded before the search, so it appears even when no following marker
        // is found and the method throws.
        final var code = marker(pos);
        warn(String.format("unknown marker %04x at %d skipped", code, pos - start));
        // Using the length field needs the 2-byte code plus the 2-byte length inside limit.
        if (pos + 4 <= limit) {
            final var len = u16(pos + 2, limit);
            final var next = pos + 2 + len;
            // For example, with len = 6 at p, next is p + 8. That position is accepted if its two
            // bytes read 0xFF00 or more, even if isKnown would not list that marker.
            if (len >= 2 && next + 2 <= limit && marker(next) >= 0xFF00) {
                return next;
            }
        }
        // The scan starts just past the unknown code and steps two bytes at a time, so it only
        // tests positions an even distance from pos.
        for (var scan = pos + 2; scan + 2 <= limit; scan += 2) {
            final var candidate = marker(scan);
            if (candidate >= 0xFF00 && isKnown(candidate)) {
                return scan;
            }
        }
        // Reached when no recognized marker lies before limit, which is end in the main header or
        // the tile-part's end in a tile header.
        throw new JpxException(String.format("no marker found after unknown marker %04x", code));
    }

    /** the markers this decoder recognizes, used to pick the next marker out when skipping an unknown segment */
    private static boolean isKnown(final int code) {
        // SOT, SOD and EOC are included, so a scan can stop at a tile-part boundary or the
        // codestream's end.
        return switch (code) {
        case Markers.CAP, Markers.SIZ, Markers.COD, Markers.COC, Markers.TLM, Markers.PLM, Markers.PLT, Markers.CPF,
                Markers.QCD, Markers.QCC, Markers.RGN, Markers.POC, Markers.PPM, Markers.PPT, Markers.CRG, Markers.COM,
                Markers.MCT, Markers.MCC, Markers.MCO, Markers.CBD, Markers.SOT, Markers.SOP, Markers.SOD,
                Markers.EOC ->
            true;
        default -> false;
        };
    }

    /**
     * pos is the first parameter byte after Lsiz, and segEnd bounds every read.
     */
    private void readSiz(final int pos, final int segEnd) throws JpxException {
        // Rsiz, the grid and the tiling (36 bytes), then 3 bytes per component
        final var size = segEnd - pos;
        // For example, three components need 36 + 3 × 3 = 45 bytes. A body of 44 or 46 bytes fails
        // the modulo test.
        if (size < 36 || (size - 36) % 3 != 0) {
            throw new JpxException("bad SIZ marker size");
        }
        final var rsiz = u16(pos, segEnd);
        final var x1 = u32(pos + 2, segEnd);
        final var y1 = u32(pos + 6, segEnd);
        final var x0 = u32(pos + 10, segEnd);
        final var y0 = u32(pos + 14, segEnd);
        final var tdx = u32(pos + 18, segEnd);
        final var tdy = u32(pos + 22, segEnd);
        final var tx0 = u32(pos + 26, segEnd);
        final var ty0 = u32(pos + 30, segEnd);
        final var csiz = u16(pos + 34, segEnd);
        // Csiz is also checked against the body length below, so both the field and the segment
        // size must agree.
        if (csiz == 0 || csiz > 16384) {
            throw new JpxException("SIZ: illegal number of components " + csiz);
        }
        if (csiz != (size - 36) / 3) {
            throw new JpxException("SIZ: component count doesn't match the marker size");
        }
        if (x0 >= x1 || y0 >= y1) {
            throw new JpxException("SIZ: zero or negative image size");
        }
        if (tdx == 0 || tdy == 0) {
            throw new JpxException("SIZ: zero tile size");
        }
        // The tile origin may not lie past the image origin, and the first tile must reach into
        // the image. For example, x0 = 100, tx0 = 0, tdx = 64 fails, since 0 + 64 ≤ 100.
        if (tx0 > x0 || ty0 > y0 || tx0 + tdx <= x0 || ty0 + tdy <= y0) {
            throw new JpxException("SIZ: illegal tile offset");
        }
        // Given the checks above, x0, y0, tx0 and ty0 are no larger than x1 and y1. Every later
        // (int) cast therefore stays in range.
        if (x1 > Integer.MAX_VALUE || y1 > Integer.MAX_VALUE || tdx > Integer.MAX_VALUE || tdy > Integer.MAX_VALUE) {
            throw JpxException.unsupported("reference grid beyond 2^31");
        }
        final var tw = Codestream.ceilDiv(x1 - tx0, tdx);
        final var th = Codestream.ceilDiv(y1 - ty0, tdy);
        // The product is taken in long, so a large tw × th cannot wrap before the 65535 test.
        if (tw == 0 || th == 0 || tw * th > 65535) {
            throw new JpxException("SIZ: " + tw + " x " + th + " tiles (65535 at most)");
        }
        final var comps = new Codestream.Component[csiz];
        for (var i = 0; i < csiz; i++) {
            final var compPos = pos + 36 + 3 * i;
            // The low 7 bits of Ssiz hold precision minus one, and the top bit is passed as the
            // component's flag. For example, 0x87 gives precision 8 with the flag set.
            final var ssiz = u8(compPos, segEnd);
            final var prec = (ssiz & 0x7F) + 1;
            final var dx = u8(compPos + 1, segEnd);
            final var dy = u8(compPos + 2, segEnd);
            if (dx < 1 || dy < 1) {
                throw new JpxException("SIZ: component " + i + " subsampling " + dx + "x" + dy);
            }
            if (prec > 31) {
                throw JpxException.unsupported("component precision " + prec + " (31 at most)");
            }
            comps[i] = new Codestream.Component(prec, (ssiz & 0x80) != 0, dx, dy);
        }
        // cs exists only from here on, after every SIZ check has passed.
        cs = new Codestream(data, rsiz, (int) x0, (int) y0, (int) x1, (int) y1, (int) tdx, (int) tdy, (int) tx0,
                (int) ty0, comps);
    }

    /**
     * tcp is cs.defaults in the main header and the tile's own coding in a tile header, so the
     * same parser serves both scopes.
     */
    private void readCod(final Codestream.TileCoding tcp, final int pos, final int segEnd) throws JpxException {
        // Scod(1) SGcod(4) SPcod
        if (segEnd - pos < 5) {
            throw new JpxException("COD marker too short");
        }
        final var csty = u8(pos, segEnd);
        // Only bits 0 to 2 of Scod may be set. For example, 0x08 is rejected.
        if ((csty & ~7) != 0) {
            throw new JpxException("COD: unknown Scod value " + csty);
        }
        final var prog = u8(pos + 1, segEnd);
        if (prog > Markers.CPRL) {
            throw new JpxException("COD: unknown progression order " + prog);
        }
        final var layers = u16(pos + 2, segEnd);
        if (layers < 1) {
            throw new JpxException("COD: zero layers");
        }
        // SGcod's multiple component transform is either off (0) or on (1)
        final var mct = u8(pos + 4, segEnd);
        if (mct > 1) {
            throw new JpxException("COD: invalid multiple component transform " + mct);
        }
        final var spcod = new Codestream.ComponentCoding();
        // Only bit 0 reaches spcod.csty, and readSPCod tests that bit to decide whether precinct
        // sizes follow.
        spcod.csty = csty & Markers.CSTY_PRECINCTS;
        final var next = readSPCod(spcod, pos + 5, segEnd);
        // readSPCod returns the position after what it parsed, so any extra byte in the segment is
        // reported here.
        if (next != segEnd) {
            throw new JpxException("COD marker has trailing bytes");
        }
        // The full Scod byte is kept on tcp, while components get only bit 0.
        tcp.csty = csty;
        tcp.progression = prog;
        tcp.numLayers = layers;
        tcp.mct = mct;
        for (var i = 0; i < tcp.components.length; i++) {
            if (!cocSet[i]) {
                // a component without its own COC takes the COD's coding
                tcp.components[i].csty = spcod.csty;
                tcp.components[i].copyCodingFrom(spcod);
            }
        }
    }

    /**
     * For example, an image with 300 components uses 2-byte component indices, while one with 256
     * uses a single byte.
     */
    private int componentIndex(final int pos, final int segEnd) throws JpxException {
        // component addresses are one byte up to 256 components, two above
        final var comp = cs.components.length <= 256 ? u8(pos, segEnd) : u16(pos, segEnd);
        if (comp >= cs.components.length) {
            throw new JpxException("component " + comp + " out of range");
        }
        return comp;
    }

    /**
     * The byte width of a component index, matching what componentIndex reads.
     */
    private int componentRoom() {
        return cs.components.length <= 256 ? 1 : 2;
    }

    /**
     * The COC overwrites one component's coding outright and marks it, so a COD in the same scope
     * no longer resets it.
     */
    private void readCoc(final Codestream.TileCoding tcp, final int pos, final int segEnd) throws JpxException {
        // Ccoc Scoc(1) SPcoc
        final var room = componentRoom();
        if (segEnd - pos < room + 1) {
            throw new JpxException("COC marker too short");
        }
        final var c = componentIndex(pos, segEnd);
        final var tccp = tcp.components[c];
        // The whole Scoc byte becomes the component's csty, and readSPCod reads precinct sizes
        // when its bit 0 is set.
        tccp.csty = u8(pos + room, segEnd);
        final var next = readSPCod(tccp, pos + room + 1, segEnd);
        if (next != segEnd) {
            throw new JpxException("COC marker has trailing bytes");
        }
        cocSet[c] = true;
    }

    /** SPcod/SPcoc: the coding parameters shared by COD and COC. @return the end position */
    private int readSPCod(final Codestream.ComponentCoding tccp, final int pos, final int segEnd) throws JpxException {
        if (segEnd - pos < 5) {
            throw new JpxException("SPcod/SPcoc too short");
        }
        // The byte holds the decomposition level count, and resolutions are one more. For example,
        // byte 5 gives 6 resolutions, and 33 is the largest accepted.
        final var numRes = u8(pos, segEnd) + 1;
        if (numRes > Codestream.MAX_RESOLUTIONS) {
            throw new JpxException("too many decomposition levels: " + (numRes - 1));
        }
        // The code-block exponents are stored with 2 added. For example, byte 4 gives 2^6 = 64
        // samples.
        final var cbw = u8(pos + 1, segEnd) + 2;
        final var cbh = u8(pos + 2, segEnd) + 2;
        // For example, 6 + 6 = 12 is accepted, while 7 + 6 = 13 is rejected even though each
        // exponent is within 10.
        if (cbw > 10 || cbh > 10 || cbw + cbh > 12) {
            throw new JpxException("invalid code-block size 2^" + cbw + " x 2^" + cbh);
        }
        final var style = u8(pos + 3, segEnd);
        if ((style & (Markers.CBLK_HT | Markers.CBLK_HT_MIXED)) != 0) {
            // bits 6-7 of the code-block style mark HT code-blocks (Part 15)
            throw JpxException.unsupported("HTJ2K code-blocks (Part 15)");
        }
        final var transform = u8(pos + 4, segEnd);
        if (transform > 1) {
            throw new JpxException("invalid wavelet transform " + transform);
        }
        tccp.numResolutions = numRes;
        tccp.cblkWidthExp = cbw;
        tccp.cblkHeightExp = cbh;
        tccp.cblkStyle = style;
        tccp.transform = transform;
        var next = pos + 5;
        if ((tccp.csty & Markers.CSTY_PRECINCTS) != 0) {
            if (segEnd - next < numRes) {
                throw new JpxException("precinct sizes missing");
            }
            for (var i = 0; i < numRes; i++) {
                final var v = u8(next++, segEnd);
                // only resolution 0 may have zero precinct exponents
                if (i != 0 && ((v & 0x0F) == 0 || (v >> 4) == 0)) {
                    throw new JpxException("invalid precinct size");
                }
                tccp.precinctWidthExp[i] = v & 0x0F;
                tccp.precinctHeightExp[i] = v >> 4;
            }
        } else {
            // Without explicit sizes, every resolution gets exponent 15 in both directions.
            for (var i = 0; i < numRes; i++) {
                tccp.precinctWidthExp[i] = 15;
                tccp.precinctHeightExp[i] = 15;
            }
        }
        // Returning next lets COD and COC check that nothing follows the parameters.
        return next;
    }

    /**
     * The QCD is parsed into a throwaway ComponentCoding and then copied only to components not
     * marked by a QCC.
     */
    private void readQcd(final Codestream.TileCoding tcp, final int pos, final int segEnd) throws JpxException {
        final var q = new Codestream.ComponentCoding();
        readSQcd(q, pos, segEnd);
        // a component without its own QCC takes the QCD's quantization
        for (var i = 0; i < tcp.components.length; i++) {
            if (!qccSet[i]) {
                tcp.components[i].copyQuantizationFrom(q);
            }
        }
    }

    /**
     * After the component index, the rest of the segment is the quantization body, so readSQcd's
     * size checks cover it.
     */
    private void readQcc(final Codestream.TileCoding tcp, final int pos, final int segEnd) throws JpxException {
        final var room = componentRoom();
        if (segEnd - pos < room) {
            throw new JpxException("QCC marker too short");
        }
        final var c = componentIndex(pos, segEnd);
        readSQcd(tcp.components[c], pos + room, segEnd);
        qccSet[c] = true;
    }

    /** SQcd/SQcc: the quantization parameters shared by QCD and QCC */
    private void readSQcd(final Codestream.ComponentCoding tccp, final int pos, final int segEnd) throws JpxException {
        if (segEnd - pos < 1) {
            throw new JpxException("SQcd/SQcc too short");
        }
        final var sq = u8(pos, segEnd);
        // The low 5 bits give the style and the top 3 bits the guard bits. For example, 0x42 gives
        // style 2 with 2 guard bits.
        final var style = sq & 0x1F;
        if (style > Markers.QNT_SCALAR_EXPOUNDED) {
            throw new JpxException("unknown quantization style " + style);
        }
        tccp.quantStyle = style;
        tccp.guardBits = sq >> 5;
        var remaining = segEnd - pos - 1;
        var next = pos + 1;
        // the number of step sizes listed; only the first 97 are kept
        final int nSteps;
        // Style 1 has one 2-byte entry, style 0 uses one byte per sub-band, and style 2 uses two
        // bytes per sub-band.
        if (style == Markers.QNT_SCALAR_DERIVED) {
            nSteps = 1;
        } else if (style == Markers.QNT_NONE) {
            nSteps = remaining;
        } else {
            nSteps = remaining / 2;
        }
        if (style == Markers.QNT_NONE) {
            if (remaining != nSteps) {
                throw new JpxException("SQcd size mismatch");
            }
            for (var b = 0; b < nSteps; b++) {
                // Style 0 carries only an exponent in the top 5 bits, so the mantissa is zero.
                final var v = u8(next++, segEnd);
                if (b < Codestream.MAX_BANDS) {
                    tccp.stepExponent[b] = v >> 3;
                    tccp.stepMantissa[b] = 0;
                }
            }
        } else {
            // An odd body under style 2, or a style 1 body other than 2 bytes, fails here.
            if (remaining != 2 * nSteps) {
                throw new JpxException("SQcd size mismatch");
            }
            for (var b = 0; b < nSteps; b++) {
                // The top 5 bits are the exponent and the low 11 bits the mantissa. For example,
                // 0x4800 gives exponent 9 and mantissa 0.
                final var v = u16(next, segEnd);
                next += 2;
                if (b < Codestream.MAX_BANDS) {
                    tccp.stepExponent[b] = v >> 11;
                    tccp.stepMantissa[b] = v & 0x7FF;
                }
            }
        }
        if (nSteps > Codestream.MAX_BANDS) {
            warn("quantization lists " + nSteps + " sub-bands; the rest are ignored");
        }
        if (style == Markers.QNT_SCALAR_DERIVED) {
            // scalar derived: the other sub-bands' steps follow from the first one
            for (var b = 1; b < Codestream.MAX_BANDS; b++) {
                tccp.stepExponent[b] = Math.max(tccp.stepExponent[0] - (b - 1) / 3, 0);
                tccp.stepMantissa[b] = tccp.stepMantissa[0];
            }
        }
    }

    private void readPoc(final Codestream.TileCoding tcp, final int pos, final int segEnd) throws JpxException {
        final var room = componentRoom();
        // For example, one entry takes 7 bytes with 1-byte component indices and 9 bytes with
        // 2-byte indices.
        final var chunk = 5 + 2 * room; // RS(1), CS, LYE(2), RE(1), CE and P(1); CS and CE take the component room
        final var size = segEnd - pos;
        if (size == 0 || size % chunk != 0) {
            throw new JpxException("bad POC marker size");
        }
        final var n = size / chunk;
        // The count includes entries from earlier POC segments in the same scope, because pocs is
        // appended to.
        if (tcp.pocs.size() + n >= Codestream.MAX_POCS) {
            throw new JpxException("too many POC entries");
        }
        for (var i = 0; i < n; i++) {
            final var q = pos + i * chunk;
            final var rs = u8(q, segEnd);
            final var csx = room == 1 ? u8(q + 1, segEnd) : u16(q + 1, segEnd);
            final var le = u16(q + 1 + room, segEnd);
            final var re = u8(q + 3 + room, segEnd);
            final var ce = room == 1 ? u8(q + 4 + room, segEnd) : u16(q + 4 + room, segEnd);
            final var pr = u8(q + 4 + 2 * room, segEnd);
            if (pr > Markers.CPRL) {
                throw new JpxException("POC: unknown progression order " + pr);
            }
            // The layer end is clamped to the current numLayers. A CE of 0 becomes 256 or 16384 by
            // index width, and the result is then clamped to the component count.
            tcp.pocs.add(new Codestream.Poc(rs, csx, Math.min(le, tcp.numLayers), re,
                    Math.min(ce == 0 ? (room == 1 ? 256 : 16384) : ce, cs.components.length), pr));
        }
    }

    private void readRgn(final Codestream.TileCoding tcp, final int pos, final int segEnd) throws JpxException {
        // Crgn Srgn SPrgn: only the implicit-ROI style (the max-shift method) is valid
        final var room = componentRoom();
        // For example, with 1-byte component indices the body must be exactly 3 bytes: Crgn, Srgn
        // and the shift.
        if (segEnd - pos != 2 + room) {
            throw new JpxException("bad RGN marker size");
        }
        final var c = componentIndex(pos, segEnd);
        final var style = u8(pos + room, segEnd);
        if (style != 0) {
            throw new JpxException("RGN: unknown ROI style " + style);
        }
        // The shift byte is stored as read, with no range check.
        tcp.components[c].roiShift = u8(pos + room + 1, segEnd);
    }

    private void readCom(final int pos, final int segEnd) throws JpxException {
        // Rcom(2): only Latin text comments (1) are kept
        if (segEnd - pos < 2) {
            // A COM too short to hold Rcom is ignored instead of rejected.
            return;
        }
        final var rcom = u16(pos, segEnd);
        // Comments with any other Rcom value are not kept.
        if (rcom == 1) {
            cs.comments.add(new String(data, pos + 2, segEnd - pos - 2, StandardCharsets.ISO_8859_1));
        }
    }

    private void readCap(final int pos, final int segEnd) throws JpxException {
        // Pcap bit 17 announces Part 15 (HTJ2K), which this decoder can't read
        final var pcap = u32(pos, segEnd);
        // The low 32 bits are kept as an int, so a value with bit 31 set becomes negative.
        cs.capabilities = (int) pcap;
        if ((pcap & (1L << 17)) != 0) {
            throw JpxException.unsupported("HTJ2K (Part 15) codestream");
        }
    }

    private void readPpm(final int pos, final int segEnd) throws JpxException {
        // Zppm(1) then Nppm-prefixed packet-header chunks
        if (segEnd - pos < 2) {
            throw new JpxException("PPM marker too short");
        }
        final var index = u8(pos, segEnd);
        // A repeated Zppm fails. Because the map is a TreeMap, splitPpm joins segments in Zppm
        // order, whatever their order in the file.
        if (ppm.containsKey(index)) {
            throw new JpxException("PPM Zppm " + index + " repeated");
        }
        // The copy leaves out the Zppm byte, so each stored array holds only the Nppm-prefixed
        // data.
        final var bytes = new byte[segEnd - pos - 1];
        System.arraycopy(data, pos + 1, bytes, 0, bytes.length);
        ppm.put(index, bytes);
    }

    /**
     * Splits the gathered PPM data into the codestream's tile-parts' packet-header chunks, in codestream order.
     *
     * @return the chunks in tile-part order; null when no PPM was present
     */
    private List<byte[]> splitPpm() throws JpxException {
        if (ppm.isEmpty()) {
            return null;
        }
        // the Nppm-prefixed chunks run on across the segments, so the segments are joined first
        var total = 0;
        for (final var b : ppm.values()) {
            total += b.length;
        }
        final var all = new byte[total];
        var offset = 0;
        for (final var b : ppm.values()) {
            System.arraycopy(b, 0, all, offset, b.length);
            offset += b.length;
        }
        final List<byte[]> chunks = new ArrayList<>();
        var o = 0;
        // For example, the joined bytes 00 00 00 02 A B 00 00 00 00 give the chunks [A B] and [],
        // so an Nppm of zero yields an empty chunk.
        while (o < all.length) {
            if (all.length - o < 4) {
                throw new JpxException("PPM: not enough bytes to read Nppm");
            }
            final var nppm = (long) (all[o] & 0xFF) << 24 | (all[o + 1] & 0xFF) << 16 | (all[o + 2] & 0xFF) << 8
                    | (all[o + 3] & 0xFF);
            o += 4;
            // The comparison is done in long, so an Nppm near 2^32 cannot wrap into a small int
            // before the check.
            if (nppm > all.length - o) {
                throw new JpxException("PPM: corrupted Nppm");
            }
            final var chunk = new byte[(int) nppm];
            System.arraycopy(all, o, chunk, 0, chunk.length);
            chunks.add(chunk);
            o += chunk.length;
        }
        return chunks;
    }

    private void readPpt(final Codestream.Tile tile, final int pos, final int segEnd) throws JpxException {
        // ppm is filled only in the main header, which is fully read before any tile-part, so this
        // check sees every PPM.
        if (!ppm.isEmpty()) {
            throw new JpxException("PPT and PPM in the same codestream");
        }
        if (segEnd - pos < 2) {
            throw new JpxException("PPT marker too short");
        }
        final var index = u8(pos, segEnd);
        // The list is padded with nulls up to the index, so Zppt values may arrive out of order.
        // Any gaps stay null.
        while (tile.ppt.size() <= index) {
            tile.ppt.add(null);
        }
        if (tile.ppt.get(index) != null) {
            throw new JpxException("PPT Zppt " + index + " repeated in tile " + tile.index);
        }
        final var bytes = new byte[segEnd - pos - 1];
        System.arraycopy(data, pos + 1, bytes, 0, bytes.length);
        tile.ppt.set(index, bytes);
    }

    /** reads tile-parts up to EOC; a missing EOC or anything else in place of SOT only warns */
    private void readTileParts(int pos) throws JpxException {
        while (true) {
            final var code = marker(pos);
            if (code == Markers.EOC) {
                return;
            }
            // A missing EOC or stray data after the last tile-part keeps every tile-part read so
            // far.
            if (code != Markers.SOT) {
                warn(code < 0 ? "codestream ends without EOC"
                        : String.format("expected SOT or EOC at %d, found %04x; the rest is ignored", pos - start,
                                code));
                return;
            }
            pos = readTilePart(pos);
        }
    }

    /** @return the position after the tile-part */
    private int readTilePart(final int sot) throws JpxException {
        final var segEnd = segmentEnd(sot + 2, end);
        // The SOT body is exactly 8 bytes: Isot(2), Psot(4), TPsot(1) and TNsot(1).
        if (segEnd - (sot + 4) != 8) {
            throw new JpxException("bad SOT marker size");
        }
        final var isot = u16(sot + 4, segEnd);
        final var psot = u32(sot + 6, segEnd);
        final var tpsot = u8(sot + 10, segEnd);
        final var tnsot = u8(sot + 11, segEnd);
        if (isot >= cs.tiles.length) {
            throw new JpxException("SOT: tile " + isot + " out of range");
        }
        // A tile's first tile-part clones the main-header defaults, so tile segments never change
        // cs.defaults.
        var tile = cs.tiles[isot];
        if (tile == null) {
            tile = new Codestream.Tile(isot, cs.defaults.clone());
            cs.tiles[isot] = tile;
        }
        // One tile's parts must arrive numbered 0, 1, 2 and so on, though parts of different tiles
        // may interleave.
        if (tpsot != tile.parts.size()) {
            throw new JpxException("tile " + isot + ": tile-part " + tpsot + " where " + tile.parts.size()
                    + " was expected");
        }
        if (tnsot != 0 && tpsot >= tnsot) {
            // a TNsot that under-counts the tile-parts is tolerated
            warn("tile " + isot + ": tile-part " + tpsot + " beyond TNsot " + tnsot + " (encoder under-count; ignored)");
        }
        // Psot counts from SOT's marker to the last byte of the tile-part; zero runs to the end of the codestream
        final int tileDataEnd;
        if (psot == 0) {
            // A trailing EOC is excluded from the tile data, so readTileParts finds it next and
            // returns normally.
            tileDataEnd = marker(end - 2) == Markers.EOC ? end - 2 : end;
        } else if (psot < 14 && psot != 12) {
            throw new JpxException("SOT: invalid Psot " + psot);
        } else if (psot > end - sot) {
            // a Psot past the end of the data is cut back to the data's end
            warn("tile " + isot + " part " + tpsot + ": Psot runs past the end of the data; truncated");
            tileDataEnd = end;
        } else {
            tileDataEnd = (int) (sot + psot);
        }
        // A part that is only its SOT segment has no SOD to look for and records zero bitstream
        // bytes.
        if (psot == 12) {
            // the SOT segment alone: a tile-part with an empty body
            tile.parts.add(new Codestream.TilePart(tpsot, tnsot, tileDataEnd, 0));
            partsInOrder.add(tile.parts.get(tile.parts.size() - 1));
            return tileDataEnd;
        }
        // Resetting only at part 0 lets a tile's later parts still respect COC and QCC segments
        // from its earlier parts.
        if (tpsot == 0) {
            // the tile's first header starts with no COC or QCC seen
            cocSet = new boolean[cs.components.length];
            qccSet = new boolean[cs.components.length];
        }
        var pos = segEnd;
        while (true) {
            final var code = marker(pos);
            // The header may not run past this part's own end, even when later codestream bytes
            // would contain a SOD.
            if (code < 0 || pos + 2 > tileDataEnd) {
                throw new JpxException("tile " + isot + ": no SOD in tile-part " + tpsot);
            }
            if (code == Markers.SOD) {
                pos += 2;
                break;
            }
            if (code < 0xFF00) {
                throw new JpxException(
                        String.format("tile %d: expected a marker at %d, found %04x", isot, pos - start, code));
            }
            if (Markers.hasNoSegment(code)) {
                pos += 2;
                continue;
            }
            final var body = pos + 4;
            // Segments here are bounded by the tile-part's end instead of the codestream's end.
            final var bodyEnd = segmentEnd(pos + 2, tileDataEnd);
            final var tcp = tile.coding;
            switch (code) {
            case Markers.COD -> readCod(tcp, body, bodyEnd);
            case Markers.COC -> readCoc(tcp, body, bodyEnd);
            case Markers.QCD -> readQcd(tcp, body, bodyEnd);
            case Markers.QCC -> readQcc(tcp, body, bodyEnd);
            case Markers.RGN -> readRgn(tcp, body, bodyEnd);
            case Markers.POC -> {
                // Later POCs in the same tile append to the first one instead of clearing again.
                if (!tile.tilePocRead) {
                    // the tile's first POC replaces the main header's progression order changes
                    tcp.pocs.clear();
                }
                readPoc(tcp, body, bodyEnd);
                tile.tilePocRead = true;
            }
            case Markers.PPT -> readPpt(tile, body, bodyEnd);
            case Markers.PLT -> {
                /* PLT: packet length info not used for decoding */
            }
            case Markers.COM -> readCom(body, bodyEnd);
            // Part 2 multiple component transform markers: MCT, MCC, MCO
            case Markers.MCT, Markers.MCC, Markers.MCO ->
                throw JpxException
                        .unsupported(String.format("Part 2 multiple component transform (marker %04x)", code));
            // main-header-only markers, and SOT and EOC
            case Markers.CAP, Markers.SIZ, Markers.TLM, Markers.PLM, Markers.CPF, Markers.PPM, Markers.CRG, Markers.CBD,
                    Markers.SOT, Markers.EOC ->
                throw new JpxException(String.format("tile %d: marker %04x not allowed in a tile-part header", isot,
                        code));
            default -> {
                pos = skipUnknown(pos, tileDataEnd);
                continue;
            }
            }
            pos = bodyEnd;
        }
        // SOD, then the bit-stream up to the tile-part's end
        tile.parts.add(new Codestream.TilePart(tpsot, tnsot, pos, tileDataEnd - pos));
        partsInOrder.add(tile.parts.get(tile.parts.size() - 1));
        // The caller expects the next SOT or EOC exactly at this position.
        return tileDataEnd;
    }

}
