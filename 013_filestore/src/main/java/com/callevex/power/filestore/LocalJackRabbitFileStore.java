package com.callevex.power.filestore;

import java.io.File;
import java.io.IOException;

import javax.jcr.Repository;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.core.TransientRepository;

/**
 * 本地Jackrabbit文件存储库。
 * 存储库在本地持久化。
 *
 */
public class LocalJackRabbitFileStore extends BaseJackRabbitFileStore implements FileStore {

	/**
	 * 初始化一个Jackrabbit的文件库。
	 * @param localStorePath 本地文件存储路径。
	 * @throws FileStoreException
	 */
	public LocalJackRabbitFileStore(String localStorePath) throws FileStoreException {
		// No XML configuration, the default store name, and null user and password, which go to
		// init unchanged.
		this(null, localStorePath, DEFAULT_STORE_NAME, null, null);
	}
	
	/**
	 * 初始化一个Jackrabbit的文件库。
	 * @param localStorePath 本地文件存储路径。
	 * @param userName 用户名
	 * @param password 密码
	 * @throws FileStoreException
	 */
	public LocalJackRabbitFileStore(String localStorePath, String userName,
			String password) throws FileStoreException {
		this(null, localStorePath, DEFAULT_STORE_NAME, userName, password);
	}
	
	/**
	 * 初始化一个Jackrabbit的文件库。
	 * @param localStorePath 本地文件存储路径。
	 * @param storeName 存储库名。
	 * @param userName 用户名
	 * @param password 密码
	 * @throws FileStoreException
	 */
	public LocalJackRabbitFileStore(String localStorePath, String storeName, String userName,
			String password) throws FileStoreException {
		this(null, localStorePath, storeName, userName, password);
	}

	/**
	 * 初始化文件存储库。
	 * @param xmlFilePath 配置XML文件的路径，可为null。
	 * @param localStorePath 本地文件存储路径。
	 * @param storeName 存储库名。
	 * @param userName 用户名
	 * @param password 密码
	 * @throws FileStoreException
	 */
	public LocalJackRabbitFileStore(String xmlFilePath, String localStorePath, String storeName, String userName,
			String password) throws FileStoreException {
		// TransientRepository takes a File. Without an XML path, repository.xml in the store
		// directory is used; Jackrabbit writes its default configuration there if it is missing.
		File fileXML = (xmlFilePath != null) ? new File(xmlFilePath) : new File(localStorePath, "repository.xml");
		File fileStoreLocation = new File(localStorePath);
		try {
			// Creates the directory and any parents; an existing directory is accepted, and
			// failure stops before a repository is built.
			FileUtils.forceMkdir(fileStoreLocation);
		} catch (IOException e) {
			logger.error("创建目录失败。目录名：{}", fileStoreLocation.getAbsolutePath());
			throw new FileStoreException("创建目录失败。目录名："+fileStoreLocation.getAbsolutePath());
		}
		Repository repository = new TransientRepository(fileXML, fileStoreLocation); 
		init(repository, storeName, userName, password);
	}
}
