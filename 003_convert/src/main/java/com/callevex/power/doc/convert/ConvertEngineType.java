package com.callevex.power.doc.convert;

/**
 * 转换引擎类型
 * 
 *
 */
public enum ConvertEngineType {
	/**
	 * For pdf output, ConverterFactory builds a converter only for openOffice and jacob.
	 */
	openOffice, //使用openOffice引擎转换
	jacob,		//使用Jacob调用本机的Office转换（支持WPS）
	wps			//保留
	
}
