/*
 * Static JCR operations used by the file store: creating and finding the store node, saving a file
 * with its content node, full-text search, deletion by node or identifier, and replacing a file's
 * content. Every method works within the caller's session and persists with session.save(); none
 * opens or logs out a session. Repository failures are wrapped in FileStoreException, except in
 * the node-based deleteNode, which lets RepositoryException through for the caller to wrap.
 */
package com.callevex.power.filestore.jackrabbit;

import com.callevex.power.filestore.FileStoreException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.version.VersionException;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.value.BinaryValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JackRabbit库操作系列工具类
 * 
 */
class JackrabbitHelper {
	
    private static final String MSG_REPO_EXCEPTION = "文件存储库异常!";

    private static Logger logger = LoggerFactory.getLogger(JackrabbitHelper.class);
    
    /**
     * Only static methods are offered, so instances are not meant to exist.
     */
    private JackrabbitHelper(){
    	
    }

    /**
     * Creates the store node directly under the repository root as nt:unstructured and saves it at
     * once so other sessions see it. It is mix:referenceable, so the repository gives it its jcr:uuid
     * (a jcr:uuid set by hand breaks every later write over DavEx).
     */
    public static void initStorageNode(Session session,String storeName) throws FileStoreException {
        try {
        	Node root = session.getRootNode();
            Node node = root.addNode(storeName, "nt:unstructured");
            node.setProperty("jcr:lastModified", System.currentTimeMillis());
            node.addMixin(NodeType.MIX_REFERENCEABLE);

            session.save();
        } catch (RepositoryException e) {
        	throw new FileStoreException(MSG_REPO_EXCEPTION, e);
        }
    }

    /**
     * 通过名称获取存储节点
     * @param session
     * @param rootNodename
     * @return 存储节点对象，不存在时返回null
     * @throws FileStoreException
     */
    public static Node getStoreNode(Session session,String rootNodename) throws FileStoreException {
        // Finds the store node with an XPath query on the name. When several nodes match, the last
        // one returned is kept.
        Node storeNode = null;

        // The name is concatenated unescaped, so it must be a valid XPath step for the query to
        // parse.
        String xPath = "/jcr:root/" + rootNodename;
        try {
            QueryManager qm = session.getWorkspace().getQueryManager();
            Query query = qm.createQuery(xPath, Query.XPATH);
            QueryResult result = query.execute();
            NodeIterator it = result.getNodes();
            while (it.hasNext()) {
                storeNode = it.nextNode();
            }

            // null is the normal result on first access, and createSession then creates the node.
            if (storeNode == null) {
                logger.warn("文件存储库异常，找不到根存储位置！如果是首次访问存储库，可以忽略本次警告。");
            }
        } catch (RepositoryException e) {
            throw new FileStoreException(MSG_REPO_EXCEPTION, e);
        }
        return storeNode;
    }
    
    /**
     * 保存文件内容
     * @param session
     * @param rootNodename 根节点
     * @param filename 文件名
     * @param is 文件流
     * @param relativePath 相对路径
     * @return 文件节点的唯一标识
     * @throws FileStoreException 
     */
    public static String saveFileContent(Session session,String rootNodename,String filename, InputStream is,
            String relativePath) throws FileStoreException {
        // 获取存储根节点
    	Node storeNode = getStoreNode(session,rootNodename);
        // The empty default is never returned: every failure below throws before the final return.
        String fileUUID = "";

        // 获取路径
        String path = relativePath == null ? "" : relativePath.trim();

        // 创建Node节点
		try {
			// An empty path returns the store node itself, so the file then lands directly under
			// it.
			Node node = getOrAddNodeRecursively(storeNode, path);
			if (node == null) {
			    throw new FileStoreException("在库中获取或创建路径失败! " + path);
			}

			// Follows the JCR file layout: an nt:file node whose single jcr:content child of type
			// nt:resource carries the data.
			Node fileNode = node.addNode(filename, NodeType.NT_FILE);
			// 得到文件唯一值
			fileUUID = fileNode.getIdentifier();
			// The identifier is read before the save, and the returned value is the one
			// saveFileContent hands back to the caller.
			Node resNode = fileNode.addNode(Property.JCR_CONTENT, NodeType.NT_RESOURCE);
			
			// The MIME type comes from the stored file name, so it follows that name's extension
			// rather than the content bytes.
			String mimeType = MimeUtil.getMimeType(filename);
			// 设置资源格式
			resNode.setProperty(Property.JCR_MIMETYPE, mimeType);
			resNode.setProperty(Property.JCR_ENCODING, "utf-8");
			
			// The whole stream is read into the binary value here; closing it is left to the
			// caller.
			BinaryValue fileBinary = new BinaryValue(is);
			resNode.setProperty(Property.JCR_DATA, fileBinary);

			// A single save persists any new folders, the file node and its content together. The
			// specific catches below must stay ahead of RepositoryException, their common
			// superclass.
			session.save();
		} catch (ItemExistsException e) {
		    throw new FileStoreException("文件已经存在!", e);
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
		    throw new FileStoreException(MSG_REPO_EXCEPTION, e);
		}
		return fileUUID;
    }
    
    /**
     * 递归创建节点
     * @param root
     * @param relPath
     * @throws RepositoryException
     */
    private static Node getOrAddNodeRecursively(Node root,String relPath) throws RepositoryException{
    	// Empty segments are skipped, so "/ab//cd/" gives an nt:folder ab with a folder cd inside
    	// it, and each is created only when missing.
    	String[] names = relPath.split("/");
    	Node parent = root;
    	for(int i = 0 ; i< names.length ; i++){
    		if(names[i]==null || "".equals(names[i])){
    			continue;
    		}
    		parent = JcrUtils.getOrAddNode(parent, names[i], NodeType.NT_FOLDER);
    	}
    	return parent;
    }

