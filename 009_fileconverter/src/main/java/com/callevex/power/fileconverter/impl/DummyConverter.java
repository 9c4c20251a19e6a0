/*
 * Simulates a conversion: blocks the calling thread for five seconds, then creates the target or
 * refreshes its timestamp and returns it, never reading the source.
 */
package com.callevex.power.fileconverter.impl;

import com.callevex.power.fileconverter.FileConverterSettings;
import com.callevex.power.fileconverter.IFileConverter;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 虚拟转换器，用于模拟转换。
 */
public class DummyConverter implements IFileConverter {
    
    private static final Logger logger = LoggerFactory.getLogger(DummyConverter.class);

    @Override
    public File convert(File srcFile, File destFile, FileConverterSettings settings) throws Exception {
        int delay=5;
        logger.info("虚拟转换，延迟{}秒",delay);
        // A delay of 5 gives 1000 × 5 = 5000 ms; an interrupt ends the sleep with
        // InterruptedException before the target is touched.
        Thread.sleep(1000L*delay);
        FileUtils.touch(destFile);
        return destFile;
    }

}
