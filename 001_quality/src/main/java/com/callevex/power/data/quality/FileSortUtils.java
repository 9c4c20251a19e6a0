/*
 * Sorts a CSV file that has a header row, ordered by a comparator built from a key column, using
 * an external merge sort, and can drop records that the comparator treats as equal. The source is
 * read in chunks of buffSize records. map sorts each chunk in memory and writes it, with the
 * header, to a temp file under the instance's temp directory. A single chunk is either moved to
 * the target or deduplicated by cutRepeatRecord. Several chunks are merged by reduce through
 * reduceSortedFiles, which takes the smallest head record from a priority queue of open chunk
 * readers. Counts come back as a two-element array of processed rows and removed rows, and removed
 * rows are copied to a sibling file ending in ".cut".
 */
package com.callevex.power.data.quality;

import com.callevex.power.data.quality.component.BinaryFileBuffer;
import com.callevex.power.data.quality.component.CSVRecordComparer;
import com.callevex.power.data.quality.po.SortResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;

public class FileSortUtils {

    public static final String GROUP_KEY = "GC_GROUP_KEY";

    /**
     * Deduplicating entry point: chunk files and the result go into TempCatalog/instanceId, so
     * separate instances write to separate directories.
     */
    public static SortResult sortAndDistinct(File csvSource, String keyColumn, Charset charset, int buffSize, String instanceId, String stepId) throws IOException {
        File tempCatalog = new File(QualityContext.TempCatalog.concat("/").concat(instanceId));
        return sort(csvSource, keyColumn, charset, buffSize, true, stepId, tempCatalog);
    }

    /**
     * Same as sortAndDistinct but keeps every record, so the result has exactly as many data rows
     * as the source.
     */
    public static SortResult sort(File csvSource, String keyColumn, Charset charset, int buffSize, String instanceId, String stepId) throws IOException {
        File tempCatalog = new File(QualityContext.TempCatalog.concat("/").concat(instanceId));
        return sort(csvSource, keyColumn, charset, buffSize, false, stepId, tempCatalog);
    }

    /**
     * buffSize must be positive. A negative value fails when the chunk list is created, and zero
     * makes the modulo below throw ArithmeticException.
     */
    private static SortResult sort(File source, String keyColumn, Charset charset, int buffSize, boolean distinct, String stepId, File tempCatalog) throws IOException {
        SortResult sr = new SortResult();
        sr.setStart(Calendar.getInstance().getTime());
        // createTempFile needs an existing directory, so the directory is created before any chunk
        // or target file is made.
        tempCatalog.mkdirs();
        CSVFormat csvFileFormat = CSVFormat.DEFAULT.
                withHeader().withSkipHeaderRecord();
        try (CSVParser parse = new CSVParser(new InputStreamReader(new FileInputStream(source), charset), csvFileFormat)) {
            // The header names are reused for every chunk and output file, because each of them is
            // later read back with the first line taken as the header.
            Set<String> head = parse.getHeaderMap().keySet();
            Comparator<CSVRecord> cmp = new CSVRecordComparer(keyColumn);
            List<File> parts = new ArrayList<>();
            Iterator<CSVRecord> it = parse.iterator();
            long i = 0L;
            List<CSVRecord> tempList = new ArrayList<>(buffSize);
            File f;
            while (it.hasNext()) {
                i++;
                CSVRecord r = it.next();
                tempList.add(r);
                // A chunk is written each time the running count reaches a multiple of buffSize.
                // For example, with buffSize 3 and 7 records, chunks are written after records 3
                // and 6, and the remaining single record is written below, giving 3 parts.
                if (i % buffSize == 0) {
                    f = map(tempCatalog, stepId, head, tempList, cmp, charset);
                    // map sorts the list in place before writing, so clearing it afterwards only
                    // drops records that are already on disk.
                    tempList.clear();
                    parts.add(f);
                }
            }

            parse.close();


            // Writes the last partial chunk. An exact multiple of buffSize leaves the list empty,
            // so no empty chunk file is made. An empty source yields no parts at all and goes to
            // the merge with an empty list.
            if (tempList.size() > 0) {
                f = map(tempCatalog, stepId, head, tempList, cmp, charset);
                tempList.clear();
                parts.add(f);
            }

            // tempCatalog was created above, because createTempFile does not create it. The prefix
            // must be at least 3 characters long.
            File target = File.createTempFile(stepId.concat(distinct ? "_sort_distinct_" : "_sort_"), ".csv", tempCatalog);
            sr.setFilePath(target.getCanonicalPath());
            //只有一个文件满足条件直接重命名
            long cc[];
            // With one chunk and no dedup, the chunk is already the sorted result.
            if (parts.size() == 1 && !distinct) {
                //如果不需要去重，且只有一个排序文件，直接用这个文件即可
                target.delete();
                FileUtils.moveFile(parts.get(0), target);

                sr.setFileSize(target.length());
                // Here every read record is kept, so the count is the number of records read from
                // the source.
                sr.setCount(i);

                return sr;
            } else if (parts.size() == 1 && distinct) {
                //去重且只有一个排序文件，直接去除重复行并忽略合并环节
                cc = cutRepeatRecord(parts.get(0), keyColumn, charset, target, cmp);
                parts.get(0).delete();

                sr.setFileSize(target.length());
                // Reported count is the rows kept: processed rows minus rows moved to the .cut
                // file.
                sr.setCount(cc[0] - cc[1]);
                sr.setCutCount(cc[1]);
                return sr;
            }

            // reduce also deletes the chunk files once the merge is done.
            cc = reduce(stepId, head, parts, target, cmp, charset, distinct, tempCatalog);

            sr.setFileSize(target.length());
            sr.setCount(cc[0] - cc[1]);

            // The cut count is only recorded when deduplicating; otherwise reduceSortedFiles
            // leaves it at zero.
            if (distinct) {
                sr.setCutCount(cc[1]);
            }

            return sr;
        }
    }

