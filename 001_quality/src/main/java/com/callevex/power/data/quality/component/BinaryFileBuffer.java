/*
 * Wraps a CSV parser's record iterator with a one-record lookahead, so a caller can see the next
 * record with peek before taking it with pop, and can close the parser when done.
 */
package com.callevex.power.data.quality.component;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class BinaryFileBuffer {

    public Iterator<CSVRecord> records;

    private CSVRecord cache;

    private CSVParser parse;

    public BinaryFileBuffer(CSVParser parse) throws IOException {
        this.parse = parse;
        records = parse.iterator();
        // Loading the first record here makes peek and empty valid right after construction.
        reload();
    }

    public void close() throws IOException {
        parse.close();
    }

    public boolean empty() {
        if (cache == null) {
            return true;
        }
        return false;
    }

    public CSVRecord peek() {
        return cache;
    }


    public CSVRecord pop() throws IOException {
        CSVRecord answer = peek();// oddly, peek is an API method
        reload();
        return answer;
    }

    private void reload() throws IOException {
        if (records.hasNext()) {
            cache = records.next();
        } else {
            cache = null;
        }
    }

}
