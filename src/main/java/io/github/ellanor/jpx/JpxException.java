/*
 * Carries a decode failure as an IOException. A flag separates malformed files from ones the
 * decoder declines, such as unsupported features or a sample count over the cap. The factory
 * methods build the declined kind with fixed message shapes; the plain one-argument constructor
 * marks the file as malformed.
 */
package io.github.ellanor.jpx;

import java.io.IOException;

/**
 * Thrown when a JP2/JPX file or codestream cannot be decoded.
 */
public class JpxException extends IOException {
  private static final long serialVersionUID = 1L;

  /** Whether this failure is a file the decoder deliberately does not
   *  support (an unsupported feature, an over-size image) rather than a
   *  malformed one. */
  private final boolean unsupported;

  public JpxException(String message) {
    this(message, false);
  }

  public JpxException(String message, boolean unsupported) {
    super(message);
    this.unsupported = unsupported;
  }

  /** An unsupported feature (see {@link #isUnsupported}). */
  public static JpxException unsupported(String feature) {
    return new JpxException("unsupported JPEG 2000 feature: " + feature, true);
  }

  /** A decoded-samples cap rejection, flagged as unsupported. */
  public static JpxException tooLarge(String what, long samples, long limit) {
    // Names the cap's system property in the message. For example, tooLarge("tile", 300, 200)
    // reads "tile of 300 samples is over the limit of 200 (...)".
    return new JpxException(what + " of " + samples + " samples is over"
        + " the limit of " + limit + " (" + Jpeg2000Decoder.MAX_SAMPLES_PROPERTY
        + ")", true);
  }

  public boolean isUnsupported() {
    // True only when a factory method or the two-argument constructor set the flag.
    return unsupported;
  }
}
