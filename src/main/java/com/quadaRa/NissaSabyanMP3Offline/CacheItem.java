package com.quadaRa.NissaSabyanMP3Offline;

/**
 * One entry of an AudioCacheMap: where the audio file lies, whether it is cached, and how its
 * download stands.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /**
     * No path, not cached, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
