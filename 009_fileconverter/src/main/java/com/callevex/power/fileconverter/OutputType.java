/*
 * Target formats a conversion can produce, including two HTML layouts.
 */
package com.callevex.power.fileconverter;

/** 输出文件格式 */
public enum OutputType {
	PDF,
	HTML,     //单页html输出，所有页合成到一个html中输出
	LINK_HTML,//多页模式，一个html页面只有一页，页与页间链接
	PNG,
	JPG
}
