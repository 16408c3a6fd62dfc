/*
 * Holds a finished decode: the component arrays, the JP2 header when there was one, and an
 * unmodifiable warning list. The colour-space and ICC queries delegate to the header. For a bare
 * codestream they answer UNSPECIFIED or null. colourSpaceOf maps a raw enumerated value through a
 * fixed table of five entries.
 */
package io.github.ellanor.jpx;

import io.github.ellanor.jpx.jp2.Jp2Header;

import java.util.Collections;
import java.util.List;

/**
 * A decoded JPEG 2000 image: the component samples plus the colour
 * description, as a plain object graph.
 */
public final class Jpeg2000Image {

  /** Decoded components, with JP2 channel processing applied when the
   *  file has a JP2 header; {@link Jpeg2000Decoder.Component#channelType}
   *  tells the channels apart. Bare codestreams carry the raw components. */
  public final Jpeg2000Decoder.Component[] components;

  /** The JP2 box header, or {@code null} for a bare codestream. */
  public final Jp2Header header;

  /** Non-fatal conditions: header parsing first, then decoding. */
  private final List<String> warnings;

  /** Enumerated colour spaces (EnumCS). */
  public enum ColourSpace {
    /** No JP2 header. */
    UNSPECIFIED,
    /** Any EnumCS value not listed below. */
    UNKNOWN,
    SRGB, GRAY, SYCC, EYCC, CMYK
  }

  /**
   * Package-private and built by Jpeg2000Decoder.decodeImage. The warnings list is wrapped in an
   * unmodifiable view, not copied, so later changes to the passed list show through.
   */
  Jpeg2000Image(Jpeg2000Decoder.Component[] components, Jp2Header header, List<String> warnings) {
    this.components = components;
    this.header = header;
    this.warnings = Collections.unmodifiableList(warnings);
  }

  /** The enumerated colour space, or {@link ColourSpace#UNSPECIFIED}. */
  public ColourSpace colourSpace() {
    return header == null ? ColourSpace.UNSPECIFIED
        : colourSpaceOf(header.enumeratedColourSpace());
  }

  /**
   * Maps a raw EnumCS value; values not listed map to
   * {@link ColourSpace#UNKNOWN}.
   */
  public static ColourSpace colourSpaceOf(int enumcs) {
    // Only the five listed values map to named spaces; for example, 16 gives SRGB, while 0 or 20
    // gives UNKNOWN.
    switch (enumcs) {
      case 16:  return ColourSpace.SRGB;
      case 17:  return ColourSpace.GRAY;
      case 18:  return ColourSpace.SYCC;
      case 24:  return ColourSpace.EYCC;
      case 12:  return ColourSpace.CMYK;
      default:  return ColourSpace.UNKNOWN;
    }
  }

  /** The embedded ICC profile, or {@code null}. */
  public byte[] iccProfile() {
    // Null both for a bare codestream and whenever the header returns null.
    return header == null ? null : header.iccProfile();
  }

  /** Non-fatal conditions from decoding (see warnings field). */
  public List<String> warnings() { return warnings; }
}
