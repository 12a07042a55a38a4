package com.quadaRa.NissaSabyanMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quadaRa.NissaSabyanMP3Offline.CacheItem.Status;

import java.io.File;

/**
 * SET_DOWNLOADED: records extra.KEY as cached and DOWNLOADED at extra.PATH in the map of the cache
 * file extra.AUDIO_CACHE_FILENAME (the registered map, else the file on disk, else a new map) and
 * saves that file. Broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.KEY");
        String action = "com.quadaRa.NissaSabyanMP3Offline.AudioCacheUpdater.broadcast.SAVED";
        try {
            File cacheFile = getFileStreamPath(file);
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map==null) map = cacheFile.exists() ? AudioCacheMap.read(cacheFile) : new AudioCacheMap(null);
            map.setPath(key, intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, Status.DOWNLOADED);
            map.write(cacheFile);
        } catch (Exception e) {
            action = "com.quadaRa.NissaSabyanMP3Offline.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent outgoing = new Intent(action);
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
    }
}
