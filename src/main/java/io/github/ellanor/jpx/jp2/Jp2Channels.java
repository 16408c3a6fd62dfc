/*
 * Turns decoded codestream components into output channels in two stages, each guarded by a check
 * that turns a bad box into a warning. apply first validates a copy of the cmap entries against
 * the palette with checkPalette and, if they hold, expands every channel through applyPalette. It
 * then validates the cdef entries against the resulting channel count and, if they hold, reorders
 * the channels and tags their types with applyChannelDefinitions. appliesChannelDefinitions
 * repeats the same two checks without touching any samples, so its answer matches what apply does
 * for the same header and component count.
 */
package io.github.ellanor.jpx.jp2;

import io.github.ellanor.jpx.Jpeg2000Decoder;
import io.github.ellanor.jpx.JpxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a {@code pclr} (palette) and {@code cmap} (component mapping) box to expand indices into
 * actual colours, then applies a {@code cdef} (channel definition) box to put the channels in the
 * right order and assign each one a type (colour / opacity / premultiplied opacity / unspecified).
 * Mirrors OpenJPEG's {@code opj_jp2_apply_pclr} + {@code opj_jp2_apply_cdef}.
 *
 * <p>An invalid palette or channel-definition box is not fatal: a warning is recorded and the box
 * is ignored.
 */
public final class Jp2Channels {

    private Jp2Channels() {
    }

    /**
     * Returns new arrays when a stage applies, otherwise the input array itself; cdef is checked
     * against the channel count after palette expansion, because cdef indexes output channels.
     */
    public static Jpeg2000Decoder.Component[] apply(
            Jp2Header h, Jpeg2000Decoder.Component[] comps, List<String> warnings) {
        Jp2Header.ComponentMapping[] cmap = palette(h, comps.length, warnings);
        if (cmap != null) {
            comps = applyPalette(h.palette, cmap, comps);
        }
        if (channelDefinitions(h, comps.length, warnings)) {
            // A fresh zeroed array gives type 0, CHANNEL_COLOUR, to every component that has no
            // cdef entry.
            comps = applyChannelDefinitions(h.channelDefinitions, comps, new int[comps.length], warnings);
        }
        return comps;
    }

    /**
     * Whether {@link #apply} would use the {@code cdef} box for an image with the given number of
     * codestream components. Warnings are discarded.
     */
    public static boolean appliesChannelDefinitions(Jp2Header h, int codestreamComponents) {
        List<String> warnings = new ArrayList<>();
        Jp2Header.ComponentMapping[] cmap = palette(h, codestreamComponents, warnings);
        // Palette expansion yields one channel per palette column, so that is the count cdef must
        // cover; for example, one index component with a three-column palette checks cdef against
        // 3.
        int paletteComponents = cmap != null ? h.palette.columns : codestreamComponents;
        return channelDefinitions(h, paletteComponents, warnings);
    }

    private static Jp2Header.ComponentMapping[] palette(
            Jp2Header h, int component_count, List<String> warnings) {
        Jp2Header.ComponentMapping[] cmap = null;
        // Both pclr and cmap must be present; either one alone is left unused, and no warning is
        // added.
        if (h.palette != null && h.componentMapping != null) {
            // checkPalette may replace entries of this array, so it works on a clone and the
            // header keeps its parsed mapping.
            cmap = copy(h.componentMapping);
            try {
                checkPalette(h, component_count, cmap, warnings);
            } catch (JpxException e) {
                warnings.add(e.getMessage() + " The pclr and cmap boxes are ignored.");
                cmap = null;
            }
        }
        return cmap;
    }

    private static boolean channelDefinitions(Jp2Header h, int channel_count, List<String> warnings) {
        if (h.channelDefinitions == null) {
            return false;
        }
        try {
            checkChannelDefinitions(h.channelDefinitions, channel_count);
            return true;
        } catch (JpxException e) {
            warnings.add(e.getMessage() + " The cdef box is ignored.");
            return false;
        }
    }

    private static Jp2Header.ComponentMapping[] copy(Jp2Header.ComponentMapping[] m) {
        return m == null ? null : m.clone();
    }

    /** Checks that the CDEF box is coherent; throws {@link JpxException} otherwise (opj_jp2_check_channel_definitions). */
    static void checkChannelDefinitions(Jp2Header.ChannelDefinition[] info, int channel_count)
            throws JpxException {
        int n = info.length;
        for (Jp2Header.ChannelDefinition d : info) {
            // Every channel index, and every association other than 0 and CHANNEL_UNSPECIFIED,
            // must name an existing channel. Associations are 1-based, so with 3 channels an
            // association of 4 (index 3) fails.
            if (d.channel >= channel_count) {
                throw new JpxException("Invalid component index " + d.channel + " (>= " + channel_count + ").");
            }
            if (d.association != Jp2Header.CHANNEL_UNSPECIFIED && d.association > 0
                    && d.association - 1 >= channel_count) {
                throw new JpxException("Invalid component index "
                        + (d.association - 1) + " (>= " + channel_count + ").");
            }
        }
        // Each channel from channel_count - 1 down to 0 must then appear in at least one entry,
        // and duplicates are allowed; with 4 channels and entries only for 0, 1 and 2, the first
        // search looks for 3 and throws.
        for (; channel_count > 0; channel_count--) {
            int i = 0;
            while (i < n && info[i].channel != (channel_count - 1)) {
                i++;
            }
            if (i == n) {
                throw new JpxException("Incomplete channel definitions.");
            }
        }
    }

