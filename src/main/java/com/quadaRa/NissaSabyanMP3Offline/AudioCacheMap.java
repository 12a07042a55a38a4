package com.quadaRa.NissaSabyanMP3Offline;

import android.net.Uri;

import com.quadaRa.NissaSabyanMP3Offline.CacheItem.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cached audio files by key, the audio URL. A saver's thread may write the map while the service
 * changes it, so the entries are held in a ConcurrentHashMap.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * The app's files directory, handed over by AudioCacheService.onCreate.
     */
    static File filesDirectory;

    DeleteListener deleteListener;
    AudioCacheListener.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry of the key, made when the key is new.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item==null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, Status status) {
        CacheItem item = item(key);
        if (item.status==status) return;
        item.status = status;
        if (statusListener!=null) statusListener.onStatusChanged(key, status);
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item!=null ? item : CacheItem.empty();
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getDirectory() {
        return new File(filesDirectory, "AudioCache").getPath();
    }

    /**
     * A path in the cache directory named after the URL's last path segment. A name that exists
     * on disk or that another entry holds gets a number, so no download overwrites a cached file.
     */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name==null||name.length()==0) name = "audio";
        int dot = name.lastIndexOf('.');
        if (dot<=0) dot = name.length();
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists()||isHeldByOther(key, file.getPath()); i++) {
            file = new File(getDirectory(), name.substring(0, dot)+"-"+i+name.substring(dot));
        }
        return file.getPath();
    }

    private boolean isHeldByOther(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key)&&entry.getValue().path.equals(path)) return true;
        }
        return false;
    }

    /**
     * Adds the other map's entries. Where both hold a key, a cached entry beats an uncached one.
     * Where both are cached at different paths, this map's file stays and the other's is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue(), mine = items.get(key);
            if (mine==null||(!mine.cached&&theirs.cached)) {
                CacheItem item = item(key);
                item.path = theirs.path;
                item.cached = theirs.cached;
                item.status = theirs.status;
                item.progress = theirs.progress;
            } else if (mine.cached&&theirs.cached&&!mine.path.equals(theirs.path)) {
                boolean success = new File(theirs.path).delete();
                if (deleteListener!=null) deleteListener.onDelete(key, theirs.path, success);
            }
        }
    }

    /**
     * Writes the map as a JSON object: each key with its path, cached flag and status.
     */
    void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("cached", item.cached)
                    .put("status", item.status.name()));
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(json.toString());
        }
    }

    /**
     * Reads a file that write made into a new map with no listeners.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            char[] buffer = new char[4096];
            for (int count; (count = reader.read(buffer))>0; ) text.append(buffer, 0, count);
        }
        JSONObject json = new JSONObject(text.toString());
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.path = entry.getString("path");
            item.cached = entry.getBoolean("cached");
            item.status = Status.valueOf(entry.getString("status"));
        }
        return map;
    }
}
