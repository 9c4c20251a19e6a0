/*
 * Maps a source file extension, without the dot, to the sorted set of output types that a stored
 * document should be converted to. Both constructors split each comma-separated target list and
 * pass it to addStrategy, which merges the targets into the set for that extension. Repeated
 * extensions therefore add to the set instead of replacing it. Lookups are exact string matches on
 * the key, so callers must pass the extension in the same case it was registered with.
 */
package com.callevex.power.doccenter;

import com.callevex.power.doc.convert.OutputType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动转换策略类，此类中定义了当文档上传后，需要自动将文档转换为哪些格式。
 */
public class AutoConvertStrategy {

	private static final Logger logger = LoggerFactory
			.getLogger(AutoConvertStrategy.class);

	// 转换策略的存放容器
	// 在Map中，key为文档的扩展名（不包括点号），value是该文档需要自动转换的目标格式，一个文档可以转换成多个目标格式
	private Map<String, SortedSet<OutputType>> convertDefMap=new HashMap<String, SortedSet<OutputType>>();

	// 默认转换策略，用于快速构造默认转换策略
	private static final String[][] DEFAULT_MAP = {
			// Word文档转成PDF格式
			{ "doc", "pdf" }, { "docx", "pdf" },
			// Excel文档转成HTML格式
			{ "xls", "html" }, { "xlsx", "html" },
			// PowerPoint文档也转成PDF格式
			{ "ppt", "pdf" }, { "pptx", "pdf" }, };

	/**
	 * 以指定的数组来构造转换策略
	 * 
	 * @param convertMap
	 *            包含文档转换信息的二维数组，此数组的每一行由两个项构成。
	 *            第一项表示原始文档的扩展名，第二项是目标文档的扩展名，多个目标扩展名使用逗号间隔
	 */
	public AutoConvertStrategy(String[][] convertMap) {
		for (int i = 0; i < convertMap.length; i++) {
			// 添加一个转换策略
			String inputExt = convertMap[i][0];
			// Each item is trimmed later, so "pdf, html" yields pdf and html; every row needs at
			// least two items, or the index 1 access fails.
			String[] outExts = convertMap[i][1].split(",");
			this.addStrategy(inputExt, outExts);
		}
	}

	/**
	 * 以指定的扩展名转换信息构造转换策略
	 * 
	 * @param convertMap
	 *            Map中的key值表示原始文档扩展名，value值是目标文档扩展名，多个目标扩展名可以使用逗号间隔
	 */
	public AutoConvertStrategy(Map<String, String> convertMap) {
		for (Map.Entry<String, String> oneStrategy : convertMap.entrySet()) {
			// 添加一个转换策略
			String inputExt = oneStrategy.getKey();
			String[] outExts = oneStrategy.getValue().split(",");
			this.addStrategy(inputExt, outExts);
		}
	}

	/**
	 * 为指定的扩展名添加转换策略。
	 * 
	 * @param inputExt
	 *            原始文档的扩展名
	 * @param outExts
	 *            原始文档需要转换成的目标文档扩展名。
	 */
	public void addStrategy(String inputExt, String[] outExts) {
		// 判断已存在的扩展名下是否有转换策略
		SortedSet<OutputType> typeList = convertDefMap.get(inputExt);
		// The set is created even when no target below is recognised, so an extension with only
		// unknown targets returns an empty set rather than null.
		if (typeList == null) {
			typeList = new TreeSet<OutputType>();
			convertDefMap.put(inputExt, typeList);
		}

		// 添加此扩展名下的转换策略
		for (int j = 0; j < outExts.length; j++) {
			// Targets are matched without regard to case, unlike the extension key; an
			// unrecognised target is logged and skipped rather than failing the whole call.
			String outExt = outExts[j].trim();
			OutputType outType = null;
			if ("pdf".equalsIgnoreCase(outExt)) {
				outType = OutputType.pdf;
			} else if ("html".equalsIgnoreCase(outExt)) {
				outType = OutputType.html;
			} else if ("png".equalsIgnoreCase(outExt)) {
				outType = OutputType.png;
			} else {
				logger.error("不支持的转换目标扩展名：{}", outExt);
			}
			if (outType != null)
				typeList.add(outType);
		} // End for (int j = 0; j < outExts.length; j++)
	}

	/**
	 * 向指定的源文件转换策略中添加目标转换类型
	 * 
	 * @param srcExtName
	 *            原始文件扩展名，不包含点号。比如“xls”、“doc”。
	 * @param outType
	 *            原始文件要转换成的目标格式
	 */
	public void addStrategy(String srcExtName, OutputType outType) {
		SortedSet<OutputType> typeSet = convertDefMap.get(srcExtName);
		if (typeSet == null) {
			typeSet = new TreeSet<OutputType>();
			convertDefMap.put(srcExtName, typeSet);
		}
		typeSet.add(outType);
	}

	/**
	 * 获取指定的扩展名下的所有转换目标格式
	 * 
	 * @param extName
	 *            原始文档的扩展名
	 * @return 转换目标格式列表。多个目标格式不会重复。
	 */
	public Collection<OutputType> getConvertStrategy(String extName) {
		// Returns the internal set itself, ordered by the enum's natural order, or null for an
		// extension that was never added.
		return convertDefMap.get(extName);
	}

	/**
	 * 创建一个默认的转换策略。
	 */
	public static AutoConvertStrategy createDefaultStrategy() {
		return new AutoConvertStrategy(DEFAULT_MAP);
	}
}
