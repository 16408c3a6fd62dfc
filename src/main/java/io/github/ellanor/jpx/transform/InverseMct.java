/*
 * Undoes the reversible colour transform (RCT) of JPEG 2000 Part 1 on three integer component
 * planes, in place over one index range, so that callers can split a plane into ranges and run
 * them on several threads. The irreversible transform (ICT) is fused with the level shift in
 * TileDecoder and has no counterpart here.
 */
package io.github.ellanor.jpx.transform;

/**
 * The inverse reversible multiple component transform: Y, Cb, Cr back to R, G, B.
 */
public final class InverseMct {

  private InverseMct() {}

  /**
   * Inverts the RCT over the indices {@code [from, to)}: on entry {@code c0}, {@code c1} and
   * {@code c2} hold Y, Cb and Cr, on exit R, G and B.
   */
  public static void decodeReversible(int[] c0, int[] c1, int[] c2, int from, int to) {
    for (int i = from; i < to; i++) {
      int y = c0[i];
      int u = c1[i];
      int v = c2[i];
      // The arithmetic shift floors negative sums too: Cb + Cr = -5 gives -2, not -1.
      int g = y - ((u + v) >> 2);
      c0[i] = v + g;
      c1[i] = g;
      c2[i] = u + g;
    }
  }
}
