package com.callevex.power.filestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供基本的文件存储论，包括存储、读取、保存文件、得到文件输入流等操作。
 * 
 * 该实现继承自{@link AbstractFileStore}。
 *
 */
public abstract class AbstractSimpleFileStore extends AbstractFileStore implements FileStore {
	private static Logger logger = LoggerFactory.getLogger(AbstractSimpleFileStore.class);
	private File rootPath;
	
	/**
	 * 构造函数
	 * 
	 * @param rootPath 根目录
	 */
	public AbstractSimpleFileStore(File rootPath) {
		try {
			// Missing parent directories are created too. If this fails, construction fails, so
			// rootPath is never left unset.
			FileUtils.forceMkdir(rootPath);
		} catch (IOException e) {
			logger.error("创建目录失败，目录名：{}", rootPath.getAbsoluteFile(), e);
			throw new IllegalArgumentException("参数不正确，无法创建目录！目录名：" + rootPath.getAbsolutePath());
		}
		this.rootPath = rootPath;
	}
	
	/**
	 * 构造函数
	 * 
	 * @param strRootPath 根目录
	 */
	public AbstractSimpleFileStore(String strRootPath) {
		this(new File(strRootPath));
	}
	
	public boolean supportFullTextSearch() {
		return false;
	}

	/**
	 * 参数将被忽略
	 */
	public void setLoginAccount(String user, String password) {
	}
	
	/** {@inheritDoc} */
	public FileInfo putFile(File file, String fileName, String relativePath) throws FileStoreException {
		logger.info("开始存储文件：源文件：{}， 存储文件名：{}，存储相对路径(不使用)：{}", 
				new Object[] { file.getAbsolutePath(), fileName, relativePath });
		if (relativePath != null && !"".equals(relativePath)) {
			logger.warn("本地文件存储方式不需要指定相对路径参数，因此会忽略该参数。");
		}
		
		String key = generateKey();
		File dir = getStorageDir(key);
		
		String filename;
		if (fileName != null && !"".equals(fileName))
			filename = FilenameUtils.getName(fileName);
		else
			filename = file.getName();
		// The key is the prefix of every stored name. getFileDirectly finds a file by matching
		// this prefix, and getFile cuts off key.length() + 1 characters to get the original name
		// back.
		filename = key + "_" + filename;
		
		try {
			FileUtils.copyFile(file, new File(dir, filename));
		} catch (IOException e) {
			logger.error("保存文件失败！", e);
			throw new FileStoreException("保存文件失败，原因：" + e.getMessage(), e);
		}
		
		logger.info("存储文件结束。key：{}，目录：{}，最终文件名：{}",
				new Object[] { key, dir.getAbsolutePath(), filename });
		// The returned FileInfo holds an open FileInputStream, and the caller must close it.
		return getFile(key);
	}

	/** {@inheritDoc} */
	public FileInfo putFileAsStream(InputStream inputStream, String fileName, String relativePath)
			throws FileStoreException {
		logger.info("开始存储文件流：{}", fileName);
		if (relativePath != null && !"".equals(relativePath)) {
			logger.warn("本地文件存储方式不需要指定相对路径参数，因此会忽略该参数。");
		}
		if (fileName == null || "".equals(fileName)) {
			logger.warn("存储时未指定文件名，存储库将使用空文件名");
		}
		String key = generateKey();
		File dir = getStorageDir(key);
		
		// getName removes any directory part, so "x/y/z.txt" is stored as "z.txt" inside dir. A
		// null name gives a stored name of just key + "_".
		String finalFileName = fileName == null ? "" : FilenameUtils.getName(fileName);
		finalFileName = key + "_" + finalFileName;
		
		try {
			FileUtils.copyInputStreamToFile(inputStream, new File(dir, finalFileName));
		} catch (IOException e) {
			logger.error("保存文件失败！", e);
			throw new FileStoreException("保存文件失败，原因：" + e.getMessage(), e);
		}
		
		logger.info("存储文件流结束。Key：{}，目录：{}，最终文件名：{}",
				new Object[] { key, dir.getAbsolutePath(), finalFileName });
		return getFile(key);
	}

	/** {@inheritDoc} */
	public FileInfo getFile(String key) throws FileStoreException {
		logger.info("开始获取文件：{}", key);
		File file = getFileDirectly(key);
		if (file == null) {
			logger.warn("文件没找到");
			return null;
		}
		
		FileInfo info = new FileInfo ();
		info.setKey(key);
		info.setFileSize(file.length());
		// 文件名是：Key + "_" + 文件真实名字，因此下面截取得到真实文件名字。
		info.setFileName(file.getName().substring(key.length() + 1));
		info.setFilePath(file.getAbsolutePath());
		
		// The file can be deleted between the lookup and this open. That case is reported as
		// FileStoreException, not as a missing file.
		try {
			info.setInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			logger.error("查询过程中文件被删除:{}", key);
			throw new FileStoreException("查询过程中文件被删除:" + key, e);
		} finally {
			logger.info("结束获取文件：{}", key);
		}
		return info;
	}

