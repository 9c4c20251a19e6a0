package com.callevex.power.fileconverter;

/**
 * 文件存储在存储目录下的结构的生成规则类型，一共3种
 *
 */
public enum StorageType {
    /**
     * 采用形如dddddddd/dd/dd/uuid.ext的形式，根据uuid的变化进行目录结构的划分。<br>
     * 此方式可以保证生成的目录个数标准
     */
    
    UUID,
    /**
     * 根据任务的提交时间，生成dddd/mm/dd/jobid.ext的目录结构。适用于离线批量转换模式。<br>
     * 此方式生成的目录个数不标准，在业务量高峰期，就会在timestamp为最细目录的节点下面生成大量的同级文件。<br>
     * 但此方式一般适用离线批量转换模式，或者在线转换时每天待处理任务量不大的情况。
     */
    TIMESTAMP,
    /**
     * 由用户自定义业务规则：采用形如xxx/yyy/zzz/aaa.bbb的形式。其中xxx/yyy/zzz代表目录根据业务时间戳、业务编号等，用户可自行定义；aaa.bbb代表文件名即jobid。<br>
     * 根据用户自定义的存储元数据规则解析相关字段来生成目录结构路径（例如根据XXX的公司代码、YYYY的SSSS字段进行两层路径划分），设定时需实现IFileStorageHelper接口。
     */
    FREE;
}
