/*
 * Derives, from the parsed headers alone, how decoded JPEG 2000 channels map onto an AWT colour
 * model. The constructor probes the component headers with the JP2 colour and channel-definition
 * boxes applied. It sorts channels into colour, alpha and extra lists. It then picks a colour
 * space from the colr box (an ICC profile or an enumerated space), or guesses one from the colour
 * channel count. Channels still left over push it to a generic colour space. Jpeg2000Metadata
 * reads the resulting display order, precisions, colour model and colour space name.
 */
package io.github.ellanor.jpx.imageio;

import io.github.ellanor.jpx.Jpeg2000Decoder;
import io.github.ellanor.jpx.Jpeg2000Headers;
import io.github.ellanor.jpx.Jpeg2000Image;
import io.github.ellanor.jpx.JpxException;
import io.github.ellanor.jpx.codestream.Codestream;
import io.github.ellanor.jpx.jp2.Jp2Channels;
import io.github.ellanor.jpx.jp2.Jp2Header;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;

/**
 * The pixel layout a file presents: how many channels, their precision, and in
 * which order they are shown.
 *
 * <p>The channels split into colour channels and non-colour channels (JP2
 * channel-definition box, see {@link Jp2Channels}). The first opacity or
 * premultiplied opacity channel becomes the alpha plane, exposed as the LAST
 * display component. Without a channel definition, the first surplus channel
 * beyond a known colour space is taken as alpha.
 */
final class Jpeg2000Layout {

  /** Number of decoded channels. */
  final int channels;
  /** Per decoded channel: the bit depth, capped at 32. */
  final int[] precision;
  /** Per decoded channel: the codestream signedness. */
  final boolean[] signed;
  /** Per decoded channel: the channel type from cdef (0 colour, 1 opacity, 2 premult.). */
  final int[] channelType;
  /** Buffer data type handed to the ColorModel ({@code DataBuffer.TYPE_*}). */
  final int dataType;
  /** Per display component (colour channels, then alpha): the raw decoder index to read. */
  final int[] displayOrder;
  /** The display colour model: components in display order, alpha last when it exists. */
  final ColorModel colorModel;
  /** The derived {@code javax_imageio_1.0} colour space name ("ICC" when an icc profile was applied). */
  final String colourSpaceName;
  /** Header findings the decoder could not act on. */
  final List<String> warnings = new ArrayList<>();

