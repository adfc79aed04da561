/*
 * Runs a local Tomcat web server for a web application, set up from command-line options, either
 * with no window or behind an SWT control window. The constructor parses the arguments into
 * fields: port, context path, webapp and working directories, config directory and launch mode.
 * start() creates the config directory, hands off to CUI or GUI mode, then waits on the thread
 * manager. startTomcatServer queues a background task that starts Tomcat, writes
 * META-INF/context.xml from a template and adds the webapp context, and it sets serverStatus to
 * STARTED only when all of that succeeds. stopTomcatServer first waits for that task and then
 * stops a started server, while the inner GUIPanel edits the same outer fields and keeps autostart
 * and configDir in a .config properties file under the working directory.
 */
package org.bramebex.portable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.bramebex.util.WebBrowser;
import org.xerial.tomcat.TomcatException;
import org.xerial.tomcat.TomcatServer;
import org.xerial.tomcat.TomcatServerConfiguration;
import org.xerial.util.FileResource;
import org.xerial.util.cui.OptionGroup;
import org.xerial.util.cui.OptionHandler;
import org.xerial.util.cui.OptionParser;
import org.xerial.util.cui.OptionParserException;
import org.xerial.util.template.Template;
import org.xerial.util.thread.ThreadManager;

/**
 * UTGB portable server
 * 
 */
public class UTGBServer
{

