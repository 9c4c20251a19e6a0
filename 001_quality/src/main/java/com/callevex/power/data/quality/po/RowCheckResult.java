/*
 * Extends ExecuteResult with a map from step id to cut file path, kept in insertion order, and
 * renders the whole object as JSON through fastjson in toString.
 */
package com.callevex.power.data.quality.po;

import com.alibaba.fastjson.JSON;
import com.callevex.power.data.quality.component.ExecuteResult;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class RowCheckResult extends ExecuteResult implements Serializable {

    private Map<String, String> stepCutFilePath = new LinkedHashMap<>();



    /**
     * A repeated stepId replaces the earlier path but keeps its first position.
     */
    public void addStepCutFilePath (String stepId, String cutFilePath) {
        this.stepCutFilePath.put(stepId, cutFilePath);
    }

    /**
     * Returns the map itself, so callers' changes show here.
     */
    public Map<String, String> getStepCutFilePath () {
        return this.stepCutFilePath;
    }

    @Override
    public String toString () {
        return JSON.toJSONString(this);
    }
}
