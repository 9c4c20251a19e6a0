/*
 * Stores, reads, deletes and full-text searches files in a JCR repository, all under one store
 * node below the repository root. init must run first: it fixes the store node name, the login
 * account and the key strategy that every other method relies on. Each public operation opens its
 * own session through createSession and logs it out in a finally block, so no session outlives a
 * call. A file is located by its key alone: the key strategy turns the key into a folder path and
 * a stored name prefix. Writes, searches and size or existence checks then re-read file details
 * through getFileInfo.
 */
package com.callevex.power.filestore.jackrabbit;

import com.callevex.power.filestore.AbstractFileStore;
import com.callevex.power.filestore.FileInfo;
import com.callevex.power.filestore.FileStore;
import com.callevex.power.filestore.FileStoreException;
import com.callevex.power.filestore.strategy.IKeyStrategy;
import com.callevex.power.filestore.strategy.UUIDKeyStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.LoginException;
import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Workspace;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于JackRabbit实现的内容仓库服务基类
 * 
 */
abstract class BaseJackRabbitFileStore extends AbstractFileStore implements FileStore {
	/**
	 * Shared by every catch that wraps a plain RepositoryException, so those failures all surface
	 * with the same message.
	 */
	private static final String MSG_REPO_EXCEPTION = "文件存储库异常!";
    
    protected static Logger logger = LoggerFactory.getLogger(BaseJackRabbitFileStore.class);
    
    protected static final String DEFAULT_USER = "admin";
    protected static final String DEFAULT_PASS = "admin";

    /**
     * Stays null until init runs, and createSession dereferences it, so init must come before any
     * other call.
     */
    protected Repository repository = null;
    protected String rootNodeName = null;
    /**
     * Start as the defaults, so a later init with a blank user name or a null password leaves
     * whatever account is already set.
     */
    protected String user = DEFAULT_USER;
    protected String password = DEFAULT_PASS;
    
    /**
     * Maps keys to folder paths and stored names and back; every lookup depends on using the same
     * strategy that stored the file.
     */
    private IKeyStrategy keyStrategy;
    
    /**
     * The three shorter overloads delegate to the five-argument init, filling in the default
     * account, a UUIDKeyStrategy, or both.
     */
    protected void init(Repository repository, String storeName)throws FileStoreException{
        init(repository, storeName, DEFAULT_USER, DEFAULT_PASS,new UUIDKeyStrategy());
    }
    
    protected void init(Repository repository, String storeName, IKeyStrategy keyStrategy)throws FileStoreException{
        init(repository, storeName, DEFAULT_USER, DEFAULT_PASS,keyStrategy);
    }

    protected void init(Repository repository, String storeName, String username, String password)throws FileStoreException{
    	init(repository, storeName, username, password,new UUIDKeyStrategy());
    }
    
    /**
     * @param repository
     * @param storeName 节点名称
     * @param username 用户名
     * @param password 密码
     * @param keyStrategy key设置策略
     * @throws FileStoreException 
     */
    protected void init(Repository repository, String storeName, String username, String password,IKeyStrategy keyStrategy)
            throws FileStoreException {
        // A null or whitespace-only name falls back to "DefaultStore", and only a non-blank name
        // goes through checkName. For example, init(repo, "  ") stores under "DefaultStore".
        if (storeName!=null&&!"".equals(storeName.trim())){
        	checkName(storeName);
        	rootNodeName = storeName;
        }else{
        	rootNodeName = "DefaultStore";
        }
        
        this.repository = repository;
        // The account is replaced only when both values are usable. For example, ("", "x") or
        // ("bob", null) keep the current user and password.
        if (username != null && !"".equals(username.trim()) && password!=null) {
            this.user = username;
            this.password = password;
        }
        
        this.keyStrategy = keyStrategy;
    }

    /**
     * Nothing is checked here, but password must not be null because createSession calls
     * toCharArray on it.
     */
    public void setLoginAccount(String user, String password) {
        this.user = user;
        this.password = password;
    }
    
