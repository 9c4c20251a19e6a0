/*
 * Picks the IFileConverter for one conversion from the source file name and the requested
 * OutputType. createConverter first checks test mode, then whether the source extension already
 * equals the target extension, then hands off to one private builder per output type. The builders
 * test the name's suffix and the office2PdfFirst flag, and some return a ChainConverter that goes
 * through PDF first. No state is kept between calls, and whenever no converter fits, an error is
 * logged and null is returned.
 */
package com.callevex.power.fileconverter;

import com.callevex.power.fileconverter.impl.ChainConverter;
import com.callevex.power.fileconverter.impl.CopyOnlyConverter;
import com.callevex.power.fileconverter.impl.Doc2MultiplePicHtmlConverter;
import com.callevex.power.fileconverter.impl.DummyConverter;
import com.callevex.power.fileconverter.impl.Excel2HtmlConverter;
import com.callevex.power.fileconverter.impl.JodOfficeConverter;
import com.callevex.power.fileconverter.impl.MsOfficeConverter;
import com.callevex.power.fileconverter.impl.Pdf2HtmlConverter;
import com.callevex.power.fileconverter.impl.WpsOfficeConverter;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据源文件类型和目标文件类型，选择合适的转换引擎<p>
 */
public class ConverterFactory {
	private static final Logger logger = LoggerFactory.getLogger(ConverterFactory.class);
	
	private ConverterFactory() {}

	/**
	 * 根据源文件类型和期望转换到的文件类型创建出对应的IFileConverter
	 * @param srcFileName - 源文件名，必须含有扩展名，如：“我的报告.doc”
	 * @param outType - 输出文件类型，PDF、HTML、LINK_HTML、PNG 或 JPG
	 * @param settings - 转换配置
	 * @return 对应的转换器，无法转换时返回null
	 */
	public static IFileConverter createConverter(String srcFileName, OutputType outType, FileConverterSettings settings) {
		// Test mode wins over everything else, so every file and output type gets a
		// DummyConverter.
		if(settings.isTestMode()){
			return new DummyConverter();
		}

		// The extension is lowercased so that "报告.PDF" compares equal to the mapped "pdf".
		String srcExtName = FilenameUtils.getExtension(srcFileName).toLowerCase();
		// HTML and LINK_HTML both map to "html", so an "a.html" source asked for either type is
		// copied rather than converted.
		if(srcExtName.equals(FileConverterSettings.getTypeExtension(outType))){
			return new CopyOnlyConverter();
		}

		if(OutputType.PDF.equals(outType)){
			return createConverterForPDF(settings);
		}
		if(OutputType.HTML.equals(outType)){
			return createConverterForSingleHtml(srcFileName, settings);
		}
		if(OutputType.LINK_HTML.equals(outType)){
			return createConverterForLinkHtml(srcFileName, settings);
		}
		if(OutputType.PNG.equals(outType) || OutputType.JPG.equals(outType)){
			return createConverterForImage(srcFileName, outType, settings);
		}
		// A null outType also ends up here: getTypeExtension(null) gives null, and none of the
		// equals checks above match.
		logger.error("不可能出现的错误：代码中增加了转换目标类型定义枚举，但尚未实现？");
		return null;
	}

	//office2pdf有可选择的实现引擎
	private static IFileConverter createConverterForPDF(FileConverterSettings settings) {
		// The engine comes only from settings, never from the source name. It defaults to MSOFFICE
		// unless it has been set to null.
		Office2PdfEngineType engine = settings.getOffice2PdfEngine();

		if(engine == null){
			logger.error("要转换office文档到pdf格式时，必须配置openoffice、msoffice、wps的其中之一！");
			return null;
		}
		if(Office2PdfEngineType.OPENOFFICE.equals(engine)){
			return new JodOfficeConverter();
		}
		if(Office2PdfEngineType.MSOFFICE.equals(engine)){
			return new MsOfficeConverter();
		}
		if(Office2PdfEngineType.WPS.equals(engine)){
			return new WpsOfficeConverter();
		}

		logger.error("不支持的转换引擎：{}", engine);
		return null;
	}

	private static IFileConverter createConverterForSingleHtml(String srcFileName, FileConverterSettings settings) {
		if(isExcel(srcFileName)){
			return new Excel2HtmlConverter();
		}
		if(isPdf(srcFileName)){
			// pdf2htmlEX is chosen only if its configured path still names an existing file at
			// call time. Otherwise PDFs fall back to Doc2MultiplePicHtmlConverter(true), whereas
			// the link-HTML builder passes false.
			boolean hasPdf2HtmlExEngine = false;
			if(!StringUtils.isEmpty(settings.getPdf2HtmlExePath())){
				File exeFile = new File(settings.getPdf2HtmlExePath());
				if(exeFile.exists() && exeFile.isFile()){
					hasPdf2HtmlExEngine = true;
				}
			}
			if(hasPdf2HtmlExEngine){
				return new Pdf2HtmlConverter();
			}
			return new Doc2MultiplePicHtmlConverter(true);
		}
		// For other non-Excel sources, office2PdfFirst turns the job into a chain: first to PDF,
		// then from that PDF to single-page HTML.
		if(settings.isOffice2PdfFirst()){
			return ChainConverter.createConverter(srcFileName, settings, OutputType.PDF, OutputType.HTML);
		}
		return new Doc2MultiplePicHtmlConverter();
	}

	private static IFileConverter createConverterForLinkHtml(String srcFileName, FileConverterSettings settings) {
		if(isExcel(srcFileName)){
			return new Excel2HtmlConverter();
		}

		if(isPdf(srcFileName)){
			return new Doc2MultiplePicHtmlConverter(false);
		}

		if(settings.isOffice2PdfFirst()){
			return ChainConverter.createConverter(srcFileName, settings, OutputType.PDF, OutputType.LINK_HTML);
		}

		return new Doc2MultiplePicHtmlConverter(false);
	}

	private static IFileConverter createConverterForImage(String srcFileName, OutputType outType, FileConverterSettings settings) {
		if(isPdf(srcFileName)){
			return new Doc2MultiplePicHtmlConverter();
		}
		else{
			// Word files always go through PDF to become images. Excel reaches the chain only when
			// office2PdfFirst is on, and is rejected below otherwise.
			if(settings.isOffice2PdfFirst() || isWord(srcFileName)){
				return ChainConverter.createConverter(srcFileName, settings, OutputType.PDF, outType);
			}
			else{ 
				if(isExcel(srcFileName)){
					logger.error("不支持把Excel文件转换为图片！");
					return null;
				}
			}
		}
		return new Doc2MultiplePicHtmlConverter(false);
	}

	/**
	 * Matches the end of the whole name ignoring case, so "A.DOCX" counts while ".docm" does not.
	 */
	private static boolean isWord(String fileName) {
		if(StringUtils.endsWithIgnoreCase(fileName, ".doc") || StringUtils.endsWithIgnoreCase(fileName, ".docx")){
			return true;
		}
		return false;
	}

	private static boolean isExcel(String fileName) {
		if(StringUtils.endsWithIgnoreCase(fileName, ".xls") || StringUtils.endsWithIgnoreCase(fileName, ".xlsx")){
			return true;
		}
		return false;
	}

	private static boolean isPdf(String fileName) {
		return StringUtils.endsWithIgnoreCase(fileName, ".pdf");
	}
}