  /**
   * Fields are filled in dependency order: precisions first, because dataType and the colour
   * model's bit counts come from them, and the colour model last, because it needs the final
   * display order and the alpha choice.
   */
  Jpeg2000Layout(final Jpeg2000Headers h) throws JpxException {
    final Jpeg2000Decoder.Component[] probe = probe(h);
    channels = probe.length;
    precision = new int[channels];
    signed = new boolean[channels];
    channelType = new int[channels];
    int maxPrec = 1;
    for (int c = 0; c < channels; c++) {
      // The cap keeps every per-component bit count within what the widest buffer type chosen
      // below, TYPE_INT, can be asked to hold.
      precision[c] = Math.min(probe[c].precision, 32);
      signed[c] = probe[c].signed;
      channelType[c] = probe[c].channelType;
      maxPrec = Math.max(maxPrec, precision[c]);
    }
    // The widest channel picks one buffer type for all channels, e.g. precisions 8, 8, 12 give
    // maxPrec 12 and TYPE_USHORT; maxPrec starts at 1, so zero channels still yield TYPE_BYTE.
    dataType = maxPrec <= 8 ? DataBuffer.TYPE_BYTE : maxPrec <= 16 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_INT;

    // Classify channels: colour channels, the first opacity channel as alpha,
    // everything else as extra channels in codestream order.
    final List<Integer> colour = new ArrayList<>();
    final List<Integer> extra = new ArrayList<>();
    int alpha = -1;
    boolean premultiplied = false;
    for (int c = 0; c < channels; c++) {
      final int t = channelType[c];
      if (t == Jp2Header.CHANNEL_COLOUR) {
        colour.add(c);
      } else if (t == Jp2Header.CHANNEL_OPACITY || t == Jp2Header.CHANNEL_PREMULTIPLIED_OPACITY) {
        if (alpha < 0) {
          alpha = c;
          // Premultiplication is decided by the first opacity channel alone.
          premultiplied = t == Jp2Header.CHANNEL_PREMULTIPLIED_OPACITY;
        } else {
          extra.add(c); // a second opacity channel stays a plain channel
        }
      } else {
        extra.add(c);
      }
    }

    // With a channel definition the channel types are taken as given, and fit never moves colour
    // channels into the surplus list.
    final boolean hasCdef = h.jp2 != null
        && Jp2Channels.appliesChannelDefinitions(h.jp2, h.codestream.components.length);
    ColorSpace cs = null;
    String name = null;

    // A colour space from the colr box is used only when the colour channels
    // can be fitted to its component count.
    if (h.jp2 != null) {
      final Jp2Header.Colour colr = h.jp2.colour();
      if (colr != null && colr.iccProfile != null) {
        try {
          final ICC_Profile p = ICC_Profile.getInstance(colr.iccProfile);
          final ColorSpace icc = new ICC_ColorSpace(p);
          final int need = icc.getNumComponents();
          icc.fromRGB(icc.toRGB(new float[need])); // the profile must convert to and from RGB
          if (fit(colour, extra, need, hasCdef)) {
            cs = icc;
            name = "ICC";
          }
        } catch (final RuntimeException e) {
          warnings.add("ICC profile in colr box is unusable (" + e.getMessage() + "); colour space guessed");
        }
      } else if (colr != null && colr.method == 1) {
        final Jpeg2000Image.ColourSpace space = Jpeg2000Image.colourSpaceOf(colr.enumeratedColourSpace);
        int need;
        switch (space) {
          case SRGB -> { need = 3; cs = ColorSpace.getInstance(ColorSpace.CS_sRGB); name = "RGB"; }
          case GRAY -> { need = 1; cs = ColorSpace.getInstance(ColorSpace.CS_GRAY); name = "GRAY"; }
          case CMYK -> { need = 4; cs = Jpeg2000ColorSpaces.CMYK; name = "CMYK"; }
          case SYCC, EYCC -> {
            // No colour conversion: samples are presented as YCbCr.
            need = 3; cs = ColorSpace.getInstance(ColorSpace.CS_sRGB); name = "YCbCr";
            warnings.add("EnumCS " + colr.enumeratedColourSpace + " (YCC) samples are not converted to RGB");
          }
          default -> {
            // A need of -1 makes fit fail, and cs is still null here, so the mismatch check below
            // adds no second warning.
            need = -1;
            warnings.add("EnumCS " + colr.enumeratedColourSpace + " is not supported; colour space guessed");
          }
        }
        // On a count mismatch both cs and name are cleared so the guess below takes over.
        if (cs != null && !fit(colour, extra, need, hasCdef)) {
          warnings.add("colr says " + name + " but there are " + colour.size()
              + " colour channels; colour space guessed");
          cs = null;
          name = null;
        }
      }
    }
    if (cs == null) {
      if (!hasCdef && colour.size() == 2) {
        // Fitting to one channel moves the second channel to the front of extra, where the
        // surplus-alpha step below picks it up.
        fit(colour, extra, 1, false); // greyscale base channel plus a codestream-order alpha guess
      }
      // Colour counts other than 1, 3 or 4 leave cs null and fall through to the generic model.
      final int n = colour.size();
      if (n == 1) { cs = ColorSpace.getInstance(ColorSpace.CS_GRAY); name = "GRAY"; }
      else if (n == 3) { cs = ColorSpace.getInstance(ColorSpace.CS_sRGB); name = "RGB"; }
      else if (n == 4) { cs = Jpeg2000ColorSpaces.CMYK; name = "CMYK"; }
    }
    // Without a channel definition the first surplus channel is taken as alpha.
    if (alpha < 0 && !hasCdef && !extra.isEmpty() && cs != null) {
      // Example: four channels classified as colour, an enumerated sRGB space and no cdef; fit
      // moved channel 3 into extra, and here it becomes alpha, giving RGBA.
      alpha = extra.remove(0);
    }
    // Remaining surplus channels, or no known colour space: expose every
    // channel as plain colour data of a generic colour model.
    if (cs == null || !extra.isEmpty()) {
      // n counts colour plus extra channels but not a chosen alpha, which still goes last.
      final int n = colour.size() + extra.size();
      if (cs != null) {
        warnings.add(extra.size() + " channel(s) beyond the " + name + " colour channels;"
            + " generic colour model");
      }
      colour.addAll(extra);
      extra.clear();
      cs = Jpeg2000ColorSpaces.generic(n);
      name = clrName(n);
    }

    // After the steps above extra is always empty, so colour plus an optional alpha covers every
    // channel exactly once and k ends at channels.
    displayOrder = new int[channels];
    int k = 0;
    for (final int c : colour) {
      displayOrder[k++] = c;
    }
    if (alpha >= 0) {
      displayOrder[k++] = alpha;
    }
    colourSpaceName = name;

    // Bit counts follow display order so each colour model component matches the reordered sample
    // it describes.
    final int[] bits = new int[channels];
    for (int c = 0; c < channels; c++) {
      bits[c] = precision[displayOrder[c]];
    }
    colorModel = new ComponentColorModel(cs, bits, alpha >= 0, premultiplied,
        alpha >= 0 ? Transparency.TRANSLUCENT : Transparency.OPAQUE, dataType);
  }

