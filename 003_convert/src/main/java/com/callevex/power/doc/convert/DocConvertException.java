/*
 * Checked exception for conversion failures, such as a lock wait timeout, with an optional cause.
 */
package com.callevex.power.doc.convert;

/**
 * 转换中发生的异常，例如转换错误或者互斥等待超时
 * 
 *
 */
public class DocConvertException extends Exception{
	private static final long serialVersionUID = 8519993511747259005L;
	public DocConvertException(String desc){
		super(desc);
	}
	
	public DocConvertException(String desc, Throwable e){
		super(desc, e);
	}
}
