/*
 * Checks what the reader reports about an image (count, size, tile grid, image types, raw type)
 * and the native and standard metadata trees it builds from the codestream and JP2 boxes. The
 * attribute helper fetches one attribute from the first element of a given name anywhere in a
 * tree, so each assertion names just the element and the attribute. Files are either TestImages
 * samples or JP2 files assembled with Boxes.
 */
package io.github.ellanor.jpx.imageio;

import static io.github.ellanor.jpx.imageio.ImageIoReadTest.reader;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ellanor.jpx.Boxes;
import io.github.ellanor.jpx.TestImages;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormat;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/** J4 and J5: what the reader tells about the image, and its metadata. */
class ReaderQueriesTest {

  @BeforeAll
  static void preferThisReader() {
    Jpeg2000ImageReaderSpi.preferOverOtherReaders();
  }

  @Test
  void answersMatchTheFile() throws IOException {
    // Image origin (7, 5), tile grid origin (3, 2), 20 x 20 tiles.
    ImageReader r = reader("offsets.j2k");
    assertEquals(1, r.getNumImages(true));
    assertEquals(61, r.getWidth(0));
    assertEquals(47, r.getHeight(0));
    assertTrue(r.isImageTiled(0));
    assertEquals(20, r.getTileWidth(0));
    assertEquals(20, r.getTileHeight(0));
    // Grid offsets are relative to the image origin: 3 - 7 = -4 across and 2 - 5 = -3 down, so the
    // first tile starts before the image.
    assertEquals(-4, r.getTileGridXOffset(0));
    assertEquals(-3, r.getTileGridYOffset(0));
    // Tile (0, 0) is clipped to the image, so its first pixel is image pixel (0, 0).
    assertEquals(TestImages.rgb(0, 0, 1), r.readTile(0, 0, 0).getRaster().getSample(0, 0, 1));
    Iterator<ImageTypeSpecifier> types = r.getImageTypes(0);
    ImageTypeSpecifier display = types.next();
    assertEquals(3, display.getNumBands());
    assertEquals(BufferedImage.TYPE_INT_RGB, types.next().getBufferedImageType());
    assertEquals(display.getColorModel(), r.getRawImageType(0).getColorModel());
    assertInstanceOf(Jpeg2000ImageReadParam.class, r.getDefaultReadParam());
    assertThrows(IndexOutOfBoundsException.class, () -> r.getWidth(1));

    ImageReader one = reader("rgb.jp2");
    // With no tiles, the whole 61-pixel-wide image counts as one tile whose grid starts at the
    // image origin.
    assertFalse(one.isImageTiled(0));
    assertEquals(61, one.getTileWidth(0));
    assertEquals(0, one.getTileGridXOffset(0));
    // The 16-bit file asks for a 16-bit buffer.
    assertEquals(16, reader("grey16.jp2").getRawImageType(0).getSampleModel().getSampleSize(0));
  }

  static String attribute(Node root, String element, String name) {
    // getElementsByTagName searches the whole subtree. null is returned only when no element of
    // that name exists.
    Node n = ((IIOMetadataNode) root).getElementsByTagName(element).item(0);
    return n == null ? null : ((IIOMetadataNode) n).getAttribute(name);
  }

  @Test
  void metadataTreesDescribeTheFile() throws IOException {
    Node tiles = reader("offsets.j2k").getImageMetadata(0).getAsTree(Jpeg2000Metadata.NATIVE);
    assertEquals("61", attribute(tiles, "Codestream", "width"));
    assertEquals("7", attribute(tiles, "Codestream", "x0"));
    // Across, tiles start at 3, 23, 43 and 63 to cover 7 up to 68, which is four columns. Down, 2,
    // 22 and 42 cover 5 up to 52, which is three rows. Four by three gives 12.
    assertEquals("12", attribute(tiles, "Codestream", "tiles"));
    assertEquals("1", attribute(tiles, "Codestream", "levels"));
    assertEquals("true", attribute(tiles, "Codestream", "reversible"));
    assertEquals(3, ((IIOMetadataNode) tiles).getElementsByTagName("Component").getLength());
    // A bare codestream has no JP2 boxes, so there is no brand attribute.
    assertNull(attribute(tiles, "JP2", "brand"));

    Node layers = reader("LRCP.j2k").getImageMetadata(0).getAsTree(Jpeg2000Metadata.NATIVE);
    assertEquals("3", attribute(layers, "Codestream", "layers"));
    Node rgba = reader("rgba.jp2").getImageMetadata(0).getAsTree(Jpeg2000Metadata.NATIVE);
    assertEquals("jp2 ", attribute(rgba, "JP2", "brand"));
    assertEquals("16", attribute(rgba, "JP2", "enumCS"));
    assertEquals("4", attribute(rgba, "JP2", "channelDefinitions"));

    // 5000 and 2500 pixels per metre across and down.
    byte[] res = Boxes.box("res ", Boxes.box("resd", Boxes.be(2, 2500, 1, 5000, 1), Boxes.be(1, 0, 0)));
    // resd holds the vertical then the horizontal numerator and denominator, then two zero
    // exponents. The standard tree gives pixel sizes in millimetres: 1000 / 5000 = 0.2 across,
    // 1000 / 2500 = 0.4 down, and an aspect ratio of 0.2 / 0.4 = 0.5.
    byte[] file = Boxes.jp2(Boxes.codestream("rgba.jp2"), Boxes.ihdr(33, 21, 4, 7), Boxes.colr(16),
        Boxes.cdef(0, 0, 1, 1, 0, 2, 2, 0, 3, 3, 2, 0), res);
    ImageReader r = reader(file);
    IIOMetadata metadata = r.getImageMetadata(0);
    assertTrue(metadata.isReadOnly());
    Node standard = metadata.getAsTree("javax_imageio_1.0");
    assertEquals("RGB", attribute(standard, "ColorSpaceType", "name"));
    assertEquals("4", attribute(standard, "NumChannels", "value"));
    // The ihdr depth byte 7 means 8 bits for each of the four channels. The cdef type 2 on channel
    // 3 makes the alpha premultiplied.
    assertEquals("8 8 8 8", attribute(standard, "BitsPerSample", "value"));
    assertEquals("premultiplied", attribute(standard, "Alpha", "value"));
    assertEquals("TRUE", attribute(standard, "Lossless", "value"));
    assertEquals("0.2", attribute(standard, "HorizontalPixelSize", "value"));
    assertEquals("0.4", attribute(standard, "VerticalPixelSize", "value"));
    assertEquals("0.5", attribute(standard, "PixelAspectRatio", "value"));

    Node grey = reader("irreversible.jp2").getImageMetadata(0).getAsTree("javax_imageio_1.0");
    // The irreversible wavelet makes this file lossy, and it has no alpha channel.
    assertEquals("FALSE", attribute(grey, "Lossless", "value"));
    assertEquals("none", attribute(grey, "Alpha", "value"));

    IIOMetadataFormat format = r.getOriginatingProvider().getImageMetadataFormat(Jpeg2000Metadata.NATIVE);
    assertEquals(Jpeg2000Metadata.NATIVE, format.getRootName());
    assertTrue(format.isAttributeRequired("Codestream", "width"));
    // enumCS is optional because a bare codestream has no colr box to take it from.
    assertFalse(format.isAttributeRequired("JP2", "enumCS"));
  }
}