    /** Checks that the palette/cmap boxes are coherent; throws {@link JpxException} otherwise (opj_jp2_check_palette). */
    static void checkPalette(Jp2Header h, int component_count, Jp2Header.ComponentMapping[] cmap,
            List<String> warnings) throws JpxException {
        // Reads the first palette.columns entries of cmap, so cmap must hold at least that many;
        // each entry becomes one output channel.
        int channels = h.palette.columns;
        boolean sane = true;
        StringBuilder why = new StringBuilder();
        // Problems are collected in why instead of thrown at once, so the final message lists
        // every one of them.
        for (int i = 0; i < channels; i++) {
            if (cmap[i].component >= component_count) {
                why.append("Invalid component index ").append(cmap[i].component)
                        .append(" (>= ").append(component_count).append("). ");
                sane = false;
            }
        }
        // used marks the palette columns claimed by accepted entries. mtyp reuses CHANNEL_COLOUR
        // for a direct mapping and CHANNEL_OPACITY for a palette mapping, the 0 and 1 of
        // ComponentMapping.
        boolean[] used = new boolean[channels];
        for (int i = 0; i < channels; i++) {
            int mtyp = cmap[i].mappingType;
            int pcol = cmap[i].paletteColumn;
            if (mtyp != Jp2Header.CHANNEL_COLOUR && mtyp != Jp2Header.CHANNEL_OPACITY) {
                why.append("Invalid value for cmap[").append(i).append("].mtyp = ").append(mtyp).append(". ");
                sane = false;
            } else if (pcol >= channels) {
                why.append("Invalid component/palette index for direct mapping ").append(pcol).append(". ");
                sane = false;
            } else if (used[pcol] && mtyp == Jp2Header.CHANNEL_OPACITY) {
                why.append("Component ").append(pcol).append(" is mapped twice. ");
                sane = false;
            } else if (mtyp == Jp2Header.CHANNEL_COLOUR && pcol != 0) {
                why.append("Direct use at #").append(i).append(" however pcol=").append(pcol).append(". ");
                sane = false;
            } else if (mtyp == Jp2Header.CHANNEL_OPACITY && pcol != i) {
                why.append("Implementation limitation: for palette mapping, pcol[").append(i)
                        .append("] should be equal to ").append(i).append(", but is equal to ")
                        .append(pcol).append(". ");
                sane = false;
            } else {
                used[pcol] = true;
            }
        }
        // A palette-mapped entry whose column was never claimed is rejected, while direct entries
        // are exempt from this check.
        for (int i = 0; i < channels; i++) {
            if (!used[i] && cmap[i].mappingType != Jp2Header.CHANNEL_COLOUR) {
                why.append("Component ").append(i).append(" doesn't have a mapping. ");
                sane = false;
            }
        }
        // With a single codestream component, a mapping that leaves palette columns unused is rewritten
        // so that every column is mapped through the palette.
        if (sane && component_count == 1) {
            // For example, one codestream component with a three-column palette and three direct
            // entries at pcol 0 passes the earlier checks but leaves columns 1 and 2 unused, so
            // all three entries become palette mappings that read columns 0, 1 and 2 of the same
            // source component.
            for (int i = 0; i < channels; i++) {
                if (!used[i]) {
                    sane = false;
                    warnings.add("Component mapping seems wrong. Trying to correct.");
                    break;
                }
            }
            if (!sane) {
                sane = true;
                for (int i = 0; i < channels; i++) {
                    // New ComponentMapping objects replace the array slots, which is why palette()
                    // passes a cloned array.
                    cmap[i] = new Jp2Header.ComponentMapping(cmap[i].component,
                            Jp2Header.CHANNEL_OPACITY, i);
                }
            }
        }
        if (!sane) {
            // All collected reasons become one message, to which palette() appends that the boxes
            // are ignored.
            throw new JpxException(why.toString().trim());
        }
    }

