package com.callevex.power.filestore;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 文件元数据功能扩展
 */
public interface FileMetaStore extends FileStore{

    /**
     * 存储文件，使用文件原始名称，并添加元数据
     * @param file 文件
     * @param metadata 元数据
     * @return 文件信息
     * @throws FileStoreException 异常信息
     */
    FileInfo putFile(File file, Map<String, Object> metadata) throws FileStoreException;
    
    /**
     * 存储文件，并添加元数据
     * @param file 文件
     * @param finalName 自定义名称
     * @param metadata 元数据
     * @return 文件信息
     * @throws FileStoreException 异常信息
     */
    FileInfo putFile(File file, String finalName, Map<String, Object> metadata) throws FileStoreException;
    
    /**
     * 存储文件流，并添加元数据
     * @param inputStream 文件流
     * @param fileName 文件名
     * @param metadata 元数据
     * @return 文件信息
     * @throws FileStoreException 异常信息
     */
    FileInfo putFileAsStream(InputStream inputStream, String fileName,  Map<String, Object> metadata) throws FileStoreException;
    
    /**
     * 存储文件流，并添加元数据
     * @param inputStream 文件流
     * @param metadata 元数据
     * @return 文件信息
     * @throws FileStoreException 异常信息
     */
    FileInfo putFileAsStream(InputStream inputStream, Map<String, Object> metadata) throws FileStoreException;
    
    /**
     * 根据文件Key获取文件元数据
     * @param key 文件Key
     * @param metaName 元数据的名称
     * @param requiredType 元数据的类型
     * @return 元数据
     * @throws FileStoreException 异常信息
     */
    <T> T getFileMetadata(String key, String metaName, Class<T> requiredType) throws FileStoreException;
    
    /**
     * 设置文件元数据，一次设置多条
     * @param key 文件key
     * @param metadata [元数据的名称, 元数据的值]
     * @throws FileStoreException 异常信息
     */
    void setFileMetadata(String key, Map<String, Object> metadata) throws FileStoreException;
    
    /**
     * 设置文件元数据，一次设置一条
     * @param key 文件key
     * @param metaName 元数据名
     * @param metaValue 元数据值
     * @throws FileStoreException 异常信息
     */
    void setFileMetadata(String key, String metaName, Object metaValue) throws FileStoreException;
    
    /**
     * 删除文件元数据
     * @param key 文件Key
     * @param metaName 元数据名称
     * @throws FileStoreException 异常信息
     */
    void removeFileMetadata(String key, String metaName) throws FileStoreException;
    
    /**
     * 搜索介质文件（全文搜索）
     * @param param 搜索参数
     * @return
     */
    List<FileInfo> searchFullText(SearchParameter param) throws FileStoreException;
    
    /**
     * 搜索介质文件（全文搜索），并返回摘要
     * @param param 搜索参数
     * @return 搜索结果，文件信息与摘要的映射
     */
    Map<FileInfo, String> searchFullTextWithExcerpt(SearchParameter param) throws FileStoreException;
}
