package com.RaldaRa.AhmedAlMaslawi;

/**
 * Lets one thread ask a task running on another to stop; the task polls isCancelled().
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
