/*
 * Builds a file store on a local Jackrabbit repository kept in a given directory. Every
 * constructor ends in the six-argument one. That constructor makes sure the directory exists and
 * chooses a configuration file. It then builds a TransientRepository, passes it to the base
 * class's init and opens a session. shutdown stops that repository.
 */
package com.callevex.power.filestore.jackrabbit;

import com.callevex.power.filestore.FileStore;
import com.callevex.power.filestore.FileStoreException;
import com.callevex.power.filestore.strategy.IKeyStrategy;
import com.callevex.power.filestore.strategy.UUIDKeyStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.core.TransientRepository;

public class LocalJackRabbitFileStore extends BaseJackRabbitFileStore implements FileStore {

	/**
	 * Opened once at the end of construction and kept for the life of the store.
	 */
	private Session session;

	/**
	 * 根据仓库无关参数来初始化框架,这里是本地的Jackrabbit仓库
	 * 
	 * @param localStorePath
	 *            本地存储路径
	 */
	public LocalJackRabbitFileStore(String localStorePath)
			throws FileStoreException {
		// Uses the classpath configuration, the store name DefaultStore and null credentials.
		this(null, localStorePath, "DefaultStore", null, null);
	}
	
	// userName和password不使用
	public LocalJackRabbitFileStore(String localStorePath, String userName,
			String password) throws FileStoreException {
		this(null, localStorePath, "DefaultStore", null, null);
	}
	
	// userName、password和keyStrategy不使用
	public LocalJackRabbitFileStore(String localStorePath, String userName,
			String password,
			IKeyStrategy keyStrategy) throws FileStoreException {
		this(null, localStorePath, "DefaultStore", null, null);
	}
	
	/**
	 * 根据仓库无关参数来初始化框架,这里是本地的Jackrabbit仓库
	 * 
	 * @param localStorePath
	 *            本地存储路径
	 * @param storeName
	 *            仓库名
	 */
	public LocalJackRabbitFileStore(String localStorePath, String storeName,
			String userName, String password) throws FileStoreException {
		this(null, localStorePath, storeName, userName, password);
	}

	/**
	 * 根据仓库无关参数来初始化框架,这里是本地的Jackrabbit仓库
	 * 
	 * @param xmlFilePath
	 *            仓库配置xml路径
	 * @param localStorePath
	 *            本地存储路径
	 */
	public LocalJackRabbitFileStore(String xmlFilePath, String localStorePath,
			String storeName, String userName, String password) throws FileStoreException {
		// Defaults the key strategy to a UUIDKeyStrategy.
		this(xmlFilePath, localStorePath, storeName, userName, password, new UUIDKeyStrategy());
	}

	/**
	 * 根据仓库无关参数来初始化框架,这里是本地的Jackrabbit仓库
	 * 
	 * @param xmlFilePath
	 *            仓库配置xml路径，为null时使用类路径下的repository.xml
	 * @param localStorePath
	 *            本地存储路径
	 * @param storeName 
	 * 			  仓库名
	 */
	public LocalJackRabbitFileStore(String xmlFilePath, String localStorePath,
			String storeName, String userName, String password, IKeyStrategy keyStrategy) throws FileStoreException {
		File fileXML;

		// 本地路径保证存在
		File fileStoreLocation = new File(localStorePath);
		try {
			// forceMkdir also creates missing parent directories. If the directory cannot be made,
			// the error is rethrown as FileStoreException, so no repository is built.
			FileUtils.forceMkdir(fileStoreLocation);
		} catch (IOException e) {
			logger.error("创建目录失败。目录名：{}", fileStoreLocation.getAbsolutePath());
			throw new FileStoreException("创建目录失败。目录名："+fileStoreLocation.getAbsolutePath());
		}

		try {
			// An explicit path is used as given and is not checked here.
			if (xmlFilePath != null) {
				// 先读取配置xml的跟路径
				fileXML = new File(xmlFilePath);
			} else {
				// 先将xml拷贝到仓库目录下
				InputStream input = LocalJackRabbitFileStore.class
						.getResourceAsStream("/repository.xml");
				// The resource cannot be handed to the repository as a stream, so it is copied into
				// the repository home on every construction.
				fileXML = new File(fileStoreLocation, "repository.xml");
				// FileOutputStream truncates an existing repository.xml, so each construction
				// replaces it with the classpath copy.
				try (OutputStream out = new FileOutputStream(fileXML)) {
					byte[] bytes = new byte[1024];
					int read;
					// Writes only the bytes actually read, so a final partial 1024-byte chunk is
					// not padded.
					while ((read = input.read(bytes)) != -1) {
						out.write(bytes, 0, read);
					}
					input.close();
				}
			}
		} catch (Exception e) {
			// Any failure while copying ends up here. This includes a missing classpath resource,
			// where getResourceAsStream returns null and the first read throws
			// NullPointerException.
			logger.error("读取仓库配置模板repository.xml失败，将使用Jackrabbit默认配置，对中文检索支持能力减弱", e);
			// Jackrabbit writes its default configuration into this file under the repository
			// home when the file does not exist.
			fileXML = new File(fileStoreLocation, "repository-default.xml");
		}
		logger.info("配置文件的路径：{}", fileXML.getAbsolutePath());

		// Takes the chosen configuration file and uses the store directory as the repository home.
		TransientRepository repository = new TransientRepository(fileXML,
				fileStoreLocation);
		super.init(repository, storeName, userName, password, keyStrategy);
		// Runs after init so the session is created from the state init has set up.
		session = createSession();
	}

	public void shutdown() {
		// Acts only when the inherited repository field is non-null. It casts that field to
		// TransientRepository, the type built by this class.
		if (repository != null)
			((TransientRepository) repository).shutdown();
	}

}
