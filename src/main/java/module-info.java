/**
 * {@code io.github.ellanor.jpx} – JPEG 2000 (JPX) decoder.
 */
module io.github.ellanor.jpx {
  // Transitive, so any module reading this one also reads java.desktop, home of the javax.imageio
  // types that the exported plug-in package builds on.
  requires transitive java.desktop; 
  exports io.github.ellanor.jpx;
  exports io.github.ellanor.jpx.codestream;
  exports io.github.ellanor.jpx.jp2;
  exports io.github.ellanor.jpx.imageio;

  // Register the ImageIO plug-in via the module system.
  provides javax.imageio.spi.ImageReaderSpi
      with io.github.ellanor.jpx.imageio.Jpeg2000ImageReaderSpi;
}
