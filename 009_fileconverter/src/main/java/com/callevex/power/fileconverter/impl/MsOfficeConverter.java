/*
 * Converts Word, text, PowerPoint and Excel files to PDF by driving Microsoft Office through COM
 * with JACOB. convert chooses one of three export methods by the source extension. Each of those
 * methods initialises COM on the calling thread, starts the application, opens the file, deletes
 * any old PDF at the target and exports. Then, in its finally block, it closes the document with
 * safeClose and quits and releases COM with quitApp. Only PowerPoint conversions are serialised,
 * on a static lock.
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
 * 使用MS OFFICE进行文件转换
 */
public class MsOfficeConverter implements IFileConverter {

	private static final String MSG_CONVERT_FAILED = "文件转换失败!";
	private static final Logger logger = LoggerFactory.getLogger(MsOfficeConverter.class);

	// PDF格式
	private static final int FORMAT_PDF = 17;
	private static final int TYPE_PDF = 0;
	private static final int SAVE_AS_PDF = 32;
	/**
	 * Static, so PowerPoint conversions made through convert run one at a time across all
	 * instances in the JVM; a direct ppt2PDF call does not take it.
	 */
	private static Object pptLock = new Object();

	/**
	 * Extensions match case-insensitively. A PDF source returns srcFile itself, not destFile. A
	 * missing source throws FileConverterException, and so does any extension besides pdf, doc,
	 * docx, txt, ppt, pptx, xls and xlsx, including none at all.
	 */
	@Override
	public File convert(File srcFile, File destFile, FileConverterSettings settings) throws FileConverterException {
		logger.info("开始使用微软Office进行转换...");
		if (!srcFile.exists()) {
			logger.info("{}该文件不存在!", srcFile.getName());
			throw new FileConverterException(srcFile.getName() + "该文件不存在!");
		} else {
			String suffix = FilenameUtils.getExtension(srcFile.getName());
			if (suffix.equalsIgnoreCase("pdf")) {
				logger.info("{}PDF not need to convert!", srcFile.getName());
				return srcFile;
			}

			// word转换
			if (suffix.equalsIgnoreCase("doc") || suffix.equalsIgnoreCase("docx") || suffix.equalsIgnoreCase("txt")) {
				this.word2PDF(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
			}
			// ppt转换
			else if (suffix.equalsIgnoreCase("ppt") || suffix.equalsIgnoreCase("pptx")) {
				synchronized (pptLock) {
					this.ppt2PDF(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
				}
			}
			// excel转换
			else if (suffix.equalsIgnoreCase("xls") || suffix.equalsIgnoreCase("xlsx")) {
				this.excel2PDF(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
			} else {
				logger.error("{}文件格式不支持转换!", srcFile.getName());
				throw new FileConverterException(srcFile.getName() + "文件格式不支持转换!");
			}
		}
		return destFile;
	}

	public void word2PDF(String inputFile, String pdfFile) throws FileConverterException {
		ActiveXComponent app = null;
		Dispatch doc = null;
		try {
			// Every COM call below needs this, and the quitApp call in finally undoes it with
			// ComThread.Release even if Word fails to start.
			ComThread.InitMTA(true);
			app = new ActiveXComponent("Word.Application");
			app.setProperty("Visible", false);
			Dispatch docs = app.getProperty("Documents").toDispatch();
			doc = Dispatch
					.call(docs, "Open", new Object[] { inputFile, Boolean.valueOf(false), Boolean.valueOf(false) })
					.toDispatch();

			// 转换前先删除已存在的PDF文件
			this.deletePdfFile(pdfFile);
			// The old PDF is deleted only after the source has opened, so a failed open leaves an
			// existing PDF untouched.
			Dispatch.call(doc, "ExportAsFixedFormat", new Object[] { pdfFile, FORMAT_PDF });
		} catch (Exception e) {
			throw new FileConverterException(inputFile + MSG_CONVERT_FAILED, e);
		} finally {
			// The document closes before Word quits; both steps log instead of throwing, so a
			// close failure cannot skip quitting Word or the COM release.
			this.safeClose(doc, "Word", true);
			this.quitApp(app, new Variant(0));
		}
	}

	public void excel2PDF(String inputFile, String pdfFile) throws FileConverterException {
		ActiveXComponent app = null;
		Dispatch excel = null;
		try {
			ComThread.InitMTA(true);
			app = new ActiveXComponent("Excel.Application");
			app.setProperty("Visible", false);
			app.setProperty("AutomationSecurity", new Variant(3));
			Dispatch excels = app.getProperty("Workbooks").toDispatch();
			excel = Dispatch
					.call(excels, "Open", new Object[] { inputFile, Boolean.valueOf(false), Boolean.valueOf(true) })
					.toDispatch();

			this.deletePdfFile(pdfFile);
			Dispatch.call(excel, "ExportAsFixedFormat", new Object[] { Integer.valueOf(TYPE_PDF), pdfFile });
		} catch (Exception e) {
			throw new FileConverterException(inputFile + MSG_CONVERT_FAILED, e);
		} finally {
			this.safeClose(excel, "Excel", false);
			this.quitApp(app, null);
		}
	}

	public void ppt2PDF(String inputFile, String pdfFile) throws FileConverterException {
		ActiveXComponent app = null;
		Dispatch ppt = null;
		try {
			ComThread.InitMTA(true);
			app = new ActiveXComponent("PowerPoint.Application");
			Dispatch ppts = app.getProperty("Presentations").toDispatch();
			ppt = Dispatch.call(ppts, "Open",
					new Object[] { inputFile, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false) })
					.toDispatch();

			this.deletePdfFile(pdfFile);
			Dispatch.call(ppt, "SaveAs", new Object[] { pdfFile, SAVE_AS_PDF });
		} catch (Exception e) {
			throw new FileConverterException(inputFile + MSG_CONVERT_FAILED, e);
		} finally {
			this.safeClose(ppt, "PowerPoint", null);
			this.quitApp(app, null);
		}
	}

	/**
	 * A null dispatch, left when startup or Open failed, is skipped. Close gets param as its only
	 * argument when param is non-null; any failure is only logged and safeRelease still runs.
	 */
	private void safeClose(Dispatch dispatch, String name, Object param) {
		if (dispatch == null) {
			return;
		}
		try {
			if (param == null) {
				Dispatch.call(dispatch, "Close");
			} else {
				Dispatch.call(dispatch, "Close", new Object[] { param });
			}
		} catch (Exception e) {
			logger.warn("关闭 {} ActiveX 失败", name, e);
		}
		dispatch.safeRelease();
	}

	/**
	 * 退出OFFICE 及释放COM资源
	 */
	private void quitApp(ActiveXComponent app, Variant param) {
		// 确保每次调用,关掉当前的 WORD ，EXCEL
		if (app != null) {
			try {
				// Word passes Variant(0) here; Excel and PowerPoint pass null and get a plain
				// Quit.
				if (param == null) {
					app.invoke("Quit");
				} else {
					app.invoke("Quit", new Variant[] { param });
				}
			} catch (Exception e) {
				logger.warn("Quit Office失败", e);
			}
			app.safeRelease();
		}
		// 释放当前线程的COM资源
		ComThread.Release();
		// Runs even when app is null, so the InitMTA made by each export method is released after
		// a failed start too.
		ComThread.quitMainSTA();
	}

	/**
	 * 删除原有的PDF文件
	 */
	public void deletePdfFile(String pdfFile) {
		File tofile = new File(pdfFile);
		// Nothing happens when no file exists at the path.
		if (tofile.exists()) {
			logger.info("{}文件已存在,删除后重新生成!", pdfFile);
			tofile.delete();
		}
	}

}