  /** Moves surplus colour channels into {@code extra} when no channel definition is present. */
  private static boolean fit(final List<Integer> colour, final List<Integer> extra, final int need,
      final boolean hasCdef) {
    // Returns whether the colour list now has exactly need entries; need of zero or less marks an
    // unusable colour space.
    if (need <= 0) {
      return false;
    }
    if (colour.size() == need) {
      return true;
    }
    // Surplus is moved out only without cdef; a shortfall is never made up.
    if (!hasCdef && colour.size() >= need) {
      while (colour.size() > need) {
        // Taking from the end and inserting at index 0 keeps codestream order: colour [0,1,2,3,4]
        // with need 3 leaves [0,1,2] and puts [3,4] ahead of any existing extras.
        extra.add(0, colour.remove(colour.size() - 1));
      }
      return true;
    }
    return false;
  }

  /** Component headers with the colour and channel-definition boxes applied, without decoding. */
  private static Jpeg2000Decoder.Component[] probe(final Jpeg2000Headers h) throws JpxException {
    final Codestream cs = h.codestream;
    final Jpeg2000Decoder.Component[] comps = new Jpeg2000Decoder.Component[cs.components.length];
    for (int c = 0; c < comps.length; c++) {
      // Only the component headers matter here, so each carries a 1x1 placeholder sample.
      comps[c] = new Jpeg2000Decoder.Component(1, 1, cs.components[c].precision, cs.components[c].signed,
          new int[1]);
    }
    // Without a JP2 header the codestream components are returned unchanged, so every channel
    // keeps the type the Component constructor gave it.
    return h.jp2 == null ? comps : Jp2Channels.apply(h.jp2, comps, new ArrayList<>());
  }

  /** Channel count names, e.g. 2 becomes "2CLR". */
  static String clrName(final int n) {
    // The count is clamped to 2..15 and written as one uppercase hex digit: 12 gives "CCLR", 1
    // gives "2CLR", 20 gives "FCLR".
    return Integer.toHexString(Math.max(2, Math.min(n, 15))).toUpperCase(Locale.ROOT) + "CLR";
  }

  boolean hasAlpha() {
    return colorModel.hasAlpha();
  }

  /** The stored (raw buffer) value of a signed sample sits offset by half the range. */
  int stored(final int channel, final int value) {
    // Example: for a signed 8-bit channel, -128 is stored as 0 and 127 as 255.
    return signed[channel] ? value + (1 << (precision[channel] - 1)) : value;
  }

  /** The display buffer type: a sample model compatible with the colour model. */
  ImageTypeSpecifier displayType() {
    // The 1x1 size only serves as a template of the band layout that the colour model requires.
    final SampleModel sm = colorModel.createCompatibleSampleModel(1, 1);
    return new ImageTypeSpecifier(colorModel, sm);
  }
}
