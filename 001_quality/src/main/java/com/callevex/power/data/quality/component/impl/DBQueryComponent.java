/*
 * Runs a query through DBUtils.report against the database chosen by dbId and writes its output to
 * a new CSV file under the instance's temp directory. It returns an ExecuteResult with the start
 * and end times, instance and step ids, file path and row count. Set dbId and sql before calling
 * execute.
 */
package com.callevex.power.data.quality.component.impl;

import com.callevex.power.data.quality.DBUtils;
import com.callevex.power.data.quality.QualityContext;
import com.callevex.power.data.quality.component.DataInComponent;
import com.callevex.power.data.quality.component.ExecuteResult;
import com.callevex.power.data.quality.component.IExecuter;

import java.io.File;
import java.util.Calendar;

public class DBQueryComponent extends DataInComponent implements IExecuter {

    private long dbId;

    private String sql;

    @Override
    public ExecuteResult execute() throws Exception {
        ExecuteResult result = new ExecuteResult();
        result.setStart(Calendar.getInstance().getTime());
        result.setInstanceId(instanceId);
        result.setStepId(stepId);

        // Each instance gets its own subdirectory under QualityContext.TempCatalog, and every file
        // of that run lands there.
        File parentFile = new File(QualityContext.TempCatalog.concat("/").concat(instanceId));
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // createTempFile puts a unique part between the step id and .csv, so repeated runs of one
        // step get separate files; the step id must be at least three characters long.
        File target = File.createTempFile(stepId, ".csv", parentFile);
        long count=DBUtils.report(dbId,sql,target);
        setCount(count);
        result.setFilePath(target.getAbsolutePath());
        result.setEnd(Calendar.getInstance().getTime());
        result.setCount(count);
        return result;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
