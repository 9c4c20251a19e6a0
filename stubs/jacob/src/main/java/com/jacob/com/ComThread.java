// Stand-in for the jacob library (Java-COM bridge), used where Windows is not: see stubs/jacob/pom.xml.
package com.jacob.com;

/**
 * Stand-in for jacob's ComThread (stubs/, used where Windows is not). There is no COM library
 * here, so starting and releasing a thread's COM state has nothing to do.
 */
public class ComThread {

    private ComThread() {
    }

    public static synchronized void InitMTA(boolean createMainSTA) {
    }

    public static synchronized void Release() {
    }

    public static synchronized void quitMainSTA() {
    }
}
