/*
 * Chooses an IDocConverter from the settings, the source file extension and the output type. Test
 * mode overrides everything. A matching extension copies the file. Png and html output go through
 * pdf first unless the source is already pdf, and html from xls/xlsx uses the Excel converter. Pdf
 * output uses the configured engine. Null is returned for wps, for an unknown engine and for an
 * unhandled output type.
 */
package com.callevex.power.doc.convert;

import com.callevex.power.doc.convert.impl.ChainConverter;
import com.callevex.power.doc.convert.impl.CopyOnlyConverter;
import com.callevex.power.doc.convert.impl.DummyConverter;
import com.callevex.power.doc.convert.impl.Excel2HtmlConverter;
import com.callevex.power.doc.convert.impl.JacobOfficeConverter;
import com.callevex.power.doc.convert.impl.JodOfficeConverter;
import com.callevex.power.doc.convert.impl.Pdf2HtmlConverter;
import com.callevex.power.doc.convert.impl.Pdf2ImgConverter;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConverterFactory {
	private static final Logger logger = LoggerFactory.getLogger(ConverterFactory.class);
	
	/**
	 * 获取实际的文档转换器工具类，根据系统和需求的不同，创建不同的工具类。
	 * @param srcFileName 包含后缀名的源文件名称
	 * @param outType 目标文件类型
	 * @param settings 全局设置
	 * @return
	 */
	public static IDocConverter createConverter(String srcFileName, OutputType outType, DocConvertSettings settings){
		// Test mode is checked before anything else, so every request then gets the dummy
		// converter.
		if (settings.isTestMode()){
			return new DummyConverter();
		}
	
		// Lowercased, so Report.PDF with pdf output matches and is only copied.
		final String srcExtName = FilenameUtils.getExtension(srcFileName).toLowerCase(); //获取文件扩展名
		//如果要转换的格式和文件原始格式相同，仅仅复制文件
		if (srcExtName.equals(outType.toString())){
			return new CopyOnlyConverter();
		}
		
		//执行转换
		if (OutputType.png.equals(outType)){
			//从Word、ppt、excel转换为图片，都采用pdf格式作为中间文档
			if ("pdf".equalsIgnoreCase(srcExtName)){
				//如果要转为图片，且源文件就是pdf，直接进行图片转换
				return new Pdf2ImgConverter();
			}else{
				
				// A chain that produces pdf first and then renders that pdf to png.
				return ChainConverter.createConverter(srcFileName, settings, OutputType.pdf, outType); //转为pdf，在此pdf的基础上在转为图片
			}
			
			
		}else if(OutputType.html.equals(outType)){
			// Only these two extensions use the Excel converter; every other non-pdf source goes
			// through pdf.
			if ("xls".equals(srcExtName) || "xlsx".equals(srcExtName)){
				//如果源文件是excel文件，据此转为html
				return new Excel2HtmlConverter();

			}else if("pdf".equals(srcExtName)){
				//如果源文件就是pdf，据此直接转为html
				return new Pdf2HtmlConverter();
			}else{
				//如果是其他文件，就首先转为pdf，然后在转换为html
				return ChainConverter.createConverter(srcFileName, settings, OutputType.pdf, outType);
			}
		}else if (OutputType.pdf.equals(outType)){
			// The engine comes from settings, which default to jacob.
			ConvertEngineType engine = settings.getConvertEngine();
			if (ConvertEngineType.openOffice.equals(engine)){
				return new JodOfficeConverter();
				
			}else if (ConvertEngineType.jacob.equals(engine)){
				return new JacobOfficeConverter();
				
			}else if (ConvertEngineType.wps.equals(engine)){
				logger.error("暂不支持WPS转换引擎");
				// Callers receive null here, not an exception.
				return null;
			}else{
				logger.error("不支持的转换引擎：{}", engine.toString());
				return null;
			}
		}else {
			// Reached for any output type not handled by the branches above.
			logger.error("不可能出现的错误：代码中增加了转换目标类型定义枚举，但尚未实现？");
			return null;
		}
		
		
	}
}
