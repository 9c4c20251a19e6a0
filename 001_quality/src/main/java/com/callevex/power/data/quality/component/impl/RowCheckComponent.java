/*
 * Runs a chain of RowComponent checks over one CSV file in a single pass. A row that passes every
 * check is copied to a new CSV in the instance's temp directory. A row that fails is written to
 * the cut file of the first check it fails, and later checks never see it. Each check gets its own
 * .cut file, stored in the result under its step id, and every check is closed in a finally block
 * even when reading fails. At least one check must be added before execute.
 */
package com.callevex.power.data.quality.component.impl;

import com.callevex.power.data.quality.QualityContext;
import com.callevex.power.data.quality.component.IExecuter;
import com.callevex.power.data.quality.component.RowComponent;
import com.callevex.power.data.quality.exception.RowCheckException;
import com.callevex.power.data.quality.po.RowCheckResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

public class RowCheckComponent implements IExecuter{

    private List<RowComponent> rowComponents = new ArrayList<RowComponent>();

    private String instanceId;
    private String filePath;

    private String charset;

    public RowCheckComponent(String instanceId, String filePath, String charset) {
        this.instanceId = instanceId;
        this.filePath = filePath;
        this.charset=charset;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void addRowComponent(RowComponent rc) {
        rowComponents.add(rc);
    }

    /**
     * Joins the checks' step ids in order with commas, for example "s1,s2", and returns null when
     * no check has been added.
     */
    public String getStepIds(){
        if(rowComponents.size()>0){
            StringBuffer sb =new StringBuffer();
            for(RowComponent rc:rowComponents){
                sb.append(rc.getStepId()).append(",");
            }
            sb.deleteCharAt(sb.length()-1);
            return sb.toString();
        }
        return null;
    }

    @Override
    public RowCheckResult execute() throws Exception {
        RowCheckResult result = new RowCheckResult();
        result.setStart(Calendar.getInstance().getTime());
        result.setInstanceId(instanceId);
        result.setStepId(getStepIds());
        // The first check's step id names the output file and the missing-file message; with no
        // checks, get(0) throws IndexOutOfBoundsException.
        RowComponent first=rowComponents.get(0);
        String stepId=first.getStepId();

        File parentFile = new File(QualityContext.TempCatalog.concat("/").concat(instanceId));
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        File source = new File(this.filePath);
        if (!source.exists()) {
            throw new RowCheckException(String.format("流程：[%s]步骤[%s]输入文件[%s]不存在", instanceId, stepId, filePath));
        }
        Charset cs=null;
        if(!StringUtils.isBlank(charset)){
            cs=Charset.forName(charset);
        }else{
            cs=QualityContext.UTF8Charset;
        }
        File target = File.createTempFile(stepId, ".csv", parentFile);

        CSVFormat csvFileFormat = CSVFormat.DEFAULT.withHeader().withSkipHeaderRecord();



        try {
            try(CSVParser parse = new CSVParser(new InputStreamReader(new FileInputStream(source),cs),csvFileFormat)) {
                try(CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(target),cs),CSVFormat.DEFAULT)){

                        // The checks receive their cut files, together with the header and
                        // charset, before the first row, because processRow prints failed rows
                        // through each check's printer.
                        Set<String> head = parse.getHeaderMap().keySet();
                        for (RowComponent c : rowComponents){
                            File cutFile = File.createTempFile(c.getStepId(), ".cut",parentFile);
                            c.setCutFile(cutFile,head,cs);
                            result.addStepCutFilePath(c.getStepId(),cutFile.getAbsolutePath());
                        }

                        // The output repeats the input header as its first line, since the parser
                        // skips it as data.
                        printer.printRecord(head);

                        Iterator<CSVRecord> iter =parse.iterator();
                        long count=0;
                        long cutCount=0;
                        // count covers every data row and cutCount every row that failed some
                        // check, so the number of passed rows is count minus cutCount.
                        while(iter.hasNext()){
                            count++;
                            CSVRecord row = iter.next();
                            boolean r=processRow(printer,head,row);
                            if(!r){
                                cutCount++;
                            }
                        }
                        result.setCount(count);
                        result.setCutCount(cutCount);


                }
            }
        }finally {
            // Closing in finally runs even when parsing or printing throws.
            for (RowComponent c : rowComponents){
                c.close();
            }
        }
        result.setFilePath(target.getAbsolutePath());
        result.setEnd(Calendar.getInstance().getTime());
        return result;

    }


    /**
     * Stops at the first failing check. With three checks and a row that fails the second, the
     * first two count the row and the second also counts a cut and prints it. The third check is
     * skipped and the row is not written to the main output. With no checks, r stays false and the
     * row is written nowhere.
     */
    public boolean processRow(CSVPrinter printer,Set<String> head,CSVRecord row) throws IOException {
        boolean r=false;
        for(RowComponent c:rowComponents){
            c.countInc();
            r=c.processRow(row);
            if(!r){
                c.getPrinter().printRecord(row);
                c.cutCountInc();
                break;
            }

        }
        if(r){
            printer.printRecord(row);
        }
        return r;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