    /**
     * 全文检索
     * @param session
     * @param storeName 存储节点名，只检索该节点下的文件
     * @param keyword 
     * @throws FileStoreException 
     */
    public static List<Node> fullTextSearchForNode(Session session,String storeName,String keyword) throws FileStoreException {
        // The result is built eagerly, so the nodes are usable after the query iterator is gone,
        // as long as the session is open.
        List<Node> list = new ArrayList<Node>();
        // Doubling quotes keeps the keyword inside the string literal. For example, say "hi"
        // becomes say ""hi"".
        if (!"".equals(keyword)) {
            try {
                // 查询语句，关键字中的双引号需转义
                String xPath = "/jcr:root/" + storeName + "//element(*, nt:file)[(jcr:contains(jcr:content,\""
                        + String.valueOf(keyword).replace("\"", "\"\"") + "\"))]";
                Workspace ws = session.getWorkspace();
                // 查询管理器
                QueryManager qm = ws.getQueryManager();
                // 获取查询对象
                Query query = qm.createQuery(xPath, Query.XPATH);
                // 执行查询
                QueryResult result = query.execute();

                NodeIterator it = result.getNodes();

                // Hits are nt:file nodes whose jcr:content matched, so their names are the stored
                // file names.
                while (it.hasNext()) {
                    Node node = it.nextNode();
                    list.add(node);
                }
            } catch (InvalidQueryException e) {
                throw new FileStoreException("无效的工作项查询语句!", e);
            } catch (RepositoryException e) {
                throw new FileStoreException(MSG_REPO_EXCEPTION, e);
            }
        }
        return list;
    }            
    
    /**
     * 按照文档唯一标识删除相关节点
     * @param session 
     * @param uuid
     * @return 删除成功返回true，如果待删除的节点不存在，返回false。
     * @throws FileStoreException 
     */
    public static boolean deleteNode(Session session,String uuid) throws FileStoreException {
		try {
			Node node = session.getNodeByIdentifier(uuid);
			return deleteNode(session, node);
		} catch (ItemNotFoundException e) {
			// Both a missing identifier and a null node yield false rather than an exception.
			logger.warn("要删除的文件已经不存在！uuid={}",uuid);
			return false;
		} catch (RepositoryException e) {
			throw new FileStoreException(MSG_REPO_EXCEPTION, e);
		}
    }
    
    /**
     * Unlike the identifier overload, this one throws RepositoryException, and the caller wraps
     * it.
     */
    public static boolean deleteNode(Session session,Node node) throws RepositoryException {
    	if(node==null){
    		logger.warn("传入参数为null！");
    		return false;
    	}
        // 子节点随节点一起删除（先单独删除子节点在远程仓库上会失败）
        node.remove();
        // Saving right away makes the removal permanent before returning true.
        session.save();
        return true;
    }

    /**
     * 替换文件，注意：这里会替换文件，同时会改变为新的fileUUID值
     * 
     * @param session
     * @param pkUUID
     * @param storageNodeName
     * @param is
     * @param fileName
     * @throws FileStoreException
     */
    public static void replaceFile(Session session, String pkUUID, String storageNodeName,
    		InputStream is, String fileName)
            throws FileStoreException {

        // 单引号需转义，避免破坏查询语句
        String xPath = "//" + storageNodeName + "/*[@jcr:uuid= '" + String.valueOf(pkUUID).replace("'", "''") + "']";

        // Matches nodes with the given jcr:uuid directly under any node named storageNodeName; a
        // single quote in the id is doubled, so O'Neil becomes O''Neil.
        Workspace ws = session.getWorkspace();
        // The new node name drops the extension, for example "report.pdf" gives "report", while
        // the type still comes from the full name.
        String mimeType = MimeUtil.getMimeType(fileName);
        // "report.pdf" gives "report"; a name without a dot is used whole.
        int dotIndex = fileName.lastIndexOf('.');
        String newName = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);

        try {
            QueryManager qm = ws.getQueryManager();
            Query query = qm.createQuery(xPath, Query.XPATH);
            QueryResult result = query.execute();

            // Each matching node is renamed, emptied of its children with a save after each
            // removal, and then given a new nt:file child named fileName.
            NodeIterator itSingle = result.getNodes();
            while (itSingle.hasNext()) {
                Node singleNode = itSingle.nextNode();
                // 重命名已经存在的文件
                session.move(singleNode.getPath(), singleNode.getParent().getPath() + "/" + newName);
                // 循环删除原有文件
                NodeIterator it = singleNode.getNodes();
                while (it.hasNext()) {
                    Node contentNode = it.nextNode();
                    contentNode.remove();
                    session.save();
                }
                // 添加文件
                Node fileNode = singleNode.addNode(fileName, NodeType.NT_FILE);
                // The new content node gets the MIME type and data but no jcr:encoding, unlike
                // saveFileContent.
                Node resNode = fileNode.addNode(Property.JCR_CONTENT, NodeType.NT_RESOURCE);

                resNode.setProperty(Property.JCR_MIMETYPE, mimeType);
                BinaryValue fileBinary = new BinaryValue(is);
                resNode.setProperty(Property.JCR_DATA, fileBinary);

                // This save persists the rename and the new file node together.
                session.save();
            }
        } catch (InvalidQueryException e) {
            throw new FileStoreException("无效的工作项查询语句!", e);
        } catch (RepositoryException e) {
            throw new FileStoreException(MSG_REPO_EXCEPTION, e);
        }finally{
        	// The stream is closed here whether the query found any node or failed.
        	if(is!=null){
        		try {
					is.close();
				} catch (IOException e) {
					logger.error("文件流关闭失败!", e);
				}
        	}
        }
    }
    
}
