/*
 * Checks FileManager.init from a properties file in which one value is invalid. The test expects
 * id-type "serial" to leave the default 21-digit timestamp keys, while dc.dir and the auto-convert
 * switch still take effect. With auto-convert turned off, an uploaded xlsx has no html result, so
 * the count is 0 straight after the upload. close shuts the manager down at the end.
 */
package com.callevex.power.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callevex.power.filestore.FileInfo;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileManagerSettingsTest {
    @TempDir
    Path dir;

    @Test
    void badValueKeepsItsDefaultAndTheOtherKeysApply() throws Exception {
        Path props = dir.resolve("filemanager.properties");
        Files.write(props, Arrays.asList("dc.dir=" + dir.resolve("fm"), "dc.id-type=serial",
                "dc.convert.auto-convert.enabled=false"));
        FileManager.init(props.toFile());
        FileManager fm = FileManager.getInstance();

        FileInfo info = fm.putFileAsStream(new ByteArrayInputStream(FileManagerTest.xlsx("x")), "a.xlsx");
        assertTrue(info.getKey().matches("\\d{21}"), info.getKey());
        assertTrue(Files.isDirectory(dir.resolve("fm/file_storage")));
        assertEquals(0, fm.requestTargetTypeFile(info.getKey(), "html", false).getWantFilesCount());
        fm.close();
    }
}
