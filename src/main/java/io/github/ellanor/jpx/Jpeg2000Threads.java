/*
 * Describes how the decoder may spread work: an executor plus a maximum worker count, or the
 * shared NONE instance with no executor and a count of 1 for purely sequential work. of validates
 * a caller's executor. defaults lazily builds a pool once per process from the core count and the
 * parallelism property, unless setDefaults has already stored a policy. The default field is
 * volatile and read with double-checked locking, so concurrent first calls create at most one
 * pool.
 */
package io.github.ellanor.jpx;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The execution policy for the decoder's internal parallelism.
 *
 * <ul>
 *   <li>{@link #NONE} — everything on the calling thread.</li>
 *   <li>A {@linkplain #of host-provided executor} with a worker count.</li>
 * </ul>
 *
 * <p>{@link #defaults()} is what decodes use when no policy is given: a
 * private fork-join pool sized to the available processors capped at
 * {@link #DEFAULT_CAP}, overridable by the {@value #PARALLELISM_PROPERTY}
 * system property (read once, at first use) and replaceable process-wide
 * with {@link #setDefaults}.</p>
 *
 * @see Jpeg2000Decoder
 */
public final class Jpeg2000Threads {

  /**
   * System property overriding {@link #defaults()}'s worker count
   * (integer). Read once, when the defaults are first resolved; later
   * changes are not picked up — use {@link #setDefaults}.
   */
  public static final String PARALLELISM_PROPERTY =
      "io.github.ellanor.jpx.parallelism";

  /** Default worker cap when the property is not set. */
  static final int DEFAULT_CAP = 8;

  /** Zero-parallelism: every decode runs on the calling thread. */
  public static final Jpeg2000Threads NONE = new Jpeg2000Threads(null, 1);

  /**
   * Null until first resolved or set; volatile, so a policy published by defaults or setDefaults
   * is visible to other threads.
   */
  private static volatile Jpeg2000Threads defaults;

  private final Executor executor;
  private final int parallelism;

  private Jpeg2000Threads(Executor executor, int parallelism) {
    this.executor = executor;
    this.parallelism = parallelism;
  }

  /**
   * A policy with at most {@code parallelism} concurrent workers on the
   * host executor. {@code parallelism == 1} (or a null executor) collapses
   * to {@link #NONE}.
   */
  public static Jpeg2000Threads of(Executor executor, int parallelism) {
    // Counts below 1 throw before the executor is looked at, so of(null, 0) throws while of(null,
    // 4) returns NONE.
    if (parallelism < 1) {
      throw new IllegalArgumentException("parallelism " + parallelism);
    }
    return executor == null || parallelism == 1 ? NONE
        : new Jpeg2000Threads(executor, parallelism);
  }

  /**
   * The process-default policy (see the class docs), resolved once on
   * first call unless replaced by {@link #setDefaults}.
   */
  public static Jpeg2000Threads defaults() {
    Jpeg2000Threads d = defaults;
    if (d == null) {
      // Rechecking under the class lock stops two racing first callers from each creating a pool;
      // a policy stored by setDefaults in between is kept instead.
      synchronized (Jpeg2000Threads.class) {
        d = defaults;
        if (d == null) d = defaults = fromProperty();
      }
    }
    return d;
  }

  /**
   * Replaces the process-wide default policy (takes precedence over the
   * property, even after first resolution).
   */
  public static void setDefaults(Jpeg2000Threads threads) {
    if (threads == null) throw new IllegalArgumentException("null threads");
    defaults = threads;
  }

  /**
   * The default worker count: {@code min(availableProcessors,
   * DEFAULT_CAP)}, {@value #PARALLELISM_PROPERTY} overriding when it
   * parses as an integer. Floored at 1.
   */
  static int defaultParallelism() {
    int cores = Runtime.getRuntime().availableProcessors();
    int p = Math.min(cores, DEFAULT_CAP);
    String v = System.getProperty(PARALLELISM_PROPERTY);
    if (v != null) {
      try {
        // A parsed property replaces the core-derived count and may exceed DEFAULT_CAP; "0" or
        // "-3" ends up as 1 after the floor below.
        p = Integer.parseInt(v.trim());
      } catch (NumberFormatException ignored) {
        // Malformed property: keep the core-derived default.
      }
    }
    return Math.max(1, p);
  }

  /**
   * The property policy: a private fork-join pool with {@code p - 1}
   * worker threads, or {@link #NONE} when {@code p <= 1}.
   */
  private static Jpeg2000Threads fromProperty() {
    int p = defaultParallelism();
    if (p <= 1) return NONE;
    // Daemon named workers: internal threads must never keep a JVM alive
    // on their own, and distinguishable threads ease diagnosis.
    AtomicInteger n = new AtomicInteger();
    // Creates p - 1 pool threads while the policy reports p; the null handler and false asyncMode
    // are ForkJoinPool's defaults.
    ForkJoinPool pool = new ForkJoinPool(p - 1, fjp -> {
      ForkJoinWorkerThread t =
          ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(fjp);
      t.setName("jpx-imageio-" + n.incrementAndGet());
      t.setDaemon(true);
      return t;
    }, null, false);
    return new Jpeg2000Threads(pool, p);
  }

  /** The executor, or null for {@link #NONE}. */
  public Executor executor() { return executor; }

  /** Maximum concurrent workers (1 = fully sequential). */
  public int parallelism() { return parallelism; }

  @Override
  public String toString() {
    return executor == null ? "Jpeg2000Threads.NONE"
        : "Jpeg2000Threads(" + parallelism + ")";
  }
}
