/*
 * Copies the source file to the target when both names have the same extension, ignoring case, and
 * otherwise logs and rejects the request; settings are not read.
 */
package com.callevex.power.fileconverter.impl;

import com.callevex.power.fileconverter.FileConverterSettings;
import com.callevex.power.fileconverter.IFileConverter;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 转换时，只在源文件与目标文件扩展名相同的条件下，才允许从文件系统上直接复制源文件到目标文件。
 * <p><br><b>注意！此方法存在无法识别篡改过扩展名的“精华”文件的风险，请仅在确认源文件正常可用时才使用此方法。</b></p>
 */
public class CopyOnlyConverter implements IFileConverter
{
    private final static Logger logger = LoggerFactory.getLogger(CopyOnlyConverter.class);

    @Override
    public File convert(File srcFile, File destFile, FileConverterSettings settings) throws Exception
    {

        String srcExt = FilenameUtils.getExtension(srcFile.getName());
        String destExt = FilenameUtils.getExtension(destFile.getName());
        // Case is ignored, so a.PDF may be copied to b.pdf.
        if(srcExt.equalsIgnoreCase(destExt)){
            FileUtils.copyFile(srcFile, destFile);
        }else{
            logger.error("本转换器只处理源文件与目标文件扩展名相同的场景");
            throw new IllegalArgumentException("本转换器只处理源文件与目标文件扩展名相同的场景");
        }
        // Returns the target it was given, so a following chain step reads from this path.
        return destFile;
    }
}
