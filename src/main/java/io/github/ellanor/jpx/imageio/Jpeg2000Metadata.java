/*
 * Exposes the parsed headers and the derived Jpeg2000Layout as read-only Image I/O metadata in two
 * formats. The native tree is built straight from the codestream size and coding values, the
 * per-component headers and a summary of the jp2 header. IIOMetadata assembles the standard tree
 * from the overridden getStandard*Node methods. These read the layout's colour space name, channel
 * count, display order, precisions and alpha. Both trees are rebuilt on every getAsTree call, and
 * the nested Format describes the native tree's elements and attributes.
 */
package io.github.ellanor.jpx.imageio;

import io.github.ellanor.jpx.Jpeg2000Headers;
import io.github.ellanor.jpx.codestream.Codestream;
import io.github.ellanor.jpx.jp2.Jp2Header;

import java.awt.color.ColorSpace;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormat;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

/**
 * JPEG 2000 image metadata, read-only.
 *
 * <p>{@code javax_imageio_1.0} carries the colour type derived from the colr
 * and cdef boxes, the bits per sample, the alpha kind, the resolution as pixel
 * size and the lossless flag.
 *
 * <p>{@value #NATIVE} carries codestream detail (SIZ, COD, progression,
 * levels) as name-value attributes plus a jp2h box summary.
 */
final class Jpeg2000Metadata extends IIOMetadata {

  /**
   * Serves both as the native format name and as the root element name of the native tree.
   */
  static final String NATIVE = "io_github_ellanor_jpx_1.0";

  private final Jpeg2000Headers headers;
  private final Jpeg2000Layout layout;

