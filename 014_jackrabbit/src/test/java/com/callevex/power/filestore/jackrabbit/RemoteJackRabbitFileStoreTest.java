/*
 * Runs the shared store tests against a real Jackrabbit server, started as a separate Java process
 * on a free loopback port, with its repository and log under tmp/server. startServer launches the
 * process and polls the server URL once a second until it answers 200, and only then builds the
 * store; stopServer ends the process after all tests. The extra tests check two things: that
 * full-text search through one store does not find a file put through a store created with
 * "OtherStore", and that a store pointed at a port with no server throws FileStoreException.
 */
package com.callevex.power.filestore.jackrabbit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callevex.power.filestore.FileInfo;
import com.callevex.power.filestore.FileStore;
import com.callevex.power.filestore.FileStoreException;

/**
 * 远程Jackrabbit仓库：测试在127.0.0.1的空闲端口上启动真实的Jackrabbit服务器（独立进程，Derby），结束时停止
 */
class RemoteJackRabbitFileStoreTest extends JackRabbitFileStoreTests {

    static Process server;
    static String url;
    static RemoteJackRabbitFileStore store;

    /**
     * Port 0 lets the system pick a free port; the socket is closed on return so that the server
     * can bind that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        int port = freePort();
        Path dir = tmp.resolve("server");
        dir.toFile().mkdirs();
        // The child process needs the test class path to find the Jackrabbit standalone Main, so
        // Surefire's property is used when set, and the JVM's own class path otherwise.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
                "org.apache.jackrabbit.standalone.Main", "-h", "127.0.0.1", "-p", String.valueOf(port),
                "-r", dir.resolve("repo").toString(), "-q")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile())
                .start();
        url = "http://127.0.0.1:" + port + "/server";
        // Startup may take up to 180000 ms, that is three minutes.
        long end = System.currentTimeMillis() + 180000;
        while (!reachable(url + "/")) {
            // Fails at once if the process has exited or the deadline has passed, rather than
            // polling forever.
            assertTrue(server.isAlive() && System.currentTimeMillis() < end, "Jackrabbit服务器没有启动");
            Thread.sleep(1000);
        }
        store = new RemoteJackRabbitFileStore(url, "admin", "admin");
    }

    static boolean reachable(String address) {
        try {
            // Any status other than 200, or a connection error while the server is still starting,
            // counts as not reachable.
            return ((HttpURLConnection) new URL(address).openConnection()).getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (server != null) {
            // destroy asks the process to end; if it is still running after 60 seconds, it is
            // killed forcibly and awaited.
            server.destroy();
            if (!server.waitFor(60, TimeUnit.SECONDS)) {
                server.destroyForcibly().waitFor();
            }
        }
    }

    @Override
    FileStore store() {
        return store;
    }

    @Test
    void searchIsLimitedToTheStoreNode() throws Exception {
        FileStore other = new RemoteJackRabbitFileStore(url, "OtherStore", "admin", "admin");
        FileInfo info = other.putFile(file("g.txt", "unique kiwifruit".getBytes()));
        // The search is repeated through await until its result contains info, so the empty
        // results from store below come only after the file is searchable.
        assertTrue(await(() -> other.searchFullText("kiwifruit"), r -> r.contains(info)).contains(info));
        assertTrue(store.searchFullText("kiwifruit").isEmpty());
        assertTrue(store.searchFullTextWithExcerpt("kiwifruit").isEmpty());
    }

    @Test
    void unreachableServerThrows() throws Exception {
        // The freshly found port has nothing listening on it, so the first call, exist, has to
        // fail.
        String dead = "http://127.0.0.1:" + freePort() + "/server";
        assertThrows(FileStoreException.class,
                () -> new RemoteJackRabbitFileStore(dead, "admin", "admin").exist(UUID.randomUUID().toString()));
    }
}