	/** {@inheritDoc} */
	public InputStream getFileAsStream(String key) throws FileStoreException {
		logger.info("开始获取文件流：{}", key);
		File file = getFileDirectly(key);
		if (file == null) {
			logger.warn("文件没找到");
			return null;
		}
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			logger.error("查询过程中文件被删除:{}", key);
			throw new FileStoreException("查询过程中文件被删除:" + key, e);
		} finally {
			logger.info("获取文件流结束：{}", key);
		}
	}

	/**
	 * 直接获取文件对象
	 * 
	 * @param key 文件Key
	 * @return 文件对象，如果文件不存在则返回null
	 * @throws FileStoreException 
	 */
	private File getFileDirectly(final String key) throws FileStoreException {
		File dir = getStorageDir(key);
		// A missing or non-directory storage dir means the key has no file, so this returns null
		// rather than throwing.
		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			// 文件不存在
			return null;
		}
		
		// A file belongs to a key when its name starts with the key. A null directory filter means
		// only this directory is scanned, not its subdirectories.
		Iterator<File> iter = FileUtils.iterateFiles(dir, new IOFileFilter() {
			public boolean accept(File file) {
				if (file.getName().startsWith(key)) {
					return true;
				}
				return false;
			}
			public boolean accept(File dir, String name) {
				return false;
			}
		}, null);

		File result = null;
		if (iter.hasNext()) {
			result = iter.next();
		}
		// Only the first matching file is used. The iteration order decides which file that is.
		if (iter.hasNext()) {
			logger.warn("存储库中存在多个相同Key的文件，请注意排查使用方法是否错误。当前只使用第一个。");
		}
		if (result == null) {
			return null;
		} 
		return result;

	}

	/** {@inheritDoc} */
	public long getFileSize(String key) throws FileStoreException {
		File file = getFileDirectly(key);
		if (file == null) {
			logger.warn("文件不存在，返回长度-1");
			// -1 marks a missing file, so it can be told apart from an existing empty file of
			// length 0.
			return -1;
		} else {
			logger.debug("文件{}的长度为{}", key, file.length());
			return file.length();
		}
	}

	/** {@inheritDoc} */
	public boolean exist(String key) throws FileStoreException {
		if (getFileDirectly(key)  != null) {
			return true;
		} else {
			return false;
		}
	}

	/** {@inheritDoc} */
	public boolean deleteFile(String key) throws FileStoreException {
		logger.info("开始删除文件，key={}", key);
		File file = getFileDirectly(key);
		if (file == null) {
			logger.info("文件不存在，key={}", key);
			return false;
		}
		try {
			FileUtils.forceDelete(file);
			logger.info("文件已删除，key={}", key);
			return true;
		} catch (IOException e) {
			logger.error("删除{}失败！", file.getAbsolutePath(), e);
			throw new FileStoreException("删除文件失败：" + file.getAbsolutePath(), e);
		}
	}

	public List<String> searchFullText(String keyword) throws FileStoreException {
		logger.error("SimpleFileStore不支持全文检索");
		throw new FileStoreException("SimpleFileStore不支持全文检索！");
	}
	
	public Map<String, String> searchFullTextWithExcerpt(String keyword) throws FileStoreException {
		logger.error("SimpleFileStore不支持全文检索");
		throw new FileStoreException("SimpleFileStore不支持全文检索！");
	}

	/**
	 * 根据Key获得用来存储文件的目录，该函数将会调用{@link #getRelativePathByKey(String)}。
	 * 
	 * @param key 文件key
	 * @return 目录
	 */
	private File getStorageDir(String key) throws FileStoreException {
		String relativePath = getRelativePathByKey(key);
		// Reads and writes both work out the directory again from the key, so getRelativePathByKey
		// must map a given key to the same path every time.
		return new File(rootPath, relativePath);
	}
	
	/**
	 * 由Key生产存储相对路径
	 * 
	 * @param key Key
	 * @return 相对路径的字符串表示
	 * @throws FileStoreException
	 */
	abstract String getRelativePathByKey(String key) throws FileStoreException;
	
	/**
	 * 获得Key值
	 * 
	 * @return 新生成的Key
	 */
	abstract String generateKey();
}
