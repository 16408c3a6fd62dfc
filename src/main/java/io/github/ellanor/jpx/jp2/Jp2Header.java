/*
 * Holds the values read from a JP2 file's boxes as plain fields and small records, for the decoder
 * and Jp2Channels to read after parsing. Box types are kept as ints packing four characters, and
 * boxName turns such an int back into text for messages. Colour descriptions build up in colours
 * in file order, and chosenColour selects one of them; colour(), enumeratedColourSpace() and
 * iccProfile() all read through that selection. Non-fatal warnings collect in a package-private
 * list and are exposed read-only.
 */
package io.github.ellanor.jpx.jp2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Header information read from the boxes of a JP2 file: {@code ftyp}, the {@code jp2h} super-box
 * ({@code ihdr}, {@code bpcc}, {@code colr}, {@code pclr}, {@code cmap}, {@code cdef}, resolution boxes)
 * and the location of the {@code jp2c} contiguous codestream.
 */
public final class Jp2Header {

    /**
     * Each constant packs four ASCII characters with the first one in the high byte, the layout
     * that boxName unpacks.
     */
    public static final int JP = 0x6A502020;        // 'jP  '
    public static final int FTYP = 0x66747970;      // 'ftyp'
    public static final int JP2H = 0x6A703268;      // 'jp2h'
    public static final int IHDR = 0x69686472;      // 'ihdr'
    public static final int COLR = 0x636F6C72;      // 'colr'
    public static final int JP2C = 0x6A703263;      // 'jp2c'
    public static final int PCLR = 0x70636C72;      // 'pclr'
    public static final int CMAP = 0x636D6170;      // 'cmap'
    public static final int CDEF = 0x63646566;      // 'cdef'
    public static final int BPCC = 0x62706363;      // 'bpcc'
    public static final int RES = 0x72657320;       // 'res '
    public static final int RESC = 0x72657363;      // 'resc'
    public static final int RESD = 0x72657364;      // 'resd'

    /** Channel types: colour / opacity / premultiplied opacity. */
    public static final int CHANNEL_COLOUR = 0;
    /**
     * These values 0 and 1 also act as cmap mapping types: Jp2Channels checks CHANNEL_COLOUR for a
     * direct mapping and CHANNEL_OPACITY for a palette mapping.
     */
    public static final int CHANNEL_OPACITY = 1;
    public static final int CHANNEL_PREMULTIPLIED_OPACITY = 2;
    /** Value meaning "unspecified" for a channel type or association. */
    public static final int CHANNEL_UNSPECIFIED = 65535;

    /** A {@code colr} box: colourspace method/precedence/approximation and the ICC profile or EnumCS. */
    public static final class Colour {
        public final int method;                 // 1 = enumerated, 2 = restricted ICC
        /**
         * precedence and approximation are stored as read; nothing in this class interprets them.
         */
        public final int precedence;
        public final int approximation;
        public final int enumeratedColourSpace;  // valid when method == 1
        /**
         * Returned unchanged by iccProfile() when this description is the chosen one.
         */
        public final byte[] iccProfile;
        /** CIELab parameters {@code {Lmin,Rl,Lmax,Ra,Tl,Ta,Tb,Ba,Bb,Rb}}, if present. */
        public final long[] cielab;

        /**
         * Package-private, so only code in this package can build descriptions.
         */
        Colour(int method, int precedence, int approximation, int enumeratedColourSpace,
               byte[] iccProfile, long[] cielab) {
            this.method = method;
            this.precedence = precedence;
            this.approximation = approximation;
            this.enumeratedColourSpace = enumeratedColourSpace;
            this.iccProfile = iccProfile;
            this.cielab = cielab;
        }
    }

    /** A {@code cmap} entry: which codestream component feeds which palette column. */
    public static final class ComponentMapping {
        /** Source (codestream) component index. */
        public final int component;
        /** 0 for a direct channel, 1 for a palette channel. */
        public final int mappingType;
        /** The palette column this channel reads. */
        public final int paletteColumn;

        ComponentMapping(int component, int mappingType, int paletteColumn) {
            this.component = component;
            this.mappingType = mappingType;
            this.paletteColumn = paletteColumn;
        }
    }

    /** A {@code pclr} box: a palette of {@link #entries} rows by {@link #columns} channels. */
    public static final class Palette {
        /**
         * Number of palette rows; Jp2Channels clamps sample indices to entries - 1.
         */
        public final int entries;
        /**
         * Both the width of each row in values and the number of output channels after expansion.
         */
        public final int columns;
        /** Bit depth per column. */
        public final int[] sizes;
        /** Whether each column is signed. */
        public final boolean[] signed;
        /** Row-major palette entries ({@code entries * columns}). */
        public final int[] values;

        Palette(int entries, int columns, int[] sizes, boolean[] signed, int[] values) {
            this.entries = entries;
            this.columns = columns;
            this.sizes = sizes;
            this.signed = signed;
            this.values = values;
        }
    }

    /** A {@code cdef} entry: the channel index, its type and its colour association. */
    public static final class ChannelDefinition {
        public final int channel;       // 0-based channel index
        public final int type;          // CHANNEL_COLOUR / CHANNEL_OPACITY / CHANNEL_PREMULTIPLIED_OPACITY
        public final int association;   // 1-based colour association, or CHANNEL_UNSPECIFIED

