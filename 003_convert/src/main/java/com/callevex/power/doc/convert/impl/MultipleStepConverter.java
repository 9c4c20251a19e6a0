/*
 * Runs a chain of document converters in the order they were added, feeding each step's output
 * path in as the next step's source. Each step writes to the previous target path with its
 * extension replaced by that step's output type, so the final step sets the returned file.
 */
package com.callevex.power.doc.convert.impl;

import com.callevex.power.doc.convert.DocConvertSettings;
import com.callevex.power.doc.convert.IDocConverter;
import com.callevex.power.doc.convert.OutputType;
import com.callevex.power.doc.convert.util.FileExtensionUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多步转换器
 */
public class MultipleStepConverter implements IDocConverter {
  private static Logger logger = LoggerFactory.getLogger(MultipleStepConverter.class);
  /**
   * LinkedHashMap keeps insertion order; adding the same converter again only updates its output
   * type and leaves its original position.
   */
  private Map<IDocConverter, OutputType> converters = new LinkedHashMap<IDocConverter, OutputType>();

  public void addConverter(IDocConverter converter, OutputType outType) {
    converters.put(converter, outType);
  }

  /**
   * 按添加顺序依次调用各转换器，每一步的输出作为下一步的输入。
   * 
   * @param srcFile 源文件
   * @param destFile 目标文件，每一步按该步的输出类型替换其扩展名
   * @param settings 转换配置，传给每一步的转换器
   * @return 最后一步的转换结果
   */
  @Override
  public File convert(File srcFile, File destFile, DocConvertSettings settings) throws Exception {
    String lastFileName = srcFile.getAbsolutePath(); // 上一个转换过后的文件
    String nextFileName = destFile.getAbsolutePath(); // 输出文件路径
    logger.info("开始分步转换");
    File result = null;
    // With no converters added, the loop is skipped, destFile is never written and null is
    // returned.
    for (Map.Entry<IDocConverter, OutputType> item : converters.entrySet()) {
      try {
        OutputType outType = item.getValue();
        // Derived from the previous step's target path, not from srcFile.
        nextFileName = FileExtensionUtil.replaceExtension(nextFileName, outType.toString());
        logger.info("把{}转换到{}", lastFileName, nextFileName);
        result = item.getKey().convert(new File(lastFileName), new File(nextFileName), settings);
        // The next step reads the requested path, not the File returned by convert.
        lastFileName = nextFileName;
      } catch (Exception e) {
        // Only the failing step's target is removed; earlier intermediate files stay on disk.
        FileUtils.deleteQuietly(new File(nextFileName));
        logger.error("转换失败。源文件：{}，目标文件：{}", lastFileName, nextFileName, e);
        throw e;
      }
    }
    logger.info("结束分步转换");
    return result;
  }

}
