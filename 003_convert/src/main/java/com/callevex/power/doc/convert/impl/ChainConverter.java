/*
 * Runs a document through several conversions in a row, each step's output becoming the next
 * step's input. createConverter asks ConverterFactory for one converter per requested type and
 * records each with its type in insertion order. convert walks those entries in that order,
 * derives each step's target name from the destination file and submits the step to
 * DocConvertService. A failed step deletes its partial output and rethrows, so later steps never
 * run.
 */
package com.callevex.power.doc.convert.impl;

import com.callevex.power.doc.convert.ConverterFactory;
import com.callevex.power.doc.convert.DocConvertService;
import com.callevex.power.doc.convert.DocConvertSettings;
import com.callevex.power.doc.convert.IDocConverter;
import com.callevex.power.doc.convert.OutputType;
import com.callevex.power.doc.convert.util.FileExtensionUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分步转换。先把源文件转换为一个中间格式，再转换为另一个格式
 */
public class ChainConverter implements IDocConverter {

    private static Logger logger = LoggerFactory.getLogger(ChainConverter.class);

    /**
     * The LinkedHashMap's insertion order is the step order; adding the same converter instance
     * again replaces its type instead of adding a step.
     */
    private Map<IDocConverter, OutputType> converters = new LinkedHashMap<>();

    public void addConverter(IDocConverter converter, OutputType outType){
        converters.put(converter, outType);
    }
    /**
     * 创建一个转换链<p/>
     * @param srcFileName 源文件<p/>
     * @param outTypeList 要依次转换成的的文件格式列表<p/>
     * @return 转换链
     */
    public static ChainConverter createConverter(String srcFileName, DocConvertSettings settings, OutputType... outTypeList){
        ChainConverter chain = new ChainConverter();
        String filename = FilenameUtils.getName(srcFileName);
        for(OutputType type : outTypeList){
            IDocConverter converter = ConverterFactory.createConverter(filename, type, settings);
            chain.addConverter(converter, type);
            // Only the first factory call sees the real source name; later calls get "." plus the
            // previous type's string form, so the factory can choose by extension alone.
            filename = "." + type.toString();
        }
        return chain;
    }

    @Override
    public File convert(File srcFile, File destFile, DocConvertSettings settings) throws Exception {
        String lastFileName = srcFile.getAbsolutePath();
        String nextFileName = destFile.getAbsolutePath();
        logger.info("开始分步转换");
        File result = null;
        int n = 1;
        for(Map.Entry<IDocConverter, OutputType> item : converters.entrySet()){
            try {
                OutputType outType = item.getValue();
                // Each step keeps the destination's base name and swaps only its extension; the
                // file returned by the task, not this name, becomes the next step's source.
                nextFileName = FileExtensionUtil.replaceExtension(nextFileName, outType.toString());
                logger.info("分步转换-第{}步：把{}转换到{}", n, lastFileName, nextFileName);
                result = DocConvertService.addConvertTask(new File(lastFileName), new File(nextFileName).getParentFile(),
                        outType, false);
                lastFileName = result.getAbsolutePath();
                n++;
            } catch (Exception e) {
                FileUtils.deleteQuietly(new File(nextFileName));
                logger.error("转换失败。源文件：{}，目标文件：{}", lastFileName, nextFileName, e);
                throw e;
            }
        }
        logger.info("分步转换结束");
        return result;
    }

}
