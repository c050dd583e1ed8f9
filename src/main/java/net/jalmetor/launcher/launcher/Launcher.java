/*
 * Builds a server application definition and a local copy of it, writes the local one as XML to
 * lib/<environment>.xml, fixes the install directory and base URL, and merges user properties from
 * a file. start() then sets up logging, a default exception handler and the look and feel, asks an
 * ApplicationManager to bring the install up to date, and runs the application. The application
 * runs either in this JVM or as a child process. A child's output is drained into loggers by
 * StreamMonitor threads. Each constructor must set _installDir and _appdefUrl before it calls
 * init, because init and everything after it reads them.
 */
package net.jalmetor.launcher.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import net.jalmetor.launcher.appdef.ApplicationDefinition;
import net.jalmetor.launcher.appdef.ApplicationManager;
import net.jalmetor.launcher.util.LogFormatter;
import net.jalmetor.launcher.util.Model3Helpers;
import net.jalmetor.launcher.util.TimestampedFileHandler;
import net.jalmetor.launcher.util.UrlX;

/**
 * instance of this class controls the launching of an application, and can be extended to provide functionality
 * specific to a particular application.
 */
public class Launcher {
    private static final Logger logger = Logger.getLogger(Launcher.class.getName());

    /**
     * Properties given by the caller, with entries from user.properties loaded over them in
     * initProps; every key is passed to the launched application as a system property.
     */
    Properties _properties;
    /**
     * Set only by setLaunchedAppProcess, which runs only when the application runs as a separate
     * process; otherwise it stays null.
     */
    Process _launchedAppProcess;
    /**
     * Created when the field is initialised, so it exists before the constructor body calls
     * setStatusMessage on it.
     */
    LaunchedAppInstallerMonitor _launchedAppStartupProgressMonitor = new SwingLaunchedAppInstallerMonitor();
    File _applicationDirectory;
    File _libDir;
    File _installDir;
    UrlX _appdefUrl; // url pointing to server appdef
    final UrlX _launcherUrl;
    ApplicationDefinition _localAppdef;
    ApplicationDefinition _serverAppdef;
    ApplicationManager _applicationManager;
    File _userDirectory;
    String[] _args;
    /**
     * Cache filled on the first getAppInstallBaseUrl call.
     */
    UrlX _appInstallBaseUrl;

    /**
     *
     * @param appdefUrl url of the appdef which describes the application
     * @param baseDirectory this is where the application will be installed
     * @param args command line arguments
     */
    public Launcher(UrlX appdefUrl, File baseDirectory, String[] args) {
        // Delegates with an empty Properties, so only a user.properties file can supply user
        // properties.
        this(appdefUrl, baseDirectory, args, new Properties());
    }

    /**
     * 
     * @param appdefUrl url of the appdef which describes the application
     * @param baseDirectory this is where the application will be installed
     * @param args command line arguments
     * @param properties user properties for the application
     */
    public Launcher(UrlX appdefUrl, File baseDirectory, String[] args, Properties properties) {
        _appdefUrl = appdefUrl;
        _args = args;
        _properties = properties;
        _launcherUrl = null;
        getLaunchedAppStartupProgressMonitor().setStatusMessage("retrieving application descriptor from server");
        _serverAppdef = new ApplicationDefinition(_appdefUrl);
        _libDir = new File(baseDirectory, "lib");
        // The install directory is named after the server appdef's environment, e.g. base /opt/app
        // and environment prod give /opt/app/lib/prod.
        _installDir = new File(_libDir, _serverAppdef.getEnvironment());
        // The local definition is a second object built from the server definition's XML text.
        _localAppdef = new ApplicationDefinition(_serverAppdef.toXml());
        // mkdirs also creates lib, which the next line needs as the parent of
        // lib/<environment>.xml.
        _installDir.mkdirs();
        Model3Helpers.writeFile(getAppdefFile(), _localAppdef.toXml().getBytes());
        // init runs last because it reads _installDir, _appdefUrl and the two definitions set
        // above.
        init();
    }

