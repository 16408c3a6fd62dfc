/*
 * Holds everything read from a JPEG 2000 main header: the image and tile geometry, the component
 * list, image-wide default coding parameters and a per-tile index of tile-parts that point into
 * the raw codestream bytes. The constructor derives the tile grid and fills the defaults. Until a
 * tile is given its own Tile entry, its slot stays null and coding() falls back to the shared
 * defaults. Tile-parts store only offsets and lengths into data, so the byte array must outlive
 * every tile that refers to it. Warnings go into a synchronized list so that several threads can
 * append to it; comments use a plain list.
 */
package io.github.ellanor.jpx.codestream;

import java.util.ArrayList;
import java.util.List;

/**
 * Codestream state built while parsing the main header, with per-tile coding parameters and the
 * byte-offset tile-part index.
 */
public final class Codestream {

    /** Array sizes for per-resolution and per-band parameters, and the POC entry limit. */
    public static final int MAX_RESOLUTIONS = 33;
    public static final int MAX_BANDS = 97;
    public static final int MAX_POCS = 32;

    public final int rsiz;
    public final int x0, y0, x1, y1;
    public final int tileWidth, tileHeight, tileX0, tileY0;
    public final int tilesX, tilesY;
    public final Component[] components;

    /** The complete codestream; tile-parts reference byte ranges within it. */
    final byte[] data;

    /** One entry per tile; a null entry uses {@link #defaults}. */
    final Tile[] tiles;
    /** Image-wide default coding parameters. */
    final TileCoding defaults;

    final List<String> comments = new ArrayList<>();
    /**
     * Wrapped in a synchronized list so that warningsSink can be called from several threads at
     * once without losing entries.
     */
    final List<String> warnings = java.util.Collections.synchronizedList(new ArrayList<>());

    /**
     * Only the geometry and components are passed in. The tile grid, the empty tile table and the
     * defaults are all derived here, so tilesX and tilesY are final and fixed by SIZ.
     */
    Codestream(byte[] data, int rsiz, int x0, int y0, int x1, int y1, int tileWidth, int tileHeight,
               int tileX0, int tileY0, Component[] components) {
        this.data = data;
        this.rsiz = rsiz;
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tileX0 = tileX0;
        this.tileY0 = tileY0;
        this.components = components;
        // The subtraction is done in long so that a large x1 minus tileX0 cannot overflow int.
        // Example: x1=1000, tileX0=0, tileWidth=256 gives (1000+255)/256 = 4 tile columns, with
        // the last column partly filled.
        this.tilesX = (int) ceilDiv(x1 - (long) tileX0, tileWidth);
        this.tilesY = (int) ceilDiv(y1 - (long) tileY0, tileHeight);
        // Every slot starts out null, so every tile uses the defaults until a Tile is stored for
        // it.
        this.tiles = new Tile[tilesX * tilesY];
        this.defaults = new TileCoding(components.length);
        for (int i = 0; i < components.length; i++) {
            // Signed components keep dcLevelShift at 0. For an unsigned 8-bit component the shift
            // is 1<<7 = 128.
            if (!components[i].signed) {
                // Unsigned components are level-shifted by 2^(precision-1)
                defaults.components[i].dcLevelShift = 1 << (components[i].precision - 1);
            }
        }
    }

    /**
     * Rounds up by adding b-1 before the integer division. This gives the ceiling only when a is
     * non-negative and b is positive, for example ceilDiv(512, 256) = 2 and ceilDiv(513, 256) = 3.
     */
    static long ceilDiv(long a, long b) {
        return (a + b - 1) / b;
    }

    public int width() {
        return x1 - x0;
    }

    public int height() {
        return y1 - y0;
    }

    public int numTiles() {
        return tiles.length;
    }

    public Tile tile(int index) {
        return tiles[index];
    }

    public TileCoding coding(int tile) {
        // A null slot means no tile-specific parameters were recorded, so the shared defaults
        // object itself is returned, not a copy. Changes made to the result for such a tile
        // therefore affect every tile that has no entry of its own.
        return tiles[tile] != null ? tiles[tile].coding : defaults;
    }

    public byte[] data() {
        return data;
    }

