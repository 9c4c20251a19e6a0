/*
 * Converts a source file into a target file and returns the file produced.
 */
package com.callevex.power.fileconverter;

import java.io.File;

public interface IFileConverter {
    public abstract File convert(File srcFile, File destFile,FileConverterSettings settings) throws Exception;
}
