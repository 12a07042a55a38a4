/*
 * Runs AudioCacheMap under Robolectric, which supplies android.net.Uri for createPath. One test
 * steps createPath through its numbering, and the other checks which path, flag and file survive a
 * merge for each of three keys.
 */
package com.quadaRa.NissaSabyanMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createPathSkipsNamesOnDiskOrHeldByAnotherEntry() throws Exception {
        // A static field shared by every map; createPath needs it set first.
        AudioCacheMap.filesDirectory = folder.getRoot();
        AudioCacheMap map = new AudioCacheMap(null);
        // The query is ignored: the last path segment is song.mp3.
        String key = "http://example.org/audio/song.mp3?x=1";
        String first = map.createPath(key);
        assertEquals(new File(folder.getRoot(), "AudioCache/song.mp3").getPath(), first);
        // Another key now holds song.mp3, so the next name skips it though no such file exists.
        map.setPath("http://example.org/other/song.mp3", first);
        String second = map.createPath(key);
        assertEquals(new File(folder.getRoot(), "AudioCache/song-1.mp3").getPath(), second);
        // A file on disk at song-1.mp3 moves the number on to 2; mkdirs succeeds only because
        // AudioCache does not exist yet.
        assertTrue(new File(second).getParentFile().mkdirs()&&new File(second).createNewFile());
        assertEquals(new File(folder.getRoot(), "AudioCache/song-2.mp3").getPath(), map.createPath(key));
    }

    @Test
    public void mergeKeepsCachedEntriesAndDeletesTheOtherDuplicateFile() throws Exception {
        File mine = folder.newFile("mine.mp3"), theirs = folder.newFile("theirs.mp3");
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key+" "+path+" "+success));
        map.setPath("a", mine.getPath());
        map.setCached("a", true);
        map.setPath("b", "b-mine");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("a", theirs.getPath());
        other.setCached("a", true);
        other.setPath("b", "b-theirs");
        other.setCached("b", true);
        other.setPath("c", "c-theirs");

        // a: both cached at different paths, so theirs.mp3 is deleted and reported; b: only theirs
        // is cached, so it wins; c: a new key, copied.
        map.merge(other);
        assertEquals(mine.getPath(), map.getPath("a"));
        assertTrue(mine.exists());
        assertFalse(theirs.exists());
        assertEquals(List.of("a "+theirs.getPath()+" true"), deleted);
        assertEquals("b-theirs", map.getPath("b"));
        assertTrue(map.isCached("b"));
        assertEquals("c-theirs", map.getPath("c"));
    }
}
