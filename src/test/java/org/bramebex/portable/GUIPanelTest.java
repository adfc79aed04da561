/*
 * Drives the server's SWT control panel without a mouse: each test builds the panel, flattens all
 * controls of the first shell into one list, then sets texts or fires selection events directly
 * and checks the buttons, the status label and what the server serves. panel() writes a one-page
 * webapp into a temporary folder and creates the server with a free port, that webapp and a work
 * folder. It relies on the GUIPanel constructor having made a display and a shell on this thread.
 * Controls are found by kind and position or by button text prefix, so the expectations depend on
 * the order in which the panel creates its widgets.
 */
package org.bramebex.portable;

import static org.bramebex.portable.UTGBServerTest.await;
import static org.bramebex.portable.UTGBServerTest.freePort;
import static org.bramebex.portable.UTGBServerTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GUIPanelTest
{
    /**
     * A fresh folder per test, deleted afterwards; it holds the webapp, the work folder and the
     * saved .config.
     */
    @Rule
    public TemporaryFolder tmp     = new TemporaryFolder();

    /**
     * JUnit 4 makes a new instance for each test, so each test picks its own free port here.
     */
    private final int      port    = freePort();
    /**
     * The tests expect the webapp folder to be served under /utgb when no path option is given.
     */
    private final String   url     = "http://localhost:" + port + "/utgb/index.html";
    private List<Control>  controls;
    private UTGBServer     server;

    /**
     * Declared only because the field initializer freePort() can throw IOException.
     */
    public GUIPanelTest() throws IOException {}

    @After
    public void tearDown() {
        // Every test calls panel(), so server is set by the time this runs.
        server.stopTomcatServer();
        // Disposing the display also disposes its shells, so the next panel() finds its own shell
        // at index 0.
        if (Display.getCurrent() != null)
            Display.getCurrent().dispose();
    }

    /**
     * A panel of a server on a free port, serving a page from its own webapp folder.
     */
    UTGBServer.GUIPanel panel() throws Exception {
        File webapp = new File(tmp.getRoot(), "webapp");
        webapp.mkdirs();
        // get() trims the body, so the tests compare against "page".
        Files.writeString(new File(webapp, "index.html").toPath(), "page");
        server = new UTGBServer(new String[] { "-p", Integer.toString(port), "-w", webapp.getPath(), "-d",
                new File(tmp.getRoot(), "work").getPath() });
        // The panel is bound to this server instance and acts on it.
        UTGBServer.GUIPanel panel = server.new GUIPanel();
        // A new list on each call, because the autostart test builds a second panel after
        // disposing the first display.
        controls = new ArrayList<Control>();
        collect(Display.getCurrent().getShells()[0]);
        return panel;
    }

    /**
     * Pre-order and depth-first, so a parent comes before its children and nth() counts in that
     * order.
     */
    void collect(Composite parent) {
        for (Control c : parent.getChildren()) {
            controls.add(c);
            if (c instanceof Composite)
                collect((Composite) c);
        }
    }

    <T extends Control> T nth(Class<T> type, int n) {
        // n is zero-based over matches in collect order; an n past the last match throws
        // IndexOutOfBoundsException.
        List<T> found = new ArrayList<T>();
        for (Control c : controls)
            if (type.isInstance(c))
                found.add(type.cast(c));
        return found.get(n);
    }

    /**
     * Matches by prefix, so "Automatically" finds the checkbox by the start of its label.
     */
    Button button(String text) {
        for (Control c : controls)
            if (c instanceof Button && ((Button) c).getText().startsWith(text))
                return (Button) c;
        throw new AssertionError("no button " + text);
    }

    void click(String text) {
        // notifyListeners runs the listeners at once on this thread, but it does not toggle a
        // checkbox's selection.
        button(text).notifyListeners(SWT.Selection, new Event());
    }

    String status() {
        // The status message is shown in the fourth label.
        return nth(Label.class, 3).getText();
    }

    void assertRunning(boolean running) {
        assertEquals(!running, button("start").getEnabled());
        assertEquals(running, button("stop").getEnabled());
        assertEquals(running, button("restart").getEnabled());
        // While the server runs, the port field and the path field are locked.
        assertEquals(!running, nth(Text.class, 0).getEnabled());
        assertEquals(!running, nth(Text.class, 1).getEnabled());
    }

    @Test
    public void buttonsStartRestartAndStopTomcat() throws Exception {
        panel();
        // a stop clicked while the start task runs waits for it, then stops the server
        click("start");
        click("stop");
        // get() gives null while the connection is refused, so this proves the stop ran after the
        // start.
        Thread.sleep(3000);
        assertNull(get(url));

        click("start");
        assertRunning(true);
        assertEquals("starting the web server...", status());
        assertEquals("page", await(url, true));
        click("restart");
        assertEquals("page", await(url, true));
        click("stop");
        assertRunning(false);
        assertEquals("stopping the web server...", status());
        assertNull(await(url, false));
    }

    @Test
    public void fieldsCheckThePortAndUpdateTheLink() throws Exception {
        panel();
        Text portField = nth(Text.class, 0);
        // The field rejects the non-digit text and keeps the port it had.
        portField.setText("80a");
        assertEquals(Integer.toString(port), portField.getText());

        Shell shell = Display.getCurrent().getShells()[0];
        // Posted key events go to the focused control of an open shell, so the shell is opened and
        // the field focused first.
        shell.open();
        portField.setFocus();
        portField.selectAll();
        for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
            Event key = new Event();
            key.type = type;
            key.keyCode = SWT.BS;
            key.character = SWT.BS;
            Display.getCurrent().post(key);
        }
        // Posted events reach the widget only through readAndDispatch; this pumps the loop until
        // the field empties, sleeping 10 ms when idle, at most 1000 rounds.
        for (int i = 0; i < 1000 && !portField.getText().isEmpty(); i++)
            if (!Display.getCurrent().readAndDispatch())
                Thread.sleep(10);
        assertEquals("", portField.getText());
        // An empty port field counts as invalid and is reported on the status label.
        assertEquals("invalid port number", status());

        nth(Text.class, 1).setText("path");
        // The link shows localhost, the port and the path, wrapped in an a tag.
        assertEquals("<a>http://localhost:" + port + "/path</a>", nth(Link.class, 0).getText());
    }

    @Test
    public void autostartIsSavedAndStartsTheServerOnOpen() throws Exception {
        panel();
        // Set by hand because firing the selection event does not change the checkbox.
        button("Automatically").setSelection(true);
        click("Automatically");
        Properties saved = new Properties();
        // The setting is saved as properties in .config inside the -d work folder, together with
        // the default config folder name.
        saved.load(new FileInputStream(new File(tmp.getRoot(), "work/.config")));
        assertEquals("true", saved.getProperty("autostart"));
        assertEquals("config", saved.getProperty("configDir"));
        // The second panel() must find a new display and read the saved setting.
        Display.getCurrent().dispose();

        final UTGBServer.GUIPanel panel = panel();
        assertTrue(button("Automatically").getSelection());
        // A one-element array lets the anonymous runnable hand its result back.
        final String[] page = new String[1];
        // Runs inside the event loop that open() starts, so it sees the server started by
        // autostart; disposing the shell afterwards lets open() return.
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                try {
                    page[0] = await(url, true);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Display.getCurrent().getShells()[0].dispose();
            }
        });
        panel.open();
        assertEquals("page", page[0]);
    }
}
