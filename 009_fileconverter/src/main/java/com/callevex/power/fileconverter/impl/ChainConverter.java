package com.callevex.power.fileconverter.impl;

import com.callevex.power.fileconverter.ConverterFactory;
import com.callevex.power.fileconverter.FileConverterSettings;
import com.callevex.power.fileconverter.IFileConverter;
import com.callevex.power.fileconverter.OutputType;
import com.callevex.power.fileconverter.util.FileExtensionUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 复合转换器，用于分步转换。<br>
 *     例如要把A文件转换为B文件，但是由于没有A直接转B算法，所以根据当前已有的转换算法，把过程分2步进行，即A先转C后再转B。
 */
public class ChainConverter implements IFileConverter
{
    private static Logger logger = LoggerFactory.getLogger(ChainConverter.class);
    
    /**
     * LinkedHashMap keeps insertion order, which is the step order. Adding the same converter
     * instance again replaces its type without adding a step.
     */
    private Map<IFileConverter,OutputType> converters = new LinkedHashMap<>();

    public void addConverter(IFileConverter converter, OutputType outType){
        converters.put(converter,outType);
    }

    /**
     * Each later step is looked up by a name whose extension is the previous type. For example,
     * a.doc with PDF then PNG looks up a.doc to PDF, then .PDF to PNG.
     */
    public static ChainConverter createConverter(String srcFileName, FileConverterSettings settings,
                                                 OutputType ... outTypeList){
        ChainConverter chain=new ChainConverter();
        String filename= FilenameUtils.getName(srcFileName);
        for(OutputType type:outTypeList){
            IFileConverter converter = ConverterFactory.createConverter(filename,
                    type,
                    settings);
            chain.addConverter(converter, type);
            filename="."+type.toString();
        }
        return chain;
    }

    /**
     * 复合转换在转换的过程中，如果完成了一轮转换，那么本轮产生的临时文件，就相当于真正的源文件了
     */
    @Override
    public File convert(File srcFile, File destFile, FileConverterSettings settings) throws Exception {
         
        String lastFileName = srcFile.getAbsolutePath();
        String nextFileName = destFile.getAbsolutePath();
        logger.info("开始分步转换");
        File result = null;
        int n = 1;
        // Each step but the last adds the type's extension to the target, e.g. /x/a.png becomes
        // /x/a.png.pdf; the last writes the target. Every step runs its converter in this thread
        // and feeds the result into the next step.
        for(Map.Entry<IFileConverter,OutputType> item : converters.entrySet()){
            try {
                OutputType outType=item.getValue();
                nextFileName = n == converters.size() ? destFile.getAbsolutePath() : FileExtensionUtil.addExtension(
                        destFile.getAbsolutePath(), FileConverterSettings.getTypeExtension(outType));
                logger.info("分步转换-第{}步：把{}转换到{}", n, lastFileName, nextFileName);
                File stepResult = item.getKey().convert(new File(lastFileName), new File(nextFileName), settings);
                FileUtils.deleteQuietly(result); // 上一步的临时文件已用完
                result = stepResult;
                lastFileName = result.getAbsolutePath();
                n ++;
            } catch (Exception e) {
                //出现异常，删除已产生的目标文件（操作不报错）
                FileUtils.deleteQuietly(new File(nextFileName));
                // Only the current step's target is removed. Outputs of earlier steps stay on
                // disk.
                logger.error("转换失败。源文件：{}，目标文件：{}", lastFileName, nextFileName);
                throw e;
            }
        }
            logger.info("分步转换结束");
        return result;
    }
}
