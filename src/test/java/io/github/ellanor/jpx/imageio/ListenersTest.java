/*
 * Exercises the reader's listener hooks and the per-read settings on Jpeg2000ImageReadParam. The
 * cases are warnings from a truncated file, one progress report per tile, an abort from inside a
 * progress callback, and a thread pool and sample limit set on the param. Events turns the
 * callbacks it tracks into words, so a whole sequence can be compared at once. Where report order
 * matters, decoding stays on the calling thread.
 */
package io.github.ellanor.jpx.imageio;

import static io.github.ellanor.jpx.imageio.ImageIoReadTest.reader;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ellanor.jpx.Jpeg2000Threads;
import io.github.ellanor.jpx.JpxException;
import io.github.ellanor.jpx.TestImages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J6: listeners, abort and the per-read settings. */
class ListenersTest {

  @BeforeAll
  static void preferThisReader() {
    Jpeg2000ImageReaderSpi.preferOverOtherReaders();
  }

  /** Records the progress calls as words. */
  static class Events implements IIOReadProgressListener {
    final List<String> seen = new ArrayList<>();

    @Override public void imageStarted(ImageReader source, int imageIndex) { seen.add("started"); }
    /**
     * Percentages are truncated to whole numbers. After the first of 12 tiles, 100 / 12 = 8.33 is
     * recorded as "8".
     */
    @Override public void imageProgress(ImageReader source, float percentageDone) { seen.add("" + (int) percentageDone); }
    @Override public void imageComplete(ImageReader source) { seen.add("complete"); }
    @Override public void readAborted(ImageReader source) { seen.add("aborted"); }
    @Override public void sequenceStarted(ImageReader source, int minIndex) {}
    @Override public void sequenceComplete(ImageReader source) {}
    @Override public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {}
    @Override public void thumbnailProgress(ImageReader source, float percentageDone) {}
    @Override public void thumbnailComplete(ImageReader source) {}
  }

  @Test
  void warningsAndProgressReachTheListeners() throws IOException {
    // A file cut short: the decode keeps what is there and warns.
    byte[] cut = Arrays.copyOf(TestImages.bytes("rgb.jp2"), 3000);
    // Keeping only the first 3000 bytes loses the end marker and part of the tile data. The read
    // is still expected to return an image rather than throw.
    ImageReader r = reader(cut);
    List<String> warnings = new ArrayList<>();
    r.addIIOReadWarningListener((source, warning) -> warnings.add(warning));
    r.read(0);
    assertTrue(warnings.contains("codestream ends without EOC"), warnings.toString());
    assertTrue(warnings.stream().anyMatch(w -> w.startsWith("tile 0: data ends after")), warnings.toString());

    ImageReader tiles = reader("tiles.j2k");
    Events events = new Events();
    tiles.addIIOReadProgressListener(events);
    Jpeg2000ImageReadParam p = (Jpeg2000ImageReadParam) tiles.getDefaultReadParam();
    // NONE keeps the decode on this thread, so progress arrives in tile order and the list can be
    // checked by index.
    p.setThreads(Jpeg2000Threads.NONE);
    tiles.read(0, p);
    // 4 x 3 tiles, one report each, then completion.
    assertEquals(14, events.seen.size());
    assertEquals("started", events.seen.get(0));
    assertEquals("8", events.seen.get(1));
    assertEquals("100", events.seen.get(12));
    assertEquals("complete", events.seen.get(13));
  }

  @Test
  void abortStopsTheDecode() throws IOException {
    ImageReader r = reader("tiles.j2k");
    Events events = new Events();
    r.addIIOReadProgressListener(events);
    // The aborter is added after events, so events has already recorded "8" when abort is
    // requested. The decode then stops before the next tile and reports readAborted instead of
    // completion.
    Events aborter = new Events() {
      @Override public void imageProgress(ImageReader source, float percentageDone) { source.abort(); }
    };
    r.addIIOReadProgressListener(aborter);
    Jpeg2000ImageReadParam p = (Jpeg2000ImageReadParam) r.getDefaultReadParam();
    p.setThreads(Jpeg2000Threads.NONE);
    r.read(0, p);
    assertEquals(List.of("started", "8", "aborted"), events.seen);
    // The next read is not aborted by the earlier request.
    events.seen.clear();
    r.removeIIOReadProgressListener(aborter);
    // This new read must not see the earlier abort request and has to finish, with "complete" at
    // index 13 as in a full read.
    r.read(0, p);
    assertEquals("complete", events.seen.get(13));
  }

  @Test
  void threadsAndSampleLimitPerRead() throws IOException {
    ExecutorService pool = Executors.newFixedThreadPool(4);
    try {
      ImageReader r = reader("tiles.j2k");
      Jpeg2000ImageReadParam p = (Jpeg2000ImageReadParam) r.getDefaultReadParam();
      p.setThreads(Jpeg2000Threads.of(pool, 4));
      ImageIoReadTest.assertRgb(r.read(0, p));

      Events events = new Events();
      r.addIIOReadProgressListener(events);
      // The limit is one below 61 x 47 x 3 = 8601 samples, the full-resolution need. The read
      // fails as unsupported before imageStarted, so no event is recorded.
      p.setMaxSamples(61 * 47 * 3 - 1);
      JpxException e = assertThrows(JpxException.class, () -> r.read(0, p));
      assertTrue(e.isUnsupported());
      assertEquals(List.of(), events.seen);
      // Subsampling by 2 gives 31 columns (61 / 2 rounded up) and brings the same read under the
      // limit.
      p.setSourceSubsampling(2, 2, 0, 0);
      assertEquals(31, r.read(0, p).getWidth());
    } finally {
      // The pool belongs to the test, not the reader, so it is shut down here even when an
      // assertion fails.
      pool.shutdown();
    }
  }
}