    /** COM-marker comments. */
    public java.util.List<String> comments() {
        // Returns a read-only view, not a copy, so comments added later still show up through a
        // view obtained earlier.
        return java.util.Collections.unmodifiableList(comments);
    }

    /** Warnings collected while reading. */
    public List<String> warnings() {
        // A read-only view over the synchronized list; warnings appended later through
        // warningsSink are visible through it.
        return java.util.Collections.unmodifiableList(warnings);
    }

    /** Append a warning. */
    public void warningsSink(String warning) {
        warnings.add(warning);
    }

    /** Extended capability bits; 0 when absent. */
    public int capabilities() {
        return capabilities;
    }

    /**
     * Left at 0 unless code in this package sets it, which matches the "0 when absent" contract of
     * capabilities().
     */
    int capabilities;

    /** Coding and quantization parameters for a tile. */
    public static final class TileCoding implements Cloneable {
        public int csty;
        public ComponentCoding[] components;
        public int progression;
        public int numLayers;
        public int mct;
        /**
         * A mutable list, so clone() copies it. Otherwise a POC added to one tile would also
         * appear in the tile it was cloned from.
         */
        public java.util.List<Poc> pocs = new java.util.ArrayList<>();

        TileCoding(int numComponents) {
            components = new ComponentCoding[numComponents];
            for (int i = 0; i < numComponents; i++) {
                components[i] = new ComponentCoding();
            }
        }

