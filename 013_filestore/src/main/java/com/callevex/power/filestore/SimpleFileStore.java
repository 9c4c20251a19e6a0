/*
 * Stores files on local disk under a root directory, using an IKeyStrategy to turn each newly
 * generated key into a subdirectory and a stored file name. Each write generates a key, copies the
 * data to the key's directory under the strategy's file name, and then returns getFileInfo for
 * that key, so the result is whatever lookup finds. Reads, size, existence checks and deletes all
 * go through getFileDirectly, which finds the file by scanning the key's directory for a name that
 * starts with the key. Full-text search is not supported, and setting the login account or
 * shutting down does nothing.
 */
package com.callevex.power.filestore;

import com.callevex.power.filestore.strategy.IKeyStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单文件仓库，基于文件操作方式的文件仓库。
 */
public class SimpleFileStore extends AbstractFileStore implements FileStore {

    private static Logger logger = LoggerFactory.getLogger(SimpleFileStore.class);

    //存储根目录
    private File rootPath;

    //键值策略
    private IKeyStrategy keyStrategy;

    /**
     * 基于本地文件操作的存储服务
     * <p>通过文件的形式存储到本地
     *
     * @param rootPath 存储目录
     * @param keyStrategy 键值策略
     */
    public SimpleFileStore(File rootPath, IKeyStrategy keyStrategy) {
        // forceMkdir creates the root and any missing parents, and does nothing if the root
        // already exists. If it fails, the IOException becomes an unchecked
        // IllegalArgumentException, so the store is never built without a root.
        try {
            FileUtils.forceMkdir(rootPath);
            this.keyStrategy = keyStrategy;
        } catch (IOException e) {
            logger.error("创建目录失败，目录名：{}", rootPath.getAbsoluteFile(), e);
            throw new IllegalArgumentException("参数不正确，无法创建目录！目录名：" + rootPath.getAbsolutePath());
        }
        this.rootPath = rootPath;
    }

    /**
     * 基于本地文件操作的存储服务
     * <p>通过文件的形式存储到本地
     *
     * @param strRootPath 存储目录
     * @param keyStrategy 键值策略
     */
    public SimpleFileStore(String strRootPath, IKeyStrategy keyStrategy) {
        this(new File(strRootPath), keyStrategy);
    }

	/**
	 * 是否支持全文检索
	 * @return
	 */
    @Override
    public boolean supportFullTextSearch(){
    	return false;
    }
    
    /**
     * 设置要操作的库名与登陆账户，本实现不做任何处理
     * @param bucketName
     * @param loginName
     */
    public void setLoginAccount(String bucketName,String loginName){
    	
    }

    /**
     * 存储文件，并指定文件名称
     *
     * @param file 文件
     * @param fileName 存储文件名
     * @return 文件信息
     */
    public FileInfo putFile(File file, String fileName) throws FileStoreException {
        logger.info("开始存储文件：源文件：{}， 存储文件名：{}", file.getAbsolutePath(), fileName);
        // The key decides both the directory (through getStorageDir) and the stored name, so a
        // later lookup with the same key lands in the same place.
        String key = keyStrategy.generateKey();
        File dir = getStorageDir(key);
        // Lookup only matches names that begin with the key, so the strategy's store name must
        // start with the key or getFileInfo below returns null.
        String finalName = keyStrategy.generateStoreFileName(key, fileName);
        try {
            FileUtils.copyFile(file, new File(dir, finalName));
        } catch (IOException e) {
            logger.error("保存文件失败！", e);
            throw new FileStoreException("保存文件失败，原因：" + e.getMessage(), e);
        }
        logger.info("存储文件结束。key：{}，目录：{}，最终文件名：{}", key, dir.getAbsolutePath(), finalName);
        // The stored file is found again by scanning the directory, not built from dir and
        // finalName, so the result is null if the stored name cannot be found by its key.
        return getFileInfo(key);
    }

    /**
     * 存储文件流
     *
     * @param inputStream 文件流
     * @param fileName 原始文件名
     * @return 文件信息
     * @throws FileStoreException
     */
    public FileInfo putFileAsStream(InputStream inputStream, String fileName) throws FileStoreException {
        logger.info("开始存储文件流：{}", fileName);

        // A null or empty name only logs a warning; the store name is still made from the key and
        // this value.
        if (fileName == null || "".equals(fileName)) {
            logger.warn("存储时未指定文件名，存储库将使用空文件名");
        }


        String key = keyStrategy.generateKey();
        File dir = getStorageDir(key);

        String finalFileName = keyStrategy.generateStoreFileName(key, fileName);
        try {
            FileUtils.copyInputStreamToFile(inputStream, new File(dir, finalFileName));
        } catch (IOException e) {
            logger.error("保存文件失败！", e);
            throw new FileStoreException("保存文件失败，原因：" + e.getMessage(), e);
        }
        logger.info("存储文件流结束。Key：{}，目录：{}，最终文件名：{}", key, dir.getAbsolutePath(), finalFileName);
        return getFileInfo(key);
    }


