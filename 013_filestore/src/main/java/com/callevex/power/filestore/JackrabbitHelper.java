/*
 * Stores uploaded files as nt:file nodes in a JCR repository under a named store node, and finds,
 * reads, deletes and replaces them. The store node is created once by initStorageNode and found
 * again by getStoreNode with an XPath query. saveFileContent takes that node, walks or creates
 * nt:folder nodes for the relative path, and adds a timestamped nt:file with an nt:resource
 * content child. The other lookups go by JCR identifier or by the custom jcr:uuid property that
 * initStorageNode writes. Each write ends with session.save(), and most repository errors are
 * wrapped in FileStoreException.
 */
package com.callevex.power.filestore;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.version.VersionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.value.BinaryValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JackrabbitHelper{
	
	/**
	 * Shared by every static method; it is used for the missing-store and missing-file warnings.
	 */
	private static Logger logger = LoggerFactory.getLogger(JackrabbitHelper.class);

	/**
	 * 初始化存储库位置
	 * @param session
	 * @param storeName
	 * @throws FileStoreException
	 */
	public static void initStorageNode(Session session, String storeName)
			throws FileStoreException {
		try{
			Node root = session.getRootNode();
			// The new node sits directly under the repository root, so it can later be found by
			// the query in getStoreNode.
			Node node = root.addNode(storeName, "nt:unstructured");//新增一个存储根节点
			node.setProperty("jcr:lastModified", System.currentTimeMillis());
			// A random UUID with its dashes removed gives a 32-character hex value, stored as a
			// plain property rather than the node's own identifier.
			String pkUUID = UUID.randomUUID().toString().replaceAll("-", "");
			node.setProperty("jcr:uuid", pkUUID);
			// Nothing persists until this save; a failure here or earlier surfaces as
			// FileStoreException.
			session.save();
		}catch(RepositoryException e){
			throw new FileStoreException("文件存储库异常!", e);
		}
	}
	
	/**
	 * 获取存储库位置。
	 * @param session
	 * @param storeName 根存储节点名字
	 * @return	返回存储库节点
	 * @throws FileStoreException
	 */
	public static Node getStoreNode(Session session, String storeName)
			throws FileStoreException{
		Node storeNode = null;
		// The store name is placed into the path without escaping, so it must be a valid XPath
		// step.
		String xPath = new StringBuilder("/jcr:root/").append(storeName).toString();
		try {
			QueryManager qm = session.getWorkspace().getQueryManager();
			Query query = qm.createQuery(xPath, Query.XPATH);
			QueryResult result = query.execute();
			NodeIterator it = result.getNodes();
			// If the query matches several nodes, only the last one is kept.
			while(it.hasNext()){
				storeNode = it.nextNode();
			}
			// A null result is returned rather than thrown, so callers must handle the store not
			// yet existing.
			if(storeNode == null){
				logger.warn("文件存储库异常，找不到根存储位置！如果是首次访问存储库，可以忽略本次警告。");
			}
			return storeNode;
		} catch (RepositoryException e) {
			throw new FileStoreException("文件存储库异常!", e);
		}
	}
	
	/**
	 * 根据uuid 获取node 文件内容
	 * @param session session
	 * @param uuid 传入的uuid 唯一标识
	 * @return 存储的文件
	 * @throws ItemNotFoundException
	 * @throws RepositoryException
	 */
	public static Node getFileNode(Session session, String uuid)
			throws ItemNotFoundException, RepositoryException {
		Node node = session.getNodeByIdentifier(uuid);  
		
        //取最后一个子节点
        NodeIterator contentNodes = node.getNodes(); 
        Node contNode = null;
        while (contentNodes.hasNext()) {  
        	contNode = contentNodes.nextNode();  
        }  
        return contNode;  
	}
	
	/**
	 * 保存文件
	 * @param session session
	 * @param storeName 存储的库名
	 * @param filename 文件名
	 * @param is 文件流
	 * @param relativePath 相对路径
	 * @return 获取产生的uuid
	 * @throws FileStoreException
	 */
	public static String saveFileContent(Session session, String storeName, String filename, InputStream is, String relativePath) 
			throws FileStoreException{
		Node storeNode = JackrabbitHelper.getStoreNode(session, storeName);
		String fileUUID = "";	//文件节点的UUID
		// A null path becomes "", which makes getOrAddNodeRecursively return the store node
		// itself.
		String path = (relativePath == null) ? "" : relativePath.trim();
		try {
		    Node node = getOrAddNodeRecursively(storeNode, path);	//获取或生成相对路径。
		    // This check only catches a null store node combined with an empty path, since the
		    // walk then returns its null root unchanged.
		    if(node == null){
		    	throw new FileStoreException("在库中获取或创建路径失败! "+path);
		    }
		    SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
			String currentTime = dateformat.format(new Date());
			String fileBaseName = FilenameUtils.getBaseName(filename);
			String fileType = FilenameUtils.getExtension(filename);
		    // "report.pdf" becomes "report_" plus the 14-digit timestamp plus ".pdf"; with no
		    // extension, getExtension yields "" and the name ends in a bare dot.
		    String name = new StringBuilder(String.valueOf(fileBaseName)).append("_")
					.append(currentTime).append(".").append(fileType).toString();
			Node fileNode = node.addNode(name, "nt:file");
			//获取此节点的uuid
			fileUUID = fileNode.getIdentifier();
			Node resNode = fileNode.addNode("jcr:content", "nt:resource");
			String mimeType = MimeUtil.getMimeType(filename);
			resNode.setProperty("jcr:mimeType", mimeType);
			resNode.setProperty("jcr:encoding", "utf-8");
			BinaryValue fileBinary = new BinaryValue(is); 
			resNode.setProperty("jcr:data", fileBinary);
			session.save();
		} catch (ItemExistsException e){
			try {
				Thread.sleep(1000);	//延时一秒钟，避免跳秒而产生相同文件名。
			} catch (InterruptedException e1) {
				// The interrupt flag is restored, and the retry still runs.
				Thread.currentThread().interrupt();
			}
			fileUUID = saveFileContent(session, storeName, filename, is, path);
		} catch (PathNotFoundException e) {
			throw new FileStoreException("没找到路径!", e);
		} catch (NoSuchNodeTypeException e) {
			throw new FileStoreException("没有此类节点!", e);
		} catch (LockException e) {
			throw new FileStoreException("文件被锁定!", e);
		} catch (VersionException e) {
			throw new FileStoreException("版本异常!", e);
		} catch (ConstraintViolationException e) {
			throw new FileStoreException("违反约束或冲突!", e);
		} catch (RepositoryException e) {
			throw new FileStoreException("文件存储库异常!", e);
		}
		return fileUUID;
	}
	
	/**
	 * 获取或生成传入的路径。
	 * 如果有路径首尾的"/"则会忽略。
	 * @param root 根节点
	 * @param relPath 相对路径
	 * @return 结尾的节点。
	 * @throws RepositoryException 
	 */
	private static Node getOrAddNodeRecursively(Node root, String relPath) throws RepositoryException {
		// Empty segments from leading, trailing or doubled slashes are skipped, so "/a//b/" yields
		// folders a then b, and "" yields the root unchanged.
		String[] names = relPath.split("/");
		Node parent = root;
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && !"".equals(names[i])) {
				// Existing children are reused, so repeated saves into the same path add no
				// duplicate folders.
				parent = JcrUtils.getOrAddNode(parent, names[i], "nt:folder");
			}
		}
		return parent;
	}
	
	/**
	 * 将引号字符加倍，使值不会跳出XPath字符串字面量。
	 * @param value 原始值，可为null
	 * @param quote 字面量使用的引号
	 * @return 转义后的值
	 */
	private static String escapeXPathLiteral(String value, String quote) {
		// A value of a"b with quote " becomes a""b, keeping it inside a literal delimited by that
		// quote.
		return value == null ? null : value.replace(quote, quote + quote);
	}
	
	/**
	 * 按全文检索获取节点。
	 * @param session session
	 * @param storageNodeName 存储库的根节点名
	 * @param keyword 关键字
	 * @return 节点集合
	 * @throws FileStoreException
	 */
	public static List<Node> fullTextSearchForNode(final Session session, final String storageNodeName,
			final String keyword) throws FileStoreException{
		List<Node> list = new ArrayList<Node>();
		// An empty keyword returns an empty list without querying.
		if(!"".equals(keyword)){
			try {
				//XPATH全文检索，必须//和//后面的element之间
				String xPath = new StringBuilder("/jcr:root/").append(storageNodeName)
						.append("//element(*, nt:file)[(jcr:contains(jcr:content,\"")
						.append(escapeXPathLiteral(keyword, "\"")).append("\"))]").toString();
				Workspace ws = session.getWorkspace();
				QueryManager qm = ws.getQueryManager();
				Query query = qm.createQuery(xPath, Query.XPATH);
				QueryResult result = query.execute();
				NodeIterator it = result.getNodes();
				while(it.hasNext()){
					Node node = it.nextNode();
					list.add(node);
				}
			} catch (InvalidQueryException e) {
				throw new FileStoreException("无效的工作项查询语句!", e);
			} catch (RepositoryException e) {
				throw new FileStoreException("文件存储库异常!", e);
			} 
		}
		return list;
	}
	
	/**
	 * 删除结点，包括其下面的所有子结点。
	 * @param session session
	 * @param uuid UUID
	 * @param storageNodeName 存储库的根节点名
	 * @return boolean
	 * @throws FileStoreException
	 */
	public static boolean deleteNode(Session session, String uuid, String storageNodeName)
			throws FileStoreException{
		try{
			Node node = session.getNodeByIdentifier(uuid);
			NodeIterator it = node.getNodes();
			// Children are removed first, then the node, and all removals are persisted by one
			// save.
			while(it.hasNext()){
				Node fileNode = it.nextNode();
				fileNode.remove();
			}
			node.remove();
			session.save();
			return true;
		} catch (ItemNotFoundException e) {
			//文件已经不存在时返回假，写入警告日志。
			logger.warn("要删除的文件已经不存在！uuid={}", uuid);
			// An unknown identifier gives false instead of an exception.
			return false;
		} catch (RepositoryException e) {
			throw new FileStoreException("文件存储库异常!", e);
		} 
	}
	
	/**
	 * 替换文件
	 * @param session session
	 * @param pkUUID UUID
	 * @param storageNodeName 存储库的根节点名
	 * @param is 文件流
	 * @param fileName 文件名
	 * @throws FileStoreException
	 */
	public static void replaceFile(Session session, final String pkUUID, final String storageNodeName,
			final InputStream is, final String fileName) throws FileStoreException{
		// Unlike the other lookups, this matches direct children of the store node by their
		// jcr:uuid property, not by JCR identifier.
		String xPath = new StringBuilder("//").append(storageNodeName)
				.append("/*[@jcr:uuid= '").append(escapeXPathLiteral(pkUUID, "'")).append("']").toString();
		Workspace ws = session.getWorkspace();
		String mimeType = MimeUtil.getMimeType(fileName);
		int dotIndex = fileName.lastIndexOf(".");
		// Only the last extension is dropped: "report.v2.pdf" gives "report.v2", and a name
		// without a dot is kept whole.
		String newName = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
		try {
			QueryManager qm = ws.getQueryManager();	
			Query query = qm.createQuery(xPath, Query.XPATH);
			QueryResult result = query.execute();
			
			NodeIterator itSingle = result.getNodes();
			while(itSingle.hasNext()){
				Node singleNode = itSingle.nextNode();
				//根据新的名字更改节点的名字
				session.move(singleNode.getPath(), singleNode.getParent().getPath()+"/"+newName);
				//获得这个节点的所有子节点
				NodeIterator it = singleNode.getNodes();
				while(it.hasNext()){	
					Node contentNode = it.nextNode();
					contentNode.remove();
					// Each removed child is saved at once, which also persists the pending move.
					session.save();
				}
				// The new nt:file keeps the full file name, with extension, beneath the renamed
				// node.
				Node fileNode = singleNode.addNode(fileName, "nt:file");
				Node resNode = fileNode.addNode("jcr:content", "nt:resource");
				resNode.setProperty("jcr:mimeType", mimeType);
				BinaryValue fileBinary = new BinaryValue(is);
				resNode.setProperty("jcr:data", fileBinary);
				session.save();
			}
		} catch (InvalidQueryException e) {
			throw new FileStoreException("无效的工作项查询语句!", e);
		} catch (RepositoryException e) {
			throw new FileStoreException("文件存储库异常!", e);
		} finally{
			// The stream is closed here even on failure, so callers must not reuse it; a close
			// error replaces any earlier exception.
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					throw new FileStoreException("文件流关闭失败!", e);
				}
			}
		}
	}
}
