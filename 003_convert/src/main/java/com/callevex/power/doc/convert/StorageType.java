/*
 * Ways stored files are keyed; the settings default to TimeStamp.
 */
package com.callevex.power.doc.convert;

/**
 * 文件存储方式<br/>
 * UUID：采用UUID作为文件名称<br/>
 * Timestamp：采用日期作为文件的前缀命名文件夹名称，根据文件序号作为文件夹中的文件名称。<br/>
 * FreeStyle：自由模式，使用参数的文件名称作为文件夹，参数的文件夹作为文件相对路径
 *  
 * 
 *
 */
public enum StorageType {
	UUID,
	TimeStamp,
	FreeStyle
}