    protected Session createSession() throws FileStoreException{
        Session session = null;
        // LoginException is a subclass of RepositoryException, so its catch must stay first to
        // keep the separate login message.
        try {
            session = this.repository.login(new SimpleCredentials(user,password.toCharArray()));
            // 获取单个存储的根节点，若不存在则创建
            Node storageNode = JackrabbitHelper.getStoreNode(session, rootNodeName);
            // The store node is created lazily on the first session that finds it missing, so
            // callers never create it themselves.
            if(storageNode == null){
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
	 * Opens the file and hands the stream to putFileAsStream, which closes it; a missing file
	 * fails before any session is opened.
	 */
	public FileInfo putFile(File file,String realName) throws FileStoreException {
		logger.info("开始存储文件：{}",file.getAbsolutePath());
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			logger.error("文件不存在：{}",file.getAbsolutePath());
			throw new FileStoreException("文件不存在，无法保存：" + file.getAbsolutePath(), e);
		}
		return putFileAsStream(is,realName);
	}

	public FileInfo putFileAsStream(InputStream inputStream,String realName) throws FileStoreException {
		logger.info("开始存储文件流：{}",realName);
		
		//上传文件前生成key和真实文件名 
		String key = keyStrategy.generateKey();
        Session session = null;
        try {
			// The folder path and the stored name both derive from the key generated just above,
			// and getFileNode later rebuilds the same path from the key.
			String relativePath = keyStrategy.getRelativePathByKey(key);
			String fileName = keyStrategy.generateStoreFileName(key, realName);

			session = createSession();

        	// The returned identifier is only logged, because files are looked up later by key,
        	// not by repository identifier.
        	String uuid = JackrabbitHelper.saveFileContent(session,rootNodeName, fileName, inputStream, relativePath);
			logger.info("文档上传成功，key：{}，JackRabbit UUID：{}",key,uuid);
		} finally {
			// The caller's stream is owned from here on and is closed together with the session,
			// whether the key, the login and the save worked or not.
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("文件输入流关闭错误!", e);
				}
			}
			if(session!=null){
				session.logout();
			}
		}
		// Runs after the finally block has logged out, so the returned details are read back from
		// the saved content in a fresh session.
		return getFileInfo(key);
	}

	/**
	 * Returns null rather than throwing when no node matches the key. Callers such as exist and
	 * getFileSize rely on that null.
	 */
	public FileInfo getFileInfo(String key) throws FileStoreException {
		logger.info("开始获取文件信息{}",key);
        Session session = createSession();
        try {
			Node fileNode = getFileNode(key,session);
        	if (fileNode == null) {
        		logger.error("找不到文件，key={}!",key);
                return null;
            }
        	// Size and name are read from the jcr:content child, which saveFileContent creates
        	// under every file node it stores.
        	Node contNode =  fileNode.getNodes("jcr:content").nextNode();
        	if (contNode == null) {
        		logger.error("找不到文件，key={}!",key);
                return null;
            }
            //返回文件信息
            FileInfo info = new FileInfo();
            //唯一标识
            info.setKey(key);
            //存储文件大小
            info.setFileSize((contNode.getProperty("jcr:data").getLength()));
            //原始文件名
            String fileName = keyStrategy.extractOriginalFileName(fileNode.getName(), key);
            // The original name is recovered from the stored node name together with the key,
            // reversing generateStoreFileName.
            info.setFileName(fileName);
            return info;
		} catch (RepositoryException e1) {
			logger.error(MSG_REPO_EXCEPTION, e1);
			throw new FileStoreException(MSG_REPO_EXCEPTION, e1);
		}finally{
			if(session!=null){
				session.logout();
			}
			logger.info("结束获取文件信息{}",key);
		}
	}
	
	/**
	 * 根据key获取文件节点
	 * @param key
	 * @param session
	 * @throws FileStoreException
	 */
	private Node getFileNode(String key,Session session) throws FileStoreException{
		// Lookup has two steps: the key strategy gives the folder below the store node, then the
		// key is used as a name prefix inside that folder.
		String relPath = keyStrategy.getRelativePathByKey(key);
		
        Node rootNode = JackrabbitHelper.getStoreNode(session, rootNodeName);
        
        try {
			Node folder = JcrUtils.getNodeIfExists(rootNode, relPath);
			if (folder == null) {
			    return null;
			}
			Node fileNode = null;
			// The pattern matches every child whose name starts with the key; when several match,
			// the one iterated last is returned.
			for (Node node : JcrUtils.getChildNodes(folder,key+"*")) {
			    fileNode = node;
			}
			return fileNode;
		} catch (RepositoryException e) {
			throw new FileStoreException("查找文件时发生异常",e);
		}
	}

	/**
	 * Like getFileInfo, this yields null for an unknown key, and the stream comes from the
	 * jcr:data binary of the content node.
	 */
	public InputStream getFileAsStream(String key) throws FileStoreException {
		logger.info("开始获取文件流{}",key);
        Session session = createSession();
        try {
        	Node fileNode = getFileNode(key,session);
        	
        	if (fileNode == null) {
        		logger.error("找不到文件，key={}!",key);
                return null;
            }
        	Node contNode =  fileNode.getNodes("jcr:content").nextNode();
        	if (contNode == null) {
        		logger.error("找不到文件，key={}!",key);
                return null;
            }
            return contNode.getProperty("jcr:data").getBinary().getStream();
		} catch (RepositoryException e1) {
			logger.error(MSG_REPO_EXCEPTION, e1);
			throw new FileStoreException(MSG_REPO_EXCEPTION, e1);
		}finally{
			if(session!=null){
				session.logout();
			}
			logger.info("结束获取文件流{}",key);
		}
	}

	/**
	 * Unlike getFileInfo, an unknown key is an error here and raises FileStoreException.
	 */
	public long getFileSize(String key) throws FileStoreException {
		FileInfo fileInfo = getFileInfo(key);
		if (fileInfo == null) {
		    logger.error("文件没找到! key = {}",key);
		    throw new FileStoreException("文件没找到! key="+key);
		}
		return fileInfo.getFileSize();
	}

