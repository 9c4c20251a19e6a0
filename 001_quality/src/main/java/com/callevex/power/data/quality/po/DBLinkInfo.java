/*
 * Holds one database link's URL, credentials and clock query, and turns them into the properties a
 * druid pool is built from; the tests register such links by numeric link ID through
 * DBUtils.initDBPool.
 */
package com.callevex.power.data.quality.po;

import java.util.Properties;

/**
 * 数据库连接信息
 */
public class DBLinkInfo {

    private String url;

    private String username;

    private String password;

    /**
     * 查询数据库当前时间的SQL，例如 SELECT CURRENT_TIMESTAMP
     */
    private String timeQuery;

    /**
     * druid 连接池的配置
     */
    public Properties toProp() {
        Properties prop = new Properties();
        // url must be set before calling: Properties rejects a null value with a
        // NullPointerException, while a null username or password is simply left out.
        prop.setProperty("url", url);
        if (username != null) {
            prop.setProperty("username", username);
        }
        if (password != null) {
            prop.setProperty("password", password);
        }
        return prop;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTimeQuery() {
        return timeQuery;
    }

    public void setTimeQuery(String timeQuery) {
        this.timeQuery = timeQuery;
    }

    @Override
    public String toString() {
        return "DBLinkInfo[url=" + url + ", username=" + username + "]";
    }
}