    /**
     * 获取文件信息
     *
     * @param key 文件key
     * @return 文件信息
     */
    public FileInfo getFileInfo(String key) throws FileStoreException {
        logger.info("开始获取文件：{}", key);
        File file = getFileDirectly(key);
        if (file == null) {
            logger.warn("文件没找到");
            return null;
        }
        //设置基本信息
        FileInfo info = new FileInfo();
        info.setKey(key);
        info.setFileSize(file.length());
        // The strategy recovers the original name from the stored name and the key, undoing what
        // generateStoreFileName produced on write.
        info.setFileName(keyStrategy.extractOriginalFileName(file.getName(), key));
        info.setFilePath(file.getAbsolutePath());

        logger.info("结束获取文件：{}", key);
        return info;
    }

    /**
     * 获取文件流，返回后请注意关闭！
     *
     * @param key 文件key
     * @return 文件流
     * @throws FileStoreException
     */
    public InputStream getFileAsStream(String key) throws FileStoreException {
        logger.info("开始获取文件流：{}", key);
        File file = getFileDirectly(key);
        if (file == null) {
            logger.warn("文件没找到");
            return null;
        }
        try {
            // The caller owns this stream and must close it.
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            logger.error("查询过程中文件被删除:{}", key);
            throw new FileStoreException("查询过程中文件被删除:" + key, e);
        } finally {
            // The finally block logs on both the success path and the exception path.
            logger.info("获取文件流结束：{}", key);
        }
    }

    /**
     * 获取文件key对应的文件体
     * <p>注意：方法可能会返回null</p>
     *
     * @param key key
     * @return file
     * @throws FileStoreException
     */
    private File getFileDirectly(String key) throws FileStoreException {
        final File dir = getStorageDir(key);
        // A missing directory means nothing was stored under this key, so it counts as not found
        // rather than as an error.
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        //查找文件
        Iterator<File> iter = FileUtils.iterateFiles(dir, new IOFileFilter() {
            @Override
            public boolean accept(File file) {
                // This is a prefix match, so another key that starts with this key also matches,
                // and then the duplicate warning below is logged.
                if (file.getName().startsWith(key)) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean accept(File dir, String name) {
                return false;
            }
        }, null);

        File result = null;
        // Only the first match is used. Its order depends on how the file system lists the
        // directory.
        if (iter.hasNext()) {
            result = iter.next();
        }
        if (iter.hasNext()) {
            logger.warn("存储库中存在多个相同Key的文件，请注意排查使用方法是否错误。当前只使用第一个。");
        }
        if (result == null) {
            return null;
        }
        return result;
    }

    /**
     * 获取文件字节长度
     *
     * @param key 文件Key
     * @return 文件长度，若文件不存在，则返回 -1；
     * @throws FileStoreException
     */
    public long getFileSize(String key) throws FileStoreException {
        File file = getFileDirectly(key);
        if (file == null) {
            logger.warn("文件不存在，返回长度-1");
            // Returning -1 lets a caller tell a missing file apart from an empty one, which has
            // length 0.
            return -1L;
        }
        logger.debug("文件{}的长度为{}", key, file.length());
        return file.length();
    }

    /**
     * 判断文件是否存在
     *
     * @param key 文件Key
     * @return 存在则返回true，否则false
     * @throws FileStoreException
     */
    public boolean exist(String key) throws FileStoreException {
        if (getFileDirectly(key) != null) {
            return true;
        }
        return false;
    }

    /**
     * 删除文件
     *
     * @param key 文件key
     * @return 是否删除成功
     * @throws FileStoreException
     */
    public boolean deleteFile(String key) throws FileStoreException {
        logger.info("开始删除文件，key={}", key);
        File file = getFileDirectly(key);
        if (file == null) {
            logger.info("文件不存在，key={}", key);
            // A missing file gives false instead of an exception; only a failed delete of a file
            // that exists throws.
            return false;
        }

        try {
            FileUtils.forceDelete(file);
            logger.info("文件已删除，key={}", key);
        } catch (IOException e) {
            logger.error("删除{}失败！", file.getAbsolutePath(), e);
            throw new FileStoreException("删除文件失败：" + file.getAbsolutePath(), e);
        }
        return true;
    }


    /**
     * 搜索介质文件（全文搜索），本实现不支持
     *
     * @param keyword 关键字
     * @return
     * @throws FileStoreException
     */
    public List<FileInfo> searchFullText(String keyword) throws FileStoreException {
        // This always throws; callers can check supportFullTextSearch, which returns false, before
        // calling.
        logger.error("SimpleFileStore不支持全文检索");
        throw new FileStoreException("SimpleFileStore不支持全文检索！");
    }


    /**
     * 搜索介质文件（全文搜索），本实现不支持
     *
     * @param keyword 关键字
     * @return 搜索结果，文件信息与摘要的映射
     * @throws FileStoreException
     */
    public Map<FileInfo, String> searchFullTextWithExcerpt(String keyword) throws
            FileStoreException {
        logger.error("SimpleFileStore不支持摘要全文检索");
        throw new FileStoreException("SimpleFileStore不支持摘要全文检索！");
    }

    /**
     * 关闭连接，释放资源
     */
    public void shutdown() {

    }

    /**
     * 根据key获取存储路径
     *
     * @param key 文件key
     * @throws FileStoreException 异常信息
     */
    private File getStorageDir(String key) throws FileStoreException {
        // The strategy gives a path relative to the root. The same key always maps to the same
        // directory, which the write and lookup paths both rely on.
        String relativePath = keyStrategy.getRelativePathByKey(key);
        return new File(rootPath, relativePath);
    }
}
