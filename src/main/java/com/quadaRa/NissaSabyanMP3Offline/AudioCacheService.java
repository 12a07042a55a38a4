/*
 * Android service that keeps an in-memory map of cached audio items for one current cache file,
 * starts helper services that download audio, save the map and load it, and reports their results
 * as local broadcasts. A download request comes in through onStartCommand or a public method and
 * reaches startDownload. That method marks the item QUEUED, raises the foreground notification and
 * starts FileDownloader. The downloader's broadcasts return through FileDownloaderReceiver, which
 * updates item status and lowers an active-download counter; at zero the service saves the map if
 * it changed and leaves the foreground. Each status change stamps lastChangeTime, and isChanged
 * compares it with lastSaveTime. Receivers are registered in onCreate and removed in onDestroy,
 * which also starts a save of a changed map.
 */
package com.quadaRa.NissaSabyanMP3Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.quadaRa.NissaSabyanMP3Offline.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Static registry of maps keyed by cache-file name, created on the first registration. Being
     * static, it outlives any one service instance for as long as the process lives.
     * ConcurrentHashMap rejects null keys, so registerCacheMap filters out null and empty names
     * before touching it.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Name of the preferences file for the not-found flags.
     */
    private final static String PREFERENCES_NAME = "AudioCacheService";

    /**
     * A null or empty name is ignored. A null map removes the entry for the name; otherwise the
     * map replaces any entry already held under that name.
     */
    public static void registerCacheMap(String file, AudioCacheMap map) {
        if (file==null||file.length()==0) return;
        if (cacheMaps==null) cacheMaps = new ConcurrentHashMap<>();
        if (map!=null) cacheMaps.put(file, map);
        else cacheMaps.remove(file);
    }

    /**
     * Returns null for a null or empty name, before any registration has created the registry, or
     * when nothing is registered under the name.
     */
    static public AudioCacheMap getCacheMap(String file) {
        if (file!=null&&file.length()>0&&cacheMaps!=null) {
            return cacheMaps.get(file);
        }
        return null;
    }

    /**
     * Stores true under the key "notfound_" plus the file name in this service's private
     * preferences; for example, a file named a.map becomes the key notfound_a.map. apply() writes
     * to disk asynchronously. A null or empty name writes nothing.
     */
    static private void markNotFound(Context context, String file) {
        if (file!=null&&file.length()>0) {
            SharedPreferences data =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (data!=null) {
                SharedPreferences.Editor editor = data.edit();
                if (editor!=null) {
                    editor.putBoolean("notfound_"+file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The file name must not be null, because length() is called on it first. An empty name
     * returns false without reading preferences; any other name returns false unless markNotFound
     * stored the flag for it.
     */
    static boolean isNotFound(Context context, String file) {
        if (file.length()>0) {
            SharedPreferences data =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (data!=null) return data.getBoolean("notfound_"+file, false);
        }
        return false;
    }

    /**
     * Wall-clock milliseconds. Both start at 0, so a new instance counts as unchanged until the
     * first status change stamps lastChangeTime.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Number of downloads this service sent that have not ended yet. Receivers lower it and clamp
     * it at 0; reaching 0 triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads sent by startDownload or reported as DOWNLOADING. The set is null while
     * empty, and receivers set it back to null when they remove its last key.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file behind cacheMap; it stays empty until switchFile sets it. Every
     * download carries this name so FileDownloaderReceiver can tell whether a result belongs to
     * the current map.
     */
    String currentFile = "";
    /**
     * Name of the save or load now in flight, or "". It is used to drop a duplicate request for
     * the same name and to match the helper's result broadcast; onCreate resets both to "".
     */
    private String savingFile, loadingFile;
    /**
     * When non-empty, the saver receiver starts a load of this name after the current save ends,
     * whether it succeeded, was cancelled or failed.
     */
    private String pendingLoad = "";
    /**
     * Optional outside listener. internalStatusListener calls it after sending the STATUS_CHANGE
     * broadcast, and only when it is non-null.
     */
    private StatusListener statusListener;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private boolean isChanged() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Saves the map under currentFile, but only when a status change happened after the last
     * completed save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Skipped when the name is empty, the map is null, or a save of the same name is already
     * running. The map is put in the static registry under the name before the saver starts,
     * because the saver's intent carries only the name. ContextCompat.startForegroundService uses
     * the foreground start on API 26 and later.
     */
    private void startSave(String file,
                           AudioCacheMap map) {
        if (file==null || file.length()==0 || map==null) return;
        if (file.equals(savingFile)) return;
        Intent service = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(file, map);
        service.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME", file);
        savingFile = file;
        ContextCompat.startForegroundService(this, service);
    }

    /**
     * One id serves both startForeground and the progress updates, so each progress update
     * replaces the same foreground notification.
     */
    private static final int fileDownloadNotificationId = R.id.audio_download_notification;

    /**
     * Built once and reused, so the content text and progress set by one update stay until the
     * next one. It posts on the "audio_cache" channel, which onCreate creates on API 26 and later.
     * setOnlyAlertOnce keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Because this is a set, a key that is already tracked is stored only once.
     */
    private void trackDownload(String key) {
        if (pendingDownloads==null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Generic error broadcast with an empty FILE extra and no ERROR_MESSAGE, used when no message
     * is available.
     */
    final void broadcastError() {
        Intent outgoing = new Intent();
        outgoing.setAction("com.quadaRa.NissaSabyanMP3Offline.AudioCache.broadcast.ERROR");
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(outgoing);
    }

    private void broadcastError(String file) {
        Intent outgoing = new Intent();
        outgoing.setAction("com.quadaRa.NissaSabyanMP3Offline.AudioCache.broadcast.ERROR");
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(outgoing);
    }

    private void broadcastDownloading(String from, String to) {
        Intent outgoing = new Intent();
        outgoing.setAction("com.quadaRa.NissaSabyanMP3Offline.AudioCache.broadcast.DOWNLOADING");
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI", from);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(outgoing);
    }

    private void broadcastSaved(String file) {
        Intent outgoing = new Intent();
        outgoing.setAction("com.quadaRa.NissaSabyanMP3Offline.AudioCache.broadcast.SAVED");
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(outgoing);
    }

    /**
     * Saves the current map under the given name, which need not be currentFile.
     */
    final void save(String file) {
        startSave(file, cacheMap);
    }

    /**
     * Both setters do nothing once onDestroy has set cacheMap to null.
     */
    public final void setProgress(String from, int progress) {
        if (cacheMap!=null) cacheMap.setProgress(from, progress);
    }

    public final void setStatus(String from,
                          Status status) {
        if (cacheMap!=null) cacheMap.setStatus(from, status);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent outgoing = new Intent();
        outgoing.setAction("com.quadaRa.NissaSabyanMP3Offline.AudioCache.broadcast.DOWNLOADED");
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI", from);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(outgoing);
    }

    /**
     * Ignored for an empty name or when the same name is already loading. The loader is started
     * with a plain startService call. Clearing a matching pendingLoad keeps the saver receiver
     * from starting the same load a second time.
     */
    final void load(String file) {
        if (file==null || file.length()==0) return;
        if (file.equals(loadingFile)) return;
        Intent service = new Intent(this, AudioCacheLoader.class);
        service.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME", file);
        loadingFile = file;
        startService(service);
        if (file.equals(pendingLoad)) pendingLoad = "";
    }

    /**
     * When no map is registered under nextFile, a new empty map becomes current at once, is
     * registered, and a load from storage is started. When a map is registered, it is adopted with
     * this service's listeners, and with merge set it first takes in the previous map through
     * AudioCacheMap.merge. Either way currentFile then names the new file.
     */
    final void switchFile(String nextFile, boolean merge) {
        AudioCacheMap nextMap = getCacheMap(nextFile);
        if (nextMap==null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerCacheMap(nextFile, cacheMap);
            load(nextFile);
        } else {
            nextMap.deleteListener = mapDeleteListener;
            nextMap.statusListener = internalStatusListener;
            if (merge&&cacheMap!=null&&nextMap!=cacheMap) nextMap.merge(cacheMap);
            cacheMap = nextMap;
        }
        currentFile = nextFile;
    }

    /**
     * Turns the map's delete results into a DELETED broadcast, or an ERROR broadcast whose message
     * is built from a string resource and the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) broadcastDeleted(key, path);
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    final void broadcastDeleted(String key, String path) {
        Intent outgoing = new Intent();
        outgoing.setAction("com.quadaRa.NissaSabyanMP3Offline.AudioCache.broadcast.DELETED");
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI", key);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(outgoing);
    }

    final void broadcastCancelled(String file) {
        Intent outgoing = new Intent();
        outgoing.setAction("com.quadaRa.NissaSabyanMP3Offline.AudioCache.broadcast.CANCELLED");
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(outgoing);
    }

    final void broadcastLoaded(String file) {
        Intent outgoing = new Intent();
        outgoing.setAction("com.quadaRa.NissaSabyanMP3Offline.AudioCache.broadcast.LOADED");
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(outgoing);
    }

    /**
     * Uses the same ERROR action as broadcastError, but also carries the message and the key in
     * FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent outgoing = new Intent();
        outgoing.setAction("com.quadaRa.NissaSabyanMP3Offline.AudioCache.broadcast.ERROR");
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.ERROR_MESSAGE", errorMessage);
        outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(outgoing);
    }

    /**
     * Returns true when the key is already pending, when a cached file still exists on disk, or
     * when a download was sent. It returns false when there is no map, the key is empty or the
     * network is unavailable. Example: with overwrite false, an item that is cached and whose file
     * exists is set to READY and announced as ALREADY_IN_CACHE without using the network. If the
     * cached file is missing, the code goes on to download it again.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first so that repeated requests for a key already in flight return true without
        // starting a second downloader.
        if (isPending(from)) return true;
        if (cacheMap!=null&&from!=null&&from.length()>0) {
            // don't overwrite already downloaded file
            if (!overwrite&&cacheMap.isCached(from)) {
                String to = cacheMap.getPath(from);
                File toFile = new File(to);
                if (toFile.exists()) {
                    cacheMap.setStatus(from, Status.READY);
                    Intent outgoing = new Intent();
                    outgoing.setAction("com.quadaRa.NissaSabyanMP3Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI", from);
                    outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TO_PATH", to);
                    localBroadcastManager.sendBroadcast(outgoing);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // The counter and the foreground notification are raised only for a download that
                // is sent. Receivers lower it only for keys that are pending or tagged with the
                // current file, and stopForeground runs when it reaches zero.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(fileDownloadNotificationId, notification);
                // Setting QUEUED goes through internalStatusListener, which stamps lastChangeTime,
                // so the map now counts as changed and will be saved when the counter reaches 0.
                cacheMap.setStatus(from, Status.QUEUED);
                // make sure AudioCache directory exists before downloading
                File cacheDirectory = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                cacheDirectory.mkdirs();
                // The destination is created, stored in the map, and then read back from the map
                // for the intent, so the map and the downloader use the same path.
                String to = cacheMap.createPath(from);
                // Set file path
                cacheMap.setPath(from, to);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI", from);
                serviceIntent.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TO_PATH", cacheMap.getPath(from));
                serviceIntent.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file. FileDownloaderReceiver reads the
                // same extra from the downloader's broadcasts and compares it with currentFile to
                // decide whether the result is valid.
                serviceIntent.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                serviceIntent.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null) {
                    serviceIntent.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                // Cached audio files are never overwritten by the downloader
                serviceIntent.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.quadaRa.NissaSabyanMP3Offline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(serviceIntent);
                // The key becomes pending only after the downloader was started, so isPending
                // blocks a repeated request from here on.
                trackDownload(from);
                return true;
            }
        }
        return false;
    }

    /**
     * Shortcut for a request that does not overwrite and does not autoplay.
     */
    public final boolean download(String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * Acts only when there is a map, the key is non-empty, the network is available and the item
     * is marked cached; otherwise it returns false. An existing file is deleted in the background,
     * and the map is updated in the callback only on success. If the file is already gone, the
     * item is marked uncached and READY at once. Both cases return true before the deletion
     * finishes.
     */
    public final boolean deleteCached(String key) {
        if (cacheMap!=null&&key!=null&&key.length()>0&&NetworkChecker.isAvailable()&&cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            // An empty stored path returns true but leaves the cached flag unchanged.
            if (path==null||path.length()==0) return true;
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask task =
                        new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean successful) {
                                        if (successful) {
                                            cacheMap.setCached(key, false);
                                            cacheMap.setStatus(key, Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                        );
                task.execute(path);
            } else {
                cacheMap.setCached(key, false);
                cacheMap.setStatus(key, Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when the map has been released, so callers do not receive
     * null from this method.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap!=null) return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cacheMap!=null&&cacheMap.hasItem(key);
    }

    public final boolean isCached(String key) {
        return cacheMap!=null&&cacheMap.isCached(key);
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getPath(String key) {
        if (cacheMap!=null) return cacheMap.getPath(key);
        return "";
    }

    /**
     * Null-safe on both the set and the key.
     */
    final boolean isPending(String key) {
        return (pendingDownloads!=null)&&(key!=null)&&
                pendingDownloads.contains(key);
    }

    /**
     * Writes the cached flag directly; no file on disk is checked here.
     */
    public final void setVerified(String from, boolean verified) {
        if (cacheMap!=null) cacheMap.setCached(from, verified);
    }

    /**
     * Java runs field initializers in textual order. mapDeleteListener is declared above this
     * field, so it is already set here; moving this field above it would pass null. onCreate
     * attaches the status listener, and onDestroy sets this field to null, which is why most
     * methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Each status change stamps lastChangeTime, broadcasts STATUS_CHANGE with the status name and
     * the key, and then calls the outside listener if one is set.
     */
    private AudioCacheListener.StatusListener internalStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent outgoing = new Intent();
            outgoing.setAction("com.quadaRa.NissaSabyanMP3Offline.AudioCache.broadcast.STATUS_CHANGE");
            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
            outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.STATUS", status.name());
            outgoing.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(outgoing);
            if (statusListener!=null) statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Assigned in onCreate. Every broadcast helper sends through it, so they can only run after
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Each bind returns a new ServiceBinder that holds this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast manager is obtained first, because the receivers registered below use it. The
     * static files directory is set before any map works with paths. Each receiver is registered
     * only while its field is null, so a receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.filesDirectory = getFilesDir();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // A notification channel is required from API 26. It is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.O) {
            NotificationChannel audioChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }
        // Replaces a missing map or the shared EMPTY_MAP with a fresh one, so the status listener
        // below is not attached to the shared empty instance.
        if (cacheMap==null||cacheMap==AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = internalStatusListener;
        if (downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.quadaRa.NissaSabyanMP3Offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quadaRa.NissaSabyanMP3Offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quadaRa.NissaSabyanMP3Offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }
        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.quadaRa.NissaSabyanMP3Offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quadaRa.NissaSabyanMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quadaRa.NissaSabyanMP3Offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quadaRa.NissaSabyanMP3Offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        if (updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.quadaRa.NissaSabyanMP3Offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quadaRa.NissaSabyanMP3Offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quadaRa.NissaSabyanMP3Offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before saveIfChanged starts the saver, so this instance receives
     * no result of that final save. The map's listeners are then detached, because the map may
     * remain in the static registry and must not call back into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * The action must be non-null, because equals is called on it. START_NOT_STICKY means the
     * system does not recreate the service on its own after killing it. Unknown actions fall
     * through and do nothing.
     */
    @Override
    public int onStartCommand(Intent serviceIntent, int flags, int startId) {
        String action = serviceIntent.getAction();
        // START
        // Does nothing
        if (action.equals("com.quadaRa.NissaSabyanMP3Offline.AudioCache.action.START")) {
        }
        // SAVE_CACHE
        // Saves cache to filesystem
        // EXTRA_FILENAME: Name of file to be saved, default is currentFile
        // EXTRA_ONLY_IF_CHANGED: (Boolean) save only if the cache has changed
        //
        else if (action.equals("com.quadaRa.NissaSabyanMP3Offline.AudioCache.action.SAVE_CACHE")) {
            String file = serviceIntent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty, the save
            // is skipped inside startSave.
            if ((file==null||file.length()==0)&&currentFile!=null&&currentFile.length()>0) {
                file = currentFile;
            }
            boolean onlyIfChanged = serviceIntent.getBooleanExtra("com.quadaRa.NissaSabyanMP3Offline.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED true and lastChangeTime no later than lastSaveTime,
            // nothing is saved; with it false, a save always starts unless one of the same name is
            // running.
            if (!onlyIfChanged||isChanged()) save(file);
        }
        // LOAD_CACHE
        // Loads cache from filesystem
        // EXTRA_FILENAME: Name of file to be loaded
        //
        else if (action.equals("com.quadaRa.NissaSabyanMP3Offline.AudioCache.action.LOAD_CACHE")) {
            String file = serviceIntent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME");
            // use currentFile if EXTRA_FILENAME is cleared
            if ((file==null||file.length()==0)&&currentFile!=null&&currentFile.length()>0) {
                file = currentFile;
            }
            load(file);
        }
        // SET_ITEM
        // Not implemented
        //
        //noinspection StatementWithEmptyBody
        else if (action.equals("com.quadaRa.NissaSabyanMP3Offline.AudioCache.action.SET_ITEM")) {
        }
        // AudioCache.DOWNLOAD
        // Downloads network file to internal cache
        // EXTRA_FROM_URI: URI of file to download
        // EXTRA_OVERWRITE: (Boolean) overwrite file if already exists
        // EXTRA_AUTOPLAY: (Boolean) automatically play file
        // EXTRA_AUTOPLAY_INTENT: Intent sent when the file is downloaded
        //
        else if (action.equals("com.quadaRa.NissaSabyanMP3Offline.AudioCache.action.DOWNLOAD")) {
            String from = serviceIntent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI");
            boolean overwrite = serviceIntent.getBooleanExtra("com.quadaRa.NissaSabyanMP3Offline.extra.OVERWRITE", false);
            boolean autoplay = serviceIntent.getBooleanExtra("com.quadaRa.NissaSabyanMP3Offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = serviceIntent.getParcelableExtra("com.quadaRa.NissaSabyanMP3Offline.extra.AUTOPLAY_INTENT");
            startDownload(from, overwrite, autoplay, autoplayIntent);
        }
        // AudioCache.DELETE
        // Deletes audio cache file
        // EXTRA_FROM_URI: Key of cached file to delete
        //
        else if (action.equals("com.quadaRa.NissaSabyanMP3Offline.AudioCache.action.DELETE")) {
            String from = serviceIntent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI");
            deleteCached(from);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent serviceIntent) {
        super.onTaskRemoved(serviceIntent);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the current one. A completed update fires autoplay and
     * broadcasts DOWNLOADED. CANCELLED and ERROR send no broadcast. Only keys still pending lower
     * the active-download counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quadaRa.NissaSabyanMP3Offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.KEY");
                if (from==null||from.length()==0) return;
                String to = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.quadaRa.NissaSabyanMP3Offline.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.quadaRa.NissaSabyanMP3Offline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent!=null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A pending key is removed before the counter is lowered; at 0 the map is saved if
                // changed and the foreground notification is removed.
                if (isPending(from)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(from, to);
                    activeDownloads--;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                // The key is not pending, for example because FileDownloaderReceiver already
                // counted it down, so only the broadcast is sent and the counter stays as it is.
                broadcastDownloaded(from, to);
            } else if ("com.quadaRa.NissaSabyanMP3Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.KEY");
                if (from==null||from.length()==0) return;
                if (!isPending(from)) return;
                if (pendingDownloads!=null) {
                    pendingDownloads.remove(from);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads<=0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.quadaRa.NissaSabyanMP3Offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.KEY");
                if (from==null||from.length()==0) return;
                if (!isPending(from)) return;
                if (pendingDownloads!=null) {
                    pendingDownloads.remove(from);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads<=0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Applies the downloader's broadcasts to the current map. A result counts as valid when its
     * AUDIO_CACHE_FILENAME equals currentFile. Results that are not valid still update the map
     * when it holds the key, and a finished download that is not valid is also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFile = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.AUDIO_CACHE_FILENAME");
            boolean valid = (audioCacheFile!=null&&audioCacheFile.equals(currentFile));
            if ("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI");
                if (from==null||from.length()==0) return;
                // Returns early when the result is tagged with another file and the current map
                // lacks the key. Tracking the key makes downloads that were not started here
                // pending too, so their later results lower the counter.
                if (!valid&&!cacheMap.hasItem(from)) return;
                String to = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TO_PATH");
                cacheMap.setStatus(from, Status.DOWNLOADING);
                trackDownload(from);
                broadcastDownloading(from, to);
            }
            // This starts a separate if chain, but an intent carries only one action, so at most
            // one branch runs for each broadcast.
            if ("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI");
                if (from==null||from.length()==0) return;
                if (valid||cacheMap.hasItem(from)) {
                    String to = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TO_PATH");
                    // The item is marked cached before its status changes, so the STATUS_CHANGE
                    // broadcast for DOWNLOADED already sees it cached.
                    cacheMap.setCached(from, true);
                    cacheMap.setStatus(from, Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.quadaRa.NissaSabyanMP3Offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.quadaRa.NissaSabyanMP3Offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent!=null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the key is removed below, since removing it would make isPending
                    // return false.
                    boolean activeDownload = valid || isPending(from);
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(from, to);
                    if (activeDownload) {
                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // For a result tagged with another cache file, all of the downloader's extras are
                // copied and KEY and PATH are added before starting AudioCacheUpdater. That
                // updater's results arrive at AudioCacheUpdaterReceiver. A missing file name, key
                // or path stops the forwarding.
                if (!valid) {
                    // send to AudioCacheUpdater
                    String to = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TO_PATH");
                    if (audioCacheFile==null||audioCacheFile.length()==0) return;
                    if (from==null||from.length()==0) return;
                    if (to==null||to.length()==0) return;
                    Intent nextIntent = new Intent("com.quadaRa.NissaSabyanMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    nextIntent.putExtras(intent.getExtras());
                    nextIntent.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                    nextIntent.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.KEY", from);
                    nextIntent.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.PATH", to);
                    ContextCompat.startForegroundService(AudioCacheService.this, nextIntent);
                }
            } else if ("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI");
                if (from==null||from.length()==0) return;
                if (!valid&&!cacheMap.hasItem(from)) return;
                // Byte counts default to 0 when absent and are narrowed to int for the
                // notification. Example: TOTAL_BYTES 1000 and PROGRESS_BYTES 250 show a bar a
                // quarter full.
                long current = intent.getLongExtra("com.quadaRa.NissaSabyanMP3Offline.extra.PROGRESS_BYTES", 0);
                long max = intent.getLongExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.TO_PATH");
                String text = "";
                if (filePath!=null) {
                    // Shows only the file name. "dir/song.mp3" gives "song.mp3", a backslash is
                    // tried when there is no slash, and a path with neither separator is shown
                    // whole.
                    int start = filePath.lastIndexOf('/');
                    if (start<0) start = filePath.lastIndexOf('\\');
                    if (start>=0) text = filePath.substring(start+1);
                    else text = filePath;
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(text)
                        .setProgress((int)max, (int)current, false)
                        .build();
                // Reusing the foreground notification id updates that notification in place
                // instead of posting a second one.
                notificationManager.notify(fileDownloadNotificationId, notification);
            } else if ("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI");
                if (from==null||from.length()==0) return;
                if (!valid&&!cacheMap.hasItem(from)) return;
                // The status is set whenever the map holds the key or the result is valid. The
                // counter is lowered only for a valid result or a pending key.
                cacheMap.setStatus(from, Status.CANCELLED);
                if (valid||isPending(from)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.quadaRa.NissaSabyanMP3Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI");
                if (from==null||from.length()==0) return;
                if (!valid&&!cacheMap.hasItem(from)) return;
                cacheMap.setStatus(from, Status.ERROR);
                String errorMessage = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.ERROR_MESSAGE");
                // A non-empty downloader message is passed on with the key; otherwise the generic
                // error without a file is sent.
                if (errorMessage!=null&&errorMessage.length()>0) {
                    broadcastErrorMessage(from, errorMessage);
                } else {
                    broadcastError();
                }
                if (valid||isPending(from)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results whose FILENAME equals savingFile; all others are ignored. Every
     * matching result clears savingFile, so the same name can be saved again, and then starts any
     * queued pendingLoad.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quadaRa.NissaSabyanMP3Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME");
                if (file!=null&&file.equals(savingFile)) {
                    // Stamped when the result arrives, so any status change that happened before
                    // this moment counts as saved for isChanged.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFile = "";
                    if (pendingLoad!=null&&pendingLoad.length()>0) {
                        load(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.quadaRa.NissaSabyanMP3Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME");
                if (file!=null&&file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingLoad!=null&&pendingLoad.length()>0) {
                        load(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.quadaRa.NissaSabyanMP3Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME");
                if (file!=null&&file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad!=null&&pendingLoad.length()>0) {
                        load(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds another file's map into the current one. That map takes
     * in the current map, becomes current under currentFile, its stored file is deleted, it is
     * flagged not-found, and it leaves the registry. A plain LOADED is handled only for
     * currentFile: switchFile adopts the registered map and merges the previous map into it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quadaRa.NissaSabyanMP3Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME");
                if (file!=null&&file.length()>0) {
                    boolean merge = intent.getBooleanExtra("com.quadaRa.NissaSabyanMP3Offline.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean success = false;
                        // The merge path is taken only for a file other than the current one, and
                        // only when a map is registered under that name; otherwise nothing is
                        // broadcast.
                        if (!file.equals(currentFile))
                        {
                            AudioCacheMap map = getCacheMap(file);
                            if (map!=null)
                            {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = internalStatusListener;
                                if (map!=cacheMap&&cacheMap!=null) map.merge(cacheMap);
                                cacheMap = map;
                                // The merged map is registered under the current file name,
                                // because the loaded file's own entry is removed below.
                                registerCacheMap(currentFile, cacheMap);
                                // now delete file, not just from memory but also from device
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs in the background and its result
                                // is not checked.
                                File nativeFile = getFileStreamPath(file);
                                String fullName = nativeFile.getAbsolutePath();
                                if (nativeFile.exists()) {
                                    FileDeleteTask task =
                                            new FileDeleteTask(
                                                    new FileDeleteTask.DeleteCallback() {
                                                        @Override
                                                        public void onResult(boolean successful) {
                                                        }
                                                    }
                                            );
                                    task.execute(fullName);
                                }
                                // The flag lets isNotFound report this file as gone from now on.
                                markNotFound(AudioCacheService.this, file);
                                if (cacheMaps!=null) cacheMaps.remove(file);
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping the change time makes the merged map count as changed, so
                            // the next saveIfChanged writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        switchFile(file, true);
                        if (file.equals(pendingLoad)) pendingLoad = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // loadingFile is cleared only on this path, which allows a later load of
                        // the same name.
                        loadingFile = "";
                    }
                }
            } else if ("com.quadaRa.NissaSabyanMP3Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME");
                if (file!=null&&file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.quadaRa.NissaSabyanMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.quadaRa.NissaSabyanMP3Offline.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file!=null&&file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.quadaRa.NissaSabyanMP3Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.quadaRa.NissaSabyanMP3Offline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored; only an error for the load in flight is
                // broadcast and clears loadingFile.
                if (!merge&&file!=null&&file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
}
