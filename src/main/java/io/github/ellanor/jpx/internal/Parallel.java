/*
 * Runs an index loop over [0, n), either sequentially or by sharing it between the calling thread
 * and helper tasks on the executor from Jpeg2000Threads. forEach picks the path, submits Loop.help
 * as helpers, then runs the same claim, run and leave loop itself. Every participant draws indices
 * from one shared AtomicInteger, so each index is claimed exactly once. Loop holds the shared
 * counters, the first error and the stop flag. awaitRunning must be the caller's last step, so
 * that participants counted as in flight have finished before forEach rethrows or sends the final
 * progress report.
 */
package io.github.ellanor.jpx.internal;

import io.github.ellanor.jpx.Jpeg2000Threads;
import io.github.ellanor.jpx.JpxException;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bounded parallel work-sharing loop. The calling thread always participates; helpers are submitted to
 * the executor on a best-effort basis, and a rejected submission simply leaves the work to the remaining
 * participants. Without an executor, or when there is nothing to share, this degenerates to a simple
 * sequential loop with no synchronisation overhead.
 */
public final class Parallel {

    /** Bypasses the size gates so small workloads also take the pool path. */
    public static volatile boolean ignoreThresholds;

    private Parallel() {
    }

    /** Whether a workload of the given size is worth spreading over the pool. */
    public static boolean worthIt(Jpeg2000Threads threads, boolean sizeOk) {
        // More than one thread is required in every case: with parallelism 1 this is false even
        // when ignoreThresholds is set, while with parallelism 4 it is true when either sizeOk or
        // ignoreThresholds holds.
        return threads.parallelism() > 1 && (sizeOk || ignoreThresholds);
    }

    /** A worker for one shard of a parallel loop. */
    public interface Worker {
        /**
         * Processes one index {@code i}. The worker object is private to a single participant (the caller
         * or one helper task), so it may keep mutable per-thread scratch state across the indices it
         * processes. Any {@link JpxException}, runtime exception or error it throws is propagated to the
         * caller of {@link Parallel#forEach}.
         */
        void run(int i) throws JpxException;
    }

    /** Creates one {@link Worker} per participating thread (for per-thread mutable scratch). */
    public interface WorkerFactory {
        /**
         * Called at most once per participant, lazily on the first index it claims, so a helper
         * that finds no work left never creates a worker; several helpers may call it at the same
         * time.
         */
        Worker newWorker();
    }

    /** Optional callback invoked as indices complete; return false to abort. */
    public interface Progress {
        /**
         * Only the thread that called forEach invokes this; completed is the total finished by all
         * participants, so in the parallel path it can jump by more than one between calls and is
         * not tied to the index just run.
         */
        boolean done(int completed);
    }

    /** Runs {@code work} for every {@code i} in {@code [0, n)}, possibly in parallel. */
    public static void forEach(Jpeg2000Threads threads, int n, WorkerFactory work) throws JpxException {
        // With no progress callback, only a failure can end the loop early.
        forEach(threads, n, work, null);
    }

