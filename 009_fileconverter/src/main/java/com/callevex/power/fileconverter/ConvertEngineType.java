package com.callevex.power.fileconverter;

// 文件转换使用的转换引擎
public enum ConvertEngineType {
    // 开源的OpenOffice
    openOffice,
    // 微软的Office
    msoffice,
    // WPS Office
    wps;
}
