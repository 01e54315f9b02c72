package com.RaldaRa.AhmedAlMaslawi;

/**
 * One entry of an AudioCacheMap: where its file is, how far its download got, and whether it is
 * pinned, so that the map never drops it to make room.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public Status status = Status.READY;
    public int progress;
    public boolean pinned;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
