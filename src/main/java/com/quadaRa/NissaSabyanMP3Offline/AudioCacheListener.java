/*
 * Callback type through which AudioCacheMap.setStatus reports a key's status change.
 */
package com.quadaRa.NissaSabyanMP3Offline;

import com.quadaRa.NissaSabyanMP3Offline.CacheItem.Status;

public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String key, Status status);
    }
}
