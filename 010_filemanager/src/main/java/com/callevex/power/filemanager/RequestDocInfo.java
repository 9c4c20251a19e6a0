package com.callevex.power.filemanager;

import java.io.InputStream;

/**
 * 用来封装FileManager获取文档后返回的信息，包括文档标识、原始文件名、原始文档输入流、
 * 想要的文档类型、是否支持想要的类型以及转换后的文档个数。
 */
public class RequestDocInfo {
	// 文档的key标识
	private String key = null;
	// 原始文档的文件名
	private String originalFileName = null;
	// 原始文件的输入流
	private InputStream originalFileStream = null;
	// 要获取的文档类型
	private String wantType = null;
	// 原始文档是否支持想要的文档类型
	private boolean supportWantType = false;
	// 得到的转换后的文档个数,0：表示无此类型的转换文档；1：表示有一份；大于1：表示有多份
	private int wantFilesCount = 1;

	public String getKey() {
		return key;
	}

	/**
	 * The setters are package-private, so only classes in this package fill the object and callers
	 * get a read-only view.
	 */
	void setKey(String key) {
		this.key = key;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public InputStream getOriginalFileStream() {
		return originalFileStream;
	}

	void setOriginalFileStream(InputStream originalFileStream) {
		this.originalFileStream = originalFileStream;
	}

	public String getWantType() {
		return wantType;
	}

	void setWantType(String wantType) {
		this.wantType = wantType;
	}

	public boolean isSupportWantType() {
		return supportWantType;
	}

	void setSupportWantType(boolean supportWantType) {
		this.supportWantType = supportWantType;
	}

	/**
	 * The count starts at 1, but requestTargetTypeFile sets it on every path it returns through. It is
	 * 0 when the type is unsupported or nothing has been converted yet.
	 */
	public int getWantFilesCount() {
		return wantFilesCount;
	}

	void setWantFilesCount(int wantFilesCount) {
		this.wantFilesCount = wantFilesCount;
	}
}
