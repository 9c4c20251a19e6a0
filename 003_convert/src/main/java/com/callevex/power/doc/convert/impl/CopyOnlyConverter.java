/*
 * Copies the source to the destination unchanged when both names carry the same extension, and
 * rejects every other pair with an exception.
 */
package com.callevex.power.doc.convert.impl;

import com.callevex.power.doc.convert.DocConvertSettings;
import com.callevex.power.doc.convert.IDocConverter;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 只拷贝到另一个目录
 * 
 */
public class CopyOnlyConverter implements IDocConverter{
	
    private static final Logger logger = LoggerFactory.getLogger(CopyOnlyConverter.class);
	@Override
	public File convert(File srcFile, File destFile, DocConvertSettings settings) throws Exception {
		String srcExt = FilenameUtils.getExtension(srcFile.getName());
		String destExt = FilenameUtils.getExtension(destFile.getName());
		// The comparison ignores case, so a.DOCX to b.docx is copied, and two names without an
		// extension also match, while a.doc to b.docx throws.
		if(srcExt.equalsIgnoreCase(destExt)) {
			// 源文档和目的文档的格式相同，不用转换，直接拷贝即可
			FileUtils.copyFile(srcFile, destFile);
			return destFile;
		} else {
			logger.error("本转换器只处理源文件与目标文件扩展名相同的场景");
			throw new com.sun.star.lang.IllegalArgumentException("本转换器只处理源文件与目标文件扩展名相同的场景");
		}
	}
}
