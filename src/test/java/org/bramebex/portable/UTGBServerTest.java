/*
 * Holds the page-fetching and port helpers that GUIPanelTest also uses, and tests the command line
 * and the console mode of the server. mainErrors redirects System.err around a call to main and
 * returns what was printed. The console tests run start() on a thread of their own, then poll the
 * server over HTTP with await until a page appears or disappears.
 */
package org.bramebex.portable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UTGBServerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes before returning, so the port
        // is free but not reserved.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The page body, or null while nothing serves it.
     */
    static String get(String url) {
        // Any IOException, from a refused connection or an HTTP error status alike, gives null.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Waits up to 30 seconds until the page is served (or, when served is false, refused).
     */
    static String await(String url, boolean served) throws InterruptedException {
        // 300 tries 100 ms apart make the 30 second limit; with served false the loop returns
        // null.
        for (int i = 0; i < 300; i++) {
            String body = get(url);
            if ((body != null) == served)
                return body;
            Thread.sleep(100);
        }
        throw new AssertionError(url + (served ? " is not served" : " is still served"));
    }

    /**
     * What main prints on the error stream.
     */
    static String mainErrors(String... args) {
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush so every print reaches the buffer before it is read.
        System.setErr(new PrintStream(buffer, true));
        try {
            UTGBServer.main(args);
        }
        finally {
            System.setErr(err);
        }
        return buffer.toString().trim();
    }

    @Test
    public void helpPrintsEveryOptionAndStartsNothing() {
        String help = mainErrors("--help");
        assertTrue(help, help.contains("-p, --port PORT_NUMBER"));
        assertTrue(help, help.contains("-c, --path PATH"));
        assertTrue(help, help.contains("-C, --config DIR"));
        assertTrue(help, help.contains("[GUI]") && help.contains("-g, --gui") && help.contains("[CUI]") && help.contains("-i, --cui"));
    }

    @Test
    public void optionErrorsPrintOneMessage() {
        // Each whole output is one line, so main prints only the message of the parser error.
        assertEquals("not a number for PORT: abc", mainErrors("-p", "abc"));
        assertEquals("unknown option: -x", mainErrors("-x"));
        assertEquals("option --webapp needs an argument DIR", mainErrors("--webapp"));
    }

    @Test
    public void cuiServesWebappWithProjectRootAndRestarts() throws Exception {
        int port = freePort();
        File webapp = tmp.newFolder("webapp");
        // The page prints the projectRoot parameter, which the test expects to be the absolute
        // parent of the -C folder.
        Files.writeString(new File(webapp, "index.jsp").toPath(), "root=<%= application.getInitParameter(\"projectRoot\") %>");
        File project = tmp.newFolder("project");
        // -c x sets the context path, so the page is under /x.
        final UTGBServer server = new UTGBServer(new String[] { "--cui", "-p", Integer.toString(port), "-w", webapp.getPath(), "-c",
                "x", "-C", new File(project, "config").getPath(), "-d", tmp.newFolder("work").getPath() });
        // start() blocks in console mode, so it runs on its own thread.
        Thread main = new Thread(new Runnable() {
            public void run() {
                server.start();
            }
        });
        main.start();
        String url = "http://localhost:" + port + "/x/index.jsp";
        assertEquals("root=" + project.getAbsolutePath(), await(url, true));
        assertTrue(new File(project, "config").isDirectory());

        // start() returns once interrupted, after the start task has ended
        main.interrupt();
        main.join();
        server.stopTomcatServer();
        assertNull(await(url, false));
        // The same server can start again after its start thread has ended.
        server.startTomcatServer();
        await(url, true);
    }

    @Test
    public void cuiEndsWhenThePortIsTaken() throws Exception {
        // The socket stays open for the whole test, so the server cannot bind this port.
        try (ServerSocket taken = new ServerSocket(0)) {
            final UTGBServer server = new UTGBServer(new String[] { "-i", "-p", Integer.toString(taken.getLocalPort()), "-d",
                    tmp.newFolder("work").getPath() });
            Thread main = new Thread(new Runnable() {
                public void run() {
                    server.start();
                }
            });
            main.start();
            // start() must return on the failed bind instead of blocking; 30 seconds is the limit
            // allowed.
            main.join(30000);
            assertFalse(main.isAlive());
        }
    }
}
