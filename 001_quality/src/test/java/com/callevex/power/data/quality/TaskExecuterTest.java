/*
 * Runs small task graphs through TaskExecuter: steps are keyed by ID in insertion order, edges are
 * ActionInfo pairs, and components built with a null input path take their input from the results
 * of the steps before them. The assertions follow start() directly, so these tests expect it to
 * return only after every reachable step has run, and they read each step's outcome from its
 * result.
 */
package com.callevex.power.data.quality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callevex.power.data.quality.component.IExecuter;
import com.callevex.power.data.quality.component.impl.DistinctComponent;
import com.callevex.power.data.quality.component.impl.FileComponent;
import com.callevex.power.data.quality.component.impl.NumberRangeCheck;
import com.callevex.power.data.quality.component.impl.RowCheckComponent;
import com.callevex.power.data.quality.component.impl.SortComponent;
import com.callevex.power.data.quality.component.impl.SortDistinctComponent;
import com.callevex.power.data.quality.po.RowCheckResult;
import com.callevex.power.data.quality.task.ActionEnum;
import com.callevex.power.data.quality.task.ActionInfo;
import com.callevex.power.data.quality.task.StepInfo;
import com.callevex.power.data.quality.task.TaskExecuter;
import com.callevex.power.data.quality.task.TaskInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskExecuterTest {

    @TempDir
    Path dir;

    private final Map<String, StepInfo> steps = new LinkedHashMap<>();
    private final List<ActionInfo> actions = new ArrayList<>();

    private void step(String id, IExecuter c) {
        steps.put(id, new StepInfo(id, c));
    }

    private TaskExecuter run(String instanceId, String... links) {
        for (int i = 0; i < links.length; i += 2) {
            // links are read as from, to pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException on the last from.
            actions.add(new ActionInfo(links[i], links[i + 1], ActionEnum.TRUE));
        }
        TaskInfo task = new TaskInfo();
        task.setSteps(steps);
        task.setActions(actions);
        TaskExecuter te = new TaskExecuter();
        te.setTask(task);
        te.setInstanceId(instanceId);
        te.start();
        return te;
    }

    @Test
    void fileSortDistinctRowCheckRunsToTheLastStep() throws Exception {
        RowCheckComponent check = new RowCheckComponent("taskInst", null, "UTF-8");
        check.addRowComponent(new NumberRangeCheck("ageCheck", "age", 0d, 120d, true, true));
        step("file", new FileComponent(Csv.write(dir, "p.csv", Csv.PEOPLE)));
        step("dedup", new SortDistinctComponent(null, "UTF-8", "id,name", "taskInst", "dedup"));
        step("check", check);
        TaskExecuter te = run("taskInst", "file", "dedup", "dedup", "check");

        assertTrue(te.stepComplete("check"));
        RowCheckResult r = (RowCheckResult) te.getStepInfo("check").getResult();
        // Run alone, a row check names its result after its check IDs; under the executor the step
        // ID and instance ID are those of the task.
        assertEquals("check", r.getStepId());
        assertEquals("taskInst", r.getInstanceId());
        assertEquals(7, r.getCount());
        // Dedup passes 7 rows; age then rejects ids 3 and 5 and the id-2 row, which must be the
        // one without an age, leaving 4 rows plus the header.
        assertEquals(3, r.getCutCount());
        // the check read the deduplicated file of the step before it
        List<String> out = Csv.read(r.getFilePath());
        assertEquals(Csv.HEAD + ",GC_GROUP_KEY", out.get(0));
        assertEquals(5, out.size());
    }

    @Test
    void joinWaitsForAllPredecessorsAndTakesTheirFiles() throws Exception {
        // Each file is out of id order, so the sort steps must run before the join.
        step("fileA", new FileComponent(Csv.write(dir, "a.csv", Csv.HEAD, "2,b,,,", "1,a,,,")));
        step("fileB", new FileComponent(Csv.write(dir, "b.csv", Csv.HEAD, "3,c,,,", "1,x,,,")));
        step("sortA", new SortComponent(null, "id", "joinInst", "sortA"));
        step("sortB", new SortComponent(null, "id", "joinInst", "sortB"));
        step("join", new DistinctComponent("joinInst", "join", "id", null));
        // join has two predecessors and may start only after both sorts finish; merging both
        // sorted files gives ids 1, 2 and 3 and cuts one id-1 row.
        TaskExecuter te = run("joinInst", "fileA", "sortA", "fileB", "sortB", "sortA", "join", "sortB", "join");

        assertTrue(te.stepComplete("join"));
        List<String> out = Csv.read(te.getStepInfo("join").getResult().getFilePath());
        // Taking the first character works because every id here is a single digit.
        assertEquals(List.of("1", "2", "3"), out.stream().skip(1).map(l -> l.substring(0, 1)).collect(Collectors.toList()));
        assertEquals(1, te.getStepInfo("join").getResult().getCutCount());
    }

    @Test
    void aStepReachedByTwoPathsRunsOnce() throws Exception {
        RowCheckComponent check = new RowCheckComponent("twoInst", null, "UTF-8");
        check.addRowComponent(new NumberRangeCheck("ageCheck", "age", 0d, 120d, true, true));
        step("file", new FileComponent(Csv.write(dir, "p.csv", Csv.PEOPLE)));
        step("sort", new SortComponent(null, "id", "twoInst", "sort"));
        step("check", check);
        step("join", new DistinctComponent("twoInst", "join", "id", null));
        // The check keeps input order, so both files reaching join, from sort and from check, are
        // sorted by id.
        TaskExecuter te = run("twoInst", "file", "sort", "sort", "check", "check", "join", "sort", "join");

        // sort's 9 rows and check's 6 give 6 ids, 9 rows cut
        assertEquals(9, te.getStepInfo("join").getResult().getCutCount());
    }

    @Test
    void aFailingStepStopsItsSuccessors() throws Exception {
        step("file", new FileComponent(dir.resolve("missing.csv").toString()));
        step("sort", new SortComponent(null, "id", "failInst", "sort"));
        step("dedup", new SortDistinctComponent(null, null, "id", "failInst", "dedup"));
        // FileComponent completes even though its file is missing; sort then fails on that path
        // and dedup never runs, so dedup has no result.
        TaskExecuter te = run("failInst", "file", "sort", "sort", "dedup");

        assertTrue(te.stepComplete("file"));
        assertFalse(te.stepComplete("sort"));
        assertNull(te.getStepInfo("dedup").getResult());
    }
}
