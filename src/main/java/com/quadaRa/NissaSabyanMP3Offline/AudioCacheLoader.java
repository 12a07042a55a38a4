package com.quadaRa.NissaSabyanMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file extra.FILENAME from the app's private files directory into a new map and
 * registers it under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with the file
 * name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME");
        String action = "com.quadaRa.NissaSabyanMP3Offline.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.registerCacheMap(file, AudioCacheMap.read(getFileStreamPath(file)));
        } catch (FileNotFoundException e) {
            action = "com.quadaRa.NissaSabyanMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            action = "com.quadaRa.NissaSabyanMP3Offline.AudioCacheLoader.broadcast.ERROR";
        }
        Intent outgoing = new Intent(action);
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME", file);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.quadaRa.NissaSabyanMP3Offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
    }
}