    /**
     * constructor for programatically constructed application definitions which are not retrieved from a server
     * @param appDef the application definition
     * @param baseDirectory where the application will be installed
     * @param properties user properties for the application
     */
    public Launcher(ApplicationDefinition appDef, File baseDirectory, Properties properties) {
        _serverAppdef = appDef;
        // The install base URL is later derived from this URL, which is taken from the definition
        // itself rather than given by the caller.
        _appdefUrl = new UrlX(appDef.getUrl()); // todo: this is weak
        // No command line arguments on this path, so the application is executed with an empty
        // array.
        _args = new String[0];
        _properties = properties;
        _launcherUrl = null;
        _libDir = new File(baseDirectory, "lib");
        _installDir = new File(_libDir, _serverAppdef.getEnvironment());
        _localAppdef = new ApplicationDefinition(_serverAppdef.toXml());
        _installDir.mkdirs();
        Model3Helpers.writeFile(getAppdefFile(), _localAppdef.toXml().getBytes());
        init();
    }

    /**
     * Must run after _installDir is set. The first getAppInstallBaseUrl call here fixes the cached
     * install URL. The user properties are read here, before logging and the launch use them.
     */
    private void init() {
        //todo: this is weak - use some kind of dependency injection here
        _localAppdef.setAppInstallDir(_installDir);
        // The first call creates and caches the URL, so both definitions receive the same
        // instance.
        _localAppdef.setAppInstallBaseUrl(getAppInstallBaseUrl());
        _serverAppdef.setAppInstallDir(_installDir);
        _serverAppdef.setAppInstallBaseUrl(getAppInstallBaseUrl());
        logger.fine("launcherUrl = " + _launcherUrl);
        // Runs after the definitions are set because the properties file path uses the server
        // appdef's name.
        initProps();
    }

