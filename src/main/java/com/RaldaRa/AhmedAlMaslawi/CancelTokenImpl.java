/*
 * A volatile flag, so a cancel() on one thread is seen by the polling thread.
 */
package com.RaldaRa.AhmedAlMaslawi;

public class CancelTokenImpl implements CancelToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
