/*
 * Base for FileStore implementations that supplies store-name validation and two single-argument
 * put overloads, each delegating to the two-argument form left to subclasses.
 */
package com.callevex.power.filestore;

import java.io.File;
import java.io.InputStream;

/**
 * FileStore接口的抽象实现。 主要实现一些通用的方法。
 * 通过FileStoreManager这个管理类统一对外提供服务。
 * 
 *
 */
abstract public class AbstractFileStore implements FileStore {
	/**
	 * 默认实例的名称。
	 * 如果只有FileStore的一个实例（单例模式），且系统中没有其他名称为DefaultStore的FileStore，
	 * 则addStore()和getStore()方法可以使用不带名称。
	 */
	public final static String DEFAULT_STORE_NAME = "DefaultStore";
	


	/**
	 * 检查实例名称是否合法
	 * @param name FileStore实例的名称（名称和工作目录可以不一致）。可以根据此名称在getStore()方法中检索实例。
	 * @throws FileStoreException
	 */
	protected static void checkName(String name) throws FileStoreException {
		// A null or empty name is rejected before any character is checked.
		if (name == null || "".equals(name)) 
			throw new FileStoreException("存储库的名称不能为空！");
		for (int i=0; i<name.length(); i++) {
			char ch = name.charAt(i);
			// Character.isLetterOrDigit also accepts Chinese characters, so "库_1" passes, while
			// "my store" fails at the space.
			if (!Character.isLetterOrDigit(ch) && "_-".indexOf(name.charAt(i))<0) {
				throw new FileStoreException("存储库的名称必须是字母、汉字、数字、减号、下划线组成！");
			}
		}
	}

	@Override
	public FileInfo putFile(File file) throws FileStoreException {
		// The stored name is taken from the file's own name.
		return this.putFile(file,file.getName());
	}

	@Override
	public FileInfo putFileAsStream(InputStream inputStream)
			throws FileStoreException {
		// Passes null as the second argument, leaving its handling to the subclass.
		return this.putFileAsStream(inputStream, null);
	}

}
