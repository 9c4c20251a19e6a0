/*
 * Tests both SimpleFileStore variants in a JUnit temp directory, with each call to create building
 * a new store on tmp/store. The tests cover storing from a file and from a stream, reading back,
 * deleting, rejecting keys of the other format, key uniqueness across threads and FileStoreManager
 * registration. Each parameterized test runs once with the UUID store and once with the timestamp
 * store.
 */
package com.callevex.power.filestore;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.callevex.power.filestore.strategy.TimeStampKeyStrategy;

class SimpleFileStoreTest {

    @TempDir
    Path tmp;

    /**
     * Any value other than "uuid" yields the timestamp store.
     */
    private FileStore create(String type) {
        String root = tmp.resolve("store").toString();
        return "uuid".equals(type) ? new UUIDSimpleFileStore(root) : new TimeStampSimpleFileStore(root);
    }

    @ParameterizedTest
    @ValueSource(strings = {"uuid", "timestamp"})
    void putFileThenReadBackWithOriginalName(String type) throws Exception {
        FileStore store = create(type);
        byte[] data = "文件内容 content".getBytes(StandardCharsets.UTF_8);
        // The source name contains a space and Chinese characters, which must survive in the
        // stored name.
        File src = tmp.resolve("报告 2024.txt").toFile();
        Files.write(src.toPath(), data);

        FileInfo info = store.putFile(src);
        assertEquals("报告 2024.txt", info.getFileName());
        assertEquals(data.length, info.getFileSize());
        // FileInfo equality is by key, so this only shows the lookup finds the same file; the name
        // is checked on the next line.
        assertEquals(info, store.getFileInfo(info.getKey()));
        assertEquals("报告 2024.txt", store.getFileInfo(info.getKey()).getFileName());
        try (InputStream in = store.getFileAsStream(info.getKey())) {
            assertArrayEquals(data, in.readAllBytes());
        }
        assertEquals(data.length, store.getFileSize(info.getKey()));

        // The directory part of the given name is dropped, and storing the same file again creates
        // a new key.
        FileInfo renamed = store.putFile(src, "dir/另一个 名字.doc");
        assertEquals("另一个 名字.doc", renamed.getFileName());
        assertNotEquals(info.getKey(), renamed.getKey());
    }

    @ParameterizedTest
    @ValueSource(strings = {"uuid", "timestamp"})
    void putStreamThenDelete(String type) throws Exception {
        FileStore store = create(type);
        FileInfo info = store.putFileAsStream(new ByteArrayInputStream(new byte[] {1, 2, 3}), "a b.bin");
        assertTrue(store.exist(info.getKey()));
        assertEquals("a b.bin", info.getFileName());

        // Deleting twice makes the second call return false. A missing key then yields null info,
        // a null stream and size -1 instead of an exception.
        assertTrue(store.deleteFile(info.getKey()));
        assertFalse(store.exist(info.getKey()));
        assertFalse(store.deleteFile(info.getKey()));
        assertNull(store.getFileInfo(info.getKey()));
        assertNull(store.getFileAsStream(info.getKey()));
        assertEquals(-1L, store.getFileSize(info.getKey()));

        // Without a name, the stored original name is "".
        FileInfo noName = store.putFileAsStream(new ByteArrayInputStream(new byte[] {4}));
        assertEquals("", noName.getFileName());
    }

    @Test
    void keysOfOtherFormatsAreRejected() {
        FileStore uuidStore = create("uuid");
        FileStore tsStore = create("timestamp");
        // A 17-digit timestamp is not a UUID key, and the path-like key is rejected by the key
        // check.
        assertThrows(FileStoreException.class, () -> uuidStore.getFileInfo("20240101120000000"));
        assertThrows(FileStoreException.class, () -> uuidStore.exist("../../etc/passwd"));
        assertThrows(FileStoreException.class, () -> tsStore.getFileInfo("0e9f5f6c-5a1b-4b3e-9d7e-2f1c3a4b5c6d"));
        // A 21-character key containing a letter fails the all-digits check.
        assertThrows(FileStoreException.class, () -> tsStore.getFileSize("2024010112000000000x1"));
        // The simple store reports no full-text support and throws on search.
        assertThrows(FileStoreException.class, () -> tsStore.searchFullText("x"));
        assertFalse(tsStore.supportFullTextSearch());
    }

    @Test
    void timeStampKeysAreUniqueAndDated() throws Exception {
        TimeStampKeyStrategy strategy = new TimeStampKeyStrategy();
        Set<String> keys = ConcurrentHashMap.newKeySet();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // 20000 keys exceed the 10000 sequence numbers of one millisecond, so keys must stay
        // unique even when many land in one millisecond. The set size proves there are no
        // duplicates.
        for (int i = 0; i < 20000; i++) {
            pool.execute(() -> keys.add(strategy.generateKey()));
        }
        pool.shutdown();
        assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
        assertEquals(20000, keys.size());
        String key = keys.iterator().next();
        assertTrue(key.matches("\\d{21}"));
        // The folder must be the key's first eight digits, split into year, month and day.
        assertEquals(String.join(File.separator, key.substring(0, 4), key.substring(4, 6), key.substring(6, 8)),
                strategy.getRelativePathByKey(key));
    }

    @Test
    void storeManagerKeepsFirstStoreOfAName() throws Exception {
        FileStore store = create("uuid");
        // addStore returns the store registered under the name. A second store under the same name
        // throws, and the first stays registered.
        assertSame(store, FileStoreManager.addStore("mgr-test", store));
        assertSame(store, FileStoreManager.getStore("mgr-test"));
        assertThrows(FileStoreException.class, () -> FileStoreManager.addStore("mgr-test", create("timestamp")));
        assertSame(store, FileStoreManager.getStore("mgr-test"));
        assertNull(FileStoreManager.getStore("no-such-store"));
    }
}