        ChannelDefinition(int channel, int type, int association) {
            this.channel = channel;
            this.type = type;
            this.association = association;
        }
    }

    /** A {@code resc}/{@code resd} box: a capture or display resolution. */
    public static final class Resolution {
        /**
         * Each axis is stored raw as a fraction plus a power-of-ten exponent; only the two methods
         * below combine them.
         */
        public final int verticalNum;
        public final int verticalDen;
        public final int horizontalNum;
        public final int horizontalDen;
        public final int verticalExp;
        public final int horizontalExp;

        Resolution(int vn, int vd, int hn, int hd, int ve, int he) {
            this.verticalNum = vn;
            this.verticalDen = vd;
            this.horizontalNum = hn;
            this.horizontalDen = hd;
            this.verticalExp = ve;
            this.horizontalExp = he;
        }

        /** Pixels per metre vertically ({@code vrcN/vrcD * 10^vrcE}), or 0 if the denominator is 0. */
        public double verticalPerMetre() {
            if (verticalDen == 0) return 0;
            // Dividing in double avoids integer truncation: 300/1 with exponent 2 gives 30000 per
            // metre, and with exponent -2 gives 3; a zero denominator gives 0 instead of infinity
            // or NaN.
            return ((double) verticalNum / verticalDen) * Math.pow(10, verticalExp);
        }

        /** Pixels per metre horizontally ({@code hrcN/hrcD * 10^hrcE}), or 0 if the denominator is 0. */
        public double horizontalPerMetre() {
            if (horizontalDen == 0) return 0;
            // Same formula as verticalPerMetre, applied to the horizontal fields.
            return ((double) horizontalNum / horizontalDen) * Math.pow(10, horizontalExp);
        }
    }

    /** Brand from {@code ftyp}. */
    public long brand;
    /** {@code ftyp} minor version. */
    public long minorVersion;
    /** Compatibility list from {@code ftyp}. */
    public long[] compatibility = new long[0];
    /** {@code true} when the JP2H super-box was present. */
    public boolean hasJp2h;
    /** {@code true} when the IHDR box was present. */
    public boolean hasIhdr;
    /**
     * Declared as long, which can hold the full unsigned 32-bit range of a dimension.
     */
    public long height;
    public long width;
    /** Number of components. */
    public int components;
    public int bitsPerComponent;     // 255 means "varies — see bpcc"
    public int compressionType;
    public int unknownColourspace;   // 0 known, 1 unknown
    public int intellectualProperty; // 0 no IP, 1 has IP
    /**
     * Per-component bit depths from an optional {@code bpcc} box, or {@code null} if the header carries
     * none. When non-null it supersedes the single {@link #bitsPerComponent} value for files whose
     * components don't all share the same depth.
     */
    public int[] bitsPerComponents;
    /** All colour descriptions found in source order. */
    final List<Colour> colours = new ArrayList<>();
    /** Index selected from {@link #colours}, or -1 if none. */
    int chosenColour = -1;

    /** Palette from {@code pclr} ({@code null} if absent). */
    public Palette palette;
    /** Component mapping from {@code cmap} ({@code null} if absent). */
    public ComponentMapping[] componentMapping;
    /** Channel definitions from {@code cdef} ({@code null} if absent). */
    public ChannelDefinition[] channelDefinitions;
    /** Capture resolution from {@code resc} ({@code null} if absent). */
    public Resolution captureResolution;
    /** Display resolution from {@code resd} ({@code null} if absent). */
    public Resolution displayResolution;
    /** Offset of the codestream payload within the input. */
    public int codestreamOffset;
    /** Length of the codestream payload. */
    public int codestreamLength;
    /** Declared length of the {@code jp2c} box. */
    public long codestreamBoxLength = -1;
    /**
     * Package-private and mutable so that parsing code can append to it, while callers only see
     * the view returned by warnings().
     */
    final List<String> warnings = new ArrayList<>();

    /**
     * A read-only view, not a copy, so descriptions added later still appear through it.
     */
    public List<Colour> colours() { return Collections.unmodifiableList(colours); }

    /** The chosen colour description, or {@code null} if none. */
    public Colour colour() { return chosenColour < 0 ? null : colours.get(chosenColour); }
    /**
     * -1 when no description is chosen or when the chosen one uses a method other than 1, so an
     * ICC-based choice never yields a colour space number.
     */
    public int enumeratedColourSpace() {
        Colour c = colour(); return c != null && c.method == 1 ? c.enumeratedColourSpace : -1; }
    /**
     * null when no description is chosen; otherwise the chosen description's iccProfile field as
     * stored, whatever its method.
     */
    public byte[] iccProfile() { Colour c = colour(); return c == null ? null : c.iccProfile; }
    /** Nonfatal JP2 box warnings. */
    public List<String> warnings() { return Collections.unmodifiableList(warnings); }

    /** Four-character box/brand name for diagnostics. */
    public static String boxName(long t) {
        // Takes bits 31 down to 0 as four bytes, high byte first, and appends each as one char;
        // bits above 31 are ignored, so 0x41424344 gives "ABCD".
        StringBuilder sb = new StringBuilder(4);
        for (int s = 24; s >= 0; s -= 8) {
            sb.append((char) ((t >> s) & 0xFF));
        }
        return sb.toString();
    }
}
