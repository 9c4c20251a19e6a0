/*
 * Removes rows with duplicate keys from one or more CSV inputs and writes the kept rows to a new
 * CSV under the instance's temp directory, returning a SortResult with times, ids, path, size and
 * counts. A single key column is compared directly. A comma-separated list of columns is first
 * turned into an MD5 column, GC_GROUP_KEY, in a rewritten copy of each input, and that column
 * becomes the key. One input goes through FileSortUtils.cutRepeatRecord, several through
 * FileSortUtils.distinct. Add files before calling execute.
 */
package com.callevex.power.data.quality.component.impl;

import com.callevex.power.data.quality.FileSortUtils;
import com.callevex.power.data.quality.HashUtils;
import com.callevex.power.data.quality.QualityContext;
import com.callevex.power.data.quality.component.CSVRecordComparer;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistinctComponent extends Component implements IExecuter {

    public DistinctComponent(String instanceId, String stepId, String keyColumn,String charset) {
        this.instanceId = instanceId;
        this.stepId = stepId;
        this.keyColumn = keyColumn;
        this.charset=charset;
    }

    public void addFile(String filePath) {
        this.filePaths.add(filePath);
    }

    /**
     * Input paths in the order added; a path added twice is kept twice. Every path must exist when
     * execute runs, or a SortException is thrown.
     */
    private List<String> filePaths = new ArrayList<>();

    private String keyColumn;

    private String charset;


    private final Logger logger = LoggerFactory.getLogger(DistinctComponent.class);

    @Override
    public SortResult execute() throws Exception {
        File parentFile = new File(QualityContext.TempCatalog.concat("/").concat(instanceId));
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // A blank charset falls back to QualityContext.UTF8Charset; an unknown name makes
        // Charset.forName throw before the output file is created.
        Charset cs=null;
        if(!StringUtils.isBlank(charset)){
            cs=Charset.forName(charset);
        }else{
            cs=QualityContext.UTF8Charset;
        }
        File target = File.createTempFile(stepId.concat("_distinct_"), ".csv",parentFile);
        SortResult sr = new SortResult();
        sr.setStart(Calendar.getInstance().getTime());

        sr.setFilePath(target.getAbsolutePath());

        //待处理的文件数据组
        List<File> files = new ArrayList<>(filePaths.size());
        // The first line of each input is read as the header and is not returned as a data row, so
        // rows can be read by column name.
        CSVFormat csvFileFormat = CSVFormat.DEFAULT.withHeader().withSkipHeaderRecord();

        Comparator<CSVRecord> cmp=null;
        String keyColumn=this.keyColumn;
        if(keyColumn.contains(",")){
            logger.debug("按组合列进行去重时，先生成组合键的hash值");
            cmp= new CSVRecordComparer("GC_GROUP_KEY");

            // Names are split on commas without trimming, so "a, b" looks up a column named " b";
            // each name must be present in every input's header.
            String[] ks = keyColumn.split(",");
            for (String csvSourcePath: filePaths){
                File csvSource = new File(csvSourcePath);
                if(!csvSource.exists()){
                    throw new SortException(String.format("流程：[%s]步骤[%s]输入文件[%s]不存在", instanceId, stepId, csvSourcePath));
                }
                File groupKeyFile = File.createTempFile(stepId.concat("_groupkey_"), ".csv",parentFile);
                try(CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(groupKeyFile),cs),CSVFormat.DEFAULT)){
                    try(CSVParser parse = new CSVParser(new InputStreamReader(new FileInputStream(csvSource),cs),csvFileFormat)){
                        Set<String> head = parse.getHeaderMap().keySet();
                        // LinkedHashSet keeps the input column order, so GC_GROUP_KEY comes last
                        // and matches the slot filled in ds; a GC_GROUP_KEY already in the input
                        // keeps its place and gets the new hash.
                        Set<String> hc = new LinkedHashSet<>(head);
                        hc.add("GC_GROUP_KEY");
                        printer.printRecord(hc);
                        Iterator<CSVRecord> iter =parse.iterator();
                        while(iter.hasNext()){
                            CSVRecord row = iter.next();
                            // The hashed text is each key value prefixed with ",_" in keyColumn
                            // order, so for key "a,b" with values 1 and 2 it hashes ",_1,_2";
                            // listing the columns as "b,a" gives a different key.
                            StringBuffer gvk= new StringBuffer();
                            for(String key:ks){
                                gvk.append(",_").append(row.get(key));
                            }
                            gvk.substring(2);
                            Object[] ds = new Object[hc.size()];

                            // Original values are copied by position, so ds holds the input
                            // columns in header order ahead of the key slot.
                            for(int i=0;i<head.size();i++){
                                ds[i]=row.get(i);
                            }
                            ds[parse.getHeaderMap().getOrDefault("GC_GROUP_KEY", head.size())]= HashUtils.md5(gvk.toString());
                            printer.printRecord(ds);
                        }
                    }


                }
                // The rewritten copy, not the original file, becomes the input for the sort step.
                files.add(groupKeyFile);
            }
            // This changes only the local copy, so the rest of this run uses GC_GROUP_KEY and a
            // later execute on this object builds the key again.
            keyColumn="GC_GROUP_KEY";
            logger.debug("完成生成组合键的hash值");
        }else{
            cmp= new CSVRecordComparer(keyColumn);

            for (String fp : filePaths) {
                File f = new File(fp);
                // A missing file stops the run with SortException before any sorting starts.
                if (f.exists()) {
                    files.add(f);
                }else{
                    throw new SortException(String.format("流程：[%s]步骤[%s]输入文件[%s]不存在", instanceId, stepId, fp));
                }
            }
        }

        // The recorded count is the first returned number minus the second, and the second is the
        // cut count; for example {100, 7} records count 93 and cut count 7.
        if (files.size() == 1) {
            long[] cc= FileSortUtils.cutRepeatRecord(files.get(0),keyColumn,cs,target,cmp);
            sr.setFileSize(target.length());
            sr.setCount(cc[0]-cc[1]);
            sr.setCutCount(cc[1]);
        } else {
            try (CSVParser parse = new CSVParser(new InputStreamReader(new FileInputStream(files.get(0)),cs),csvFileFormat)) {
                // Only the first input's header is read, and it is passed on for all inputs.
                Set<String> head = parse.getHeaderMap().keySet();
                long[] cc=FileSortUtils.distinct(stepId,head, files, target,cmp,cs,parentFile);
                sr.setFilePath(target.getAbsolutePath());
                sr.setFileSize(target.length());
                sr.setCount(cc[0]-cc[1]);
                sr.setCutCount(cc[1]);
            }

        }

        sr.setInstanceId(instanceId);
        sr.setStepId(stepId);
        // In the composite case this records GC_GROUP_KEY, not the listed columns.
        sr.setKeyColumn(keyColumn);

        sr.setEnd(Calendar.getInstance().getTime());
        return sr;
    }

    public List<String> getFilePaths() {
        return filePaths;
    }

    public void setFilePaths(List<String> filePaths) {
        this.filePaths = filePaths;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }
}
