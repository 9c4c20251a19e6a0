package com.callevex.power.fileconverter.impl;

import com.callevex.power.fileconverter.FileConverterSettings;
import com.callevex.power.fileconverter.IFileConverter;

import java.io.File;

import org.jodconverter.office.OfficeException;

/**
 * jod全家桶转换器<p/>
 * 
 */
public class JodOfficeConverter implements IFileConverter {

	@Override
	public File convert(File srcFile, File destFile, FileConverterSettings settings) throws OfficeException {
	    // settings must be non-null; the office install path, thread count and ports come from it.
	    JodHelper.convert(srcFile, destFile, settings.getOpenOfficePath(), settings.getMaxConvertThread(), settings.getOpenOfficePorts());
		return destFile;
	}
	
}