	/**
	 * Existence means getFileInfo found both the file node and its content node; repository errors
	 * still propagate.
	 */
	public boolean exist(String key) throws FileStoreException {
		FileInfo fileInfo = getFileInfo(key);
        if (fileInfo == null) {
        	return false;
        }
        return true;
	}

	public boolean deleteFile(String key) throws FileStoreException {
		logger.info("开始删除文件{}",key);
		boolean result = false;
        Session session = null;
        try {
			session = createSession();
			Node fileNode = getFileNode(key,session);
			// An unknown key returns false without touching the repository, matching the false
			// result from deleteNode.
			if (fileNode == null) {
				logger.info("要删除的文件不存在。key={}",key);
			    return false;
			}
			// deleteNode removes the file node with its content and saves in one step; a
			// RepositoryException from it is wrapped below.
			result = JackrabbitHelper.deleteNode(session, fileNode);
			if(result){
				logger.info("删除文件结束，key={}",key);
			}else{
				logger.info("要删除的文件不存在。key={}",key);
			}
		} catch (RepositoryException e) {
			logger.error(MSG_REPO_EXCEPTION, e);
			throw new FileStoreException(MSG_REPO_EXCEPTION, e);
		}finally{
			if(session!=null){
				session.logout();
			}
		}
		
		return result;
	}
	
	public List<FileInfo> searchFullText(String keyword) throws FileStoreException {

		logger.info("启动全文检索功能...");

		logger.info("检索关键字:\"{}\"", keyword);
        Session session = createSession();
        try {
        	
           // The helper searches nt:file nodes under this store only, and it returns an empty list
           // for an empty keyword.
           List<Node> list = JackrabbitHelper.fullTextSearchForNode(session, rootNodeName, keyword);
           List<FileInfo> fileInfos = new ArrayList<FileInfo>();
           for (Node n : list) {
        	   // Each hit's node name is turned back into a key and resolved through getFileInfo,
        	   // which opens another session per hit.
        	   fileInfos.add(getFileInfo(keyStrategy.extractKey(n.getName())));
           }
           logger.info("关键字:{}，检索到的Key为：{}", keyword, fileInfos);
           return fileInfos;
		} catch (RepositoryException e) {
			throw new FileStoreException(MSG_REPO_EXCEPTION, e);
		}
        finally{
			if(session!=null){
				session.logout();
			}
		}

	}
	
	public Map<FileInfo,String> searchFullTextWithExcerpt(String keyword) throws FileStoreException {

		logger.info("启动全文检索和摘要功能...");
		logger.info("检索关键字...{}", keyword);
		
		Map<FileInfo,String> resultMap = new HashMap<FileInfo,String>();
		Session session = createSession();
		try {
		// An empty keyword skips the query, and the method returns an empty map.
		if (!"".equals(keyword)) {
		    try {
		        // 关键字中的双引号需转义，避免破坏查询语句
		        // 检索文件的jcr:content节点，摘要取自该节点（远程仓库只返回查询所选节点的摘要）
		        String xPath = "/jcr:root/" + rootNodeName + "//element(*, nt:resource)[(jcr:contains(.,\""
		                + String.valueOf(keyword).replace("\"", "\"\"") + "\"))]/rep:excerpt(.)";
		        Workspace ws = session.getWorkspace();
		        QueryManager qm = ws.getQueryManager();
		        Query query = qm.createQuery(xPath, Query.XPATH);
		        QueryResult result = query.execute();
		        RowIterator rows = result.getRows();
		        while (rows.hasNext()) {
		            Row r = rows.nextRow();
		            // Rows carry paths of jcr:content nodes, so each hit is fetched by path and its
		            // parent file node gives the stored name.
		            Node node = ((Node) session.getItem(r.getValue("jcr:path").getString())).getParent();
		            // The parent of the matched content node is the file node, whose stored name
		            // the key strategy turns back into a key.
		            String key = keyStrategy.extractKey(node.getName());
		            // The excerpt is the rep:excerpt() column of the same row. Values are keyed by
		            // FileInfo, so entries collapse only as FileInfo equality allows.
		            resultMap.put(getFileInfo(key), r.getValue("rep:excerpt()").getString());
		        }
		        logger.info("关键字:{}，检索到的Key为：{}", keyword, resultMap.keySet());
		    } catch (InvalidQueryException e) {
		    	logger.error("无效的查询语句!", e);
		        throw new FileStoreException("无效的查询语句!", e);
		    } catch (RepositoryException e) {
		    	logger.error(MSG_REPO_EXCEPTION, e);
		    	throw new FileStoreException(MSG_REPO_EXCEPTION, e);
		    }
		}
		return resultMap;
		}finally{
			if(session!=null){
				session.logout();
			}
		}
	}

	/**
	 * Always true, because both search methods run jcr:contains queries against the repository.
	 */
	public boolean supportFullTextSearch() {
		return true;
	}
	
}
