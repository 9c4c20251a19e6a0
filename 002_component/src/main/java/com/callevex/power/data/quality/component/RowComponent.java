/*
 * Abstract base for components that take CSV records one at a time through processRow. It keeps
 * two separate counters that callers bump with countInc and cutCountInc. It can also write records
 * to a cut file through a CSV printer. getPrinter returns null until setCutFile has been called,
 * and close releases that printer.
 */
package com.callevex.power.data.quality.component;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

/**
 * 带数据行处理的任务
 */
public abstract class RowComponent extends Component {
    private long count;
    private long cutCount;

    protected File cutFile;

    public File getCutFile() {
        return cutFile;
    }

    public void setCutFile(File file, Set<String> head, Charset charset) throws IOException {
        this.cutFile = file;
        // Opens the file in the given charset and default CSV format, overwriting any existing
        // content, then writes the header row at once.
        printer = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(file), charset), CSVFormat.DEFAULT);
        printer.printRecord(head);
    }

    private CSVPrinter printer;

    public CSVPrinter getPrinter() {
        return printer;
    }

    /**
     * Does nothing if setCutFile was never called; an IOException on close is only printed.
     */
    public void close() {
        if (printer != null) {
            try {
                printer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public RowComponent() {
    }

    public abstract boolean processRow(CSVRecord record);

    public void countInc() {
        count++;
    }

    public long getCount() {
        return count;
    }

    public void cutCountInc() {
        cutCount++;
    }

    public long getCutCount() {
        return cutCount;
    }

}
