/*
 * pf4j extension point: plugins implement execute to run and return an ExecuteResult.
 */
package com.callevex.power.data.quality.component;

import ro.fortsoft.pf4j.ExtensionPoint;

/**
 * 组件接口
 */
public interface IExecuter extends ExtensionPoint {

    public ExecuteResult execute() throws Exception;

}
