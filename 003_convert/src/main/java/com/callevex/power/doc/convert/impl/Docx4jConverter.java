/*
 * Turns a .docx document into the destination file through docx4j's FO export. convert first
 * creates or touches the destination, then docx2pdf loads the package, installs a font mapper with
 * fixed substitutions for Chinese font names and streams the export into the file.
 */
package com.callevex.power.doc.convert.impl;

import com.callevex.power.doc.convert.DocConvertSettings;
import com.callevex.power.doc.convert.IDocConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.docx4j.Docx4J;
import org.docx4j.convert.out.FOSettings;
import org.docx4j.fonts.IdentityPlusMapper;
import org.docx4j.fonts.Mapper;
import org.docx4j.fonts.PhysicalFonts;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 *  docx4j转换器<p/>
 *    更加友好的处理字体问题<p/>
 */
public class Docx4jConverter implements IDocConverter {

	@Override
	public File convert(File srcFile, File destFile, DocConvertSettings settings) throws Exception {
		// touch also creates missing parent directories, so the FileOutputStream opened later has
		// a folder to write into.
		FileUtils.touch(destFile);
		docx2pdf(srcFile, destFile);
		return destFile;
	}

	/**
	 * 在项目中调用这个方法就可以了<p/>
	 * @param srcFile 要转换的docx文件<p/>
	 * @param destFile 转换后的pdf文件<p/>
	 * @throws Exception
	 */
	public static void docx2pdf(File srcFile, File destFile) throws Exception {
		WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(srcFile);
		Mapper fontMapper = new IdentityPlusMapper();
		// The mapper is attached before its entries are added, so the puts below change the same
		// object the package already holds.
		wordMLPackage.setFontMapper(fontMapper);

		// 核心代码，替换所有不存在字体，
		fontMapper.put("隶书", PhysicalFonts.get("LiSu"));
		fontMapper.put("宋体", PhysicalFonts.get("SimSun"));
		fontMapper.put("微软雅黑", PhysicalFonts.get("Microsoft Yahei"));
		fontMapper.put("黑体", PhysicalFonts.get("SimHei"));
		fontMapper.put("楷体", PhysicalFonts.get("KaiTi"));
		fontMapper.put("新宋体", PhysicalFonts.get("NSimSun"));
		fontMapper.put("华文行楷", PhysicalFonts.get("STXingkai"));
		fontMapper.put("华文仿宋", PhysicalFonts.get("STFangsong"));
		fontMapper.put("宋体扩展", PhysicalFonts.get("simsun-extB"));
		fontMapper.put("仿宋", PhysicalFonts.get("FangSong"));
		fontMapper.put("仿宋_GB2312", PhysicalFonts.get("FangSong_GB2312"));
		fontMapper.put("幼圆", PhysicalFonts.get("YouYuan"));
		fontMapper.put("华文宋体", PhysicalFonts.get("STSong"));
		fontMapper.put("华文中宋", PhysicalFonts.get("STZhongsong"));
		// Several document font names can share one physical font, as 方正小标宋_GBK shares SimSun with
		// 宋体.
		fontMapper.put("方正小标宋_GBK", PhysicalFonts.get("SimSun"));

		OutputStream os = new FileOutputStream(destFile);
		try {
			FOSettings foSettings = Docx4J.createFOSettings();
			foSettings.setWmlPackage(wordMLPackage);
			// The export writes straight into os, so a failure here can leave a partly written
			// destination file behind.
			Docx4J.toFO(foSettings, os, Docx4J.FLAG_EXPORT_PREFER_XSL);
		} finally {
			// 导出失败时也关闭文件
			os.close();
		}
	}

}
