/*
 * Exercises the conversion service's storage layouts, its test mode, lock-file matching and the
 * redo of tasks left by a stopped run. Each test calls init with its own StorageType and a workdir
 * in a fresh temp directory. AfterEach calls finish so the next init starts clean. storedPath
 * turns a converted file's location into its directory relative to work/storage, which shows how
 * each storage type lays keys out on disk. PDF-to-PDF conversions are used so no office program is
 * needed.
 */
package com.callevex.power.fileconverter;

import static org.junit.jupiter.api.Assertions.*;

import com.callevex.power.fileconverter.storage.TimeStampStorage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 存储方式、测试模式与未完成任务的重做（不需要 LibreOffice） */
class ServiceModesTest {

    @TempDir
    File tmp;

    @AfterEach
    void finish() {
        FileConverterService.finish();
    }

    /**
     * Returns the settings so a test can change flags such as test mode after the service has
     * started.
     */
    private FileConverterSettings init(StorageType type) throws Exception {
        FileConverterSettings settings = new FileConverterSettings();
        settings.setWorkdir(new File(tmp, "work"));
        settings.setStorageType(type);
        FileConverterService.init(settings);
        return settings;
    }

    private String storedPath(String key, OutputType type) {
        File file = FileConverterService.getConvertedFile(key, type);
        // Cuts off the storage root plus one separator character. For example, a UUID-stored file
        // under work/storage/ab/12 gives "ab" + separator + "12".
        return file.getParentFile().getAbsolutePath().substring(new File(tmp, "work/storage").getAbsolutePath().length() + 1);
    }

    @Test
    void timestampStorage() throws Exception {
        init(StorageType.TIMESTAMP);
        String key = FileConverterService.convert(TestFiles.pdf(tmp, "a.pdf", "x"), OutputType.PDF, false);
        // Timestamp keys are exactly 21 digits.
        assertTrue(key.matches("\\d{21}"));
        // The file is expected under year, month and day directories for the current date, joined
        // with the platform separator.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()).replace("/", File.separator), storedPath(key, OutputType.PDF));
        // 不是21位数字的key被拒绝
        TimeStampStorage storage = new TimeStampStorage();
        // The rejected inputs are null, 19 digits, 20 digits followed by a letter, and 22 digits.
        // Every one of them must throw IllegalArgumentException.
        for (String bad : new String[] {null, "2026121712144303200", "20261217121443032000a", "2026121712144303200001"}) {
            assertThrows(IllegalArgumentException.class, () -> storage.validateKey(bad), bad);
        }
    }

    @Test
    void uuidStorage() throws Exception {
        init(StorageType.UUID);
        String key = FileConverterService.convert(TestFiles.pdf(tmp, "a.pdf", "x"), OutputType.PDF, false);
        // UUID keys are stored two levels deep, named by the key's first and second pairs of
        // characters.
        assertEquals(key.substring(0, 2) + File.separator + key.substring(2, 4), storedPath(key, OutputType.PDF));
        // A 17-digit string is not a valid UUID key, so the lookup throws instead of returning
        // null.
        assertThrows(IllegalArgumentException.class, () -> FileConverterService.getConvertedFile("20261217121443032", OutputType.PDF));
    }

    @Test
    void freeStorage() throws Exception {
        init(StorageType.FREE);
        String key = FileConverterService.convert(TestFiles.pdf(tmp, "a.pdf", "x"), "Ab12Cd", OutputType.PDF);
        // The second key, Ab12CdCd, also ends in "Cd". The check below relies on the two files
        // sharing this directory.
        assertEquals("c" + File.separator + "d", storedPath(key, OutputType.PDF));
        // 同一目录中以这个 key 开头的更长 key 的文件不随之删除
        FileConverterService.convert(TestFiles.pdf(tmp, "b.pdf", "x"), "Ab12CdCd", OutputType.PDF);
        FileConverterService.deleteConvertedFileQuietly(key);
        assertNull(FileConverterService.getConvertedFile(key, OutputType.PDF));
        assertNotNull(FileConverterService.getConvertedFile("Ab12CdCd", OutputType.PDF));
    }

    @Test
    void upperCaseExtensionIsConverted() throws Exception {
        init(StorageType.TIMESTAMP);
        // Only the name is checked here: an upper-case extension must still count as convertible.
        assertTrue(FileConverterService.canCanvert("A.DOCX", OutputType.PDF));
        String key = FileConverterService.convert(TestFiles.pdf(tmp, "A.PDF", "x"), OutputType.PDF, false);
        // The stored name carries a lower-case extension even though the source was named A.PDF.
        assertEquals(key + ".pdf", FileConverterService.getConvertedFile(key, OutputType.PDF).getName());
    }

    @Test
    void testModeOnlyCreatesEmptyTarget() throws Exception {
        FileConverterSettings settings = init(StorageType.TIMESTAMP);
        // Test mode is switched on the running settings, after init.
        settings.setTestMode(true);
        String key = FileConverterService.convert(TestFiles.docx(tmp, "a.docx", "x"), OutputType.PDF, false);
        // In test mode the target file exists but is empty.
        assertEquals(0, FileConverterService.getConvertedFile(key, OutputType.PDF).length());
        settings.setTestMode(false);
        key = FileConverterService.convert(TestFiles.pdf(tmp, "b.pdf", "x"), OutputType.PDF, false);
        assertNotEquals(0, FileConverterService.getConvertedFile(key, OutputType.PDF).length());
    }

    @Test
    void lockFileMatchesWholeKeyAndType() throws Exception {
        init(StorageType.TIMESTAMP);
        // Lock files in work/incoming are named key.sourceExt.TYPE.lock. The a12 lock must not
        // count for key a1, so the key is matched whole rather than as a prefix, and the type must
        // match as well.
        FileUtils.touch(new File(tmp, "work/incoming/k1.docx.LINK_HTML.lock"));
        FileUtils.touch(new File(tmp, "work/incoming/a12.docx.PDF.lock"));
        assertTrue(FileConverterService.isConverting("k1", OutputType.LINK_HTML));
        assertFalse(FileConverterService.isConverting("k1", OutputType.HTML));
        assertFalse(FileConverterService.isConverting("a1", OutputType.PDF));
    }

    @Test
    void redoUnfinishedAfterStop() throws Exception {
        // 上次运行中途停止时留下的源文件、任务文件与锁文件
        File incoming = new File(tmp, "work/incoming");
        // The leftovers are made before init, as a previous run would have left them.
        String key = new TimeStampStorage().generateKey();
        FileUtils.copyFile(TestFiles.pdf(tmp, "a.pdf", "Redo"), new File(incoming, key + ".pdf"));
        FileUtils.touch(new File(incoming, key + ".pdf.HTML.task"));
        FileUtils.touch(new File(incoming, key + ".pdf.HTML.lock"));
        // A task file whose key is not a valid timestamp key sits beside the good one.
        // redoUnfinished must still finish the good task.
        FileUtils.touch(new File(incoming, "bad-key.pdf.HTML.task"));
        init(StorageType.TIMESTAMP);
        // Locks left by the stopped run are removed before the redo is started.
        FileConverterService.deleteAllLockFiles();
        FileConverterService.redoUnfinished();
        assertTrue(FileConverterService.getConvertedFile(key, OutputType.HTML).isFile());
        // A finished task's .task file is removed.
        assertFalse(new File(incoming, key + ".pdf.HTML.task").exists());
    }
}
