/*
 * Exercises the file components one at a time, without a task executor: sorting, sorting with
 * deduplication, merging deduplication of sorted files, row checks and missing-input errors. Each
 * test writes its CSV into a JUnit temp folder with Csv and reads results from the paths the
 * components report. Rejected rows are read from the result path plus .cut, or from the per-check
 * cut files of a row check.
 */
package com.callevex.power.data.quality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callevex.power.data.quality.component.ExecuteResult;
import com.callevex.power.data.quality.component.impl.DateRangeCheck;
import com.callevex.power.data.quality.component.impl.DistinctComponent;
import com.callevex.power.data.quality.component.impl.NumberRangeCheck;
import com.callevex.power.data.quality.component.impl.RegexCheckComponent;
import com.callevex.power.data.quality.component.impl.RowCheckComponent;
import com.callevex.power.data.quality.component.impl.SortComponent;
import com.callevex.power.data.quality.component.impl.SortDistinctComponent;
import com.callevex.power.data.quality.exception.RowCheckException;
import com.callevex.power.data.quality.exception.SortException;
import com.callevex.power.data.quality.po.RowCheckResult;
import com.callevex.power.data.quality.po.SortResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentsTest {

    @TempDir
    Path dir;

    /**
     * Skips the header and cuts each row at its first comma, giving the id column; every row
     * passed in must contain a comma.
     */
    private static List<String> ids(List<String> lines) {
        return lines.stream().skip(1).map(l -> l.substring(0, l.indexOf(','))).collect(Collectors.toList());
    }

    @Test
    void sortOrdersByKeyInOnePartAndAcrossMergedParts() throws Exception {
        String in = Csv.write(dir, "p.csv", Csv.PEOPLE);
        // Runs with a buffer of 100 and then of 2 and expects identical output, so the ordering
        // must not depend on the buffer size.
        for (int buff : new int[]{100, 2}) {
            // This constructor takes the instance and step IDs first; the four-argument form used
            // later starts with the input path instead.
            ExecuteResult r = new SortComponent("sortInst", "sortStep", in, "UTF-8", "id", buff).execute();
            List<String> out = Csv.read(r.getFilePath());
            assertEquals(Csv.HEAD, out.get(0));
            assertEquals(List.of("1", "1", "1", "2", "2", "3", "4", "5", "6"), ids(out));
            assertEquals(9, r.getCount());
            // The quoted name with an embedded comma must come through unchanged, quotes included.
            assertTrue(out.contains("5,\"Smith, J\",-3,20000101,js@b.org"));
        }
    }

    @Test
    void fileSortUtilsCreatesTheFolderOfANewInstance() throws Exception {
        File in = new File(Csv.write(dir, "p.csv", Csv.PEOPLE));
        // A nanoTime-based instance ID has never been used, so no folder for that instance exists
        // yet when the static sort runs.
        SortResult s = FileSortUtils.sort(in, "id", StandardCharsets.UTF_8, 100, "new" + System.nanoTime(), "sortStep");
        assertEquals(List.of("1", "1", "1", "2", "2", "3", "4", "5", "6"), ids(Csv.read(s.getFilePath())));
        SortResult d = FileSortUtils.sortAndDistinct(in, "id", StandardCharsets.UTF_8, 100, "new" + System.nanoTime(), "sdStep");
        assertEquals(List.of("1", "2", "3", "4", "5", "6"), ids(Csv.read(d.getFilePath())));
    }

    @Test
    void sortDistinctOnCompositeKeyCutsDuplicates() throws Exception {
        String in = Csv.write(dir, "p.csv", Csv.PEOPLE);
        for (int buff : new int[]{20000, 2}) {
            SortResult r = new SortDistinctComponent("sdInst", "sdStep", in, null, "id,name", buff).execute();
            List<String> out = Csv.read(r.getFilePath());
            // Cut rows go to a sibling file named after the result path with .cut appended, under
            // the same header.
            List<String> cut = Csv.read(r.getFilePath() + ".cut");
            assertEquals(Csv.HEAD + ",GC_GROUP_KEY", out.get(0));
            assertEquals("GC_GROUP_KEY", r.getKeyColumn());
            // 张三 and 张三丰 share id 1 but not the composite key
            assertEquals(7, r.getCount());
            assertEquals(2, r.getCutCount());
            // Two id and name pairs occur twice, under ids 1 and 2, so 2 of the 9 rows are cut and
            // 7 kept; the header makes 8 lines.
            assertEquals(8, out.size());
            assertEquals(out.get(0), cut.get(0));
            assertEquals(List.of("1", "2"), ids(cut).stream().sorted().collect(Collectors.toList()));
            // Field index 5 is GC_GROUP_KEY, after the five input columns; the expected value is
            // the MD5 of the id and name values, each preceded by a comma and an underscore.
            assertEquals(HashUtils.md5(",_1,_张三"), cut.stream().filter(l -> l.startsWith("1,")).findFirst().get().split(",")[5]);
        }
    }

    @Test
    void distinctOnOneInputCompletesItsStep() throws Exception {
        String in = Csv.write(dir, "s.csv", Csv.HEAD, "1,a,1,,", "1,b,2,,", "2,c,3,,");
        // Unlike the sort components, DistinctComponent takes no path in its constructor; its
        // inputs arrive through addFile before execute.
        DistinctComponent d = new DistinctComponent("dInst", "dStep", "id", "UTF-8");
        d.addFile(in);
        SortResult r = d.execute();
        assertEquals("dStep", r.getStepId());
        assertNotNull(r.getEnd());
        // The input is already in id order; the first row of each id is kept and later ones go to
        // the .cut file.
        assertEquals(List.of(Csv.HEAD, "1,a,1,,", "2,c,3,,"), Csv.read(r.getFilePath()));
        assertEquals(List.of(Csv.HEAD, "1,b,2,,"), Csv.read(r.getFilePath() + ".cut"));
        assertEquals(2, r.getCount());
        assertEquals(1, r.getCutCount());
    }

    @Test
    void distinctMergesTwoSortedInputs() throws Exception {
        DistinctComponent d = new DistinctComponent("dInst", "dStep2", "id", null);
        d.addFile(Csv.write(dir, "a.csv", Csv.HEAD, "1,a,,,", "3,c,,,"));
        d.addFile(Csv.write(dir, "b.csv", Csv.HEAD, "1,x,,,", "2,y,,,"));
        SortResult r = d.execute();
        // The two inputs are merged and only one header survives: ids skips a single line and
        // exactly three ids remain.
        assertEquals(List.of("1", "2", "3"), ids(Csv.read(r.getFilePath())));
        List<String> cut = Csv.read(r.getFilePath() + ".cut");
        assertEquals(Csv.HEAD, cut.get(0));
        assertEquals(List.of("1"), ids(cut));
        assertEquals(1, r.getCutCount());
        assertEquals(3, r.getCount());
        assertNotNull(r.getEnd());
    }

    @Test
    void compositeKeyOnACompositeSortOutputReplacesItsGroupKey() throws Exception {
        // Sorting on id,name already appends GC_GROUP_KEY, so both the distinct and the
        // sort-distinct run below receive input that has that column.
        ExecuteResult s = new SortComponent(Csv.write(dir, "p.csv", Csv.PEOPLE), "id,name", "gkInst", "sortStep").execute();
        DistinctComponent d = new DistinctComponent("gkInst", "dStep", "id,name", null);
        d.addFile(s.getFilePath());
        for (SortResult r : List.of(d.execute(), new SortDistinctComponent(s.getFilePath(), null, "id,name", "gkInst", "sdStep").execute())) {
            List<String> out = Csv.read(r.getFilePath());
            // A header ending in a single GC_GROUP_KEY shows the existing column is replaced, not
            // added a second time.
            assertEquals(Csv.HEAD + ",GC_GROUP_KEY", out.get(0));
            assertEquals(8, out.size());
            assertTrue(out.contains("1,张三,30,1990-01-05,zs@a.com," + HashUtils.md5(",_1,_张三")));
        }
    }

    @Test
    void rowCheckWritesEachRejectedRowToTheFirstFailingCheck() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // Checks are applied in the order added, and a rejected row goes only to the cut file of
        // the first check it fails.
        RowCheckComponent rc = new RowCheckComponent("rcInst", Csv.write(dir, "p.csv", Csv.PEOPLE), "UTF-8");
        NumberRangeCheck age = new NumberRangeCheck("ageCheck", "age", 0d, 120d, true, true);
        DateRangeCheck birth = new DateRangeCheck("birthCheck", "birthday", f.parse("1900-01-01"), f.parse("1990-01-05"), true, false);
        RegexCheckComponent email = new RegexCheckComponent("mailCheck", "email", "[\\w.]+@\\w+\\.\\w+");
        rc.addRowComponent(age);
        rc.addRowComponent(birth);
        rc.addRowComponent(email);
        RowCheckResult r = rc.execute();

        assertEquals("ageCheck,birthCheck,mailCheck", r.getStepId());
        assertEquals(9, r.getCount());
        // Age rejects ids 3, 2 and 5 of 9; birthday rejects ids 1, 1 and 4 of the remaining 6;
        // email rejects id 6 of the last 3; so 7 are cut and 2 kept.
        assertEquals(7, r.getCutCount());
        // the empty age is not a number and fails; 198503 is a valid yyyyMM date
        assertEquals(List.of("2", "1"), ids(Csv.read(r.getFilePath())));
        // Id 3 also has an impossible birthday but lands here, because age is checked first.
        assertEquals(List.of("3", "2", "5"), ids(Csv.read(r.getStepCutFilePath().get("ageCheck"))));
        // 1990-01-05 equals the exclusive max; not-a-date fails
        assertEquals(List.of("1", "1", "4"), ids(Csv.read(r.getStepCutFilePath().get("birthCheck"))));
        assertEquals(List.of("6"), ids(Csv.read(r.getStepCutFilePath().get("mailCheck"))));
        // Each check counts only the rows it examined, so the counts shrink 9, 6, 3 along the
        // chain.
        assertEquals(9, age.getCount());
        assertEquals(6, birth.getCount());
        assertEquals(3, email.getCount());
        assertTrue(r.toString().contains("\"mailCheck\""));
    }

    @Test
    void rangeBoundsFollowTheInclusiveFlags() throws Exception {
        String in = Csv.write(dir, "b.csv", Csv.HEAD, "1,a,0,2021-01-01,", "2,b,10,2021-01-01,",
                "3,c,5,2019-02-29,", "4,d,5,2020-01-01,", "5,e,5,2020-01-02,");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        RowCheckComponent rc = new RowCheckComponent("rcInst", in, null);
        // With both flags false the bounds are excluded: age 0 (id 1) and age 10 (id 2) fail,
        // while age 5 passes.
        rc.addRowComponent(new NumberRangeCheck("numOpen", "age", 0d, 10d, false, false));
        // A null max leaves the date range open above, so only the exclusive min applies.
        rc.addRowComponent(new DateRangeCheck("dateOpen", "birthday", f.parse("2020-01-01"), null, false, false));
        RowCheckResult r = rc.execute();
        assertEquals(List.of("1", "2"), ids(Csv.read(r.getStepCutFilePath().get("numOpen"))));
        // an impossible date fails, and so does the exclusive min itself
        assertEquals(List.of("3", "4"), ids(Csv.read(r.getStepCutFilePath().get("dateOpen"))));
        assertEquals(List.of("5"), ids(Csv.read(r.getFilePath())));
    }

    @Test
    void missingInputFilesAreReported() {
        String none = dir.resolve("none.csv").toString();
        // The failure surfaces from execute: the sort components report it as SortException and
        // the row check as RowCheckException.
        assertThrows(SortException.class, () -> new SortComponent(none, "id", "errInst", "sortStep").execute());
        assertThrows(SortException.class, () -> new SortDistinctComponent(none, null, "id,name", "errInst", "sdStep").execute());
        DistinctComponent d = new DistinctComponent("errInst", "dStep", "id,name", null);
        d.addFile(none);
        assertThrows(SortException.class, d::execute);
        RowCheckComponent rc = new RowCheckComponent("errInst", none, null);
        rc.addRowComponent(new RegexCheckComponent("reCheck", "id", "\\d+"));
        assertThrows(RowCheckException.class, rc::execute);
    }
}
