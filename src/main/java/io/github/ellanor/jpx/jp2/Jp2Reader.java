/*
 * Parses the box structure of a JP2 file held in a byte array into a Jp2Header, recording where
 * the codestream lies without decoding it. read checks the range, walks the top-level boxes in
 * readHeader, and then insists that a header box and an image header box were found. A bit-set
 * state enforces box order: signature first, file type second, then the header box, which must
 * come before the codestream box. readHeader stops at the codestream box. Header sub-boxes go
 * through readImageBox to per-box readers that fill h, add non-fatal problems to its warnings
 * list, and throw JpxException for fatal ones.
 */
package io.github.ellanor.jpx.jp2;

import io.github.ellanor.jpx.JpxException;

public final class Jp2Reader {

    /**
     * Flags ORed into state as each required top-level box is parsed; readJp and readFtyp compare
     * state for equality, so order is enforced as well as presence.
     */
    private static final int STATE_SIGNATURE = 0x0001;
    private static final int STATE_FILE_TYPE = 0x0002;
    private static final int STATE_HEADER = 0x0004;

    private final byte[] data;
    /**
     * Exclusive limit offset + length; every bounds check compares against this rather than
     * data.length.
     */
    private final int end;
    /**
     * Accumulates everything parsed and is the object read returns.
     */
    private final Jp2Header h = new Jp2Header();
    private int state;

    private Jp2Reader(byte[] data, int end) {
        this.data = data;
        this.end = end;
    }

    /**
     * Checks only the 12-byte signature box: a length field of 12, its type, and the fixed magic
     * value.
     */
    public static boolean isJp2(byte[] data, int offset, int length) {
        return length >= 12
                && u32(data, offset) == 0x0000000cL
                && u32(data, offset + 4) == Jp2Header.JP
                && u32(data, offset + 8) == 0x0d0a870aL;
    }

