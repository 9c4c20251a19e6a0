/*
 * Runs the shared store tests against a Jackrabbit repository kept in a directory under tmp. The
 * repository is opened once before all tests and shut down after them. It also checks that the
 * repository config is written into that directory, and that JackrabbitHelper.replaceFile closes
 * the stream it is given when the file name has no dot.
 */
package com.callevex.power.filestore.jackrabbit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jcr.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callevex.power.filestore.FileStore;

/**
 * 本地目录中的Jackrabbit仓库，按FileManagerSettings的方式创建
 */
class LocalJackRabbitFileStoreTest extends JackRabbitFileStoreTests {

    static LocalJackRabbitFileStore store;

    @BeforeAll
    static void open() throws Exception {
        store = new LocalJackRabbitFileStore(tmp.resolve("repo").toString(), "admin", "admin");
    }

    @AfterAll
    static void close() {
        store.shutdown();
    }

    @Override
    FileStore store() {
        return store;
    }

    @Test
    void repositoryConfigIsKeptUnderTheRepositoryHome() {
        assertTrue(new File(tmp.resolve("repo").toFile(), "repository.xml").isFile());
    }

    @Test
    void replaceFileTakesANameWithoutDotAndClosesTheStream() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        // The overridden close only records the call, so the final assertion shows whether
        // replaceFile closed the stream itself.
        InputStream in = new ByteArrayInputStream(TXT) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        Session session = store.createSession();
        try {
            JackrabbitHelper.replaceFile(session, UUID.randomUUID().toString(), "DefaultStore", in, "README");
        } finally {
            // Logging out in finally ends the session even if replaceFile throws.
            session.logout();
        }
        assertTrue(closed.get());
    }
}
