/*
 * Holds the configuration shared by the conversion service and ConverterFactory: working
 * directories, the Office-to-PDF engine choice, the thread count, Excel-to-HTML options and the
 * HTML writer that names page images. setWorkdir must be called before the incoming and storage
 * directories are read, since they are only derived there. Path setters check the file system at
 * call time and throw IllegalArgumentException on a bad path, leaving the old value in place.
 * TYPE_EXT_MAP backs getTypeExtension, which ConverterFactory uses to spot conversions that need
 * only a copy.
 */
package com.callevex.power.fileconverter;

import com.callevex.power.doc2html.DefaultHtmlWriter;
import com.callevex.power.doc2html.IHtmlWriter;
import com.callevex.power.doc2html.ImageFormat;
import com.callevex.power.excel2html.HtmlTemplate;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件转换管理器的配置信息<p>
 */
public class FileConverterSettings {
	private static final Logger logger = LoggerFactory.getLogger(FileConverterService.class);
	/** 锁文件的后缀名 */
	public static final String SUFFIX_LOCK = ".lock";
	/** 排队的转换任务文件默认后缀 */
	public static final String TASK_FILE_EXT = "task";
	/** 多页url-based文件对应的子目录后缀 */
	public static final String PAGED_FILE_DIR_SUFFIX = ".dir";
	/** 转换任务超时时间（ms） */
	public static final int CONVERT_TASK_TIMEOUT = 1000 * 60 * 5;
	/** 转换锁文件的超时时间（ms） */
	public static final int CONVERT_LOCK_TIMOUT = 1000 * 60 * 10;

	private File workdir = null;
	/**
	 * incomingDir and storageDir stay null until setWorkdir is called; they have no setters of
	 * their own.
	 */
	private File incomingDir = null;
	private File storageDir = null;
	private boolean isTestMode = false;
	/**
	 * Defaults to 5 conversion threads; the setter takes any int without checking it.
	 */
	private int maxThreadNumber = 5;
	private boolean isOffice2PdfFirst = false;
	/**
	 * The MSOFFICE default means createConverterForPDF works without configuration; setting this
	 * to null makes it return null.
	 */
	private Office2PdfEngineType office2pdfEngine = Office2PdfEngineType.MSOFFICE;
	private StorageType storType = StorageType.TIMESTAMP;
	private String openOfficePath = null;
	/**
	 * Empty by default. Both the getter and the setter clone, so callers never share this array
	 * with the settings.
	 */
	private int[] openOfficePorts = new int[0];
	private String pdf2HtmlExePath = null;
	private boolean alsoStorageOriginalFile = true; //是否也在存储目录中也存储一份转换前的原始文件

	private boolean excel2html_showHeaders = false;
	private boolean excel2html_showHiddenContent = false;
	private boolean excel2html_hideTabIfOnlyOne = false;
	private String excel2html_htmlTemplateStr = null;
	/**
	 * Parsed form of excel2html_htmlTemplateStr, built together with it in
	 * setExcel2HtmlTemplateStr. It stays null until a non-empty string is given.
	 */
	private HtmlTemplate excel2html_htmlTemplate = null;
	/**
	 * The default writer removes "$temp$" from the destination name, so images are named after the
	 * final file. For "a$temp$.html", the image directory is "a.html.dir" and page 3 (numbered
	 * from 1 by doc2html) is "a.2." followed by the format's string: the service numbers pages
	 * from 0.
	 */
	private IHtmlWriter htmlWriter = new DefaultHtmlWriter(){
        @Override
        public File resolveImageDir(File destFile) {
            // The replace runs on the whole absolute path, so "$temp$" is also dropped from any
            // parent directory name.
            return new File(destFile.getAbsolutePath().replace("$temp$", "") + PAGED_FILE_DIR_SUFFIX);
        }
        
        @Override
        public String resolveImgURL(File imgDir, String imgName, File destHtmlFile) {
            // Only defers to the default URL resolution.
            return super.resolveImgURL(imgDir, imgName, destHtmlFile);
        }
        
        public String resolveImageName(File destFile, ImageFormat format, int page) {
            // The extra 10 characters of capacity leave room for the page number, dots and format;
            // the builder grows if more is needed.
            StringBuilder sb = new StringBuilder(destFile.getName().length()+10);
            sb.append(FilenameUtils.getBaseName(destFile.getName().replace("$temp$", "")))
                .append(".").append(page - 1).append(".").append(format.toString());
            return sb.toString();
        }
	};


	/**
	 * HTML and LINK_HTML share "html". An unmapped or null type yields null from getTypeExtension.
	 */
	static final Map<OutputType, String> TYPE_EXT_MAP = new HashMap<OutputType, String>();
	static {
		TYPE_EXT_MAP.put(OutputType.PDF, "pdf");
		TYPE_EXT_MAP.put(OutputType.HTML, "html");
		TYPE_EXT_MAP.put(OutputType.PNG, "png");
		TYPE_EXT_MAP.put(OutputType.JPG, "jpg");
		TYPE_EXT_MAP.put(OutputType.LINK_HTML, "html");
	}

	public static String getTypeExtension(OutputType outType) {
		return TYPE_EXT_MAP.get(outType);
	}

	public File getWorkdir() {
		return workdir;
	}

