/*
 * Maps source file extensions to sorted sets of OutputType conversion targets. parse builds the
 * map from a rule string: it splits rules on commas, each rule on "->", and both sides on "/",
 * then adds every source/target pair through addStrategy. Malformed rules and unknown targets are
 * logged and skipped. getConvertStrategy looks targets up by extension.
 */
package com.callevex.power.filemanager;

import com.callevex.power.fileconverter.OutputType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动转换策略类
 */
public class AutoConvertStrategy {

    private static final Logger logger = LoggerFactory.getLogger(AutoConvertStrategy.class);

    // 每种类型的文档从输入类型的限定到能转成哪些类型
    private Map<String, SortedSet<OutputType>> convertDefMap = new HashMap<String, SortedSet<OutputType>>();

    private static final String DEFAULT_STRATEGY = "doc/docx/ppt/pptx->pdf, xls/xlsx->html";

    private AutoConvertStrategy() {
    }

    /**
     * 解析对应的字符串定义
     *
     * @param strategyStr 字符串定义，如： doc/docx/ppt/pptx->pdf, xls/xlsx->html
     * @return 策略
     */
    public static AutoConvertStrategy parse(String strategyStr) {
        AutoConvertStrategy strategy = new AutoConvertStrategy();

        // For example, "doc/docx->pdf" yields doc to PDF and docx to PDF.
        String[] rules = strategyStr.split(",");
        logger.info("设置自动转换策略：");
        for (String rule : rules) {
            // A rule without exactly one "->" gives a length other than 2; "doc->" also fails,
            // since split drops the trailing empty piece.
            String[] convMap = rule.split("\\-\\>");
            if (convMap.length == 2) {
                String srcExts = convMap[0].trim();
                String outExts = convMap[1].trim();

                for (String srcExt : srcExts.split("/")) {
                    for (String outExt : outExts.split("/")) {
                        logger.info("{} -> {}", srcExt, outExt);
                        strategy.addStrategy(srcExt, outExt);
                    }
                }
            } else {
                logger.error("不合法的自动转换策略定义：{}", rule);
            }
        }
        return strategy;
    }


    public void addStrategy(String inputExt, String outExt) {
        if (inputExt == null) {
            return;
        }
        // Keys match exactly, so "doc" and "DOC" are separate entries; the set is created before
        // the target is checked, so an invalid target leaves an empty set rather than no entry.
        SortedSet<OutputType> typeList = convertDefMap.get(inputExt);
        if (typeList == null) {
            // TreeSet keeps targets in enum declaration order and drops duplicates.
            typeList = new TreeSet<OutputType>();
            convertDefMap.put(inputExt, typeList);
        }
        try {
            // "pdf" becomes the constant PDF; a name with no matching constant throws
            // IllegalArgumentException.
            OutputType outType = OutputType.valueOf(outExt.trim().toUpperCase());
            typeList.add(outType);
        } catch (IllegalArgumentException e) {
            logger.error("不支持的转换目标扩展名：{}", outExt);
        }
    }

    public void addStrategy(String srcExtName, OutputType outType) {
        SortedSet<OutputType> typeSet = convertDefMap.get(srcExtName);
        if (typeSet == null) {
            typeSet = new TreeSet<OutputType>();
            convertDefMap.put(srcExtName, typeSet);
        }
        typeSet.add(outType);
    }


    public Collection<OutputType> getConvertStrategy(String extName) {
        // Returns the stored set itself, or null for an extension with no rule.
        return convertDefMap.get(extName);
    }


    public static AutoConvertStrategy createDefaultStrategy() {
        return AutoConvertStrategy.parse(DEFAULT_STRATEGY);
    }
}
