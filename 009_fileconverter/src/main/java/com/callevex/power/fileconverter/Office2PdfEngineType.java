package com.callevex.power.fileconverter;

/**
 * 通过Office转PDF时，可选引擎。
 */
public enum Office2PdfEngineType {
    /**
     * 通过LibreOffice/OpenOffice转换
     */
    OPENOFFICE,
    /**
     * 通过微软Office转换(需要本地已安装Office软件，且为Windows环境)
     */
    MSOFFICE,
    /**
     * 通过WPS客户端转换(需要本地已安装WPS客户端，且为Windows环境)
     */
    WPS
    
}