    /**
     * 对已经排序好的文件直接按字段重复性进行去除
     *
     * @param csvSource
     * @param keyColumn
     * @param charset
     * @param targetFile
     * @param comparer
     * @return 0-处理行数，1-删除行数
     * @throws IOException
     */
    public static long[] cutRepeatRecord(File csvSource, String keyColumn, Charset charset, File targetFile, Comparator<CSVRecord> comparer) throws IOException {
        // Index 0 holds data rows read, index 1 holds rows diverted to the .cut file.
        long[] ll = new long[2];
        long cutCount = 0l;
        long count = 0l;

        CSVFormat csvFileFormat = CSVFormat.DEFAULT.
                withHeader().withSkipHeaderRecord();

        //已经排序好的文件，只需要遍历过程中和下一个值进行比对是否备份
        //被删除的行，需要记录下来
        File deleteRecordFile = new File(targetFile.getAbsolutePath().concat(".cut"));
        deleteRecordFile.createNewFile();
        // The input must already be sorted by comparer, so that all records it treats as equal sit
        // next to each other.
        try (CSVPrinter printer = new CSVPrinter(new OutputStreamWriter
                (new FileOutputStream(targetFile), charset)
                , CSVFormat.DEFAULT); CSVParser parse = new CSVParser(new InputStreamReader(new FileInputStream(csvSource), charset), csvFileFormat);
             CSVPrinter deleteRecordPrinter = new CSVPrinter(new OutputStreamWriter
                (new FileOutputStream(deleteRecordFile), charset)
                , CSVFormat.DEFAULT)) {
            Set<String> head = parse.getHeaderMap().keySet();
            // Both outputs start with the same header, so each can be parsed again with the first
            // line taken as header names.
            deleteRecordPrinter.printRecord(head);
            printer.printRecord(head);
            Iterator<CSVRecord> cs = parse.iterator();

            CSVRecord preRow = null, row;
            int cv = 1;
            // An empty input leaves preRow null, writes only the headers and returns zero for both
            // counts.
            if (cs.hasNext()) {
                count++;
                preRow = cs.next();
            }
            while (cs.hasNext()) {
                count++;
                row = cs.next();
                // preRow stays the first record of a run of equal records, so each later equal
                // record is compared with that first one and removed. For example, keys A, A, B
                // give output A, B, a count of 3 and a cut count of 1.
                cv = comparer.compare(preRow, row);
                if (cv != 0) {
                    // The kept record is written only once a different record shows that its run
                    // has ended.
                    printer.printRecord(preRow);
                    preRow = row;
                } else {
                    deleteRecordPrinter.printRecord(row);
                    cutCount++;
                }
            }
            // 最后一组（无论是否有重复）只输出一次
            if (preRow != null)
                printer.printRecord(preRow);
            ll[0] = count;
            ll[1] = cutCount;
        }

        return ll;
    }

