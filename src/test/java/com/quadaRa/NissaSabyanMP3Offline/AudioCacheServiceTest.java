/*
 * Drives AudioCacheService directly (switchFile, download, setStatus) or through onStartCommand
 * and host.start with AudioCache action intents, against a real HTTP server on a loopback port.
 * After host.settle each test checks the service's answers, files in the app's storage, and
 * broadcasts picked out by host.received under their short action name. statuses turns one key's
 * STATUS_CHANGE broadcasts into its sequence of statuses. cacheKey and saveFile set up a cached
 * entry in the live map or a cache file on disk.
 */
package com.quadaRa.NissaSabyanMP3Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.quadaRa.NissaSabyanMP3Offline.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The service's jobs, with Host doing Android's part. Each test uses cache file names of its own,
 * since the service's registry of maps is static.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.quadaRa.NissaSabyanMP3Offline.extra.";
    /**
     * example.org is never contacted: the only DOWNLOAD of this key is answered from the cache.
     */
    private static final String KEY = "http://example.org/audio/track.mp3";

    private Host host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Serves *.mp3 as audio/mpeg and *.html as text/html, each file's body its path 3000
        // times over; anything else is 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request gets the path-based body or a 404; the exchange is closed in both cases.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String type = path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".html") ? "text/html" : null;
            if (type==null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = body(path);
                exchange.getResponseHeaders().set("Content-Type", type);
                // The exact byte length goes out as Content-Length, so the download's total is
                // known.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    /**
     * 3000 NUL characters, each replaced by the path: /one.mp3 gives 8 × 3000 = 24000 bytes, more
     * than a 16384-byte buffer holds.
     */
    private static byte[] body(String path) {
        return new String(new char[3000]).replace("\0", path).getBytes(StandardCharsets.UTF_8);
    }

    private String url(String path) {
        // The port is the one the system picked, since the server was bound to port 0.
        return "http://127.0.0.1:"+server.getAddress().getPort()+path;
    }

    private List<Status> statuses(String key) {
        // Keeps the STATUS_CHANGE broadcasts whose FILE extra is the key, in arrival order.
        List<Status> statuses = new ArrayList<>();
        for (Intent intent : host.received("STATUS_CHANGE")) {
            if (key.equals(intent.getStringExtra(EXTRA+"FILE"))) {
                statuses.add(Status.valueOf(intent.getStringExtra(EXTRA+"STATUS")));
            }
        }
        return statuses;
    }

    /** A downloaded file in the cache directory, held by KEY in the current map. */
    private File cacheKey() throws Exception {
        // mkdirs must return true, so this works only while the cache directory does not exist
        // yet, once per test.
        File file = new File(host.service.cacheMap.getDirectory(), "track.mp3");
        assertTrue(file.getParentFile().mkdirs()&&file.createNewFile());
        host.service.cacheMap.setPath(KEY, file.getPath());
        // setVerified(true) is what makes isCached answer true, as the item-call test shows.
        host.service.setVerified(KEY, true);
        host.service.setStatus(KEY, Status.DOWNLOADED);
        return file;
    }

    /** A cache file, as the saver writes it, holding key cached at path. */
    private void saveFile(String name, String key, String path) throws Exception {
        // Written directly, without the saver service, and with status left READY.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(key, path);
        map.setCached(key, true);
        map.write(host.application.getFileStreamPath(name));
    }

    private Intent action(String action) {
        return new Intent("com.quadaRa.NissaSabyanMP3Offline.AudioCache.action."+action);
    }

    @Test
    public void startAndBindReachTheRunningService() {
        assertSame(host.controller.get(), host.service);
        // START_NOT_STICKY: after the system kills the service it is not restarted without a new
        // start.
        assertEquals(Service.START_NOT_STICKY, host.service.onStartCommand(action("START"), 0, 1));
    }

    @Test
    public void switchFileShowsTheFileEntriesOnceLoadedAndAnEmptyCacheForAMissingFile() throws Exception {
        // The path is not on disk; isCached below passes on the saved flag alone.
        saveFile("saved.json", KEY, "/audio/track.mp3");
        host.service.switchFile("saved.json", false);
        // Right after switchFile the map is empty; the file's entries appear only after settle.
        assertFalse(host.service.hasItem(KEY));
        host.settle();
        assertTrue(host.service.isCached(KEY));
        assertEquals("/audio/track.mp3", host.service.getPath(KEY));
        assertEquals("saved.json", host.received("LOADED").get(0).getStringExtra(EXTRA+"FILENAME"));

        host.service.switchFile("missing.json", false);
        host.settle();
        assertEquals(1, host.received("ERROR").size());
        // The missing file gives one ERROR and an empty map, not the previous file's entries.
        assertFalse(host.service.hasItem(KEY));
    }

    @Test
    public void saveCacheWritesTheNamedOrCurrentFileAndSkipsAnUnchangedCache() throws Exception {
        host.service.switchFile("current.json", false);
        host.settle();
        File audio = cacheKey();
        // FILENAME picks the file to write, here a copy beside the current one.
        host.service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA+"FILENAME", "copy.json"), 0, 1);
        host.settle();
        // Without FILENAME the current file is written.
        host.start("SAVE_CACHE", null);
        List<Intent> saved = host.received("SAVED");
        assertEquals("copy.json", saved.get(0).getStringExtra(EXTRA+"FILENAME"));
        assertEquals("current.json", saved.get(1).getStringExtra(EXTRA+"FILENAME"));
        CacheItem item = AudioCacheMap.read(host.application.getFileStreamPath("current.json")).getItem(KEY);
        assertEquals(audio.getPath(), item.path);
        assertTrue(item.cached);
        assertEquals(Status.DOWNLOADED, item.status);

        // Nothing changed since the last save, so ONLY_IF_CHANGED sends no third SAVED.
        host.service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA+"ONLY_IF_CHANGED", true), 0, 1);
        host.settle();
        assertEquals(2, host.received("SAVED").size());
    }

    @Test
    public void loadCacheReadsTheCurrentFileAgain() throws Exception {
        saveFile("reload.json", KEY, "/audio/track.mp3");
        host.service.switchFile("reload.json", false);
        host.settle();
        // Replaces the file behind the loaded map with a single different entry.
        saveFile("reload.json", "http://example.org/audio/new.mp3", "/audio/new.mp3");
        host.start("LOAD_CACHE", null);
        assertEquals("/audio/new.mp3", host.service.getPath("http://example.org/audio/new.mp3"));
        // KEY, absent from the new file, stays cached, so the reload adds to the map in memory
        // rather than replacing it.
        assertTrue(host.service.isCached(KEY));
        assertEquals(2, host.received("LOADED").size());
    }

    @Test
    public void downloadStoresEachFileInTheCacheThenSavesIt() throws Exception {
        host.service.switchFile("downloads.json", false);
        host.settle();
        // A broadcast PendingIntent, so the autoplay shows up among the application's sent
        // broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("test.PLAY"), 0);
        // One download comes as an intent, the other by the direct call; settle then runs both.
        host.service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA+"FROM_URI", url("/one.mp3"))
                .putExtra(EXTRA+"AUTOPLAY", true).putExtra(EXTRA+"AUTOPLAY_INTENT", play), 0, 1);
        assertTrue(host.service.download(url("/two.mp3")));
        host.settle();

        File directory = new File(host.application.getFilesDir(), "AudioCache");
        for (String path : new String[] {"/one.mp3", "/two.mp3"}) {
            // Each status exactly once, in order.
            assertEquals(List.of(Status.QUEUED, Status.DOWNLOADING, Status.DOWNLOADED), statuses(url(path)));
            assertTrue(host.service.isCached(url(path)));
            File file = new File(host.service.getPath(url(path)));
            assertEquals(directory, file.getParentFile());
            // The cached file holds the exact bytes served for its path.
            assertArrayEquals(body(path), Files.readAllBytes(file.toPath()));
        }
        assertEquals(2, host.received("DOWNLOADED").size());
        // The first broadcast sent by the application is the autoplay intent.
        assertEquals("test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
        assertEquals("downloads.json", host.received("SAVED").get(0).getStringExtra(EXTRA+"FILENAME"));
        assertTrue(AudioCacheMap.read(host.application.getFileStreamPath("downloads.json")).isCached(url("/two.mp3")));
        // The service has left the foreground once both downloads and the save are done.
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void aWebPageOrAnHttpErrorEndsInErrorWithItsMessageAndNoFile() throws Exception {
        host.service.switchFile("errors.json", false);
        host.settle();
        host.start("DOWNLOAD", url("/page.html"));
        host.start("DOWNLOAD", url("/gone.ogg"));
        List<Intent> errors = host.received("ERROR");
        assertEquals(3, errors.size()); // the first is errors.json not found
        assertEquals(url("/page.html"), errors.get(1).getStringExtra(EXTRA+"FILE"));
        // The page is refused for its text/html type although it came with HTTP 200.
        assertTrue(errors.get(1).getStringExtra(EXTRA+"ERROR_MESSAGE").contains("text/html"));
        // The server only serves .mp3 and .html, so the .ogg path gets 404.
        assertTrue(errors.get(2).getStringExtra(EXTRA+"ERROR_MESSAGE").contains("404"));
        for (String path : new String[] {"/page.html", "/gone.ogg"}) {
            assertEquals(Status.ERROR, host.service.getItem(url(path)).status);
            // getPath still names a target, but no file is left there.
            assertFalse(new File(host.service.getPath(url(path))).exists());
        }
    }

    @Test
    public void downloadOfACachedFileAnswersAlreadyInCache() throws Exception {
        File file = cacheKey();
        host.start("DOWNLOAD", KEY);
        // ALREADY_IN_CACHE carries the cached file's path as TO_PATH.
        assertEquals(file.getPath(), host.received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA+"TO_PATH"));
        assertTrue(host.received("DOWNLOADING").isEmpty());
        // no download was sent, so no download notification is left on
        assertEquals(0, shadowOf(host.service.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheEntry() throws Exception {
        File file = cacheKey();
        host.start("DELETE", KEY);
        assertFalse(file.exists());
        assertEquals(file.getPath(), host.received("DELETED").get(0).getStringExtra(EXTRA+"TO_PATH"));
        assertFalse(host.service.isCached(KEY));
        // Deleting also returns the status to READY.
        assertEquals(Status.READY, host.service.getItem(KEY).status);
    }

    @Test
    public void itemCallsAnswerFromTheMapAndStatusChangesAreBroadcast() throws Exception {
        assertFalse(host.service.hasItem(KEY));
        host.service.setStatus(KEY, Status.QUEUED);
        // The repeated QUEUED changes nothing, so statuses below holds it once.
        host.service.setStatus(KEY, Status.QUEUED);
        host.service.setProgress(KEY, 40);
        host.service.setVerified(KEY, true);
        host.settle();
        assertTrue(host.service.hasItem(KEY));
        assertEquals(40, host.service.getItem(KEY).progress);
        assertTrue(host.service.isCached(KEY));
        // An entry made by these calls keeps the empty path of CacheItem.empty.
        assertEquals("", host.service.getPath(KEY));
        assertEquals(List.of(Status.QUEUED), statuses(KEY));
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        host.service.switchFile("first.json", false);
        host.settle();
        assertTrue(host.service.download(url("/one.mp3")));
        // Takes the service start that download queued, to run it by hand after the switch.
        Intent request = shadowOf(host.application).getNextStartedService();
        host.service.switchFile("second.json", false);
        host.settle();
        // The download ends while second.json is current.
        host.run(request);
        host.settle();
        // The result stays out of second.json's map and is written into first.json on disk
        // instead.
        assertFalse(host.service.hasItem(url("/one.mp3")));
        assertEquals(1, host.received("DOWNLOADED").size());
        CacheItem item = AudioCacheMap.read(host.application.getFileStreamPath("first.json")).getItem(url("/one.mp3"));
        assertTrue(item.cached&&new File(item.path).exists());
        assertEquals(Status.DOWNLOADED, item.status);
    }

    @Test
    public void mergingAnotherCacheFileTakesItsEntriesAndDeletesIt() throws Exception {
        host.service.switchFile("main.json", false);
        host.settle();
        cacheKey();
        saveFile("other.json", "http://example.org/audio/other.mp3", "/audio/other.mp3");
        // MERGE_AND_DELETE asks for other.json to be merged into the current map and then removed.
        host.application.startService(new Intent(host.application, AudioCacheLoader.class)
                .putExtra(EXTRA+"FILENAME", "other.json").putExtra(EXTRA+"MERGE_AND_DELETE", true));
        host.settle();
        assertTrue(host.service.isCached(KEY));
        assertEquals("/audio/other.mp3", host.service.getPath("http://example.org/audio/other.mp3"));
        assertFalse(host.application.getFileStreamPath("other.json").exists());
        // isNotFound reports the merged-away file as gone.
        assertTrue(AudioCacheService.isNotFound(host.application, "other.json"));
        assertEquals("other.json", host.received("LOADED").get(0).getStringExtra(EXTRA+"FILENAME"));
    }
}
