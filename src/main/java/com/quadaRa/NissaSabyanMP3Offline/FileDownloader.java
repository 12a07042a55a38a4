/*
 * Requests run one after another on the IntentService worker thread: onHandleIntent announces the
 * start and refuses an existing target unless OVERWRITE is set. It then opens the HTTP connection,
 * checks the status code and content type, and streams the body to disk. Every event goes out
 * through broadcast, and the LocalBroadcastManager it uses is fetched once in onCreate.
 */
package com.quadaRa.NissaSabyanMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH over HTTP on its own thread. Broadcasts DOWNLOADING,
 * PROGRESS and DOWNLOADED, or ERROR with extra.ERROR_MESSAGE, after which no file is left at the
 * target. Every broadcast carries all the extras of its request.
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, which runs before any onHandleIntent, so broadcast never sees it null.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Adds CATEGORY_DEFAULT and, after the event's own extras, the request's extras, so each
     * broadcast names its download.
     */
    private void broadcast(Intent outgoing, Intent request) {
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtras(request);
        localBroadcastManager.sendBroadcast(outgoing);
    }

    private void broadcastError(Intent request, String errorMessage) {
        broadcast(new Intent("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.ERROR")
                .putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.ERROR_MESSAGE", errorMessage), request);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File toFile = new File(request.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TO_PATH"));
        // Sent first, even when the existence check below then ends the request with ERROR.
        broadcast(new Intent("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.DOWNLOADING"), request);
        // The early return skips the catch block's delete, so a refused request leaves an existing
        // file untouched.
        if (!request.getBooleanExtra("com.quadaRa.NissaSabyanMP3Offline.extra.OVERWRITE", false)&&toFile.exists()) {
            broadcastError(request, "File already exists: "+toFile);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(
                    request.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.ACCEPT_HEADER");
            if (accept!=null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 2xx, such as 404, becomes an IOException with "HTTP", the code
            // and the reason phrase, and takes the error path.
            if (code<200||code>=300) throw new IOException("HTTP "+code+" "+connection.getResponseMessage());
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes =
                    request.getStringArrayListExtra("com.quadaRa.NissaSabyanMP3Offline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the lower-cased media type before any parameters is looked up, so list entries
            // must be written that way; with no header or no list nothing is refused.
            if (type!=null&&unacceptableMimeTypes!=null&&
                    unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: "+type);
            }
            // total stays -1 when the server sends no length, and goes out as is with each
            // PROGRESS.
            long total = connection.getContentLengthLong(), done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[16384];
                // One PROGRESS per chunk read, carrying the running byte count; the loop ends when
                // read returns -1.
                for (int count; (count = in.read(buffer))>0; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    broadcast(new Intent("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.PROGRESS_BYTES", done)
                            .putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TOTAL_BYTES", total), request);
                }
            }
            // Sent after try-with-resources has closed the output, so the file is complete.
            broadcast(new Intent("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.DOWNLOADED"), request);
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            toFile.delete();
            // With OVERWRITE set, an earlier file at the target is deleted too when the request
            // fails, even before a byte was written.
            broadcastError(request, e.getMessage());
        } finally {
            if (connection!=null) connection.disconnect();
        }
    }
}
