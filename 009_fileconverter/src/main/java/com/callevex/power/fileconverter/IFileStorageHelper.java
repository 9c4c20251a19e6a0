package com.callevex.power.fileconverter;

/**
 * 文件元数据解析助手
 * 
 * <p>文件元数据指时间戳、业务字段等可体现文件特征的信息
 */
public interface IFileStorageHelper {

    /**
     * 生成文件转换任务唯一KEY
     */
    public String generateKey();
    
    /**
     * 根据文件存储KEY，获得其在存储仓库中的相对路径
     */
    public String getRelativePathByKey(String key);
    
    /**
     * 嗅探并验证给定key是否符合规则
     * @param key 文件存储KEY
     * @throws IllegalArgumentException 如果检测到异常
     */
    public void validateKey(String key) throws IllegalArgumentException;
    
}
