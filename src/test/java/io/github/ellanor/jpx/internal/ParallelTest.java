package io.github.ellanor.jpx.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ellanor.jpx.Jpeg2000Threads;
import io.github.ellanor.jpx.JpxException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The work-sharing loop the parallel decode rests on. */
class ParallelTest {

  final ExecutorService pool = Executors.newFixedThreadPool(3);
  final Jpeg2000Threads threads = Jpeg2000Threads.of(pool, 4);

  @AfterEach
  void stop() {
    pool.shutdown();
  }

  @Test
  void everyIndexRunsOnceAndProgressEndsAtTheTotal() throws JpxException {
    AtomicIntegerArray runs = new AtomicIntegerArray(1000);
    AtomicInteger last = new AtomicInteger();
    Parallel.forEach(threads, 1000, () -> i -> runs.incrementAndGet(i), done -> {
      last.set(done);
      return true;
    });
    for (int i = 0; i < 1000; i++) {
      assertEquals(1, runs.get(i));
    }
    assertEquals(1000, last.get());
  }

  /**
   * A worker whose helper-thread tasks wait until the calling thread's first task has run
   * {@code onCaller} and the caller has stopped the loop and waits for them, so that whether the
   * loop stops does not hang on thread timing.
   */
  static Parallel.WorkerFactory helpersWait(AtomicInteger ran, CountDownLatch go, Parallel.Worker onCaller) {
    Thread caller = Thread.currentThread();
    return () -> i -> {
      ran.incrementAndGet();
      if (Thread.currentThread() == caller) {
        onCaller.run(i);
      } else {
        try {
          go.await();
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
        // After go, the caller waits only in forEach's wait for the helpers, once the loop stops.
        while (caller.getState() != Thread.State.WAITING) {
          Thread.onSpinWait();
        }
      }
    };
  }

  @Test
  void theFirstFailureReachesTheCallerAndStopsTheLoop() {
    JpxException boom = new JpxException("boom");
    AtomicInteger ran = new AtomicInteger();
    CountDownLatch go = new CountDownLatch(1);
    JpxException thrown = assertThrows(JpxException.class, () -> Parallel.forEach(threads, 100_000,
        helpersWait(ran, go, i -> {
          go.countDown();
          throw boom;
        })));
    assertSame(boom, thrown);
    assertTrue(ran.get() < 100_000, "ran " + ran.get());
    assertThrows(IllegalStateException.class, () -> Parallel.forEach(threads, 8, () -> i -> {
      throw new IllegalStateException("worker");
    }));
  }

  @Test
  void falseFromProgressAborts() throws JpxException {
    AtomicInteger ran = new AtomicInteger();
    Parallel.forEach(Jpeg2000Threads.NONE, 10, () -> i -> ran.incrementAndGet(), done -> done < 3);
    assertEquals(3, ran.get());
    ran.set(0);
    CountDownLatch go = new CountDownLatch(1);
    Parallel.forEach(threads, 100_000, helpersWait(ran, go, i -> { }), done -> {
      go.countDown();
      return false;
    });
    assertTrue(ran.get() < 100_000, "ran " + ran.get());
  }
}
