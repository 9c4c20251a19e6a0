package com.callevex.power.doc.convert.impl;

import com.callevex.power.doc.convert.DocConvertSettings;
import com.callevex.power.doc.convert.IDocConverter;

import java.io.File;

import org.jodconverter.office.OfficeException;

/**
 * jod全家桶转换器<p/>
 * 
 */
public class JodOfficeConverter implements IDocConverter {

	@Override
	public File convert(File srcFile, File destFile, DocConvertSettings settings) throws OfficeException {
	    // settings must be non-null; the office install path and ports come from it.
	    JodHelper.convert(srcFile, destFile, settings.getOpenOfficePath(), settings.getOpenOfficePorts());
		return destFile;
	}
	
}
