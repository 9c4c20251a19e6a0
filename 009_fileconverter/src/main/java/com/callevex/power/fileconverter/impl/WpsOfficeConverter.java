/*
 * Converts Word, PowerPoint and Excel files to PDF by driving WPS Office through COM with JACOB,
 * using the program IDs in the public constants. convert routes by extension to one export method.
 * Each method initialises COM on the thread through initActiveX, starts the WPS application, opens
 * the file and exports it. Then, in finally, it closes the document with safeClose and quits WPS
 * and releases COM with quitApp. PowerPoint conversions share one static lock across instances.
 */
package com.callevex.power.fileconverter.impl;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.callevex.power.fileconverter.FileConverterException;
import com.callevex.power.fileconverter.FileConverterSettings;
import com.callevex.power.fileconverter.IFileConverter;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用WPS OFFICE进行文件转换
 */
public class WpsOfficeConverter implements IFileConverter {
	private static final String MSG_CONVERT_FAILED = "文件转换失败!";

	private static final Logger logger = LoggerFactory.getLogger(WpsOfficeConverter.class);

	/**
	 * Held around ppt2PDF only inside convert, so at most one presentation converts at a time per
	 * JVM when going through convert.
	 */
	private static final Object pptLock = new Object();

	/**
	 * word文档对应的插件
	 */
	public static final String WORDSERVER_STRING = "KWPS.Application";
	/**
	 * PowerPoint文档对应的插件
	 */
	public static final String PPTSERVER_STRING = "KWPP.Application";
	/**
	 * excel文档对应的wps插件
	 */
	public static final String EXECLSERVER_STRING = "KET.Application";

	// word转换成PDF的值
	private static final int FORMAT_PDF = 17;
	private static final int TYPE_PDF = 0;
	private static final int SAVE_AS_PDF = 32;

	// wps app是否可见
	private static final boolean IS_VISIBLE = false;