  Jpeg2000Metadata(final Jpeg2000Headers headers, final Jpeg2000Layout layout) {
    // The true flag declares the standard format supported; the native format is named with its
    // Format class, and no extra formats are offered.
    super(true, NATIVE, Format.class.getName(), null, null);
    this.headers = headers;
    this.layout = layout;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public IIOMetadataFormat getMetadataFormat(final String formatName) {
    // The native format returns the shared instance directly; other names go to the superclass,
    // which handles the standard format.
    if (NATIVE.equals(formatName)) {
      return Format.INSTANCE;
    }
    return super.getMetadataFormat(formatName);
  }

  @Override
  public Node getAsTree(final String formatName) {
    if (NATIVE.equals(formatName)) {
      return nativeTree();
    }
    if (IIOMetadataFormatImpl.standardMetadataFormatName.equals(formatName)) {
      return getStandardTree();
    }
    // Only the native and the standard format are produced, so any other name is rejected.
    throw new IllegalArgumentException("unsupported metadata format " + formatName);
  }

  @Override
  public void mergeTree(final String formatName, final Node root) {
    // Every attempt at modification throws, consistent with isReadOnly returning true.
    throw new IllegalStateException("read-only metadata");
  }

  @Override
  public void reset() {
    throw new IllegalStateException("read-only metadata");
  }

  private Node nativeTree() {
    final Codestream cs = headers.codestream;
    final IIOMetadataNode root = new IIOMetadataNode(NATIVE);

    final IIOMetadataNode siz = new IIOMetadataNode("Codestream");
    siz.setAttribute("width", Integer.toString(cs.width()));
    siz.setAttribute("height", Integer.toString(cs.height()));
    siz.setAttribute("x0", Integer.toString(cs.x0));
    siz.setAttribute("y0", Integer.toString(cs.y0));
    siz.setAttribute("tileWidth", Integer.toString(cs.tileWidth));
    siz.setAttribute("tileHeight", Integer.toString(cs.tileHeight));
    siz.setAttribute("tiles", Integer.toString(cs.numTiles()));
    // Coding values are taken from coding(0) and, for levels and reversibility, from its first
    // component only.
    final Codestream.TileCoding cod = cs.coding(0);
    siz.setAttribute("layers", Integer.toString(cod.numLayers));
    siz.setAttribute("progression", Integer.toString(cod.progression));
    // Levels are resolutions minus one, e.g. 6 resolutions give 5 decomposition levels.
    siz.setAttribute("levels", Integer.toString(cod.components[0].numResolutions - 1));
    siz.setAttribute("reversible", Boolean.toString(cod.components[0].transform == 1));
    root.appendChild(siz);

    // One Component element per codestream component, indexed in codestream order rather than
    // display order and before channel definitions apply.
    for (int c = 0; c < cs.components.length; c++) {
      final Codestream.Component component = cs.components[c];
      final IIOMetadataNode node = new IIOMetadataNode("Component");
      node.setAttribute("index", Integer.toString(c));
      node.setAttribute("precision", Integer.toString(component.precision));
      node.setAttribute("signed", Boolean.toString(component.signed));
      node.setAttribute("dx", Integer.toString(component.dx));
      node.setAttribute("dy", Integer.toString(component.dy));
      root.appendChild(node);
    }

    final Jp2Header h = headers.jp2;
    if (h != null) {
      final IIOMetadataNode jp2 = new IIOMetadataNode("JP2");
      jp2.setAttribute("brand", Jp2Header.boxName(h.brand));
      // A negative value means no enumerated colour space, so the attribute is left out, which the
      // Format allows by marking JP2 attributes optional.
      if (h.enumeratedColourSpace() >= 0) {
        jp2.setAttribute("enumCS", Integer.toString(h.enumeratedColourSpace()));
      }
      if (h.iccProfile() != null) {
        jp2.setAttribute("iccProfileLength", Integer.toString(h.iccProfile().length));
      }
      if (h.palette != null) {
        jp2.setAttribute("paletteEntries", Integer.toString(h.palette.entries));
        jp2.setAttribute("paletteColumns", Integer.toString(h.palette.columns));
      }
      if (h.channelDefinitions != null) {
        jp2.setAttribute("channelDefinitions", Integer.toString(h.channelDefinitions.length));
      }
      root.appendChild(jp2);
    }
    return root;
  }

  @Override
  protected IIOMetadataNode getStandardChromaNode() {
    final IIOMetadataNode chroma = new IIOMetadataNode("Chroma");

    final IIOMetadataNode type = new IIOMetadataNode("ColorSpaceType");
    final String name = layout.colourSpaceName;
    // An applied ICC profile is reported by its own colour space type, so the standard tree never
    // carries the bare "ICC" marker.
    type.setAttribute("name", "ICC".equals(name) ? iccTypeName() : name);
    chroma.appendChild(type);

    final IIOMetadataNode num = new IIOMetadataNode("NumChannels");
    // The count includes an alpha channel when there is one.
    num.setAttribute("value", Integer.toString(layout.channels));
    chroma.appendChild(num);

    // The test reads the final attribute, so an ICC grey profile mapped to "GRAY" also gets
    // BlackIsZero.
    if ("GRAY".equals(type.getAttribute("name"))) {
      // Grey samples follow the convention of the maximum value being white.
      final IIOMetadataNode bz = new IIOMetadataNode("BlackIsZero");
      bz.setAttribute("value", "TRUE");
      chroma.appendChild(bz);
    }
    return chroma;
  }

  /** The ICC profile's own colour space type as a standard node name. */
  private String iccTypeName() {
    // When the name is "ICC", the layout's colour model holds the ICC colour space built from the
    // profile.
    return switch (layout.colorModel.getColorSpace().getType()) {
      case ColorSpace.TYPE_Lab -> "Lab";
      case ColorSpace.TYPE_YCbCr -> "YCbCr";
      case ColorSpace.TYPE_RGB -> "RGB";
      case ColorSpace.TYPE_GRAY -> "GRAY";
      case ColorSpace.TYPE_CMYK -> "CMYK";
      // Other profile types fall back to a count name, e.g. five components give "5CLR".
      default -> Jpeg2000Layout.clrName(layout.colorModel.getColorSpace().getNumComponents());
    };
  }

  @Override
  protected IIOMetadataNode getStandardCompressionNode() {
    final IIOMetadataNode c = new IIOMetadataNode("Compression");
    final IIOMetadataNode name = new IIOMetadataNode("CompressionTypeName");
    name.setAttribute("value", "JPEG2000");
    c.appendChild(name);
    final IIOMetadataNode lossless = new IIOMetadataNode("Lossless");
    lossless.setAttribute("value",
        headers.codestream.coding(0).components[0].transform == 1 ? "TRUE" : "FALSE");
    c.appendChild(lossless);
    return c;
  }

  @Override
  protected IIOMetadataNode getStandardDataNode() {
    final IIOMetadataNode d = new IIOMetadataNode("Data");

    final IIOMetadataNode planar = new IIOMetadataNode("PlanarConfiguration");
    planar.setAttribute("value", "PixelInterleaved");
    d.appendChild(planar);

    final StringBuilder bits = new StringBuilder();
    // Bits are listed in display order, so alpha's precision comes last: alpha decoded as channel
    // 0 at 1 bit with RGB at 8 bits gives "8 8 8 1".
    for (int b = 0; b < layout.channels; b++) {
      final int c = layout.displayOrder[b];
      if (b > 0) {
        bits.append(' ');
      }
      bits.append(layout.precision[c]);
    }
    // Signed codestream samples sit in the buffer offset by half their range,
    // so every sample is presented as unsigned.
    final IIOMetadataNode format = new IIOMetadataNode("SampleFormat");
    format.setAttribute("value", "UnsignedIntegral");
    d.appendChild(format);
    final IIOMetadataNode bps = new IIOMetadataNode("BitsPerSample");
    bps.setAttribute("value", bits.toString());
    d.appendChild(bps);
    return d;
  }

  @Override
  protected IIOMetadataNode getStandardDimensionNode() {
    final IIOMetadataNode d = new IIOMetadataNode("Dimension");
    final IIOMetadataNode orientation = new IIOMetadataNode("ImageOrientation");
    orientation.setAttribute("value", "Normal");
    d.appendChild(orientation);

    final Jp2Header h = headers.jp2;
    final Jp2Header.Resolution r = h == null ? null
        : (h.displayResolution != null ? h.displayResolution : h.captureResolution);
    // Requiring positive densities avoids division by zero and negative pixel sizes; without a
    // usable resolution only the orientation is written.
    if (r != null && r.horizontalPerMetre() > 0 && r.verticalPerMetre() > 0) {
      final IIOMetadataNode hs = new IIOMetadataNode("HorizontalPixelSize");
      // 1000 divided by pixels per metre gives millimetres per pixel, e.g. 2835 per metre gives
      // about 0.3527 mm.
      hs.setAttribute("value", Float.toString((float) (1000.0 / r.horizontalPerMetre())));
      d.appendChild(hs);
      final IIOMetadataNode vs = new IIOMetadataNode("VerticalPixelSize");
      vs.setAttribute("value", Float.toString((float) (1000.0 / r.verticalPerMetre())));
      d.appendChild(vs);
      final IIOMetadataNode aspect = new IIOMetadataNode("PixelAspectRatio");
      // Pixel width over height equals vertical density over horizontal density, e.g. 2000 and
      // 1000 per metre give 2.0.
      aspect.setAttribute("value", Float.toString((float) (r.verticalPerMetre() / r.horizontalPerMetre())));
      d.appendChild(aspect);
    }
    return d;
  }

  @Override
  protected IIOMetadataNode getStandardTransparencyNode() {
    final IIOMetadataNode t = new IIOMetadataNode("Transparency");
    final IIOMetadataNode alpha = new IIOMetadataNode("Alpha");
    // The alpha kind is read from the colour model, so it matches the layout's alpha and
    // premultiplied choice.
    alpha.setAttribute("value", !layout.hasAlpha() ? "none"
        : layout.colorModel.isAlphaPremultiplied() ? "premultiplied" : "nonpremultiplied");
    t.appendChild(alpha);
    return t;
  }

  /** Native format: element names =~ [A-Z][A-Za-z0-9]*, attribute names =~ [a-z].* */
  public static final class Format extends IIOMetadataFormatImpl {

    /**
     * One shared instance serves both getMetadataFormat and getInstance.
     */
    static final Format INSTANCE = new Format();

    // Looked up by reflection through the format class name given to IIOMetadata.
    public static IIOMetadataFormat getInstance() {
      return INSTANCE;
    }

    private Format() {
      // The root allows some children, each element is childless, and every attribute is a plain
      // string.
      super(NATIVE, CHILD_POLICY_SOME);
      addElement("Codestream", NATIVE, CHILD_POLICY_EMPTY);
      for (final String attribute : new String[] { "width", "height", "x0", "y0", "tileWidth", "tileHeight",
          "tiles", "layers", "progression", "levels", "reversible" }) {
        // Codestream and Component attributes are marked required because nativeTree always writes
        // all of them.
        addAttribute("Codestream", attribute, DATATYPE_STRING, true, null);
      }
      addElement("Component", NATIVE, CHILD_POLICY_EMPTY);
      for (final String attribute : new String[] { "index", "precision", "signed", "dx", "dy" }) {
        addAttribute("Component", attribute, DATATYPE_STRING, true, null);
      }
      addElement("JP2", NATIVE, CHILD_POLICY_EMPTY);
      for (final String attribute : new String[] { "brand", "enumCS", "iccProfileLength", "paletteEntries",
          "paletteColumns", "channelDefinitions" }) {
        // JP2 attributes are optional because nativeTree writes each only when the header holds
        // that value.
        addAttribute("JP2", attribute, DATATYPE_STRING, false, null);
      }
    }

    @Override
    public boolean canNodeAppear(final String elementName, final ImageTypeSpecifier imageType) {
      // Every element is declared able to appear whatever the image type.
      return true;
    }
  }
}
