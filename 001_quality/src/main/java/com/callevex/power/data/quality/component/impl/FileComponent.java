/*
 * Input step for data already in a file: execute only wraps the given path in an ExecuteResult,
 * without checking the file or setting times, ids or count.
 */
package com.callevex.power.data.quality.component.impl;

import com.callevex.power.data.quality.component.DataInComponent;
import com.callevex.power.data.quality.component.ExecuteResult;
import com.callevex.power.data.quality.component.IExecuter;

public class FileComponent extends DataInComponent implements IExecuter {

    public FileComponent(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public ExecuteResult execute() {
        ExecuteResult result = new ExecuteResult();
        result.setFilePath(filePath);
        return result;
    }
}