	/**
	 * Unlike the Microsoft converter, txt is not accepted. A pdf source needs no conversion and is
	 * returned as it is; anything else besides doc, docx, ppt, pptx, xls and xlsx throws, and so
	 * does a missing source.
	 */
	@Override
	public File convert(File srcFile, File destFile, FileConverterSettings settings) throws Exception {
		logger.info("开始使用wps进行转换...");
		if (!srcFile.exists()) {
			logger.info("{}该文件不存在!", srcFile.getName());
			throw new FileConverterException(srcFile.getName() + "该文件不存在!");
		} else {
			String suffix = FilenameUtils.getExtension(srcFile.getName());
			if (suffix.equalsIgnoreCase("pdf")) {
				logger.info("{} PDF文件不需要转换!", srcFile.getName());
				return srcFile;
			}

			// word转换
			if (suffix.equalsIgnoreCase("doc") || suffix.equalsIgnoreCase("docx")) {
				this.word2PDF(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
			} else if (suffix.equalsIgnoreCase("ppt") || suffix.equalsIgnoreCase("pptx")) {
				synchronized (pptLock) {
					this.ppt2PDF(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
				}
			} else if (suffix.equalsIgnoreCase("xls") || suffix.equalsIgnoreCase("xlsx")) {
				this.excel2PDF(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
			} else {
				logger.error("{}文件格式不支持转换!", srcFile.getName());
				throw new FileConverterException(srcFile.getName() + "文件格式不支持转换!");
			}
		}
		return destFile;
	}

	/**
	 * word转成pdf文件并进行转化
	 * 
	 * @param inputFile原文件路径
	 * @param pdfFile生成pdf文件路径
	 */
	public void word2PDF(String inputFile, String pdfFile) throws FileConverterException {
		ActiveXComponent app = null;
		Dispatch doc = null;
		try {
			// Unlike the Microsoft converter, no existing PDF at pdfFile is deleted before export,
			// so whatever WPS does with an existing target applies here.
			this.initActiveX();
			app = new ActiveXComponent(WORDSERVER_STRING);
			app.setProperty("Visible", new Variant(IS_VISIBLE));
			// 设置宏安全级别
			app.setProperty("AutomationSecurity", new Variant(3));
			Dispatch docs = app.getProperty("Documents").toDispatch();
			doc = Dispatch
					.call(docs, "Open", new Object[] { inputFile, Boolean.valueOf(false), Boolean.valueOf(true) })
					.toDispatch();
			Dispatch.call(doc, "ExportAsFixedFormat", new Object[] { pdfFile, FORMAT_PDF });
		} catch (Exception e) {
			throw new FileConverterException(inputFile + MSG_CONVERT_FAILED, e);
		} finally {
			// The document is closed with Variant(false) before WPS quits; close and quit failures
			// are only logged, so neither stops the COM release that follows.
			this.safeClose(doc, new Variant(false));
			this.quitApp(app);
		}
	}

	/**
	 * ppt文件转换成pdf文件
	 * 
	 * @param inputFile原文件
	 * @param pdfFile生成文件
	 */
	public void ppt2PDF(String inputFile, String pdfFile) throws FileConverterException {

		ActiveXComponent app = null;
		Dispatch ppt = null;
		try {
			this.initActiveX();
			app = new ActiveXComponent(PPTSERVER_STRING);
			Dispatch ppts = app.getProperty("Presentations").toDispatch();
			// The presentation is opened with two positional booleans after the path, where the
			// Microsoft converter passes three.
			ppt = Dispatch.call(ppts, "Open", new Object[] { inputFile, Boolean.valueOf(true), Boolean.valueOf(false) })
					.toDispatch();
			Dispatch.call(ppt, "SaveAs", new Object[] { pdfFile, SAVE_AS_PDF });
		} catch (Exception e) {
			throw new FileConverterException(inputFile + MSG_CONVERT_FAILED, e);
		} finally {
			// PowerPoint's Close gets no argument, because safeClose leaves the argument out when
			// param is null.
			this.safeClose(ppt, null);
			this.quitApp(app);
		}
	}

	/**
	 * 
	 * @param inputFile
	 *            原文件
	 * @param pdfFile
	 *            生成的文件
	 */
	public void excel2PDF(String inputFile, String pdfFile) throws FileConverterException {

		ActiveXComponent app = null;
		Dispatch workbook = null;
		try {
			this.initActiveX();
			app = new ActiveXComponent(EXECLSERVER_STRING);
			app.setProperty("Visible", IS_VISIBLE);
			app.setProperty("AutomationSecurity", new Variant(3));
			Dispatch workbooks = app.getProperty("Workbooks").toDispatch();

			// Only Type, Filename and Quality are passed to ExportAsFixedFormat below, so the
			// remaining parameters keep their defaults; the one-element int array is the
			// argument-error slot that invoke takes.
			workbook = Dispatch
					.call(workbooks, "Open", new Object[] { inputFile, Boolean.valueOf(false), Boolean.valueOf(true) })
					.toDispatch();
			/**
			 * 使用invoke来调用Excel的ExportAsFixedFormat方法将Excel文件导出为pdf格式文件。
			 * 方法原型是:
			 * ExportAsFixedFormat(
			 * _Type_, _Filename_, _Quality_, _IncludeDocProperties_,
			 * _IgnorePrintAreas_, _From_, _To_, _OpenAfterPublish_ )
			 */

			Dispatch.invoke(workbook, "ExportAsFixedFormat", Dispatch.Method,
					new Object[] { new Variant(TYPE_PDF), pdfFile, new Variant(0) }, new int[1]);
		} catch (Exception e) {
			throw new FileConverterException(inputFile + MSG_CONVERT_FAILED, e);
		} finally {
			this.safeClose(workbook, new Variant(false));
			this.quitApp(app);
		}
	}

	/**
	 * 初始化COM库
	 */
	private void initActiveX() {
		// Joins the calling thread to a multithreaded COM apartment; the ComThread.Release in
		// quitApp, run from each finally block, undoes it.
		ComThread.InitMTA(true);
	}

	/**
	 * A null dispatch, left when startup or Open failed, is skipped. Otherwise Close gets param as
	 * its only argument when param is non-null, failures are logged, and safeRelease always
	 * follows.
	 */
	private void safeClose(Dispatch dispatch, Variant param) {
		if (dispatch != null) {
			try {
				if (param == null) {
					Dispatch.call(dispatch, "Close");
				} else {
					Dispatch.call(dispatch, "Close", new Object[] { param });
				}
			} catch (Exception e) {
				logger.warn("Close wps document失败。", e);
			}
			dispatch.safeRelease();
		}
	}

	/**
	 * 关闭WPS Office 并将COM库释放
	 */
	private void quitApp(ActiveXComponent app) {
		// 确保每次调用,关掉当前的 WORD ，EXCEL
		if (app != null) {
			try {
				// Quit takes no argument for any WPS application, unlike Word in the Microsoft
				// converter.
				app.invoke("Quit");
			} catch (Exception e) {
				logger.warn("Quit wps失败。", e);
			}
			app.safeRelease();
		}
		// 释放当前线程的COM资源
		ComThread.Release();
		// Release runs even when app is null, so a failed ActiveXComponent start still leaves the
		// thread's COM state released.
		ComThread.quitMainSTA();
	}
}