        @Override
        public TileCoding clone() {
            // Makes a deep copy of the per-component parameters and a new POC list, so a tile can
            // start from the defaults and then change them without touching the original. Poc
            // objects are immutable and are shared between the copies.
            try {
                TileCoding t = (TileCoding) super.clone();
                t.pocs = new java.util.ArrayList<>(pocs);
                // super.clone() copies only the array reference, so the array and each
                // ComponentCoding are cloned separately.
                t.components = components.clone();
                for (int i = 0; i < components.length; i++) {
                    t.components[i] = components[i].clone();
                }
                return t;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** COD/COC parameters for one component */
    public static final class ComponentCoding implements Cloneable {
        public int csty;
        public int numResolutions;
        public int cblkWidthExp;
        public int cblkHeightExp;
        public int cblkStyle;
        public int transform;
        public int quantStyle;
        public int guardBits;
        /**
         * Both arrays have MAX_BANDS entries, which are indexed by subband.
         */
        public int[] stepExponent = new int[Codestream.MAX_BANDS];
        public int[] stepMantissa = new int[Codestream.MAX_BANDS];
        /** ROI shift, 0 when absent */
        public int roiShift;
        /** Precinct size exponents per resolution; 15 by default */
        public int[] precinctWidthExp = new int[Codestream.MAX_RESOLUTIONS];
        public int[] precinctHeightExp = new int[Codestream.MAX_RESOLUTIONS];
        /** DC level shift: 2^(precision−1) for unsigned components, 0 for signed. */
        public int dcLevelShift;

        ComponentCoding() {
            // Every resolution starts with exponent 15, and the defaults stay in force until
            // explicit precinct sizes replace them.
            java.util.Arrays.fill(precinctWidthExp, 15);
            java.util.Arrays.fill(precinctHeightExp, 15);
        }

        @Override
        public ComponentCoding clone() {
            try {
                // The four arrays are cloned because super.clone() would share them. The scalar
                // fields, including roiShift and dcLevelShift, are copied by value.
                ComponentCoding c = (ComponentCoding) super.clone();
                c.stepExponent = stepExponent.clone();
                c.stepMantissa = stepMantissa.clone();
                c.precinctWidthExp = precinctWidthExp.clone();
                c.precinctHeightExp = precinctHeightExp.clone();
                return c;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        /** Copy the coding parameters (all but csty) from another component. */
        void copyCodingFrom(ComponentCoding ref) {
            // Leaves csty, the quantization fields, roiShift and dcLevelShift unchanged. All
            // MAX_RESOLUTIONS precinct entries are copied, including entries beyond
            // numResolutions.
            numResolutions = ref.numResolutions;
            cblkWidthExp = ref.cblkWidthExp;
            cblkHeightExp = ref.cblkHeightExp;
            cblkStyle = ref.cblkStyle;
            transform = ref.transform;
            System.arraycopy(ref.precinctWidthExp, 0, precinctWidthExp, 0, MAX_RESOLUTIONS);
            System.arraycopy(ref.precinctHeightExp, 0, precinctHeightExp, 0, MAX_RESOLUTIONS);
        }

        /** Copy the quantization parameters from another component. */
        void copyQuantizationFrom(ComponentCoding ref) {
            // Copies every MAX_BANDS step entry, whatever the number of bands actually in use.
            quantStyle = ref.quantStyle;
            guardBits = ref.guardBits;
            System.arraycopy(ref.stepExponent, 0, stepExponent, 0, MAX_BANDS);
            System.arraycopy(ref.stepMantissa, 0, stepMantissa, 0, MAX_BANDS);
        }
    }

    /** Image component as declared in SIZ */
    public static final class Component {
        public final int precision;
        public final boolean signed;
        public final int dx;
        public final int dy;

        Component(int precision, boolean signed, int dx, int dy) {
            this.precision = precision;
            this.signed = signed;
            this.dx = dx;
            this.dy = dy;
        }
    }

    /** Progression order change */
    public static final class Poc {
        /**
         * The fields are stored exactly as given to the constructor, and the object cannot be
         * changed after it is built.
         */
        public final int resStart, compStart, layerEnd, resEnd, compEnd, progression;

        Poc(int resStart, int compStart, int layerEnd, int resEnd, int compEnd, int progression) {
            this.resStart = resStart;
            this.compStart = compStart;
            this.layerEnd = layerEnd;
            this.resEnd = resEnd;
            this.compEnd = compEnd;
            this.progression = progression;
        }
    }

    public static final class TilePart {
        public final int index;
        public final int declaredCount;
        /**
         * dataOffset and dataLength select a byte range within Codestream.data; no bytes are
         * copied into the tile-part.
         */
        public final int dataOffset;
        public final int dataLength;
        /** Packed packet headers from PPM for this tile-part, or null. */
        public byte[] ppmHeaders;

        TilePart(int index, int declaredCount, int dataOffset, int dataLength) {
            this.index = index;
            this.declaredCount = declaredCount;
            this.dataOffset = dataOffset;
            this.dataLength = dataLength;
        }
    }

    public static final class Tile {
        public final int index;
        public final TileCoding coding;
        /**
         * Tile-parts are kept in the order they are added; dataLength() and packedHeaders() both
         * follow this order.
         */
        public final java.util.List<TilePart> parts = new java.util.ArrayList<>();
        /** PPT fragments indexed by Zppt; missing entries are null. */
        final java.util.List<byte[]> ppt = new java.util.ArrayList<>();
        /** Whether a tile-part header carried a POC. */
        boolean tilePocRead;

        Tile(int index, TileCoding coding) {
            this.index = index;
            this.coding = coding;
        }

        public int dataLength() {
            // The total of all tile-part lengths. An empty parts list gives 0.
            int n = 0;
            for (TilePart p : parts) {
                n += p.dataLength;
            }
            return n;
        }

        /** Concatenated packed packet headers: the PPT fragments if any, otherwise the
         *  tile-parts' PPM headers; null when there are none. */
        public byte[] packedHeaders() {
            // PPT fragments take priority. PPM headers are used only when no non-null PPT fragment
            // exists, so the two sources are never mixed. Null PPT slots, which are gaps in the
            // Zppt numbering, are skipped.
            java.util.List<byte[]> chunks = new java.util.ArrayList<>();
            for (byte[] b : ppt) {
                if (b != null) {
                    chunks.add(b);
                }
            }
            if (chunks.isEmpty()) {
                for (TilePart p : parts) {
                    if (p.ppmHeaders != null) {
                        chunks.add(p.ppmHeaders);
                    }
                }
                if (chunks.isEmpty()) {
                    return null;
                }
            }
            // The chunks are joined in order. For example, chunks of 3 and 5 bytes give an 8-byte
            // array with the second chunk starting at offset 3.
            int n = 0;
            for (byte[] b : chunks) {
                n += b.length;
            }
            byte[] out = new byte[n];
            int o = 0;
            for (byte[] b : chunks) {
                System.arraycopy(b, 0, out, o, b.length);
                o += b.length;
            }
            return out;
        }
    }
}
