/*
 * Tests DBUtils against one H2 in-memory database registered once as link 1: the pool, the clock
 * query, CSV reports from queries, stream decoding and DBQueryComponent. DB_CLOSE_DELAY=-1 keeps
 * the database alive between connections, so the table created in initPool stays for every test,
 * and the tests only read it.
 */
package com.callevex.power.data.quality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callevex.power.data.quality.component.ExecuteResult;
import com.callevex.power.data.quality.component.impl.DBQueryComponent;
import com.callevex.power.data.quality.po.DBLinkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBUtilsTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void initPool() throws Exception {
        DBLinkInfo db = new DBLinkInfo();
        db.setUrl("jdbc:h2:mem:quality;DB_CLOSE_DELAY=-1");
        db.setUsername("sa");
        db.setTimeQuery("SELECT CURRENT_TIMESTAMP");
        Map<Long, DBLinkInfo> links = new HashMap<>();
        links.put(1L, db);
        DBUtils.initDBPool(links);
        try (Connection c = DBUtils.getConnection(1); Statement st = c.createStatement()) {
            // The table has its own xyptguid column and a CLOB holding a line break, which the
            // report tests below rely on.
            st.execute("CREATE TABLE person (id INT, name VARCHAR(20), age INT, birthday DATE, xyptguid VARCHAR(10), note CLOB)");
            st.execute("INSERT INTO person VALUES (1, '张三', 30, DATE '1990-01-05', 'g1', '多行' || CHAR(10) || '备注'),"
                    + " (2, '李四', NULL, NULL, NULL, NULL), (3, '王五', 150, DATE '1970-02-01', 'g3', 'x')");
        }
    }

    @Test
    void queryNowReadsTheDatabaseClock() throws Exception {
        long before = System.currentTimeMillis();
        long now = DBUtils.queryNow(1);
        assertTrue(Math.abs(now - before) < 60_000);
    }

    @Test
    void reportWritesHeaderRowsAndARowGuid() throws Exception {
        File target = dir.resolve("r.csv").toFile();
        // The bound 20 matches ids 1 and 3; id 2's NULL age fails the comparison, so 2 rows are
        // written.
        assertEquals(2L, DBUtils.report(1, "SELECT * FROM person WHERE age > ? ORDER BY id", new Object[]{20}, target));
        List<String> lines = Csv.read(target.getPath());
        // The source xyptguid is renamed with an _ORI suffix and a generated XYPTGUID column is
        // appended; DATE values print with a 00:00:00 time.
        assertEquals("ID,NAME,AGE,BIRTHDAY,XYPTGUID_ORI,NOTE,XYPTGUID", lines.get(0));
        assertTrue(lines.get(1).startsWith("1,张三,30,1990-01-05 00:00:00,g1,\"多行"));
        // Index 3, not 2: the quoted note of row 1 contains a line break, so row 1 fills two
        // physical lines; the last field must be a 36-character UUID-shaped value.
        assertTrue(lines.get(3).matches("3,王五,150,1970-02-01 00:00:00,g3,x,[0-9a-f-]{36}"));
        assertFalse(new File(target.getPath() + ".temp").exists());
    }

    @Test
    void nullDatesTimesAndTimestampsGiveEmptyCells() throws Exception {
        File target = dir.resolve("n.csv").toFile();
        // For id 2 the null date, timestamp and time each give an empty cell before the appended
        // XYPTGUID.
        assertEquals(3L, DBUtils.report(1, "SELECT id, birthday, CAST(birthday AS TIMESTAMP) ts, CAST(NULL AS TIME) t FROM person ORDER BY id", target));
        assertTrue(Csv.read(target.getPath()).get(2).startsWith("2,,,,"));
    }

    @Test
    void binaryStreamKeepsItsBytes() throws Exception {
        // The CR LF pair comes back unchanged, and a null stream yields null.
        assertEquals("ab\r\ncd", DBUtils.streamToString(new ByteArrayInputStream("ab\r\ncd".getBytes())));
        assertNull(DBUtils.streamToString(null));
    }

    @Test
    void emptyResultWritesNoFile() throws Exception {
        File target = dir.resolve("e.csv").toFile();
        assertEquals(0L, DBUtils.report(1, "SELECT * FROM person WHERE id < 0", target));
        assertFalse(target.exists());
    }

    @Test
    void dbQueryComponentSavesTheQueryAsCsv() throws Exception {
        DBQueryComponent q = new DBQueryComponent();
        q.setInstanceId("dbInst");
        q.setStepId("query");
        q.setDbId(1);
        q.setSql("SELECT id, name, age FROM person ORDER BY id");
        ExecuteResult r = q.execute();
        assertEquals(3, r.getCount());
        List<String> lines = Csv.read(r.getFilePath());
        // The component also appends XYPTGUID, and id 2's null age becomes an empty cell.
        assertEquals("ID,NAME,AGE,XYPTGUID", lines.get(0));
        assertTrue(lines.get(2).startsWith("2,李四,,"));
    }

    @Test
    void unknownLinkIsRefused() {
        // Link 9 was never registered.
        assertThrows(SQLException.class, () -> DBUtils.report(9, "SELECT 1", dir.resolve("x.csv").toFile()));
    }
}
