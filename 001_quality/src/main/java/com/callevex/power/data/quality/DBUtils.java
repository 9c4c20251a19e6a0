/*
 * Keeps one Druid connection pool per database id, and uses those pools to read the database clock
 * and to export query results as UTF-8 CSV files. initDBPool must run first: it stores the link
 * map and builds the pools that getConnection, queryNow and report draw from. updateDBPool
 * rebuilds one pool from the same stored map. report streams the rows into a ".temp" file beside
 * the target, adds a fresh random UUID column to every row, and renames the file into place only
 * after all rows are written.
 */
package com.callevex.power.data.quality;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.callevex.power.data.quality.po.DBLinkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtils {
    private static final String DefaultCharset = "UTF-8";
    private static final String TempFileSuffix = ".temp";
    private DBUtils() {
    }

    private static final Logger logger = LoggerFactory.getLogger(DBUtils.class);

    /**
     * Link settings by database id. This is null until initDBPool runs, so any method that reads
     * it before then throws NullPointerException.
     */
    private static Map<Long, DBLinkInfo> dbLinks;

    /**
     * Pools keyed by the same ids as dbLinks. An id whose pool failed to build has no entry here,
     * so getConnection treats it as unknown.
     */
    private static Map<Long, DruidDataSource> druidDataSources = new HashMap<>();

    public static void initDBPool(Map<Long, DBLinkInfo> dbs){
        dbLinks = dbs;
        for(Long key : dbLinks.keySet()){
            DBLinkInfo db = dbLinks.get(key);
            try {
                // A failure for one link is logged and skipped, so the remaining pools are still
                // created.
                DruidDataSource dds = (DruidDataSource) DruidDataSourceFactory.createDataSource(db.toProp());
                druidDataSources.put(key, dds);
            } catch (Exception e) {
                logger.error("初始化数据库连接池错误,[{}]", db.toString(),e);
            }
        }
    }

    /**
     * Closes the current pool for the id, ignoring any close error, then builds a new pool from
     * the DBLinkInfo held in dbLinks. The caller must update that map entry first. An id missing
     * from dbLinks fails with NullPointerException at toProp.
     */
    public static void updateDBPool(long dbId) throws Exception{
        if(druidDataSources.containsKey(dbId)){
            try{
                druidDataSources.get(dbId).close();
            }catch (Exception e){
                logger.error("更新db,关闭无效的DataSources失败，忽略", e);
            }
        }
        DBLinkInfo db =  dbLinks.get(dbId);
        DruidDataSource dds = (DruidDataSource) DruidDataSourceFactory.createDataSource(db.toProp());
        druidDataSources.put(dbId, dds);
    }

    /**
     * 获取 数据库连接列表
     */
    public static Map<Long, DBLinkInfo> getDBLinks(){
        return dbLinks;
    }
    /**
     * 获取连接
     * @throws SQLException
     */
    public static DruidPooledConnection getConnection(long dbId) throws SQLException {
        // The borrowed connection must be closed by the caller; closing it hands it back to this
        // pool.
        if(druidDataSources.containsKey(dbId)){
            DruidDataSource ds = druidDataSources.get(dbId);
            return ds.getConnection();
        }else{
            DBLinkInfo link = dbLinks.get(dbId);
            // The message shows the link settings when the link is known but has no pool, and
            // otherwise only the bare id.
            throw new SQLException("未能查找到数据库连接信息： " + (link != null ? link.toString() : String.valueOf(dbId)));
        }
    }

    /**
     * 关闭结果集、语句和连接，错误只记录日志
     */
    private static void close(Connection conn, Statement stm, ResultSet rs) {
        // Resources are closed in reverse order of opening. Each close has its own try, so one
        // failure does not skip the later ones. Null arguments let callers pass whatever was
        // opened before an exception.
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                logger.error("关闭ResultSet错误", e);
            }
        }
        if (stm != null) {
            try {
                stm.close();
            } catch (SQLException e) {
                logger.error("关闭Statement错误", e);
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                logger.error("关闭Connection错误", e);
            }
        }
    }

    /**
     * 查询数据库当前时间
     * @throws Exception
     */
    public static long queryNow(long dbId) throws Exception {
        // The time query comes from the link settings. An unknown id gives a null db and a
        // NullPointerException here.
        DBLinkInfo db = dbLinks.get(dbId);
        String sql = db.getTimeQuery();


        Connection conn = getConnection(dbId);
        PreparedStatement pstm = null;
        ResultSet rs = null;
        try {
            pstm = conn.prepareStatement(sql);
            rs = pstm.executeQuery();
            // Only the first column of the first row is read, and it is returned as epoch
            // milliseconds.
            if (rs.next()) {
                Timestamp dbTime = rs.getTimestamp(1);
                return dbTime.getTime();
            }else{
                throw new Exception("查询数据库当前时间错误");
            }
        } finally {
            DBUtils.close(conn, pstm, rs);
        }
    }

    /**
     * ISO8859-1 maps each byte to exactly one char from 0 to 255, so the original bytes come back
     * unchanged by encoding the string with the same charset. The length is cast to int, so the
     * blob must fit in one array.
     */
    public static String blobToString(Blob blob) throws SQLException {
        if(blob == null){
            return null;
        }

        // An empty blob gives "", while a null blob gives null.
        if (blob.length() == 0){
            return "";
        }

        return new String(blob.getBytes(1, (int) blob.length()), Charset.forName("ISO8859-1"));

    }

    public static String clobToString(Clob clob) throws IOException, SQLException {
        if(clob == null){
            return null;
        }

        // The reader is closed quietly even when reading fails, so any read error is the only
        // exception the caller sees.
        Reader reader = clob.getCharacterStream();
        try {
            return IOUtils.toString(reader);
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Null gives null. Keeps the bytes as blobToString does (ISO8859-1). Closes the given stream.
     */
    public static String streamToString(InputStream is) throws IOException {
        if(is == null){
            return null;
        }
        try {
            return IOUtils.toString(is, Charset.forName("ISO8859-1"));
        } finally {
            is.close();
        }
    }

    /**
     * Same export as the four-argument form, but with no bound parameters.
     */
    public static Long report(long dbId, String sql, File targetFile) throws Exception {
        return report(dbId, sql,null, targetFile);
    }

    /*
     * 将sql执行结果保存为csv文件
     */
    public static Long report(long dbId, String sql, Object[] params, File targetFile) throws Exception {
        long count = 0;
        Connection conn = getConnection(dbId);
        PreparedStatement pstm = null;
        ResultSet rs = null;
        try {
            pstm = conn.prepareStatement(sql);
            // Parameters bind in order to the placeholders, starting at index 1. Timestamps use
            // setTimestamp; every other value goes through setObject.
            if(params!=null && params.length>0){
                int parameterIndex= 1;
                for(Object p : params){
                    if(p instanceof Timestamp){
                        pstm.setTimestamp(parameterIndex++,(Timestamp)p);
                    }else{
                        pstm.setObject(parameterIndex++,p);
                    }
                }
            }
            rs = pstm.executeQuery();
            if(rs.next()){
                // The temp path is the absolute target path plus ".temp", so /out/a.csv is written
                // first as /out/a.csv.temp. Missing parent directories are created.
                File tempFile = new File(targetFile.getAbsolutePath().concat(TempFileSuffix));
                if(!tempFile.getParentFile().exists()){
                    tempFile.getParentFile().mkdirs();
                }

                ResultSetMetaData rsmd = rs.getMetaData();
                int columnCount = rsmd.getColumnCount();
                // One extra slot holds the generated id. A query returning ID and xyptguid gets
                // the header ID, XYPTGUID_ORI, XYPTGUID, so the source column keeps its data under
                // a new name.
                String[] header = new String[columnCount+1];
                for(int i=1;i<=columnCount;i++){
                    if("XYPTGUID".equalsIgnoreCase(rsmd.getColumnName(i))){
                        header[i-1]="XYPTGUID_ORI";
                    }else{
                        header[i-1]=rsmd.getColumnName(i);
                    }
                }
                header[columnCount]="XYPTGUID";
                // Try-with-resources closes the printer and its file stream before the rename
                // below.
                try(
                        CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(tempFile), DefaultCharset),CSVFormat.DEFAULT.withHeader(header))
                ){
                    // do-while is needed because the rs.next() call above has already moved to the
                    // first row.
                    do{
                        count++;
                        Object[] row = new Object[columnCount+1];
                        // A new random UUID for every row, so two runs over the same data produce
                        // different ids.
                        String xyptguid = UUID.randomUUID().toString();
                        for(int i=1;i<=columnCount;i++){
                            int type=rsmd.getColumnType(i);
                            // Character types come out as plain strings. Date and time types are
                            // formatted as text, with SQL NULL kept as null, which
                            // CSVFormat.DEFAULT prints as an empty field. Large objects go through
                            // the string helpers, and any other type uses getString.
                            switch(type){
                                case java.sql.Types.CHAR:
                                    row[i-1]=rs.getString(i);
                                    break;
                                case java.sql.Types.VARCHAR:
                                    row[i-1]=rs.getString(i);
                                    break;
                                case java.sql.Types.NVARCHAR:
                                    row[i-1]=rs.getString(i);
                                    break;
                                case java.sql.Types.NCHAR:
                                    row[i-1]=rs.getString(i);
                                    break;
                                case java.sql.Types.LONGVARCHAR:
                                    row[i-1]=rs.getString(i);
                                    break;
                                case java.sql.Types.LONGNVARCHAR:
                                    row[i-1]=rs.getString(i);
                                    break;
                                case java.sql.Types.DATE:
                                    row[i-1]= rs.getTimestamp(i)==null ? null : DateFormatUtils.format(rs.getTimestamp(i),"yyyy-MM-dd HH:mm:ss");
                                    break;
                                case java.sql.Types.TIMESTAMP:
                                    row[i-1]= rs.getTimestamp(i)==null ? null : DateFormatUtils.format(rs.getTimestamp(i),"yyyy-MM-dd HH:mm:ss");
                                    break;
                                case java.sql.Types.TIME:
                                    // TIME values are also read through getTimestamp, and only the
                                    // clock part is kept.
                                    row[i-1]= rs.getTimestamp(i)==null ? null : DateFormatUtils.format(rs.getTimestamp(i),"HH:mm:ss");
                                    break;
                                case java.sql.Types.LONGVARBINARY:
                                    // Binary stream columns are kept byte for byte as ISO8859-1
                                    // text, the same way BLOB columns are.
                                    row[i-1]=streamToString(rs.getBinaryStream(i));
                                    break;
                                case java.sql.Types.CLOB:
                                    row[i-1]=clobToString(rs.getClob(i));
                                    break;
                                case java.sql.Types.BLOB:
                                    row[i-1]=blobToString(rs.getBlob(i));
                                    break;
                                default:
                                    row[i-1]=rs.getString(i);
                            }
                        }
                        row[columnCount] = xyptguid;
                        printer.printRecord(row);
                    }while(rs.next());
                    printer.flush();
                }
                // The old target is deleted first because File.renameTo can fail on some platforms
                // when the destination exists.
                if(targetFile.exists()){
                    logger.error("目标文件名{}已存在，先删除", targetFile.toString());
                    targetFile.delete();
                }
                boolean result = tempFile.renameTo(targetFile);
                // On failure the complete export is left behind in the .temp file.
                if(!result){
                    logger.error("抽取结束，重命名文件失败:{}", targetFile.getAbsolutePath());
                    throw new Exception("抽取结束，重命名文件失败:"+ targetFile.getAbsolutePath());
                }
                logger.info("文件[{}]保存成功,共{}条数据.", targetFile.toString(), count);
            }
        } finally {
            // The connection goes back to its pool whether the export succeeds or throws.
            DBUtils.close(conn, pstm, rs);
        }
        return count;
    }
}
