package com.RaldaRa.AhmedAlMaslawi;

/**
 * What AudioCacheService offers its clients; they are told of each item's status change through a
 * StatusListener.
 */
public interface AudioCacheController {
    interface StatusListener {
        void onStatusChange(String key, CacheItem.Status status);
    }
}
