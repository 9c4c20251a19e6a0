/*
 * Base for JCR-backed file stores, where each public operation opens its own session through
 * createSession, works through JackrabbitHelper or a query, and logs the session out in a finally
 * block. createSession logs in with the current credentials and creates the store's root node if
 * it is missing. Subclasses must call init before any operation, because the repository and root
 * node name start out null. Stored files are addressed by node identifier (uuid). putFileAsStream
 * saves the content and then reads the new entry back through getFile.
 */
package com.callevex.power.filestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.ItemNotFoundException;
import javax.jcr.LoginException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.ValueFormatException;
import javax.jcr.Workspace;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JackRabbit类型的文件仓库的基类，用来存储逻辑，尤其是需要各种实现之间共享的东西
 *
 */
abstract class BaseJackRabbitFileStore extends AbstractFileStore implements
		FileStore {
	
	protected static Logger logger = LoggerFactory.getLogger(BaseJackRabbitFileStore.class);
	/**
	 * Defaults used by the two-argument init and as the starting values of the user and password
	 * fields.
	 */
	protected static String DEFAULT_USER = "admin";
	protected static String DEFAULT_PASS = "admin";
	
	/**
	 * These stay null until init runs, and createSession dereferences repository on every call.
	 */
	protected Repository repository = null;
	protected String rootNodeName = null;
	protected String user = DEFAULT_USER;
	protected String password = DEFAULT_PASS;
	
	protected void init(Repository repository, String storeName) throws FileStoreException{
		init(repository, storeName, DEFAULT_USER, DEFAULT_PASS);
	}
	/**
	 * A null or blank store name falls back to DEFAULT_STORE_NAME. A non-blank name passes
	 * checkName, which may throw before any field is set, and is stored untrimmed. Credentials are
	 * replaced only when the username is non-blank and the password is non-null, so a username of
	 * " " keeps "admin".
	 */
	protected void init(Repository repository, String storeName, String username, String password) throws FileStoreException{
		if ( storeName != null && ! "".equals(storeName.trim())){
			checkName(storeName);
			rootNodeName = storeName;
		} else {
			rootNodeName = DEFAULT_STORE_NAME;
		}
		this.repository = repository;
		if ( username != null && ! "".equals(username.trim()) 
				&& password != null){
			user = username;
			this.password = password;
		}
	}
	
	/**
	 * Takes effect on the next operation, since every operation logs in afresh. Unlike init, the
	 * values are stored without any blank or null checks.
	 */
	@Override
	public void setLoginAccount(String user, String password) {
		this.user = user;
		this.password = password;
	}	

	/**
	 * Returns an open session that the caller owns and must log out. LoginException and other
	 * RepositoryException are each logged and wrapped as FileStoreException.
	 */
	private Session createSession() throws FileStoreException {
		Session session = null;
		try {
			session = repository.login(new SimpleCredentials(user, password.toCharArray()));
			Node storageNode = JackrabbitHelper.getStoreNode(session, rootNodeName);
			if (storageNode == null) {
				JackrabbitHelper.initStorageNode(session, rootNodeName);
			}
			return session;
		} catch (LoginException e) {
			logger.error("内容仓库登录失败!", e);
			throw new FileStoreException("内容仓库登录失败!", e);
		} catch (RepositoryException e) {
			logger.error("内容仓库创建异常！请检查配置文件中内容仓库路径", e);
			throw new FileStoreException("内容仓库创建异常异常!请检查配置文件中内容仓库路径", e);
		} catch (FileStoreException e) {
			// 已登录但获取或创建存储根节点失败：登出会话
			session.logout();
			throw e;
		}

	}
	
	/**
	 * The opened stream is handed to putFileAsStream, which closes it. A missing file becomes a
	 * FileStoreException before any session is opened.
	 */
	@Override
	public FileInfo putFile(File file, String realName, String relativePath)
			throws FileStoreException {
		logger.info("开始存储文件：{}", file.getAbsolutePath());
		
		InputStream is;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			logger.error("文件不存在：{}", file.getAbsolutePath());
			throw new FileStoreException("文件不存在，无法保存："
					+ file.getAbsolutePath(), e);
		}

		return putFileAsStream(is, realName, relativePath);
	}

	@Override
	public FileInfo putFileAsStream(InputStream inputStream, String realName,
			String relativePath) throws FileStoreException {
		logger.info("开始存储文件流：{}", realName);
		String filename = realName;
		String uuid = null;
		
		// The caller's stream is always closed by this method, whether the login or the save
		// succeeds or throws, so callers must not reuse it.
		Session session = null;
		try {
			session = createSession();
			// The helper writes the content under the store root and the relative path, and
			// returns the new node's identifier.
			uuid = JackrabbitHelper.saveFileContent(session, rootNodeName,
					filename, inputStream, relativePath);
			logger.info("文档上传成功，返回uuid：" + uuid);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("文件输入流关闭错误!", e);
					throw new FileStoreException("文件输入流关闭错误!", e);
				}
			}
			if (session != null)
				session.logout();
		}

		// The save session is already logged out here, so getFile opens a fresh session to build
		// the returned FileInfo from what was stored.
		return getFile(uuid);
	}

	@Override
	public FileInfo getFile(String uuid) throws FileStoreException {
		logger.info("开始获取文件{}", uuid);
		Session session = createSession();
		try {
			// The helper returns the content node. Its jcr:data property supplies the stream and
			// the size, and its parent supplies the file name.
			Node contNode = JackrabbitHelper.getFileNode(session, uuid);

			FileInfo info = new FileInfo();
			info.setKey(uuid);
			info.setInputStream(contNode.getProperty("jcr:data")
					.getBinary().getStream());
			info.setFileSize(contNode.getProperty("jcr:data")
					.getLength());
			// Strips the last underscore suffix from the base name and keeps the extension. For
			// example, "report_1a2b.pdf" gives base "report_1a2b", which is cut to "report" and
			// returns "report.pdf", while "data_x" becomes "data". Names with no underscore, or
			// with one only at index 0 such as "_a.txt", are kept unchanged.
			String fileName = contNode.getParent().getName();
			String baseName = FilenameUtils.getBaseName(fileName);
			if (baseName.lastIndexOf("_") > 0) {
				baseName = baseName.substring(0, baseName.lastIndexOf("_"));
				String ext = FilenameUtils.getExtension(fileName);
				if (ext != null && !"".equals(ext)) {
					fileName = baseName + "." + ext;
				} else {
					fileName = baseName;
				}
			}
			info.setFileName(fileName);

			return info;
		} catch (ItemNotFoundException e) {
			logger.error("找不到文件，uuid={}!", uuid, e);
			return null;
		} catch (RepositoryException e) {
			logger.error("文件存储库异常!", e);
			throw new FileStoreException("文件存储库异常!", e);
		} finally {
			if (session != null)
				session.logout();
			logger.info("结束获取文件{}", uuid);
		}
	}

	@Override
	public InputStream getFileAsStream(String uuid) throws FileStoreException {
		Session session = createSession();
		try {
			// Uses the same lookup as getFile but returns only the content stream, or null when
			// the uuid is unknown.
			Node contNode = JackrabbitHelper.getFileNode(session, uuid);

			return contNode.getProperty("jcr:data").getBinary()
					.getStream();
		} catch (ItemNotFoundException e) {
			logger.error("找不到文件，uuid={}!", uuid, e);
			return null;
		} catch (RepositoryException e) {
			logger.error("文件存储库异常!", e);
			throw new FileStoreException("文件存储库异常!", e);
		} finally {
			if (session != null)
				session.logout();
			logger.info("结束获取文件流{}", uuid);
		}
	}

	@Override
	public long getFileSize(String uuid) throws FileStoreException {
		Session session = createSession();
		long size = -1;
		try {
			// Unlike getFile, this resolves the node directly and walks its children, keeping the
			// last one as the content node.
			Node node = session.getNodeByIdentifier(uuid);
			NodeIterator contentNodes = node.getNodes();
			Node contNode = null;
			while (contentNodes.hasNext()) {
				contNode = contentNodes.nextNode();
			}
			if (contNode != null) {
				size = contNode.getProperty("jcr:data").getLength();
				return size;
			} else {
				// A node with no children has no content. This FileStoreException is not a
				// RepositoryException, so it passes the catches below unchanged.
				throw new FileStoreException("找不到文件, uuid=" + uuid);
			}
		} catch (ValueFormatException e) {
			logger.error("值格式化失败!", e);
			throw new FileStoreException("值格式化失败!", e);
		} catch (PathNotFoundException e) {
			logger.error("文件路径没找到!", e);
			throw new FileStoreException("文件路径没找到!", e);
		} catch (RepositoryException e) {
			logger.error("文件存储库异常!", e);
			throw new FileStoreException("文件存储库异常!", e);
		} finally {
			if (session != null)
				session.logout();
			// Logs -1 when no size was read.
			logger.info("文件{}大小为{}", uuid, size);
		}
	}

	@Override
	public boolean exist(String uuid) throws FileStoreException {
		Session session = createSession();
		try {
			// Any successful lookup returns true. An unknown identifier returns false, and other
			// repository errors are rethrown without the cause attached.
			Node node = session.getNodeByIdentifier(uuid);
			if (node != null) {
				return true;
			}
		} catch (ItemNotFoundException e) {
			logger.info("文件{}不存在", uuid);
			return false;
		} catch (RepositoryException e) {
			throw new FileStoreException("文件仓库连接出错");
		} finally {
			if (session != null)
				session.logout();
		}
		return false;
	}

	@Override
	public boolean deleteFile(String uuid) throws FileStoreException {
		logger.info("开始删除文件{}", uuid);
		Session session = null;
		try {
			session = createSession();
			// The third argument is passed as null, and the helper's result is returned as is.
			boolean result = JackrabbitHelper.deleteNode(session, uuid, null);
			logger.info("删除文件结束，结果={}", result);
			return result;
		} finally {
			if (session != null)
				session.logout();
		}
	}

	@Override
	public List<String> searchFullText(String keyword) throws FileStoreException {
		logger.info("启动全文检索功能...");
		logger.info("检索关键字..." + keyword);
		Session session = createSession();
		try {
			List<Node> list = JackrabbitHelper.fullTextSearchForNode(session,
					rootNodeName, keyword);

			List<String> listIds = new ArrayList<String>();
			// Keeps the helper's result order, mapping each node to its identifier.
			for (Node n : list) {
				listIds.add(n.getIdentifier());
			}
			logger.info("检索结束，返回检索内容...");
			logger.info("检索到的uuid为：" + listIds);
			return listIds;
		} catch (RepositoryException e) {
			throw new FileStoreException("文件存储库异常!", e);
		} finally {
			if (session != null)
				session.logout();
		}
	}

	@Override
	public Map<String, String> searchFullTextWithExcerpt(String keyword)
			throws FileStoreException {
		logger.info("启动全文检索和摘要功能...");
		logger.info("检索关键字..." + keyword);
		Map<String, String> resultMap = new HashMap<String, String>();
		Session session = createSession();
		try {
			// An empty keyword skips the query and returns an empty map.
			if (!"".equals(keyword)) {
				try {
					// 双引号在XPath字符串中需转义为两个双引号，防止查询注入
					String escapedKeyword = keyword == null ? null : keyword.replace("\"", "\"\"");
					// With a store name of "docs" and the keyword ab"c, the query becomes
					// /jcr:root/docs//element(*, nt:file)[(jcr:contains(jcr:content,"ab""c"))].
					// This matches nt:file nodes at any depth below the store root whose content
					// contains the text.
					String xPath = "/jcr:root/" + rootNodeName + "//element(*, nt:file)[(jcr:contains(jcr:content,\""
							+ (escapedKeyword) + "\"))]";

					// 以下是获取 RowIterator，也可以获取NodeIterator
					Workspace ws = session.getWorkspace();
					QueryManager qm = ws.getQueryManager();
					Query query = qm.createQuery(xPath, Query.XPATH);
					RowIterator rows = query.execute().getRows();
					while (rows.hasNext()) {
						Row r = rows.nextRow();
						// Each row's jcr:path resolves back to the nt:file node. The map key is
						// that node's identifier and the value is its excerpt. Because the map is
						// a HashMap, query order is lost and a repeated identifier overwrites the
						// earlier entry.
						Node file = (Node) session.getItem(r.getValue(
								"jcr:path").getString());
						resultMap.put(file.getIdentifier(), r
								.getValue("rep:excerpt(jcr:content)")
								.getString());
					}
					logger.info("检索结束，返回检索内容...");
					logger.info("检索到的uuid为：" + resultMap.keySet());

				} catch (InvalidQueryException e) {
					logger.error("无效的查询语句!", e);
					throw new FileStoreException("无效的查询语句!", e);
				} catch (RepositoryException e) {
					logger.error("文件存储库异常!", e);
					throw new FileStoreException("文件存储库异常!", e);
				}
			}

			return resultMap;
		} finally {
			if (session != null)
				session.logout();
		}
	}

	@Override
	public boolean supportFullTextSearch() {
		// 文件仓库数据支持全文检索
		return true;
	}
}
