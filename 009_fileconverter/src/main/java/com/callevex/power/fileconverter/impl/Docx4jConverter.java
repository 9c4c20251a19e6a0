/*
 * Creates the target file, or refreshes its timestamp if present, then passes source and target to
 * docx2pdf and returns the target.
 */
package com.callevex.power.fileconverter.impl;

import com.callevex.power.fileconverter.FileConverterSettings;
import com.callevex.power.fileconverter.IFileConverter;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Word转PDF的另一个引擎
 * <p>
 * 转换逻辑尚未实现，目前只创建空的目标文件。
 */
public class Docx4jConverter implements IFileConverter
{

    @Override
    public File convert(File srcFile, File destFile, FileConverterSettings settings) throws Exception {
        // FileUtils.touch also creates any missing parent directories of the target.
        FileUtils.touch(destFile);
        docx2pdf(srcFile, destFile);
        return destFile;
    }

    /**
     * 尚未实现，不做任何处理
     */
    public static void docx2pdf(File srcFile, File destFile) {
    }
}