    /**
     * Entry point: option errors, including the deliberate one raised after printing help, are
     * reported as their message only, so start() never runs for them.
     */
    public static void main(String[] args) {
        try {
            UTGBServer server = new UTGBServer(args);
            server.start();
        }
        catch (OptionParserException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Only STARTED lets stopTomcatServer call stop and keeps the CUI wait loop running;
     * startTomcatServer acts only from STOPPED.
     */
    private enum ServerStatus {
        STOPPED, STARTED
    }

    private enum Opt
    {
        HELP, VERBOSE, PORT, GUI, CUI, CONTEXT_PATH, WEBAPP, WORKING_DIR, CONFIG_DIR
    }

    private enum LaunchMode {
        CUI, GUI
    }

    /**
     * Runs the Tomcat start task off the calling thread; joinAll is used in start(), runInCUIMode
     * and stopTomcatServer to wait for it.
     */
    private ThreadManager      threadManager = new ThreadManager();

    /**
     * These defaults hold unless an option handler overrides them during parse; in GUI mode
     * loadConfiguration then replaces configDir with the stored value, or "config" when none is
     * stored.
     */
    private LaunchMode         launchMode    = LaunchMode.GUI;
    private int                port          = 8989;
    private String             contextPath   = "/utgb";
    private String             webappDir     = "src/main/webapp";
    private String             workingDir    = "target/utgb-portable";
    private String             configDir     = "config";

    /**
     * Created anew by each startTomcatServer call from STOPPED; stays null until the first start.
     */
    private TomcatServer       tomcatServer  = null;
    private ServerStatus       serverStatus  = ServerStatus.STOPPED;

    public UTGBServer(String[] args) throws OptionParserException {
        // parse option
        final OptionParser<Opt> opt = new OptionParser<Opt>();
        // Prints the help text and then throws with an empty message, which aborts construction so
        // main prints only an empty line after the help.
        opt.addOption(Opt.HELP, "h", "help", "display help message", new OptionHandler<Opt>() {
            public void handle(OptionParser<Opt> parser) throws OptionParserException {
                System.err.println(opt.helpMessage());
                throw new OptionParserException("");
            }
        });
        opt.addOption(Opt.VERBOSE, "v", "verbose", "display verbose log messages");
        // The PORT handler converts the argument through getIntValue; the VERBOSE option has no
        // handler, so it changes no field here.
        opt.addOptionWithArgument(Opt.PORT, "p", "port", "PORT_NUMBER", "specify the port number of the local web server (default = 8989)",
                new OptionHandler<Opt>() {
                    public void handle(OptionParser<Opt> parser) throws OptionParserException {
                        port = parser.getIntValue(Opt.PORT);
                    }
                });
        // Goes through setContextPath so a value without a leading slash is normalised, e.g. "-c
        // browser" gives "/browser".
        opt.addOptionWithArgument(Opt.CONTEXT_PATH, "c", "path", "PATH", "context path. default=/utgb", new OptionHandler<Opt>() {
            public void handle(OptionParser<Opt> parser) throws OptionParserException {
                setContextPath(parser.getValue(Opt.CONTEXT_PATH));
            }
        });
        opt.addOptionWithArgument(Opt.WEBAPP, "w", "webapp", "DIR", "webapp directory. default = src/main/webapp", new OptionHandler<Opt>() {
            public void handle(OptionParser<Opt> parser) throws OptionParserException {
                webappDir = parser.getValue(Opt.WEBAPP);
            }
        });
        opt.addOptionWithArgument(Opt.WORKING_DIR, "d", "workdir", "DIR", "working directory (tomcat base). default = target/utgb-portable",
                new OptionHandler<Opt>() {
                    public void handle(OptionParser<Opt> parser) throws OptionParserException {
                        workingDir = parser.getValue(Opt.WORKING_DIR);
                    }
                });
        opt.addOptionWithArgument(Opt.CONFIG_DIR, "C", "config", "DIR", "track config directory. default = config", new OptionHandler<Opt>() {
            public void handle(OptionParser<Opt> parser) throws OptionParserException {
                configDir = parser.getValue(Opt.CONFIG_DIR);
            }
        });

        // launch mode
        OptionGroup<Opt> guiOptionGroup = new OptionGroup<Opt>("GUI", true);
        guiOptionGroup.addOption(Opt.GUI, "g", "gui", "launch in GUI mode", new OptionHandler<Opt>() {
            public void handle(OptionParser<Opt> parser) throws OptionParserException {
                launchMode = LaunchMode.GUI;
            }
        });

        OptionGroup<Opt> cuiOptionGroup = new OptionGroup<Opt>("CUI", true);
        cuiOptionGroup.addOption(Opt.CUI, "i", "cui", "launch in CUI mode", new OptionHandler<Opt>() {
            public void handle(OptionParser<Opt> parser) throws OptionParserException {
                launchMode = LaunchMode.CUI;
            }
        });

        opt.addOptionGroup(guiOptionGroup);
        opt.addOptionGroup(cuiOptionGroup);

        // All handlers above run inside this call, so every field reflects the arguments once the
        // constructor returns.
        opt.parse(args);
    }

    public void start() {
        // Creates the absolute config directory before either mode runs; mkdirs is a no-op when it
        // already exists.
        new File(getConfigDir()).mkdirs();

        // launch
        switch (launchMode) {
        case CUI:
            runInCUIMode();
            break;
        case GUI:
            runInGUIMode();
            break;
        default:
            throw new IllegalStateException("unknown launch mode");
        }

        try {
            // In GUI mode open() returns only after the window is closed, so this waits for a
            // start task that may still be running.
            threadManager.joinAll();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ensures the stored path starts with "/": "utgb" becomes "/utgb", and an empty string becomes
     * "/".
     */
    public void setContextPath(String path) {
        if (!path.startsWith("/"))
            contextPath = "/" + path;
        else
            contextPath = path;
    }

    public String getServerURL() {
        return "http://localhost:" + port + contextPath;
    }

    public String getConfigDir() {
        // Relative paths resolve against the process working directory, so "config" becomes an
        // absolute path below it.
        return new File(configDir).getAbsolutePath();
    }

    protected void runInGUIMode() {
        // Construction builds the window and loads the saved configuration; open() then blocks on
        // the SWT event loop until the window is closed.
        GUIPanel panel = new GUIPanel();
        panel.open();
    }

    protected void runInCUIMode() {
        startTomcatServer();

        // Stops the server when the JVM shuts down, e.g. on Ctrl-C, because in CUI mode there is
        // no stop button.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                stopTomcatServer();
            }
        });

        try {
            // Waits for the start task, then keeps the main thread alive while the server runs. A
            // server that failed to start ends the loop at once; else only an interrupt leaves it.
            threadManager.joinAll();
            while (serverStatus == ServerStatus.STARTED)
                Thread.sleep(10000000000000000L);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the server is STOPPED; from STARTED the call does nothing, so a second start
     * neither replaces nor restarts a running server.
     */
    public void startTomcatServer() {
        switch (serverStatus) {
        case STOPPED:
            // configure Tomcat server
            TomcatServerConfiguration config = new TomcatServerConfiguration();
            // The working directory serves as the Tomcat base, and the port is read at this
            // moment, so later edits to port affect only the next start.
            config.setCatalinaBase(workingDir);
            config.setPort(port);

            // start the web application
            tomcatServer = new TomcatServer(config);
            try {
                // Returns right after queuing the task, so the caller, such as the GUI thread, is
                // not blocked while Tomcat starts.
                threadManager.addTask(new Runnable() {
                    public void run() {
                        try {
                            tomcatServer.start();
                            // The context file is written after Tomcat starts and before
                            // addContext, so it is in place when the webapp context is added.
                            generateContextXML();
                            tomcatServer.addContext(contextPath, new File(webappDir).getAbsolutePath());
                            // A server that failed to start stays STOPPED.
                            serverStatus = ServerStatus.STARTED;
                        }
                        catch (TomcatException e) {
                            // A failure at any step leaves serverStatus STOPPED, so a later start
                            // call will try again with a fresh TomcatServer.
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Called from the GUI stop and restart buttons and from the CUI shutdown hook; the join below
     * blocks the caller, in GUI mode the SWT thread, until any start task ends.
     */
    public void stopTomcatServer() {
        try {
            // Waits for a start task still running, so that the server it starts is stopped too.
            threadManager.joinAll();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        switch (serverStatus) {
        case STARTED:
            try {
                // The finally block marks the server STOPPED even when stop throws, so the next
                // start builds a new server instead of being ignored.
                tomcatServer.stop();
            }
            catch (TomcatException e) {
                e.printStackTrace();
            }
            finally {
                serverStatus = ServerStatus.STOPPED;
            }
            break;
        default:
            break;
        }
    }

    public String getProjectRoot() {
        // The parent of the absolute config directory, e.g. config directory /work/proj/config
        // gives /work/proj.
        return new File(getConfigDir()).getParentFile().getAbsolutePath();
    }
    
    /**
     * Fills the context.xml.template resource with the projectRoot property and writes the result
     * to webappDir/META-INF/context.xml, overwriting any earlier file.
     */
    public void generateContextXML() {
        File metainfDir = new File(webappDir, "META-INF");
        // Creates META-INF under the webapp directory if absent, because FileWriter cannot create
        // missing parent directories.
        metainfDir.mkdirs();
        
        Properties prop = new Properties();
        prop.setProperty("projectRoot", getProjectRoot());
        
        URL templateURL = FileResource.find(getClass(), "context.xml.template");
        try {
            Template template = new Template(templateURL.openStream());
            String contextXML = template.apply(prop);
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(metainfDir, "context.xml")));
            try {
                writer.write(contextXML);
            }
            finally {
                // Closing in finally releases the file even when write fails; the IOException is
                // still printed below.
                writer.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * a GUI panel for configuring the server
     * 
     */
    class GUIPanel
    {
        /**
         * The Display and Shell are field initialisers, so they exist before the constructor body
         * runs; loadConfiguration runs before any widget is made.
         */
        private final Display   display            = new Display();
        private final Shell     shell              = new Shell(display);
        private Label           statusLabel;
        private final Composite buttonGroup;
        private final Button    startButton;
        private final Button    stopButton;
        private final Button    restartButton;
        private final Link      link;

        private final Group     configurationGroup;
        private final Label     portFormLabel;
        private final Text      portFormText;
        private final Label     contextPathLabel;
        private final Text      contextPathForm;

        private final Group     configSelectionGroup;
        private final Label     configFolder;
        private final Button    configFolderSelectButton;

        /**
         * Holds the contents of the .config file, so keys other than autostart and configDir that
         * were loaded are written back on each save.
         */
        private final Properties properties = new Properties();
        private boolean        autostart;

        /**
         * A missing .config file is expected on first launch and leaves the defaults: autostart
         * false and configDir "config".
         */
        private void loadConfiguration() {
            try {
                BufferedInputStream reader = new BufferedInputStream(new FileInputStream(new File(workingDir, ".config")));
                properties.load(reader);
                reader.close();
            }
            catch (FileNotFoundException e) {
                // ignore
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            autostart = Boolean.parseBoolean(properties.getProperty("autostart", "false"));
            // Overwrites configDir, including any -C option value, with the stored value.
            configDir = properties.getProperty("configDir", "config");
        }

        /**
         * Saving creates the working directory first; on failure it reports through setStatus,
         * which needs statusLabel, so this is only called from listeners after construction.
         */
        private void saveConfiguration() {
            try {
                File configFileDir = new File(workingDir);
                configFileDir.mkdirs();
                properties.setProperty("autostart", Boolean.toString(autostart));
                properties.setProperty("configDir", configDir);
                BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(new File(configFileDir, ".config")));
                properties.store(writer, "UTGB Portable configuration file");
                writer.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus("failed to save configuration");
            }
        }

        /**
         * Lays out a vertical column: a button row, an autostart check box, the port and context
         * path form, the config folder chooser, and a status bar.
         */
        public GUIPanel() {
            // Utgb server properties
            loadConfiguration();

            // shell properties
            shell.setSize(400, 200);
            shell.setText("UTGB Portable");
            shell.setToolTipText("UTGB Portable Server");
            shell.setImage(new Image(display, this.getClass().getResourceAsStream("/org/bramebex/portable/utgb-icon-large.png")));
            shell.setLayout(new RowLayout(SWT.VERTICAL));

            // button group
            buttonGroup = new Composite(shell, SWT.NONE);
            startButton = new Button(buttonGroup, SWT.NONE);
            stopButton = new Button(buttonGroup, SWT.NONE);
            restartButton = new Button(buttonGroup, SWT.NONE);
            link = new Link(buttonGroup, 1024);

            // button composite properties
            buttonGroup.setLayout(new GridLayout(4, false));

            // set button labels
            startButton.setText("start");
            stopButton.setText("stop");
            restartButton.setText("restart");

            // Only start is enabled at first; startWebServer and stopWebServer swap these states.
            stopButton.setEnabled(false);
            restartButton.setEnabled(false);

            startButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    startWebServer();
                }
            });
            stopButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    stopWebServer();
                }
            });

            restartButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    restartWebServer();
                }
            });

            // bind
            shell.setDefaultButton(startButton);

            // The link shows the current server URL and opens it in a browser when clicked;
            // updateLink keeps the text in step with the form fields.
            link.setText("<a>" + getServerURL() + "</a>");
            link.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    WebBrowser.openURL(getServerURL());
                }
            });

            // autostart
            final Button autostartButton = new Button(shell, SWT.CHECK);
            autostartButton.setText("Automatically start the server on start up");
            autostartButton.setAlignment(SWT.RIGHT);
            autostartButton.setSelection(autostart);
            // Each toggle is persisted at once, so the next launch's open() sees the new setting.
            autostartButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    Button b = (Button) e.widget;
                    autostart = b.getSelection();
                    saveConfiguration();
                }
            });

            // configuration form
            configurationGroup = new Group(shell, SWT.CENTER);
            portFormLabel = new Label(configurationGroup, SWT.SHADOW_OUT);
            portFormLabel.setText("port number:");
            portFormText = new Text(configurationGroup, SWT.RIGHT | SWT.BORDER);
            contextPathLabel = new Label(configurationGroup, SWT.NONE);
            contextPathLabel.setText("context path:");
            contextPathForm = new Text(configurationGroup, SWT.LEFT | SWT.BORDER);
            configurationGroup.setText("server configurations");
            configurationGroup.setLayout(new GridLayout(4, false));

            portFormText.setText(Integer.toString(port));
            portFormText.setLayoutData(new GridData(50, SWT.DEFAULT));
            // Five characters fit any valid port, but the limit also lets values up to 99999
            // through.
            portFormText.setTextLimit(5);
            portFormText.addVerifyListener(new VerifyListener() {
                public void verifyText(VerifyEvent e) {
                    int c = e.keyCode;
                    // Control keys are let through so editing and deleting still work; any other
                    // input is accepted only if all of it is digits, e.g. pasting "80a" is
                    // rejected whole.
                    if ((c == SWT.TAB) || (c == SWT.CR) || (c == SWT.BS) || (c == SWT.DEL))
                        return;

                    if (e.text.matches("[0-9]+"))
                        return;

                    e.doit = false;
                }
            });
            // Each edit updates the outer port field right away; clearing the box makes parseInt
            // fail, shows "invalid port number" and keeps the previous port.
            portFormText.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    String inputPort = ((Text) e.widget).getText();
                    if (inputPort != null) {
                        try {
                            port = Integer.parseInt(inputPort);
                            updateLink();
                        }
                        catch (NumberFormatException ne) {
                            setStatus("invalid port number");
                        }
                    }
                }
            });

            contextPathForm.setText(contextPath);
            contextPathForm.setLayoutData(new GridData(80, SWT.DEFAULT));
            // Each keystroke sets contextPath through setContextPath, so typing "abc" stores
            // "/abc" and the link follows.
            contextPathForm.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    setContextPath(((Text) e.widget).getText());
                    updateLink();
                }
            });

            // configuration folder selection
            configSelectionGroup = new Group(shell, SWT.NONE);
            configSelectionGroup.setText("track config folder");
            configSelectionGroup.setLayout(new GridLayout(2, false));
            
            configFolder = new Label(configSelectionGroup, SWT.LEFT);
            configFolder.setText(getConfigDir());

            configFolderSelectButton = new Button(configSelectionGroup, SWT.PUSH);
            configFolderSelectButton.setText("change");
            configFolderSelectButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    DirectoryDialog dirDialog = new DirectoryDialog(shell);
                    dirDialog.setFilterPath(getConfigDir());
                    // open() returns null when the dialog is cancelled, and then nothing changes.
                    String selectedDir = dirDialog.open();
                    if(selectedDir != null) {
                       // The new directory is saved to .config so that loadConfiguration uses it
                       // on the next launch; the label shows its absolute form.
                       configDir = selectedDir;
                       configFolder.setText(getConfigDir());
                       saveConfiguration();
                       refresh();
                   }
                }
            });

            // status bar
            Group statusGroup = new Group(shell, SWT.NONE);
            statusGroup.setLayout(new RowLayout());
            statusGroup.setText("status");
            statusGroup.setSize(shell.getSize().x, SWT.DEFAULT);

            statusLabel = new Label(statusGroup, SWT.NONE);
            statusLabel.setText("server is not started");
            statusLabel.setForeground(display.getSystemColor(SWT.COLOR_DARK_BLUE));

        }

        /**
         * Must run on the SWT UI thread because it touches widgets; refresh repacks the shell so
         * longer text still fits.
         */
        private void setStatus(String text) {
            // TODO check thread access
            statusLabel.setText(text);
            refresh();
        }

        private void updateLink() {
            // TODO check thread access
            link.setText("<a>http://localhost:" + port + contextPath + "</a>");
            refresh();
        }

        /**
         * pack resizes the shell to fit its children's preferred sizes, and layout then lays out
         * the children again.
         */
        public void refresh() {
            shell.pack();
            shell.layout();
        }

        /**
         * Shows the window, starts the server first if autostart is set, then runs the standard
         * SWT loop until the shell is closed.
         */
        public void open() {
            shell.pack();
            shell.open();

            if (autostart) {
                startWebServer();
            }

            // Event loop
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }

            // Disposing the display releases the SWT resources, and open() then returns to
            // start().
            display.dispose();
        }

        /**
         * The port and context path forms are disabled while the server runs, because those values
         * are read only when a start is queued.
         */
        public void startWebServer() {
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
            restartButton.setEnabled(true);

            portFormText.setEnabled(false);
            contextPathForm.setEnabled(false);

            setStatus("starting the web server...");

            // This only queues the start, so the status label keeps saying "starting" and is not
            // updated when startup finishes or fails.
            startTomcatServer();
            
            
        }

        /**
         * Enables the forms again so port and context path can be changed before the next start.
         */
        public void stopWebServer() {
            startButton.setEnabled(true);
            stopButton.setEnabled(false);
            restartButton.setEnabled(false);

            portFormText.setEnabled(true);
            contextPathForm.setEnabled(true);
            setStatus("stopping the web server...");

            stopTomcatServer();
        }

        /**
         * Stops and then starts the server; the button and form states stay as they were, which
         * suits a server that is already running.
         */
        public void restartWebServer() {
            stopTomcatServer();
            startTomcatServer();
        }

    }

}
