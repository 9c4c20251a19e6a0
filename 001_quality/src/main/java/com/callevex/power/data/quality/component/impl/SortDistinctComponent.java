/*
 * Sorts a CSV file and removes duplicate keys for one task-instance step, keyed by one column or
 * by an MD5 of several. execute creates the instance's temporary directory, checks the input and
 * picks the charset, defaulting to UTF-8. For comma-separated key names, it rewrites the input
 * into a temporary CSV with a GC_GROUP_KEY hash column and switches both source and key to it.
 * FileSortUtils.sortAndDistinct then processes that file, and the SortResult is stamped with the
 * instance, step, key used and end time.
 */
package com.callevex.power.data.quality.component.impl;

import com.callevex.power.data.quality.FileSortUtils;
import com.callevex.power.data.quality.HashUtils;
import com.callevex.power.data.quality.QualityContext;
import com.callevex.power.data.quality.component.Component;
import com.callevex.power.data.quality.component.IExecuter;
import com.callevex.power.data.quality.exception.SortException;
import com.callevex.power.data.quality.po.SortResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortDistinctComponent extends Component implements IExecuter {

    private final Logger logger = LoggerFactory.getLogger(SortDistinctComponent.class);


    /**
     * 待排序文件路径
     */
    private String filePath;

    /**
     * 排序键
     */
    private String keyColumn;

    /**
     * 缓冲行数
     */
    private int buffSize;
    /**
     * 文件字符集
     */
    private String charset ;


    /**
     * @param filePath  待排序文件路径
     * @param keyColumn 排序键
     * @param instanceId  任务实例ID
     * @param stepId  任务实例步骤ID
     */
    public SortDistinctComponent(String instanceId, String stepId, String filePath, String charset, String keyColumn,
                         int buffSize) {
        // Argument order is instanceId, stepId, filePath, charset, keyColumn, buffSize. Every
        // value is stored unchanged, and a blank charset is resolved to UTF-8 only when execute
        // runs.
        super();
        this.filePath = filePath;
        this.keyColumn = keyColumn;
        this.instanceId = instanceId;
        this.stepId = stepId;
        this.buffSize = buffSize;
        this.charset = charset;
    }

    /**
     * @param filePath 待排序文件路径
     * @param keyColumn 排序键
     * @param instanceId 任务实例ID
     * @param stepId 任务实例步骤ID
     */
    public SortDistinctComponent(String filePath, String charset, String keyColumn, String instanceId, String stepId) {
        // This constructor differs from the six-argument form in order as well as in count, taking
        // filePath first and the ids last. buffSize defaults to 20000 rows. Because all five
        // parameters are strings, swapped arguments still compile.
        super();
        this.filePath = filePath;
        this.charset = charset;
        this.keyColumn = keyColumn;
        this.instanceId = instanceId;
        this.stepId = stepId;
        this.buffSize = 20000;
    }

    /**
     * Returns the concrete SortResult. The key it reports is the one actually used, which is
     * GC_GROUP_KEY on the composite path.
     */
    @Override
    public SortResult execute() throws Exception {
        // step0生成结果文件目录
		File parentFile = new File(QualityContext.TempCatalog.concat("/").concat(instanceId)) ;
        if (!parentFile.exists()) {
            parentFile.mkdirs() ;
        }
        // step1 验证输入数据
        File source;
        source = new File(this.filePath);
        // A missing input stops the step with a SortException naming the instance, step and path,
        // before any temporary file is created.
        if (!source.exists()) {
            throw new SortException(String.format("流程：[%s]步骤[%s]输入文件[%s]不存在", this.instanceId, this.stepId, this.filePath)) ;
        }
        /**
         * 字符集
         */
        Charset cs ;
        if (!StringUtils.isBlank(this.charset)) {
            // An unsupported or illegal charset name throws here, so the step fails before reading
            // or writing any data.
            cs = Charset.forName(this.charset) ;
        } else {
            cs = QualityContext.UTF8Charset ;
        }
        String keyColumn = this.keyColumn;
        // Only a value containing a comma takes this path, and keyColumn must not be null. Names
        // are used exactly as split, so spaces after commas stay in the names looked up by
        // row.get(key).
        if (this.keyColumn.contains(",")) {
            logger.debug("按组合列进行去重时，先生成组合键的hash值") ;
            // 按组合列进行去重时，先生成组合键的hash值
            String[] ks = this.keyColumn.split(",");
            // 重新生成source对象
            File csvSource = File.createTempFile(stepId.concat("_groupkey_"), ".csv", parentFile);
            CSVFormat csvFileFormat = CSVFormat.DEFAULT.withHeader().withSkipHeaderRecord();
            // Closing both resources when the block ends flushes the new file before
            // sortAndDistinct opens it.
            try (
                    CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(csvSource), cs),
                            CSVFormat.DEFAULT);
                    CSVParser parse = new CSVParser(new InputStreamReader(new FileInputStream(source), cs), csvFileFormat);
            ) {
                // 原始文件列
                Set<String> head = parse.getHeaderMap().keySet();
                // 新文件列
                Set<String> hc = new LinkedHashSet<String>(head);
                // LinkedHashSet keeps the original column order, so GC_GROUP_KEY is last and
                // matches ds[head.size()]. A GC_GROUP_KEY already in the header keeps its place
                // and its value is replaced by the new hash.
                hc.add("GC_GROUP_KEY");
                printer.printRecord(hc);

                Iterator<CSVRecord> iter = parse.iterator();
                while (iter.hasNext()) {
                    CSVRecord row = iter.next();
                    // Example: keys "A,B" with values x and y build ",_x,_y", and that full string
                    // is passed to HashUtils.md5. A name missing from the header makes row.get
                    // throw.
                    StringBuffer gvk = new StringBuffer();
                    for (String key : ks) {
                        gvk.append(",_").append(row.get(key));
                    }
                    gvk.substring(2);
                    Object[] ds = new Object[hc.size()];
                    // Copies the original values by position; any row shorter than the header
                    // throws on row.get(i).
                    for (int i = 0; i < head.size(); i++) {
                        ds[i] = row.get(i);
                    }
                    // Example: with header A,B,C and no GC_GROUP_KEY, hc has 4 entries and the
                    // lookup defaults to index 3, the added last slot.
                    ds[parse.getHeaderMap().getOrDefault("GC_GROUP_KEY", head.size())] = HashUtils.md5((gvk.toString()));
                    printer.printRecord(ds);
                }
            }
            // 重新赋值数据，实现组合键去重
            keyColumn = "GC_GROUP_KEY";
            // From here on the generated file is the input and keyColumn is GC_GROUP_KEY. The
            // field keeps the configured columns, so a later execute builds the key again.
            source = csvSource;// 使用组合列生成hash关键字的文件替换原有输入文件
            logger.debug("完成生成组合键的hash值") ;
        }

        // step2排序
        SortResult sr = FileSortUtils.sortAndDistinct(source, keyColumn, cs, this.buffSize, this.instanceId, this.stepId);

        // step3整理结果
        sr.setInstanceId(this.instanceId);
        sr.setStepId(this.stepId);
        sr.setKeyColumn(keyColumn);
        sr.setEnd(Calendar.getInstance().getTime());
        return sr;
    }
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    public int getBuffSize() {
        return buffSize;
    }

    public void setBuffSize(int buffSize) {
        this.buffSize = buffSize;
    }
    public String getCharset() {
        return charset;
    }
    public void setCharset(String charset) {
        this.charset = charset;
    }

}
