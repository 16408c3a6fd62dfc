/*
 * Registers the JPEG 2000 reader with ImageIO, declaring its format names, file suffixes, MIME
 * types and native image metadata format. It detects input by its first 12 bytes and creates a new
 * reader for each request. When it is registered, and again through preferOverOtherReaders, it
 * orders itself ahead of the listed other JPEG 2000 reader SPIs already in the registry.
 */
package io.github.ellanor.jpx.imageio;

import io.github.ellanor.jpx.Jpeg2000Headers;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.ImageInputStream;

public final class Jpeg2000ImageReaderSpi extends ImageReaderSpi {
  /** Version of this reader. */
  static final String VERSION = "0.1.0";

  /** Class names of other JPEG 2000 reader SPIs that this reader is ordered ahead of. */
  private static final String[] OUTRANKS = {
      "com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi",
      "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderSpi",
      "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderCodecLibSpi"
  };

  /** Creates the SPI with the library's service registration metadata. */
  public Jpeg2000ImageReaderSpi() {
    // No stream metadata is declared. Both the standard image metadata format and
    // Jpeg2000Metadata.Format as the native format are supported.
    super(
        "jpx-imageio", VERSION,
        new String[]{"jpeg2000", "JPEG2000", "jpeg 2000", "JPEG 2000", "jp2", "JP2", "j2k", "J2K", "jpx", "JPX"},
        new String[]{"jp2", "j2k", "j2c", "jpx", "jpf"},
        new String[]{"image/jp2", "image/jpx", "image/jpeg2000"},
        "io.github.ellanor.jpx.imageio.Jpeg2000ImageReader",
        new Class<?>[]{ImageInputStream.class},
        null, // writers: this SPI only reads
        false, null, null,
        null, null,
        true, Jpeg2000Metadata.NATIVE, Jpeg2000Metadata.Format.class.getName(),
        null, null);
  }

  /** Sniffs the input for a JPEG 2000 signature without disturbing its position. */
  @Override
  public boolean canDecodeInput(Object source) throws IOException {
    if (!(source instanceof ImageInputStream)) {
      return false;
    }
    ImageInputStream in = (ImageInputStream) source;
    byte[] header = new byte[12];
    int n = 0;
    // mark and the reset in finally leave the stream at its original position whether sniffing
    // succeeds, fails or throws.
    in.mark();
    try {
      // read() may return short; loop until the header is full or end of stream (EOFException on a truncated file)
      while (n < header.length) {
        int got = in.read(header, n, header.length - n);
        // At end of stream the loop stops early, and sniff sees only the n bytes actually read.
        if (got < 0) {
          break;
        }
        n += got;
      }
      return Jpeg2000Headers.sniff(header, 0, n);
    } catch (EOFException e) {
      return false;
    } finally {
      in.reset();
    }
  }

  /** Creates a {@link Jpeg2000ImageReader}. */
  @Override
  public ImageReader createReaderInstance(Object extension) {
    // The extension object is ignored; every call returns a new reader bound to this SPI.
    return new Jpeg2000ImageReader(this);
  }

  /** Returns a human-readable description. */
  @Override
  public String getDescription(Locale locale) {
    return "JPEG 2000 (JP2, J2K) reader, pure Java (jpx-imageio)";
  }

  /** On registration, orders this SPI ahead of the known other JPEG 2000 reader SPIs already in the category. */
  @Override
  public void onRegistration(ServiceRegistry registry, Class<?> category) {
    // Only providers already in the category are ordered here; one registered later is ordered
    // only by a later call to preferOverOtherReaders.
    outrank(registry, category, this);
  }

  /** Sorts this library's reader ahead of any competing JPEG 2000 reader SPIs so it wins ImageIO discovery. */
  private static void outrank(ServiceRegistry registry, Class<?> category, Object self) {
    Iterator<?> others = registry.getServiceProviders(category, false);
    while (others.hasNext()) {
      Object other = others.next();
      for (String competitorClass : OUTRANKS) {
        // Competitors are matched by class name, so their classes never need to be loaded. The
        // self check prevents ordering this SPI against itself.
        if (other != self && other.getClass().getName().equals(competitorClass)) {
          setOrdering(registry, category, self, other);
        }
      }
    }
  }

  /** Records that this reader outranks another in the given registry category (helper so the generic call type-checks). */
  private static void setOrdering(ServiceRegistry registry, Class category, Object first, Object second) {
    registry.setOrdering(category, first, second);
  }

  /**
   * Explicitly registers this reader and orders it before any competing JPEG 2000 ImageIO readers, e.g. at application
   * startup when discovery order alone is not predictable.
   */
  public static void preferOverOtherReaders() {
    IIORegistry registry = IIORegistry.getDefaultInstance();
    // An instance that service discovery has already registered is reused, so the ordering applies
    // to the provider ImageIO actually consults.
    Jpeg2000ImageReaderSpi self = registry.getServiceProviderByClass(Jpeg2000ImageReaderSpi.class);
    if (self == null) {
      self = new Jpeg2000ImageReaderSpi();
      registry.registerServiceProvider(self, ImageReaderSpi.class);
    }
    outrank(registry, ImageReaderSpi.class, self);
  }

  /** Registers this reader in the default ImageIO registry. */
  public static void register() {
    // The registry calls onRegistration, so the new instance is also ordered ahead of the
    // competitors already present.
    IIORegistry.getDefaultInstance().registerServiceProvider(new Jpeg2000ImageReaderSpi(), ImageReaderSpi.class);
  }
}
