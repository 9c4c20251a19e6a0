/*
 * Test fixture for the quality components: writes lines to a file in a test's temp folder and
 * reads them back line by line, both as UTF-8; PEOPLE is the shared sample whose rows the tests
 * trace.
 */
package com.callevex.power.data.quality;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/** Test helper: writes and reads small UTF-8 CSV files. */
public final class Csv {

    public static final String HEAD = "id,name,age,birthday,email";

    /** Header, duplicates on id and on id+name, an empty age, out-of-range ages, bad dates. */
    public static final String[] PEOPLE = {HEAD,
            "3,王五,150,1970-02-30,ww@a.com",
            "1,张三,30,1990-01-05,zs@a.com",
            "2,李四,,1985/03/12,ls@a.com",
            "1,张三,31,1990-01-05,zs2@a.com",
            "4,赵六,25,not-a-date,zl@a.com",
            "2,李四,40,198503,ls2@a.com",
            "5,\"Smith, J\",-3,20000101,js@b.org",
            "1,张三丰,99,1960-07-01 08:30:00,zsf@a.com",
            "6,周九,45,1979-09-09,bad-email"};

    private Csv() {
    }

    public static String write(Path dir, String name, String... lines) throws IOException {
        Path p = dir.resolve(name);
        // Files.write ends every line, the last included, with the platform separator, and
        // readAllLines accepts any common separator, so read returns the list that was written.
        Files.write(p, Arrays.asList(lines), StandardCharsets.UTF_8);
        return p.toString();
    }

    public static List<String> read(String path) throws IOException {
        return Files.readAllLines(Path.of(path), StandardCharsets.UTF_8);
    }
}
