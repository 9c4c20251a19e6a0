/*
 * Thread that reads a process stream line by line and logs each line at info level with a prefix
 * until the stream ends. It is a daemon, so it does not keep the JVM running; the caller must
 * start it.
 */
package com.callevex.power.fileconverter.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;

/**
 * 读取外部进程的输出流并写入日志，避免进程因输出缓冲区满而阻塞
 */
public class StreamGobbler extends Thread {

    private final Logger logger;
    private final InputStream is;
    private final String prefix;

    public StreamGobbler(Logger logger, InputStream is, String prefix) {
        this.logger = logger;
        this.is = is;
        this.prefix = prefix;
        setDaemon(true);
    }

    @Override
    public void run() {
        // Uses the platform default charset; closing the reader also closes the stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.info("{}{}", prefix, line);
            }
        } catch (IOException e) {
            logger.error("读取进程输出失败", e);
        }
    }
}
