/*
 * Starts the whole Spring Boot application, stores a file through the file manager and closes the
 * application context. It then expects a document conversion to fail with FileConverterException,
 * which shows that stopping the program also ends the conversion service.
 */
package com.callevex.power.filestandalone;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.callevex.power.fileconverter.FileConverterException;
import com.callevex.power.fileconverter.FileConverterService;
import com.callevex.power.fileconverter.OutputType;
import com.callevex.power.filemanager.FileManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 程序停止时关闭文件管理器：转换服务随之结束（本测试类在自己的 JVM 中运行）
 */
class CloseOnStopTest {

    @Test
    void stoppingTheAppFinishesTheConverter() throws Exception {
        // Port 0 lets the embedded server take any free port.
        ConfigurableApplicationContext app = SpringApplication.run(FileStandaloneApplication.class, "--server.port=0");
        FileManager.getInstance().putFileAsStream(new ByteArrayInputStream(new byte[] {1}), "a.txt");
        app.close();
        // An empty .docx is enough input, since the call is expected to throw rather than convert.
        File doc = Files.createTempFile("close", ".docx").toFile();
        assertThrows(FileConverterException.class, () -> FileConverterService.convert(doc, OutputType.PDF, false));
        doc.delete();
    }
}