    /** Applies the palette mapping to the components (opj_jp2_apply_pclr). */
    static Jpeg2000Decoder.Component[] applyPalette(Jp2Header.Palette pclr,
            Jp2Header.ComponentMapping[] cmap, Jpeg2000Decoder.Component[] old) {
        // Produces one component per palette column, each keeping its source component's width and
        // height.
        int channels = pclr.columns;
        Jpeg2000Decoder.Component[] out = new Jpeg2000Decoder.Component[channels];
        // Indices are clamped to [0, entries - 1]: with 256 entries, sample 300 reads row 255 and
        // sample -5 reads row 0.
        int topK = pclr.entries - 1;
        for (int i = 0; i < channels; i++) {
            Jpeg2000Decoder.Component src = old[cmap[i].component];
            int pcol = cmap[i].paletteColumn;
            int max = src.width * src.height;
            // Direct mappings copy the source samples unchanged.
            int[] dst = new int[max];
            if (cmap[i].mappingType == Jp2Header.CHANNEL_COLOUR) {
                System.arraycopy(src.samples, 0, dst, 0, max);
            } else {
                for (int j = 0; j < max; j++) {
                    int k = src.samples[j];
                    if (k < 0) {
                        k = 0;
                    } else if (k > topK) {
                        k = topK;
                    }
                    // Row-major lookup: entry k of column pcol sits at k * columns + pcol, so with
                    // 3 columns, entry 2 of column 1 is values[7].
                    dst[j] = pclr.values[k * channels + pcol];
                }
                // Sign-extend entries of signed columns narrower than 32 bits.
                int size = pclr.sizes[i];
                if (pclr.signed[i] && size < 32) {
                    for (int j = 0; j < max; j++) {
                        // Shifting left and then arithmetically right copies the column's top bit
                        // upward: with size 8, 0xFF becomes -1 and 0x7F stays 127.
                        dst[j] = (dst[j] << (32 - size)) >> (32 - size);
                    }
                }
            }
            // Direct-mapped channels also take this column's depth and signedness, not the source
            // component's.
            out[i] = new Jpeg2000Decoder.Component(src.width, src.height, pclr.sizes[i],
                    pclr.signed[i], dst);
        }
        return out;
    }

    /**
     * Moves each colour channel to the position given by its cdef association and assigns every
     * channel its type from the cdef box. Mirrors opj_jp2_apply_cdef. Components without a cdef entry
     * take their type from the supplied {@code types} array.
     */
    static Jpeg2000Decoder.Component[] applyChannelDefinitions(
            Jp2Header.ChannelDefinition[] defs, Jpeg2000Decoder.Component[] comps,
            int[] types, List<String> warnings) {
        int numcomps = comps.length;
        // Cloned so the swaps below never reorder the caller's array.
        comps = comps.clone();
        int n = defs.length;
        // original[c] records which input component now sits in slot c, so types can still be
        // looked up by input index after swapping.
        int[] original = new int[numcomps];
        for (int c = 0; c < numcomps; c++) {
            original[c] = c;
        }
        // Each entry's channel index, kept up to date as swaps move channels, so later entries
        // still refer to the component they first named.
        int[] cnOf = new int[n];
        for (int i = 0; i < n; i++) {
            cnOf[i] = defs[i].channel;
        }
        // Swap each associated colour channel into its association slot.
        for (int i = 0; i < n; i++) {
            int asoc = defs[i].association;
            int cn = cnOf[i];
            int typ = defs[i].type;
            if (cn >= numcomps) {
                warnings.add("opj_jp2_apply_cdef: cn=" + cn + ", numcomps=" + numcomps);
                continue;
            }
            if (asoc == Jp2Header.CHANNEL_UNSPECIFIED || asoc == 0) {
                continue;
            }
            int acn = asoc - 1;
            if (acn >= numcomps) {
                warnings.add("opj_jp2_apply_cdef: acn=" + acn + ", numcomps=" + numcomps);
                continue;
            }
            // Only colour channels move. With entries (0, colour, asoc 3), (1, colour, asoc 2) and
            // (2, colour, asoc 1), entry 0 swaps slots 0 and 2, original becomes [2, 1, 0] and
            // entry 2's channel becomes 0. Entries 1 and 2 then find cn equal to acn, so the net
            // effect is a reversed order.
            if (cn != acn && typ == Jp2Header.CHANNEL_COLOUR) {
                Jpeg2000Decoder.Component saved = comps[cn];
                comps[cn] = comps[acn];
                comps[acn] = saved;
                int bo = original[cn];
                original[cn] = original[acn];
                original[acn] = bo;
                // Later entries that name either swapped slot are redirected, so they keep
                // following their component.
                for (int j = i + 1; j < n; j++) {
                    if (cnOf[j] == cn) {
                        cnOf[j] = acn;
                    } else if (cnOf[j] == acn) {
                        cnOf[j] = cn;
                    }
                }
            }
        }
        // Channel types are emitted through a per-component copy rather than a mutable Component field.
        boolean[] seen = new boolean[numcomps];
        // When a channel is listed more than once, its first cdef entry decides its type.
        for (Jp2Header.ChannelDefinition d : defs) {
            if (d.channel < numcomps && !seen[d.channel]) {
                types[d.channel] = d.type;
                seen[d.channel] = true;
            }
        }
        for (int c = 0; c < numcomps; c++) {
            // Types are looked up by input index, so each channel keeps the type its cdef entry
            // gave it wherever it moved; the component returned by withChannelType replaces the
            // slot.
            comps[c] = comps[c].withChannelType(types[original[c]]);
        }
        return comps;
    }
}