    /**
     * 对数据按给定的比较器进行排序后输出到临时文件夹,返回文件路径
     *
     * @param tempCatalog 临时文件夹
     * @param data        数据
     * @param cmp         比较器
     * @return 临时文件
     * @throws IOException
     */
    private static File map(File tempCatalog, String fileGuid, Set<String> head, List<CSVRecord> data, Comparator<CSVRecord> cmp, Charset charset) throws IOException {
        // Sorts the caller's list in place, so the order of the passed list changes.
        Collections.sort(data, cmp);
        // createTempFile rejects a prefix shorter than three characters, so fileGuid, which is the
        // step id, must have at least three.
        File f = File.createTempFile(fileGuid, ".csv", tempCatalog);
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f), charset);
             CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT)
        ) {
            // The header goes first so that the merge step can open the chunk with a
            // header-reading format.
            printer.printRecord(head);
            printer.printRecords(data);
            return f;
        }
    }

    /**
     * 分组导出结果
     *
     * @param stepId               本次处理的文件GUID
     * @param head                 表头字段
     * @param files                排序好的小文件列表
     * @param outputfile           输出最终结果文件
     * @param cmp                  排序比较器
     * @param charset              文件编码
     * @param tempCatalog          缓冲目录
     * @throws IOException
     */
    public static long[] distinct(String stepId,Set<String> head, List<File> files, File outputfile, Comparator<CSVRecord> cmp ,Charset charset, File tempCatalog) throws IOException {
        ArrayList<BinaryFileBuffer> bfbs = new ArrayList<BinaryFileBuffer>();

        CSVFormat csvFileFormat = CSVFormat.DEFAULT.
                withHeader().withSkipHeaderRecord();
        // Every chunk gets its own open parser at the same time, so open file handles grow with
        // the number of chunks.
        for (File f : files) {
            CSVParser parse = new CSVParser(new InputStreamReader(new FileInputStream(f), charset), csvFileFormat);
            BinaryFileBuffer bfb = new BinaryFileBuffer(parse);
            bfbs.add(bfb);
        }
        try (CSVPrinter printer = new CSVPrinter(new OutputStreamWriter
                (new FileOutputStream(outputfile), charset)
                , CSVFormat.DEFAULT)) {
            // Rows from every chunk are merged under a single header taken from the source file.
            printer.printRecord(head);
            File deleteRecordFile = new File(outputfile.getAbsolutePath().concat(".cut"));
            deleteRecordFile.createNewFile();

            CSVPrinter deleteRecordPrinter = new CSVPrinter(new OutputStreamWriter
                    (new FileOutputStream(deleteRecordFile), charset)
                    , CSVFormat.DEFAULT);
            deleteRecordPrinter.printRecord(head);
            {
                // This always removes duplicates, so deleteRecordPrinter must not be null here.
                return reduceSortedFiles(stepId, printer, cmp, bfbs, true, deleteRecordPrinter);
            }
        }
    }

    /**
     * 分组导出结果
     *
     * @param stepId               本次处理的文件GUID
     * @param head                 表头字段
     * @param files                排序好的小文件列表
     * @param outputfile           输出最终结果文件
     * @param cmp                  排序比较器
     * @param charset              文件编码
     * @param distinct             true-删除可以重复的行 false-不删除
     * @param tempCatalog          缓冲目录
     * @throws IOException
     */
    public static long[] reduce(String stepId, Set<String> head, List<File> files, File outputfile, Comparator<CSVRecord> cmp,
                                  Charset charset, boolean distinct, File tempCatalog) throws IOException {
        ArrayList<BinaryFileBuffer> bfbs = new ArrayList<BinaryFileBuffer>();

        CSVFormat csvFileFormat = CSVFormat.DEFAULT.
                withHeader().withSkipHeaderRecord();
        // Every chunk is opened at once so the merge can compare the current head record of each.
        for (File f : files) {
            CSVParser parse = new CSVParser(new InputStreamReader(new FileInputStream(f), charset), csvFileFormat);
            BinaryFileBuffer bfb = new BinaryFileBuffer(parse);
            bfbs.add(bfb);
        }
        try (CSVPrinter printer = new CSVPrinter(new OutputStreamWriter
                (new FileOutputStream(outputfile), charset)
                , CSVFormat.DEFAULT)) {
            printer.printRecord(head);
            File deleteRecordFile = null;
            CSVPrinter deleteRecordPrinter = null;
            // Only deduplication produces a .cut file; otherwise a null printer is passed on.
            if (distinct) {
                //去重且多个小文件，在合并中需要记录被去重的行
                deleteRecordFile = new File(outputfile.getAbsolutePath().concat(".cut"));
                deleteRecordPrinter = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(deleteRecordFile), charset), CSVFormat.DEFAULT);
                deleteRecordPrinter.printRecord(head);
            }
            long[] rowcounter = reduceSortedFiles(stepId, printer, cmp, bfbs, distinct, deleteRecordPrinter);

            //删除所有的拆分文件
            for (File f : files) {
                f.delete();
            }
            return rowcounter;
        }
    }

    /**
     * 对多个已经排好序的缓冲文件进行综合排序并输出到目标文件
     *
     * @param fileGuid          本次处理的文件GUID
     * @param printer           文件输出对象
     * @param cmp               排序比较器
     * @param buffers           缓冲文件列表
     * @param distinct          true-删除可以重复的行 false-不删除
     * @param deleteRecordPrinter 去重时被删除的行备份在此文件
     * @return 0-处理行数，1-删除行数
     * @throws IOException
     */
    public static long[] reduceSortedFiles(String fileGuid, CSVPrinter printer,
                                             final Comparator<CSVRecord> cmp, List<BinaryFileBuffer> buffers, boolean distinct
            , CSVPrinter deleteRecordPrinter) throws IOException {
        long[] ll = new long[2];
        long count = 0l;
        long cutCount = 0l;
        // The queue orders buffers by their current head record, so poll returns the buffer
        // holding the smallest pending record.
        PriorityQueue<BinaryFileBuffer> pq = new PriorityQueue<BinaryFileBuffer>(11,
                new Comparator<BinaryFileBuffer>() {
                    @Override
                    public int compare(BinaryFileBuffer i, BinaryFileBuffer j) {
                        return cmp.compare(i.peek(), j.peek());

                    }
                });
        // Empty buffers are left out, because peek is called on each buffer the queue holds.
        for (BinaryFileBuffer bfb : buffers) {
            if (!bfb.empty()) {
                pq.add(bfb);
            }
        }
        try {
            if (!distinct) {
                while (pq.size() > 0) {
                    count++;
                    BinaryFileBuffer bfb = pq.poll();
                    CSVRecord r = bfb.pop();
                    printer.printRecord(r);
                    if (bfb.empty()) {
                        bfb.close();
                    } else {
                        // Re-adding a buffer after pop places it again according to its new head
                        // record.
                        pq.add(bfb); // add it back
                    }
                }
            } else {
                //需要排除可能重复的行
                CSVRecord lastLine = null;
                // The first merged record is always written and becomes the reference for
                // duplicate checks.
                if (pq.size() > 0) {
                    count++;
                    BinaryFileBuffer bfb = pq.poll();
                    lastLine = bfb.pop();
                    printer.printRecord(lastLine);
                    if (bfb.empty()) {
                        bfb.close();
                    } else {
                        pq.add(bfb); // add it back
                    }
                }

                while (pq.size() > 0) {
                    count++;
                    BinaryFileBuffer bfb = pq.poll();
                    CSVRecord r = bfb.pop();
                    // The merge produces records in globally sorted order, so comparing with the
                    // last written record catches duplicates within one chunk and across chunks.
                    if (cmp.compare(r, lastLine) != 0) {
                        //不重复，正常处理
                        printer.printRecord(r);
                        lastLine = r;
                    } else {
                        //输出被删除的行，而源文件不输出
                        deleteRecordPrinter.printRecord(r);
                        cutCount++;
                    }
                    if (bfb.empty()) {
                        bfb.close();
                    } else {
                        pq.add(bfb); // add it back
                    }
                }

            }
        } finally {
            printer.close();
            if (deleteRecordPrinter != null)
                deleteRecordPrinter.close();
            for (BinaryFileBuffer bfb : pq)
                bfb.close();
        }

        ll[0] = count;
        ll[1] = cutCount;
        return ll;
    }
}
