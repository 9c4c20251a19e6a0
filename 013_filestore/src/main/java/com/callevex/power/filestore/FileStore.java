package com.callevex.power.filestore;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 文件仓库接口
 */
public interface FileStore {
	
	/**
	 * 设置要操作的库名与登陆账户
	 * @param bucketName
	 * @param loginName
	 */
	void setLoginAccount(String bucketName,String loginName);
    
    /**
     * 存储文件，使用文件原始名称
     * @param file 文件
     * @return 文件信息
     * @throws FileStoreException 异常信息
     */
    FileInfo putFile(File file) throws FileStoreException;
    
    /**
     * 存储文件，并指定文件名称
     * @param file 文件
     * @param finalName 自定义名称
     * @return 文件信息
     * @throws FileStoreException 异常信息
     */
    FileInfo putFile(File file, String finalName) throws FileStoreException;
    
    /**
     * 存储文件流
     * @param inputStream 文件流
     * @param fileName 原始文件名
     * @return 文件信息
     * @throws FileStoreException 异常信息
     */
    FileInfo putFileAsStream(InputStream inputStream, String fileName) throws FileStoreException;
    
    /**
     * 存储文件流，不指定文件名
     * @param inputStream
     * @return
     * @throws FileStoreException 异常信息
     */
    FileInfo putFileAsStream(InputStream inputStream) throws FileStoreException;
    
    /**
     * 获取文件信息
     * @param key 文件key
     * @return 文件信息
     * @throws FileStoreException 异常信息
     */
    FileInfo getFileInfo(String key) throws FileStoreException;
    
    /**
     * 获取文件流，返回后请注意关闭！
     * @param key 文件key
     * @return 文件流
     * @throws FileStoreException 异常信息
     */
    InputStream getFileAsStream(String key) throws FileStoreException;
    
    /**
     * 获取文件字节长度
     * @param key 文件Key
     * @return 文件长度，若文件不存在，则返回 -1；
     * @throws FileStoreException 异常信息
     */
    long getFileSize(String key) throws FileStoreException;
    
    /**
     * 判断文件是否存在
     * @param key 文件Key
     * @return 存在则返回true，否则false
     * @throws FileStoreException 异常信息
     */
    boolean exist(String key) throws FileStoreException;
    
    /**
     * 删除文件
     * @param key 文件key
     * @return 是否删除成功
     * @throws FileStoreException 异常信息
     */
    boolean deleteFile(String key) throws FileStoreException;
    
    /**
     * 搜索介质文件（全文搜索）
     * @param keyword 关键字
     * @return
     */
    List<FileInfo> searchFullText(String keyword) throws FileStoreException;
    
    /**
     * 搜索介质文件（全文搜索）
     * @param keyword 关键字
     * @return 搜索结果，文件信息与摘要的映射
     */
    Map<FileInfo, String> searchFullTextWithExcerpt(String keyword) throws FileStoreException;
    
    /**
     * 关闭连接，释放资源
     */
    void shutdown();
    
    /**
     * 是否支持全文检索
     * @return
     */
    boolean supportFullTextSearch();
}