    void initProps() {
        // Path is the user home from getUserHome, then the appdef name, then user.properties, e.g.
        // name demo gives <userHome>/demo/user.properties.
        File userProps = new File(getUserHome(), _serverAppdef.getName() + "/user.properties");
        if (userProps.exists()) {
            try (FileInputStream in = new FileInputStream(userProps)) {
                // Loads into the caller's object, so a key in the file replaces the value the
                // caller passed for that key.
                _properties.load(in);
            } catch (IOException e) {
                // A read failure is rethrown unchecked, which aborts the constructor.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * start the launcher
     */
    public void start() {
        // The outer try only catches failures from initializeLogging, showing the error without
        // exiting; the inner try catches everything after it and exits.
        try {
            initializeLogging();
            try {
                // for bugs during threads like action listeners:
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread t, Throwable e) {
                        if (!(e instanceof ThreadDeath)) {
                            logger.log(Level.WARNING, "uncaught exception", e);
                        }
                    }
                });
                // A look and feel failure is only logged, so launching continues with the default
                // look.
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception e) {
                    logger.log(Level.WARNING, "unable to install look and feel", e);
                }
                logger.info(String.format("launcher init for %s", toString()));
                installAndLaunchApplication();
                startedSuccessfully();
            } catch (Throwable t) {
                // Any failure in setup, install or launch shows the stack trace and ends the JVM
                // with status 1.
                showErrorDialog(t);
                System.exit(1);
            }
        } catch (Throwable t) {
            showErrorDialog(t);
        }
    }

    /**
     * show a dialog with the stack trace. call System.exit(_) to actually stop the application.
     *
     * @param t what went wrong
     */
    public static void showErrorDialog(Throwable t) {
        StringWriter sw = new StringWriter();
        // The full stack trace becomes the dialog text; showMessageDialog is modal and returns
        // once the user closes it.
        t.printStackTrace(new PrintWriter(sw));
        JOptionPane.showMessageDialog(null, sw.toString());
        logger.log(Level.SEVERE, "", t);
    }

    /**
     * hook for post startup creation stuff
     */
    protected void startedSuccessfully() {
    }

    /**
     * Handlers are set up before levels, so the level messages already reach the file handler.
     */
    protected void initializeLogging() {
        initializeLoggingHandlers();
        initializeLoggingLevels();
    }

    private void initializeLoggingHandlers() {
        // change the formatter on the root console handlers
        logger.info("adding console handler");
        // Only ConsoleHandlers on the root logger get the new formatter; other handlers keep
        // theirs.
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                ((ConsoleHandler) handler).setFormatter(new LogFormatter());
            }
        }

        // for bugs during threads like action listeners:
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                logger.log(Level.SEVERE, "uncaught exception", e);
            }
        });
        try {
            // A failure here is only logged, so the launch continues with console logging alone.
            final TimestampedFileHandler h = new TimestampedFileHandler(getLogsDirectory(), getLogsArchiveDirectory(), "launcher-", ".details");
            // The handler passes all levels; the root logger level set in initializeLoggingLevels
            // decides what reaches it.
            h.setLevel(Level.ALL);
            h.setFormatter(new LogFormatter());
            Logger rootLogger = Logger.getLogger("");
            rootLogger.addHandler(h);
        } catch (Exception e) {
            logger.log(Level.WARNING, "error setting up file handler", e);
        }
    }

    private void initializeLoggingLevels() {
        if (isDeveloperMode()) {
            Logger.getLogger("").setLevel(Level.FINE);
        } else {
            Logger.getLogger("").setLevel(Level.FINE);
        }
        // JDK loggers are held at INFO so their FINE records are dropped even though the root is
        // at FINE.
        Logger.getLogger("java").setLevel(Level.INFO);
        Logger.getLogger("javax").setLevel(Level.INFO);
        Logger.getLogger("sun").setLevel(Level.INFO);
        logger.info(String.format("developer mode = %s", isDeveloperMode()));     // print out and see you're sure you're in developer mode
    }

    public LaunchedAppInstallerMonitor getLaunchedAppStartupProgressMonitor() {
        return _launchedAppStartupProgressMonitor;
    }

    void installAndLaunchApplication() {
        // The manager gets this launcher and must finish upToDate before launchApplication asks it
        // for the application.
        _applicationManager = new ApplicationManager(this);
        _applicationManager.upToDate();
        launchApplication();
    }

    /**
     * downloaded server appdef
     *
     * @return reference to the server application definition
     */
    public ApplicationDefinition getServerApplicationDefinition() {
        return _serverAppdef;
    }

    public void setServerApplicationDefinition(ApplicationDefinition serverAppDef) {
        this._serverAppdef = serverAppDef;
    }

    /**
     * downloaded local appdef
     *
     * @return reference to the locally cached application definition
     */
    public ApplicationDefinition getLocalApplicationDefinition() {
        return _localAppdef;
    }

    public void setLocalApplicationDefinition(ApplicationDefinition appDef) {
        this._localAppdef = appDef;
    }

    void launchApplication() {
        // The definition that runs comes from the manager, not straight from _localAppdef.
        ApplicationDefinition ad = _applicationManager.getApplication();

        // maxMemory overrides the definition's value only when it is not blank.
        String vmMemSize = _properties.getProperty("maxMemory", "");
        if (vmMemSize.trim().length() > 0) {
            ad.setMaxMemory(vmMemSize);
        }

        ad.addSystemProperty("app.description", getApplicationDefinition().getDescription());
        ad.addSystemProperty("app.name", getApplicationDefinition().getName());
        ad.addSystemProperty("app.environment", getApplicationDefinition().getEnvironment());
        ad.addSystemProperty("app.url", getApplicationDefinition().getUrl());
        ad.addSystemProperty("app.install", getInstallationDirectory().getAbsolutePath());
        if (_launcherUrl != null) {
            ad.addSystemProperty("app.launcherUrl", _launcherUrl.asString());
        }
        // System properties are added in this order: the launcher's app values, then the JVM's own
        // app.* properties, then all user properties.
        for (Iterator it = System.getProperties().keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            if (key.startsWith("app.")) {
                ad.addSystemProperty(key, System.getProperty(key));
            }
        }
        // User properties are added for every key, not only app.* keys.
        addPropertiesToApplication(ad, _properties);
        doApplicationExecute(ad);
        // The progress dialog is closed only after the execute call returns.
        getLaunchedAppStartupProgressMonitor().dispose();
    }

    public Process getLaunchedAppProcess() {
        return _launchedAppProcess;
    }

    public void setLaunchedAppProcess(Process pp) {
        _launchedAppProcess = pp;
        // One thread per stream drains the child's stderr and stdout, so the child does not block
        // on a full pipe; stderr is logged at WARNING, stdout at INFO.
        new StreamMonitor(_launchedAppProcess.getErrorStream(), Logger.getLogger("app.stderr"), Level.WARNING);
        new StreamMonitor(_launchedAppProcess.getInputStream(), Logger.getLogger("app.stdout"), Level.INFO);
    }

    private void addPropertiesToApplication(ApplicationDefinition ad, Properties properties) {
        // Keys are cast to String, so a non-String key would throw ClassCastException here.
        for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            ad.addSystemProperty(key, properties.getProperty(key));
        }
    }

    public File getLogsDirectory() {
        // Created on demand under getUserHome; the mkdirs result is not checked.
        File logsDir = new File(getUserHome(), "logs").getAbsoluteFile();
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }
        return logsDir;
    }

    public File getLogsArchiveDirectory() {
        // Lies inside the logs directory, so this call creates both when missing.
        File archiveDir = new File(getLogsDirectory(), "archives").getAbsoluteFile();
        if (!archiveDir.exists()) {
            archiveDir.mkdirs();
        }
        return archiveDir;
    }

    File getAppdefFile() {
        // Sits beside the install directory of the same environment name, e.g. lib/prod.xml next
        // to lib/prod.
        return new File(_libDir, _serverAppdef.getEnvironment() + ".xml").getAbsoluteFile();
    }

    public void uninstallApplication() {
        // Deletes only direct children; a child directory that still has contents cannot be
        // deleted, which also makes the final delete of the installation directory fail.
        File[] children = getInstallationDirectory().listFiles();
        for (File child : children) {
            if (!child.delete()) {
                logger.warning(String.format("unable to delete %s", child.getAbsolutePath()));
            }
        }
        if (!getInstallationDirectory().delete()) {
            logger.warning(String.format("unable to delete %s", getInstallationDirectory().getAbsolutePath()));
        }
    }

    public boolean isDeveloperMode() {
        // True if the developer_mode property is truthy or, failing that, if developer.properties
        // exists in the user home.
        boolean result = getUserPropertyAsBoolean("developer_mode", false);
        if (!result) {
            result = getDeveloperModeFile().exists();
        }
        return result;
    }

    public File getUserHome() {
        return new File(System.getProperty("user.home"), _serverAppdef.getUserHome());
    }

    public File getDeveloperModeFile() {
        return new File(getUserHome(), "developer.properties");
    }

    public boolean getUserPropertyAsBoolean(String name, boolean defaultValue) {
        // The default becomes "true" or "false", so it is honoured; only yes, true or on, trimmed
        // and in any case, count as true, and anything else is false.
        String value = _properties.getProperty(name, String.valueOf(defaultValue)).trim();
        return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on");
    }

    protected void doApplicationExecute(ApplicationDefinition ad) {
        // A separate process is kept and its output drained; otherwise the application runs in
        // this JVM and this call returns when executeInProcess does.
        if (ad.executeInSeperateProcess()) {
            logger.info("starting standalone application");
            setLaunchedAppProcess(ad.execute(_args));
            logger.info("standalone application started");
        } else {
            logger.info("starting in process application");
            ad.executeInProcess(_args);
            logger.info("in process application started");
        }
    }

    public UrlX getAppdefUrl() {
        return _appdefUrl;
    }

    public ApplicationDefinition getApplicationDefinition() {
        return _localAppdef;
    }

    public File getInstallationDirectory() {
        return _installDir;
    }

    /**
     * the "appinstall" url beside the appdef url, created on first use
     */
    public UrlX getAppInstallBaseUrl() {
        if (_appInstallBaseUrl == null) {
            // Built from the parent of the appdef URL plus NAME_APPINSTALL_FOLDER.
            _appInstallBaseUrl = new UrlX(getAppdefUrl().getParentUrl(), ApplicationDefinition.NAME_APPINSTALL_FOLDER);
        }
        return _appInstallBaseUrl;
    }

    /**
     * A thread that copies one stream to a logger, one line per record, at a fixed level until end
     * of stream.
     */
    class StreamMonitor extends Thread {

        BufferedReader _reader;
        Logger _logger;
        Level _level;

        @SuppressWarnings({"InstantiatingThreadWithDefaultRunMethod" })
        public StreamMonitor(InputStream is, Logger logger, Level level) {
            _reader = new BufferedReader(new InputStreamReader(is));
            _logger = logger;
            this._level = level;
            // Starts itself, so constructing a StreamMonitor is enough to begin draining.
            start();
        }

        public void run() {
            try {
                String line;
                while ((line = _reader.readLine()) != null) {
                    _logger.log(_level, line);
                }
            } catch (Exception e) {
                // A read error is logged at WARNING and the thread ends.
                _logger.log(Level.WARNING, "", e);
            }
        }
    }
}
