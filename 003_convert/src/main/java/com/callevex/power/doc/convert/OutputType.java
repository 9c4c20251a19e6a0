/*
 * Target formats a conversion can produce; png yields folders of page images.
 */
package com.callevex.power.doc.convert;

/**
 * 转换输出类型
 * 
 *
 */
public enum OutputType {
	pdf,
	html,
	png	//输出为多页图片，按照desFile文件夹，将若干图片放在该文件夹中。如1.docx原始文档，输出2张图片，则文件夹下会有1.docx.dir/0.png、1.docx.dir/1.png
}