    /**
     * Throws IllegalArgumentException for a range outside the array, e.g. offset 10 and length 100
     * on a 50-byte array gives 110 > 50.
     */
    public static Jp2Header read(byte[] data, int offset, int length) throws JpxException {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException("file " + offset + "+" + length + " outside " + data.length);
        }
        Jp2Reader r = new Jp2Reader(data, offset + length);
        r.readHeader(offset);
        if (!r.h.hasJp2h) throw new JpxException("JP2H box missing. Required.");
        if (!r.h.hasIhdr) throw new JpxException("IHDR box missing. Required.");
        return r.h;
    }

    /**
     * Returns a long so values up to 0xFFFFFFFF stay positive; only the top byte needs the long
     * cast, since the other shifted bytes fit in 24 bits.
     */
    static long u32(byte[] b, int p) {
        return ((long) (b[p] & 0xff) << 24)
                | ((b[p + 1] & 0xff) << 16)
                | ((b[p + 2] & 0xff) << 8)
                | (b[p + 3] & 0xff);
    }

    static int u16(byte[] b, int p) {
        return ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
    }

    /**
     * Turns a four-byte box type into four characters, most significant byte first, for error and
     * warning text.
     */
    static String name(long type) {
        StringBuilder sb = new StringBuilder(4);
        for (int s = 24; s >= 0; s -= 8) sb.append((char) ((type >> s) & 0xff));
        return sb.toString();
    }

    private void warn(String w) {
        h.warnings.add(w);
    }

    private void readHeader(int p) throws JpxException {
        // Stops quietly when fewer than 8 bytes remain, so trailing garbage shorter than a box
        // header is ignored.
        while (end - p >= 8) {
            long length = u32(data, p);
            int type = (int) u32(data, p + 4);
            int headerSize = 8;
            if (length == 0) {
                // A zero length means the box runs to the end, e.g. p=100 and end=500 give length
                // 400.
                length = end - p;
            } else if (length == 1) {
                if (end - p < 16) return;
                headerSize = 16;
                // An extended length whose high 32 bits are nonzero ends the scan without error;
                // read then reports any missing required box.
                if (u32(data, p + 8) != 0) return;
                length = u32(data, p + 12);
            }
            // The codestream box ends parsing. Its data always counts as running to end, whatever
            // its length field says. codestreamBoxLength is -1 when the short length field was
            // zero. Example: p=200, headerSize 8, end=1000 gives offset 208 and length 792.
            if (type == Jp2Header.JP2C) {
                if ((state & STATE_HEADER) == 0) throw new JpxException("bad placed jpeg codestream");
                h.codestreamOffset = p + headerSize;
                h.codestreamLength = end - h.codestreamOffset;
                h.codestreamBoxLength = u32(data, p) == 0 ? -1 : (length - headerSize);
                return;
            }
            // Reachable only through an extended length of zero, since a short zero length was
            // replaced above.
            if (length == 0) throw new JpxException("Cannot handle box of undefined sizes");
            if (length < headerSize) throw new JpxException("invalid box size " + length + " (" + name(type) + ")");
            long size = length - headerSize;
            boolean top = type == Jp2Header.JP || type == Jp2Header.FTYP || type == Jp2Header.JP2H;
            boolean image = isImageBox(type);
            p += headerSize;
            // Unknown boxes are skipped, but only once the signature and file type boxes have been
            // seen.
            if (!top && !image) {
                // No specific handling
                if ((state & STATE_SIGNATURE) == 0)
                    throw new JpxException("Malformed JP2 file format: first box must be JPEG 2000 signature box");
                if ((state & STATE_FILE_TYPE) == 0)
                    throw new JpxException("Malformed JP2 file format: second box must be file type box");
                // The comparison is done in long before the int cast, so a huge size cannot wrap
                // into a small skip.
                if (size > end - p) throw new JpxException("Problem with skipping JPEG2000 box, stream error");
                p += (int) size;
                continue;
            }
            // An image sub-box at top level is skipped before the header box. After it, the box is
            // parsed as if inside the header, so a second pclr, cmap or cdef throws.
            if (!top) {
                warn("Found a misplaced '" + name(type) + "' box outside jp2h box");
                if ((state & STATE_HEADER) == 0) {
                    warn("JPEG2000 Header box not read yet, '" + name(type) + "' box will be ignored");
                    if (size > end - p) throw new JpxException("Problem with skipping JPEG2000 box, stream error");
                    p += (int) size;
                    continue;
                }
            }
            if (size > end - p) {
                throw new JpxException("Invalid box size " + length + " for box '" + name(type) + "'. Need " + size + " bytes, " + (end - p) + " bytes remaining");
            }

            // The check above guarantees size fits in the remaining bytes, so the cast cannot
            // overflow.
            int n = (int) size;
            if (type == Jp2Header.JP) readJp(p, n);
            else if (type == Jp2Header.FTYP) readFtyp(p, n);
            else if (type == Jp2Header.JP2H) readJp2h(p, n);
            else readImageBox(type, p, n);
            p += n;
        }
    }

    private static boolean isImageBox(int type) {
        return type == Jp2Header.IHDR
                || type == Jp2Header.BPCC
                || type == Jp2Header.COLR
                || type == Jp2Header.PCLR
                || type == Jp2Header.CDEF
                || type == Jp2Header.CMAP;
    }

    /**
     * Callers only pass types accepted by isImageBox, so the default branch is not reached from
     * this class.
     */
    private void readImageBox(int type, int p, int n) throws JpxException {
        switch (type) {
            case Jp2Header.IHDR -> readIhdr(p, n);
            case Jp2Header.BPCC -> readBpcc(p, n);
            case Jp2Header.COLR -> readColr(p, n);
            case Jp2Header.PCLR -> readPclr(p, n);
            case Jp2Header.CMAP -> readCmap(p, n);
            case Jp2Header.CDEF -> readCdef(p, n);
            default -> throw new IllegalStateException();
        }
    }

    private void readJp(int p, int n) throws JpxException {
        // state is nonzero once any required box was read, so a second signature box is rejected.
        // The payload must be exactly the 4-byte magic.
        if (state != 0) throw new JpxException("The signature box must be the first box in the file.");
        if (n != 4) throw new JpxException("Error with JP signature Box size");
        if (u32(data, p) != 0x0d0a870aL)
            throw new JpxException("Error with JP Signature : bad magic number");
        state |= STATE_SIGNATURE;
    }

    private void readFtyp(int p, int n) throws JpxException {
        // Exact equality means ftyp must directly follow the signature and cannot appear twice.
        // The compatibility list must be a whole number of 4-byte entries, e.g. n=20 gives brand,
        // minor version and 3 entries.
        if (state != STATE_SIGNATURE) throw new JpxException("The ftyp box must be the second box in the file.");
        if (n < 8) throw new JpxException("Error with FTYP signature Box size");
        h.brand = u32(data, p);
        h.minorVersion = u32(data, p + 4);
        int remaining = n - 8;
        if ((remaining & 3) != 0) throw new JpxException("Error with FTYP signature Box size");
        h.compatibility = new long[remaining >> 2];
        for (int i = 0; i < h.compatibility.length; i++)
            h.compatibility[i] = u32(data, p + 8 + 4 * i);
        state |= STATE_FILE_TYPE;
    }

    private void readJp2h(int p, int n) throws JpxException {
        // Only the file type bit is tested, so a repeated jp2h box is parsed again.
        if ((state & STATE_FILE_TYPE) != STATE_FILE_TYPE)
            throw new JpxException("The  box must be the first box in the file.");

        boolean hasIhdr = false;

        long length;
        // Each pass subtracts one sub-box length. The length is checked against n first, so n
        // reaches exactly 0 at the end. Unlike the top level, a zero length is an error here.
        for (; n > 0; n -= (int) length) {
            if (n < 8) throw new JpxException("Stream error while reading JP2 Header box");

            length = u32(data, p);
            int type = (int) u32(data, p + 4);
            int headerSize = 8;
            if (length == 1) {
                if (n < 16) throw new JpxException("Stream error while reading JP2 Header box");

                if (u32(data, p + 8) != 0) throw new JpxException("Stream error while reading JP2 Header box");
                headerSize = 16;
                length = u32(data, p + 12);
                if (length == 0) throw new JpxException("Stream error while reading JP2 Header box");
            } else if (length == 0) {
                throw new JpxException("Stream error while reading JP2 Header box");
            }
            if (length < headerSize) throw new JpxException("Stream error while reading JP2 Header box");
            if (length > n)
                throw new JpxException("Stream error while reading JP2 Header box: box length is inconsistent.");
            // Sub-box types that are neither image boxes nor res are skipped silently.
            int size = (int) length - headerSize;
            if (isImageBox(type)) {
                readImageBox(type, p + headerSize, size);
            } else if (type == Jp2Header.RES) {
                readRes(p + headerSize, size);
            }

            // Set even when readIhdr ignored a duplicate; each jp2h box must contain its own ihdr.
            if (type == Jp2Header.IHDR)
                hasIhdr = true;
            p += (int) length;
        }

        if (!hasIhdr)
            throw new JpxException("Stream error while reading JP2 Header box: no 'ihdr' box.");

        // Setting STATE_HEADER lets a following codestream box and later top-level image boxes be
        // processed.
        state |= STATE_HEADER;
        h.hasJp2h = true;
    }

    private void readIhdr(int p, int n) throws JpxException {
        // The first ihdr wins. The 14-byte payload holds height, then width, then a u16 component
        // count and four single bytes.
        if (h.hasIhdr) {
            warn("Ignoring ihdr box. First ihdr box already read");
            return;
        }
        if (n != 14) throw new JpxException("Bad image header box (bad size)");
        h.height = u32(data, p);
        h.width = u32(data, p + 4);
        h.components = u16(data, p + 8);
        if (h.height < 1 || h.width < 1 || h.components < 1)
            throw new JpxException("Wrong values for: w(" + h.width + ") h(" + h.height + ") numcomps(" + h.components + ") (ihdr)");
        // Allows at most 16384 components.
        if (h.components - 1 >= 16384) throw new JpxException("Invalid number of components (ihdr)");
        h.bitsPerComponent = data[p + 10] & 0xff;
        h.compressionType = data[p + 11] & 0xff;
        // Any compression type other than 7 is only warned about, not rejected.
        if (h.compressionType != 7) {
            warn("JP2 IHDR box: compression type indicate that the file is not a conforming JP2 file (" + h.compressionType + ")");
        }
        h.unknownColourspace = data[p + 12] & 0xff;
        h.intellectualProperty = data[p + 13] & 0xff;
        h.hasIhdr = true;
    }

    private void readBpcc(int p, int n) throws JpxException {
        // A bpc byte of 255 in ihdr means per-component depths follow. n must equal the component
        // count from ihdr, with one byte per component, so ihdr has to be read first.
        if (h.bitsPerComponent != 255) {
            warn("A BPCC header box is available although BPC given by the IHDR box (" + h.bitsPerComponent + ") indicate components bit depth is constant");
        }
        if (n != h.components) throw new JpxException("Bad BPCC header box (bad size)");
        h.bitsPerComponents = new int[n];
        for (int i = 0; i < n; i++) h.bitsPerComponents[i] = data[p + i] & 0xff;
    }

    private void readColr(int p, int n) throws JpxException {
        if (n < 3) throw new JpxException("Bad COLR header box (bad size)");
        // A negative chosenColour means no specification has been chosen yet. The first usable
        // colr box becomes the chosen one. Problems in it are fatal, while later boxes with the
        // same problems are only warned about and skipped.
        boolean chosen = h.chosenColour < 0;
        int meth = data[p] & 0xff;
        int precedence = data[p + 1] & 0xff;
        int approx = data[p + 2] & 0xff;
        if (meth == 1) {
            if (n < 7) {
                if (chosen) throw new JpxException("Bad COLR header box (bad size: " + n + ")");
                warn("ignored colr box: bad size " + n);
                return;
            }
            // The enumerated colour space is the 4 bytes after method, precedence and
            // approximation.
            int enumcs = (int) u32(data, p + 3);
            if (n > 7 && enumcs != 14 && chosen) warn("Bad COLR header box (bad size: " + n + ")");
            long[] cielab = null;
            // CIELab parameters go into 9 longs: the enum, a marker, range/offset pairs for L, a
            // and b at indices 2-7, and an illuminant. Fixed defaults apply unless the full
            // 35-byte payload (7 + 7×4) is present, in which case the marker becomes 0.
            if (enumcs == 14/*CIELab*/) {
                long rl = 0, ol = 0x0, ra = 0, oa = 0, rb = 0, ob = 0, il = 0x443530;
                cielab = new long[9];
                cielab[0] = 14;//enum csi
                cielab[1] = 0x44454600;//default values
                if (n == 35) {
                    rl = u32(data, p + 7);
                    ol = u32(data, p + 11);
                    ra = u32(data, p + 15);
                    oa = u32(data, p + 19);
                    rb = u32(data, p + 23);
                    ob = u32(data, p + 27);
                    il = u32(data, p + 31);
                    cielab[1] = 0L;
                } else if (n != 7) warn("Bad COLR header box (CIELab, bad size: " + n + ")");
                cielab[2] = rl;
                cielab[4] = ra;
                cielab[6] = rb;
                cielab[3] = ol;
                cielab[5] = oa;
                cielab[7] = ob;
                cielab[8] = il;
            }
            add(new Jp2Header.Colour(meth, precedence, approx, enumcs, null, cielab), chosen);
        } else if (meth == 2) {
            if (n == 3) {
                if (chosen) throw new JpxException("Empty ICC profile in COLR box");
                warn("ignored colr box: empty ICC profile");
                return;
            }
            // The ICC profile is copied out, so the header does not depend on later changes to
            // data.
            byte[] icc = new byte[n - 3];
            System.arraycopy(data, p + 3, icc, 0, icc.length);
            add(new Jp2Header.Colour(meth, precedence, approx, -1, icc, null), chosen);
        } else {
            // Methods other than 1 and 2 are kept in colours but never chosen. A warning is given
            // only for values above 2 while nothing is chosen yet.
            if (meth > 2 && chosen) {
                warn("COLR BOX meth value is not a regular value (" + meth + "), so we will ignore the entire Colour Specification box.");
            }
            h.colours.add(new Jp2Header.Colour(meth, precedence, approx, -1, null, null));
        }
    }

    private void add(Jp2Header.Colour c, boolean chosen) {
        // The index is taken before adding, so it equals the position c will occupy.
        if (chosen) h.chosenColour = h.colours.size();
        h.colours.add(c);
    }

    // ── Palette ─────────────────────────────────────────────────────────────

    private void readPclr(int p, int n) throws JpxException {
        // Entries must be 1 to 1024 and columns 1 to 255. Each column byte holds size minus one in
        // its low 7 bits and a signed flag in its top bit.
        if (h.palette != null) throw new JpxException("Only one PCLR box is allowed.");
        if (n < 3) throw new JpxException("Bad PCLR box (bad size)");

        final int start = p;

        // number of palette entries
        int entries = u16(data, p);
        p += 2;
        // number of columns / channels
        if (entries == 0 || entries > 1024) throw new JpxException("Invalid PCLR box. Reports " + entries + " entries");
        int columns = data[p++] & 0xff;
        if (columns == 0) throw new JpxException("Invalid PCLR box. Reports 0 palette columns");
        // Ensures the per-column size bytes fit before they are read.
        if (n < 3 + columns) throw new JpxException("Bad PCLR box (bad size)");
        int[] sizes = new int[columns];
        boolean[] signed = new boolean[columns];
        for (int i = 0; i < columns; i++) {
            int b = data[p++] & 0xff;
            sizes[i] = (b & 0x7f) + 1;
            signed[i] = (b & 0x80) != 0;
        }
        // Values are stored row-major, entry by entry, with columns values per entry.
        int[] values = new int[entries * columns];
        int k = 0;
        for (int j = 0; j < entries; j++) {
            for (int i = 0; i < columns; i++) {
                // how many bytes needed for entry
                int bytes = Math.min((sizes[i] + 7) >> 3, 4); // max 4 bytes
                // p - start counts bytes already consumed, so the check runs before each value is
                // read.
                if (n < p - start + bytes) throw new JpxException("Bad PCLR box (bad size)");
                // value in the bytes
                int v = 0;
                // Bytes are assembled big-endian and unsigned; the signed flag is stored but not
                // applied here.
                for (int b = 0; b < bytes; b++) v = (v << 8) | (data[p++] & 0xff);
                values[k++] = v;
            }
        }
        h.palette = new Jp2Header.Palette(entries, columns, sizes, signed, values);
    }

    private void readCmap(int p, int n) throws JpxException {
        // Needs a palette already parsed, because the entry count is its column count. Each entry
        // is 4 bytes, a u16 and two bytes, and extra trailing bytes are ignored.
        if (h.palette == null) throw new JpxException("Need to read a PCLR box before the CMAP box.");
        if (h.componentMapping != null) throw new JpxException("Only one CMAP box is allowed.");

        int channels = h.palette.columns;

        if (n < 4 * channels) throw new JpxException("Insufficient data for CMAP box.");

        Jp2Header.ComponentMapping[] cmap = new Jp2Header.ComponentMapping[channels];
        for (int i = 0; i < channels; i++, p += 4) {
            cmap[i] = new Jp2Header.ComponentMapping(
                    u16(data, p),
                    data[p + 2] & 0xff,
                    data[p + 3] & 0xff);
        }
        h.componentMapping = cmap;
    }

    private void readCdef(int p, int n) throws JpxException {
        if (h.channelDefinitions != null) throw new JpxException("Only one CDEF box is allowed.");
        if (n < 2) throw new JpxException("Insufficient data for CDEF box.");
        int count = u16(data, p);
        p += 2;
        if (count == 0) throw new JpxException("Number of channel description is equal to zero in CDEF box.");
        // Each definition is three u16 fields (6 bytes), e.g. count 3 needs at least 20 bytes.
        if (n < 2 + count * 6) throw new JpxException("Insufficient data for CDEF box.");
        Jp2Header.ChannelDefinition[] cdef = new Jp2Header.ChannelDefinition[count];
        for (int i = 0; i < count; i++, p += 6) {
            cdef[i] = new Jp2Header.ChannelDefinition(
                    u16(data, p),
                    u16(data, p + 2),
                    u16(data, p + 4));
        }
        h.channelDefinitions = cdef;
    }

    private void readRes(int p, int n) {
        // Local end limits the scan to the res payload and hides the field of the same name.
        int end = p + n;
        long length;
        while (end - p >= 8) {
            length = u32(data, p);
            int type = (int) u32(data, p + 4);
            // A malformed sub-box ends the scan with a warning; readRes never throws.
            if (length < 8 || length > end - p) {
                warn("malformed res box");
                return;
            }
            // A resc or resd box must be exactly 18 bytes: an 8-byte header plus four u16 values
            // and two signed bytes, which are not masked. A later box of the same type overwrites
            // an earlier one.
            if ((type == Jp2Header.RESC || type == Jp2Header.RESD) && length == 18) {
                int q = p + 8;
                Jp2Header.Resolution r = new Jp2Header.Resolution(
                        u16(data, q),
                        u16(data, q + 2),
                        u16(data, q + 4),
                        u16(data, q + 6),
                        data[q + 8],
                        data[q + 9]);
                if (type == Jp2Header.RESC) {
                    h.captureResolution = r;
                } else {
                    h.displayResolution = r;
                }
            } else if (type == Jp2Header.RESC || type == Jp2Header.RESD) {
                warn("malformed " + name(type) + " box");
            }
            p += (int) length;
        }
    }
}
