/*
 * Each whitespace-separated action is SWITCH=file, MERGE=file, or any other name with an optional
 * URL for host.start; the two named ones settle right away. Output follows event order, since the
 * Host subclass prints from onBroadcast. URLs of the other actions are collected once each, in
 * first-seen order, and reported from the current map at the end.
 */
package com.quadaRa.NissaSabyanMP3Offline;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start example, run by name only (see README): opens the cache file -Dcache, does the
 * actions of -Dactions in order, and prints each local broadcast as it arrives, then each URL's
 * item and the cache file's saved text. Host does Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRun {
    private static final String EXTRA = "com.quadaRa.NissaSabyanMP3Offline.extra.";

    @Test
    public void run() throws Exception {
        Host host = new Host() {
            @Override
            void onBroadcast(Intent intent) {
                // The greedy match drops everything up to the last dot, so
                // ...AudioCacheSaver.broadcast.SAVED prints as SAVED.
                StringBuilder line = new StringBuilder("  ").append(intent.getAction().replaceFirst(".*\\.", ""));
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    line.append(' ').append(key.replace(EXTRA, "")).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        };
        String cache = System.getProperty("cache", "cache.json");
        System.out.println("switchFile "+cache);
        host.service.switchFile(cache, false);
        host.settle();
        Set<String> urls = new LinkedHashSet<>();
        // An empty -Dactions splits into one empty string, skipped below, so the run only loads
        // and reports.
        for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
            if (action.isEmpty()) continue;
            System.out.println(action);
            // Split at the first = only, so a URL holding = stays whole; with no = the value is
            // null.
            String[] parts = action.split("=", 2);
            String value = parts.length>1 ? parts[1] : null;
            if (parts[0].equals("SWITCH")) {
                host.service.switchFile(value, false);
                host.settle();
            } else if (parts[0].equals("MERGE")) {
                // MERGE goes straight to the loader with MERGE_AND_DELETE, as the service test for
                // merging does.
                host.application.startService(new Intent(host.application, AudioCacheLoader.class)
                        .putExtra(EXTRA+"FILENAME", value).putExtra(EXTRA+"MERGE_AND_DELETE", true));
                host.settle();
            } else {
                if (value!=null) urls.add(value);
                host.start(parts[0], value);
            }
        }
        for (String url : urls) {
            CacheItem item = host.service.getItem(url);
            System.out.println(url+": "+item.status+(item.cached ? ", cached at " : ", not cached ")+item.path);
        }
        // currentFile is whichever file the last SWITCH made current.
        File saved = host.application.getFileStreamPath(host.service.currentFile);
        System.out.println(saved.exists()
                ? host.service.currentFile+": "+new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                : host.service.currentFile+" is not saved");
        host.close();
    }
}
