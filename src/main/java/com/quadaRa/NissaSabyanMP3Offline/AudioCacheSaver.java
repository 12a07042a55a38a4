package com.quadaRa.NissaSabyanMP3Offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under extra.FILENAME to that file in the app's private files
 * directory. Broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * For the services started with startForegroundService, in the channel that
     * AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String action = "com.quadaRa.NissaSabyanMP3Offline.AudioCacheSaver.broadcast.ERROR";
        if (map!=null) {
            try {
                map.write(getFileStreamPath(file));
                action = "com.quadaRa.NissaSabyanMP3Offline.AudioCacheSaver.broadcast.SAVED";
            } catch (Exception e) {
            }
        }
        Intent outgoing = new Intent(action);
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
    }
}
