package io.github.ellanor.jpx.imageio;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.ServiceLoader;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;

import org.junit.jupiter.api.Test;

/** J7: registration, and ordering ahead of another JPEG 2000 reader (jai-imageio's, on the test class path). */
class RegistrationTest {

  static ImageReaderSpi first(Iterator<ImageReader> readers) {
    return readers.next().getOriginatingProvider();
  }

  @Test
  void foundByNameSuffixAndMimeTypeAndOrderedFirst() throws Exception {
    IIORegistry registry = IIORegistry.getDefaultInstance();
    ImageReaderSpi other = (ImageReaderSpi) registry.getServiceProviderByClass(
        Class.forName("com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi"));
    assertNotNull(other);
    // Asks the class-path discovery itself: other tests may have registered an instance by hand.
    assertTrue(ServiceLoader.load(ImageReaderSpi.class).stream()
        .anyMatch(provider -> provider.type() == Jpeg2000ImageReaderSpi.class), "service discovery");

    // Registered after the other reader, it orders itself first.
    registry.deregisterServiceProvider(registry.getServiceProviderByClass(Jpeg2000ImageReaderSpi.class),
        ImageReaderSpi.class);
    Jpeg2000ImageReaderSpi.register();
    assertInstanceOf(Jpeg2000ImageReaderSpi.class, first(ImageIO.getImageReadersByFormatName("jpeg2000")));

    // Put behind the other reader, preferOverOtherReaders puts it first again.
    ImageReaderSpi ours = registry.getServiceProviderByClass(Jpeg2000ImageReaderSpi.class);
    registry.setOrdering(ImageReaderSpi.class, other, ours);
    assertInstanceOf(other.getClass(), first(ImageIO.getImageReadersByFormatName("jpeg2000")));
    Jpeg2000ImageReaderSpi.preferOverOtherReaders();
    assertInstanceOf(Jpeg2000ImageReaderSpi.class, first(ImageIO.getImageReadersBySuffix("j2k")));
    assertInstanceOf(Jpeg2000ImageReaderSpi.class, first(ImageIO.getImageReadersByMIMEType("image/jp2")));
  }
}
