package com.callevex.power.filestore.jackrabbit;

import com.callevex.power.filestore.FileStore;
import com.callevex.power.filestore.FileStoreException;
import com.callevex.power.filestore.strategy.IKeyStrategy;
import com.callevex.power.filestore.strategy.UUIDKeyStrategy;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.commons.JcrUtils;

/**
 * 远程访问
 *
 */
public class RemoteJackRabbitFileStore extends BaseJackRabbitFileStore implements FileStore {
    /**
     * A remote store reports that mixin registration is not available.
     */
    protected boolean canRegisterMixin() {
        return false;
    }

    /**
     * @param url {@link org.apache.jackrabbit.commons.JcrUtils#getRepository(String)}
     */
    public RemoteJackRabbitFileStore(String url) throws FileStoreException {
        // The store name defaults to "DefaultStore".
        this(url, "DefaultStore");
    }

    /**
     * @param url       {@link org.apache.jackrabbit.commons.JcrUtils#getRepository(String)}
     * @param storeName 路径
     */
    public RemoteJackRabbitFileStore(String url, String storeName) throws FileStoreException {
        // Credentials default to admin/admin.
        this(url, storeName, "admin", "admin");
    }

    /**
     * @param url      {@link org.apache.jackrabbit.commons.JcrUtils#getRepository(String)}
     * @param userName 用户名
     * @param password 密码
     */
    public RemoteJackRabbitFileStore(String url, String userName, String password) throws FileStoreException {
        this(url, "DefaultStore", userName, password);
    }

    /**
     * @param url          {@link org.apache.jackrabbit.commons.JcrUtils#getRepository(String)}
     * @param userName     用户名
     * @param password     密码
     * @param keyStrategy key规则策略
     */
    public RemoteJackRabbitFileStore(String url, String userName, String password, IKeyStrategy keyStrategy) throws FileStoreException {
        this(url, "DefaultStore", userName, password, keyStrategy);
    }

    /**
     * @param url       {@link org.apache.jackrabbit.commons.JcrUtils#getRepository(String)}
     * @param storeName 路径
     * @param userName  用户名
     * @param password  密码
     */
    public RemoteJackRabbitFileStore(String url, String storeName, String userName, String password) throws FileStoreException {
        // Keys default to a UUIDKeyStrategy.
        this(url, storeName, userName, password, new UUIDKeyStrategy());
    }

    /**
     * @param url          {@link org.apache.jackrabbit.commons.JcrUtils#getRepository(String)}
     * @param storeName    路径
     * @param userName     用户名
     * @param password     密码
     * @param keyStrategy key规则策略
     */
    public RemoteJackRabbitFileStore(String url, String storeName, String userName, String password, IKeyStrategy keyStrategy) throws FileStoreException {
        Repository repository;
        try {
            repository = JcrUtils.getRepository(url);
        } catch (RepositoryException e) {
            // A failed lookup is logged with the URL and rethrown as FileStoreException with the
            // cause kept, so the constructor never returns a store without a repository.
            logger.error("无法连接仓库地址：{}", url, e);
            throw new FileStoreException("连接JackRabbit远程地址失败！", e);
        }
        // This is reached only after the URL has resolved to a repository. The session and store
        // setup run against that repository.
        init(repository, storeName, userName, password, keyStrategy);
    }

    /**
     * Shutdown releases nothing; the remote repository is left as it is.
     */
    @Override
    public void shutdown() {

    }
}