    /**
     * Runs {@code work} for every {@code i} in {@code [0, n)}, possibly in parallel, optionally reporting
     * progress. The caller participates; helpers are best-effort and reuse the worker they first create.
     */
    public static void forEach(Jpeg2000Threads threads, int n, WorkerFactory work, Progress progress)
            throws JpxException {
        // An empty or negative range returns at once, without creating a worker.
        if (n <= 0) {
            return;
        }
        // One fewer helper than the parallelism because the caller also works, and never more
        // helpers than n - 1: parallelism 8 with n = 3 gives 2 helpers, while n = 1 gives 0 and
        // takes the sequential path.
        int helpers = Math.min(threads.parallelism() - 1, n - 1);
        if (helpers <= 0 || threads.executor() == null) {
            // Sequential path: one worker runs the indices in ascending order and progress gets i
            // + 1 after each; an exception from run propagates directly, and a false from progress
            // ends the loop without a final report.
            Worker w = work.newWorker();
            for (int i = 0; i < n; i++) {
                w.run(i);
                if (progress != null && !progress.done(i + 1)) {
                    return;
                }
            }
            return;
        }
        // Helpers share this object's counters, so it must exist before any helper is submitted.
        Loop loop = new Loop(n, work);
        for (int h = 0; h < helpers; h++) {
            try {
                // Each helper runs help() on the same Loop; the order in which helpers start does
                // not matter, because indices come from the shared counter.
                threads.executor().execute(loop::help);
            } catch (RejectedExecutionException e) {
                break; // the caller (and any earlier helper) still covers the work
            }
        }
        Worker w = null;
        boolean aborted = false;
        while (!loop.stop) {
            // enter the section before taking an index so awaitRunning() can never miss this participant
            loop.inFlight.incrementAndGet();
            int i;
            try {
                // The counter may run past n, because every participant's last claim fails; those
                // values are simply discarded.
                i = loop.next.getAndIncrement();
                if (i >= n) {
                    break;                        // past the end: no indices left for the caller
                }
                if (w == null) {
                    w = work.newWorker();
                }
                w.run(i);
                // Counted only after run returns normally, so done never includes an index that
                // failed.
                loop.done.incrementAndGet();
            } catch (Throwable t) {
                // Any throwable, including an Error, is recorded instead of thrown here, so the
                // caller still waits for the helpers before rethrowing.
                loop.fail(t);
            } finally {
                // Always balances the increment above, including on the break and on failure.
                loop.leave();
            }
            // Polled after every index the caller itself runs, with the total completed by
            // everyone; a false return sets stop, so all participants stop claiming.
            if (progress != null && !progress.done(loop.done.get())) {
                aborted = true;
                loop.stop = true;
            }
        }
        loop.awaitRunning();                      // helpers can't start new indices; wait out the ones in flight
        // Rethrown with its own type where possible; a checked throwable other than JpxException
        // is wrapped in IllegalStateException.
        Throwable t = loop.error.get();
        if (t != null) {
            if (t instanceof JpxException) {
                throw (JpxException) t;
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new IllegalStateException(t);
        }
        // This last report comes after the in-flight work has ended, so its count covers every
        // index that completed; it is skipped after an abort because the callback has already
        // declined to continue.
        if (progress != null && !aborted) {
            progress.done(loop.done.get());
        }
    }

    /** Shared state for one parallel loop. */
    private static final class Loop {
        final int n;
        final WorkerFactory factory;
        final AtomicInteger next = new AtomicInteger();
        final AtomicInteger done = new AtomicInteger();
        final AtomicInteger inFlight = new AtomicInteger(); // participants currently inside the work section
        /**
         * Holds the first failure only, which is the one forEach rethrows.
         */
        final AtomicReference<Throwable> error = new AtomicReference<>();
        /**
         * Volatile, so a stop set by any thread is seen by every participant's next loop check.
         */
        volatile boolean stop;

        Loop(int n, WorkerFactory factory) {
            this.n = n;
            this.factory = factory;
        }

        /**
         * Body of each helper task, run on an executor thread; unlike the caller it never reports
         * progress, and the return at i >= n still passes through finally, so inFlight is
         * released.
         */
        void help() {
            Worker w = null;
            while (!stop) {
                // same protocol as the caller (see forEach): enter before taking an index, leave in finally.
                // stop is read again once in flight: a stop set after the loop check is seen here, or
                // else awaitRunning sees this helper in flight and waits for it.
                inFlight.incrementAndGet();
                try {
                    int i = next.getAndIncrement();
                    if (i >= n || stop) {
                        return;
                    }
                    if (w == null) {
                        w = factory.newWorker();
                    }
                    w.run(i);
                    done.incrementAndGet();
                } catch (Throwable t) {
                    fail(t);
                } finally {
                    leave();
                }
            }
        }

        void fail(Throwable t) {
            // compareAndSet keeps the earliest failure and drops later ones; setting stop lets the
            // other participants finish their current index and then quit.
            error.compareAndSet(null, t);
            stop = true;
        }

        void leave() {
            // Only the drop to zero notifies. awaitRunning holds the monitor from its check of
            // inFlight until wait() releases it, so this notify can't slip in between them and be
            // lost.
            if (inFlight.decrementAndGet() == 0) {
                synchronized (this) {
                    notifyAll();
                }
            }
        }

        /** Stops taking new indices and waits until no participant is still running a worker. */
        synchronized void awaitRunning() {
            // Setting stop here covers the caller's normal exit too, telling helpers still active
            // not to claim further indices.
            stop = true;
            boolean interrupted = false;
            while (inFlight.get() > 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true; // keep waiting for helpers, but preserve the interrupt status
                }
            }
            if (interrupted) {
                // The interrupt is restored only once all participants are out, so the caller's
                // interrupt status survives the uninterruptible wait.
                Thread.currentThread().interrupt();
            }
        }
    }
}
