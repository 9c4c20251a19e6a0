/*
 * Holds the settings for the conversion service. These cover the work folder and the incoming and
 * storage folders derived from it, thread count, engine, storage type, OpenOffice path and ports,
 * the pdf2htmlEX path, and Excel-to-HTML options. The path setters check the file system and throw
 * IllegalArgumentException when a check fails. The port array is cloned on the way in and on the
 * way out. The public constants are shared with ConvertTask, which uses them for lock and task
 * file names.
 */
package com.callevex.power.doc.convert;

import com.callevex.power.excel2html.HtmlTemplate;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文档转换服务的设置参数。
 * 设置过程可能出现异常的属性，均抛出异常
 * 
 *
 */
public class DocConvertSettings {
	
	private static final Logger logger = LoggerFactory.getLogger(DocConvertService.class);
	
	/**
	 * ConvertTask appends this after the output type when it builds the lock file name in the
	 * incoming folder.
	 */
	public static final String SUFFIX_LOCK = ".lock"; 		//用于互斥锁文件。锁文件名称为：原始文件名+这里设置的后缀
	/**
	 * Has no leading dot; ConvertTask adds the dot after the output type.
	 */
	public static final String TASK_FILE_EXT = "task"; 			//注册任务文件，采用这个扩展名
	public static final String PAGED_FILE_DIR_SUFFIX = ".dir"; 	//多页情况下产生的文件夹后缀统一采用此后缀名
	public static final int CONVERT_TASK_TIMEOUT_MINUTES = 5; //转换任务超过5分钟未结束，则认为超时
	
	private File workdir = null;  //必须设置
	/**
	 * Null until setWorkdir is called; ConvertTask places marker and lock files here.
	 */
	private File incomingDir = null; //根据workdir得到：workdir\incoming
	private File storageDir = null; //根据workdir得到：存储目录 workdir\storage
	/**
	 * Can only be switched on, because setTestMode ignores false.
	 */
	private boolean isTestMode = false; //文件转换时，true将不会进行真正的转换，而是生成零字节的目标文件；false则是正常的转换模式
	
	
	private int maxThreadNumber = 5; //默认值为5
	private ConvertEngineType convertEngine = ConvertEngineType.jacob; //默认使用Jacob转换引擎
	
	
	private StorageType storType = StorageType.TimeStamp; //采用的文件存储方式，默认采用时间戳作为文件存储键值，也就是采用日期+序号的方式存储文件
	
	//OpenOffice设置
	private String openOfficePath = null; //openoffice安装主目录 E:/Program Files (x86)/OpenOffice 4
	/**
	 * Two ports by default.
	 */
	private int[] openOfficePorts = {45111, 45112};
	
	
	//pdf2Html设置
	private String pdf2HtmlExePath = "D:\\pdf2htmlEX\\pdf2htmlEX.exe"; //pdf2html程序命令执行文件
	
	private boolean alsoStorageOriginalFile = true; //默认也保存原始文件

	
	//excel2Html设置
	private boolean excel2html_showHeaders = false;				//显示行列头
	private boolean excel2html_showHiddenContent = false; 		//显示隐藏的行、列
	private boolean excel2html_hideTabIfOnlyOne = false;		//如果只有一个工作簿，也隐藏TAB
	
	private String excel2html_htmlTemplateStr = null;			//excel2htm转换后的模板
	/**
	 * Built from the string in setExcel2HtmlTemplateStr, so both fields change together.
	 */
	private HtmlTemplate excel2html_htmlTemplate = null;
	
	/**
	 * 获取工作目录
	 * @return
	 */
	public File getWorkdir(){
		return workdir;
	}
	
	/**
	 * 设置workdir，并据此确定incoming和storage子目录。
	 * @throws IOException
	 */
	public void setWorkdir(File dir) throws IOException{
		// Only File objects are built here; the folders are neither created nor checked.
		workdir = dir;
		this.incomingDir = new File(workdir, "incoming");
		this.storageDir = new File(workdir, "storage");

	}
	
	//工作目录内容获取方法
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

	public ConvertEngineType getConvertEngine() {
		return convertEngine;
	}
	public void setConvertEngine(ConvertEngineType convertEngine) {
		this.convertEngine = convertEngine;
	}
	
	public StorageType getStorageType() {
		return storType;
	}
	public void setStorageType(StorageType storType) {
		this.storType = storType;
	}
	
	/**
	 * 获取OpenOffice安装的文件目录，
	 * @return OpenOffice安装的文件目录
	 */
	public String getOpenOfficePath() {
		return openOfficePath;
	}
	
	/**
	 * 设置OpenOffice安装的文件目录
	 * @param path 指定一个存在的OpenOffice安装的文件目录
	 * @throws IllegalArgumentException 如果目录错误 
	 */
	public void setOpenOfficePath(String path) {
		File file = new File(path);
		// The path must be an existing directory; otherwise the old value is kept and an exception
		// is thrown.
		if (file.exists() && file.isDirectory()){
			this.openOfficePath = path;
		}else{
			throw new IllegalArgumentException("OpenOffice安装目录设置错误，找不到目录：" + path);
		}
	}
	
	/**
	 * 获取OpenOffice引擎的监听端口列表。
	 * 返回的是数组的副本，修改该数组对象无效。
	 * @return 端口号的列表
	 */
	public int[] getOpenOfficePorts() {
		// The copy keeps callers from changing the stored ports.
		return this.openOfficePorts.clone();
	}
	
	/**
	 * 设置OpenOffice登录的监听端口号列表
	 * @param listenPorts
	 */
	public void setOpenOfficePorts(int[] listenPorts){
		// Copied so that later changes to the caller's array have no effect.
		this.openOfficePorts = listenPorts.clone();
	}
	
	
	public String getPdf2HtmlExePath() {
		return pdf2HtmlExePath;
	}
	public void setPdf2HtmlExePath(String path) {
		File file = new File(path);
		// Requires an existing regular file that is executable; otherwise the old path is kept and
		// an exception is thrown.
		if (file.exists() && file.isFile() && file.canExecute()){
			this.pdf2HtmlExePath = path;
		}else{
			String msg = "PDF2HtmlEx可执行程序路径设置错误："+path;
			logger.error(msg);
			throw new IllegalArgumentException(msg);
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

	public void setExcel2HtmlTemplateStr(String excel2html_htmlTemplate) {
		// Null or empty input is ignored, and both the string and the parsed template keep their
		// previous values.
		if (excel2html_htmlTemplate != null && !"".equals(excel2html_htmlTemplate)){
			this.excel2html_htmlTemplateStr = excel2html_htmlTemplate;
			this.excel2html_htmlTemplate = new HtmlTemplate(excel2html_htmlTemplate);
		}
	}

	
	public HtmlTemplate getExcel2HtmlTemplate() {
		return excel2html_htmlTemplate;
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
		// Only true is stored; passing false leaves the current mode unchanged.
		if (isTestMode){
			logger.warn("----------------当前转换模式为测试模式，只创建0字节目标文件，不做真正转换！-------------------");
			this.isTestMode = isTestMode;
		}
	}

	
}