	/**
	 * 设置工作目录路径
	 */
	public void setWorkdir(File dir) throws IOException {
		this.workdir = dir;
		// Both directories are derived from the given dir on each call, so calling again moves
		// them; nothing is created on disk here.
		incomingDir = new File(workdir, "incoming");
		storageDir = new File(workdir, "storage");
	}

	public File getIncomingDir() {
		return incomingDir;
	}

	public File getStorageDir() {
		return storageDir;
	}

	public int getMaxConvertThread() {
		return maxThreadNumber;
	}
	public void setMaxConvertThread(int threadNumber) {
		this.maxThreadNumber = threadNumber;
	}

	public boolean isOffice2PdfFirst() {
		return isOffice2PdfFirst;
	}
	public void setOffice2PdfFirst(boolean isOffice2PdfFirst) {
		this.isOffice2PdfFirst = isOffice2PdfFirst;
	}

	public Office2PdfEngineType getOffice2PdfEngine() {
		return office2pdfEngine;
	}
	public void setOffice2PdfEngine(Office2PdfEngineType convertEngine) {
		this.office2pdfEngine = convertEngine;
	}
	
	public StorageType getStorageType() {
		return this.storType;
	}
	public void setStorageType(StorageType storType) {
		this.storType = storType;
	}

	public String getOpenOfficePath() {
		return openOfficePath;
	}
	public void setOpenOfficePath(String path) {
		// Rejects anything but an existing directory and keeps the previous path on failure.
		File file = new File(path);
		if(file.exists() && file.isDirectory()){
			this.openOfficePath = path;
		}
		else{
			throw new IllegalArgumentException("OpenOffice安装目录设置错误，找不到目录：" + path);
		}
	}

	public int[] getOpenOfficePorts() {
		return openOfficePorts.clone();
	}
	@Deprecated
	public void setOpenOfficePorts(int[] listenPorts) {
		// A null array makes clone throw NullPointerException before the field changes.
		this.openOfficePorts = listenPorts.clone();
	}

	public String getPdf2HtmlExePath() {
		return pdf2HtmlExePath;
	}
	public void setPdf2HtmlExePath(String path) {
		File file = new File(path);
		// The file must exist, be a regular file and be executable by this process.
		// ConverterFactory checks again that it exists when choosing pdf2htmlEX.
		if(file.exists() && file.isFile() && file.canExecute()){
			this.pdf2HtmlExePath = path;
		}
		else{
			logger.error("PDF2HtmlEx可执行程序路径设置错误：{}", path);
			throw new IllegalArgumentException("PDF2HtmlEx可执行程序路径设置错误：" + path);
		}
	}

	public boolean isExcel2HtmlShowHeaders() {
		return excel2html_showHeaders;
	}
	public void setExcel2HtmlShowHeaders(boolean excel2html_showHeaders) {
		this.excel2html_showHeaders = excel2html_showHeaders;
	}

	public boolean isExcel2htmlShowHiddenContent() {
		return excel2html_showHiddenContent;
	}
	public void setExcel2HtmlShowHiddenContent(boolean excel2html_showHiddenContent) {
		this.excel2html_showHiddenContent = excel2html_showHiddenContent;
	}

	public boolean isExcel2HtmlHideTabIfOnlyOne() {
		return excel2html_hideTabIfOnlyOne;
	}
	public void setExcel2HtmlHideTabIfOnlyOne(boolean excel2html_hideTabIfOnlyOne) {
		this.excel2html_hideTabIfOnlyOne = excel2html_hideTabIfOnlyOne;
	}

	public String getExcel2HtmlTemplateStr() {
		return excel2html_htmlTemplateStr;
	}
	public void setExcel2HtmlTemplateStr(String excel2html_htmlTemplateStr) {
		// Null or empty strings are ignored, so any template set earlier stays in place; this
		// setter cannot clear it.
		if(excel2html_htmlTemplateStr != null && !"".equals(excel2html_htmlTemplateStr)){
			this.excel2html_htmlTemplateStr = excel2html_htmlTemplateStr;
			this.excel2html_htmlTemplate = new HtmlTemplate(excel2html_htmlTemplateStr);
		}
	}
	public HtmlTemplate getExcel2HtmlTemplate() {
		return this.excel2html_htmlTemplate;
	}
	
	public boolean isAlsoStorageOriginalFile() {
		return alsoStorageOriginalFile;
	}
	public void setAlsoStorageOriginalFile(boolean alsoStorageOriginalFile) {
		this.alsoStorageOriginalFile = alsoStorageOriginalFile;
	}

	public boolean isTestMode() {
		return isTestMode;
	}

	public void setTestMode(boolean isTestMode) {
		// Only enabling test mode logs the warning; disabling it is silent.
		if(isTestMode){
			logger.warn("----------------当前转换模式为测试模式，只创建0字节目标文件，不做真正转换！-------------------");
		}
		this.isTestMode = isTestMode;
	}

	public IHtmlWriter getHtmlWriter() {
		return htmlWriter;
	}

	public void setHtmlWriter(IHtmlWriter htmlWriter) {
		// Replacing the writer drops the default naming, which strips "$temp$" and numbers images
		// from 0.
		this.htmlWriter = htmlWriter;
	}
	
}
