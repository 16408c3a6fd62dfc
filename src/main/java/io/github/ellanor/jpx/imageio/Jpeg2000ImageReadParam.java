/*
 * Adds two settings to the standard ImageReadParam: a Jpeg2000Threads choice and a long sample
 * limit. They are stored and returned through plain getters and setters.
 */
package io.github.ellanor.jpx.imageio;

import io.github.ellanor.jpx.Jpeg2000Threads;

import javax.imageio.ImageReadParam;

/**
 * Per-read parameters beyond the standard source region and subsampling: a thread setting
 * ({@link Jpeg2000Threads}) and a sample limit ({@code maxSamples}).
 */
public class Jpeg2000ImageReadParam extends ImageReadParam {

    /** Thread setting for this read. See {@link Jpeg2000Threads}. */
    private Jpeg2000Threads threads;

    /**
     * Set the thread setting for this read.
     */
    public void setThreads(Jpeg2000Threads threads) {
        // Stays null until set.
        this.threads = threads;
    }

    public Jpeg2000Threads getThreads() {
        return threads;
    }

    /** Sample limit for decoded images. */
    private long maxSamples;

    /**
     * Set the sample limit for decoded images.
     */
    public void setMaxSamples(long maxSamples) {
        // Defaults to 0 until set. The value is stored as given, with no check.
        this.maxSamples = maxSamples;
    }

    public long getMaxSamples() {
        return maxSamples;
    }
}
