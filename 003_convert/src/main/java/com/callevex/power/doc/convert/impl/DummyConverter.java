/*
 * Simulates a conversion: it ignores the source, waits a random whole number of seconds, then
 * creates or touches the destination and returns it.
 */
package com.callevex.power.doc.convert.impl;

import com.callevex.power.doc.convert.DocConvertSettings;
import com.callevex.power.doc.convert.IDocConverter;

import java.io.File;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 虚拟转换器，随机延迟几秒后生成空的目标文件
 * 
 */
public class DummyConverter implements IDocConverter{
	
    private static final Logger logger = LoggerFactory.getLogger(DummyConverter.class);
	@Override
	public File convert(File srcFile, File destFile, DocConvertSettings settings) throws Exception {
        Random r = new Random();
        // nextInt(10) yields 0 to 9, so the sleep below lasts at most 9000 ms.
        int delay = r.nextInt(10);
        logger.info("虚拟转换，延迟{}秒", delay);
        Thread.sleep(delay * 1000L);
        FileUtils.touch(destFile);
		return destFile;
	}
}
