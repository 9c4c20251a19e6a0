package com.callevex.power.filestore;

import java.net.MalformedURLException;

import javax.jcr.Repository;

import org.apache.jackrabbit.rmi.repository.URLRemoteRepository;

/**
 * 远程Jackrabbit文件存储库。
 * 数据存储在服务器上
 *
 */
public class RemoteJackRabbitFileStore extends BaseJackRabbitFileStore implements FileStore {

	/**
	 * 初始化一个Jackrabbit的文件库。默认存储库名。默认用户名。
	 * @param url 远程URL<url>http://localhost:8082/rmi</url>
	 * @throws FileStoreException
	 */
	public RemoteJackRabbitFileStore(String url) throws FileStoreException {
		// Default store name and default credentials, via the two-argument constructor.
		this(url, DEFAULT_STORE_NAME);
	}
	
	/**
	 * 初始化一个Jackrabbit的文件库。默认用户名。
	 * @param url 远程URL<url>http://localhost:8082/rmi</url>
	 * @param storeName 存储库名。
	 * @throws FileStoreException
	 */
	public RemoteJackRabbitFileStore(String url, String storeName) throws FileStoreException {
		this(url, storeName, DEFAULT_USER, DEFAULT_PASS);
	}
	
	/**
	 * 初始化一个Jackrabbit的文件库。
	 * @param url 远程URL<url>http://localhost:8082/rmi</url>
	 * @param userName 用户名
	 * @param password 密码
	 * @throws FileStoreException
	 */
	public RemoteJackRabbitFileStore(String url, String userName, String password) throws FileStoreException {
		// Caller's credentials with the default store name.
		this(url, DEFAULT_STORE_NAME, userName, password);
	}
	
	/**
	 * 初始化一个Jackrabbit的文件库。
	 * @param url 远程URL<url>http://localhost:8082/rmi</url>
	 * @param storeName 存储库名。
	 * @param userName 用户名
	 * @param password 密码
	 * @throws FileStoreException
	 */
	public RemoteJackRabbitFileStore(String url, String storeName, String userName, String password) throws FileStoreException {
		Repository repository;
		try {
			// Only a malformed URL fails here; it is logged with the URL and wrapped, and init is
			// never reached.
			repository = new URLRemoteRepository(url);
		} catch (MalformedURLException e) {
			logger.error("URL格式错误！{}", url, e);
			throw new FileStoreException("文件库的URL格式错误！", e);
		}
		init(repository, storeName, userName, password);
	}

}
