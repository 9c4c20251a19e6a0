package com.callevex.power.filestore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一管理多个分布式文件库的对象管理器。
 * 本类的方法都是静态方法，以便系统其他组件通过它调用管理器。
 * 
 */
public class FileStoreManager {
	private static Logger logger = LoggerFactory.getLogger(FileStoreManager.class);
	private final static String DEFAULT_STORE_NAME = "DefaultStore";
	/**
	 * Maps store name to instance. Reads and writes are synchronized on this map, and a name is
	 * never replaced once added.
	 */
	private static Map<String, FileStore> instances = Collections.synchronizedMap(new HashMap<>());

	/*
	 * 禁止外部生成对象
	 */
	private FileStoreManager(){}
	
	/**
	 * 通过名称获取FileStore实例。可以存在多个不同种类的FileStore，但名称不能重复。
	 * @param storeName FileStore的名称
	 * @return FileStore的实例
	 * @throws FileStoreException
	 */
	public static FileStore getStore(String storeName) throws FileStoreException {
		// A missing name only logs a warning, so callers get null rather than an exception.
		if (instances.get(storeName) == null) {
			logger.warn("没有创建名为{}的存储库。请先使用create...Store()创建！", storeName);
		}
		return instances.get(storeName);	
	}
	
	/**
	 * 通过默认名称获取FileStore实例。前提是只有一个FileStore实例，且使用了存储默认名称时。
	 * @return FileStore的实例
	 * @throws FileStoreException
	 */
	public static FileStore getStore() throws FileStoreException {
		// Same text as AbstractFileStore.DEFAULT_STORE_NAME, so both point at one default entry.
		return getStore(DEFAULT_STORE_NAME);	
	}
	
	/**
	 * 将创建FileStore的实例按默认名称存入本类维护的一个映射表中。
	 * @param store 创建的FileStore实例
	 * @return 
	 * @throws FileStoreException
	 */
	public static FileStore addStore(FileStore store) throws FileStoreException {
		return addStore(DEFAULT_STORE_NAME, store);
	}

	/**
	 * 将创建FileStore的实例存入本类维护的一个映射表中。
	 * @param storeName 引用映射表中的索引名
	 * @param store FileStore实例
	 * @return 
	 * @throws FileStoreException
	 */
	public static FileStore addStore(String storeName, FileStore store) throws FileStoreException {
		synchronized(instances) {
			// A duplicate name throws and keeps the instance registered first.
			if (instances.get(storeName) != null) {
				logger.error("已经存在同名的存储库实例{}！不同的FileStore实例需要不同的名字，只存在一个实例时才可以使用缺省名",
						storeName);
				throw new FileStoreException("！请对不同的FileStore实例使用不同的名字。当前重复名为"+storeName);
			}
			instances.put(storeName, store);
		}
		return store;
	}
}
