package com.callevex.power.data.quality;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 数据质量引擎的公共设置
 */
public class QualityContext {

    /**
     * 未指定字符集时使用的字符集
     */
    public static final Charset UTF8Charset = StandardCharsets.UTF_8;

    /**
     * 结果文件与临时文件的目录，每个任务实例一个子目录；系统属性 quality.dir，缺省为 F:/ttt
     */
    public static final String TempCatalog = System.getProperty("quality.dir", "F:/ttt");
}
