/*
 * Holds an application's definition as read from XML through XStream: its resource files, main
 * class, JVM options, system properties and install locations. Loading fills this object in place
 * and links every Resource back to it, so resources can resolve their files and download URLs
 * through it. The definition reports which resources fail their size and checksum check and
 * validates the installation. It runs the main class either inside this JVM through a new class
 * loader or in a child Java process built from the same settings.
 */
package net.jalmetor.launcher.appdef;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import net.jalmetor.launcher.testapp.HelloWorld;
import net.jalmetor.launcher.util.Model3Helpers;
import net.jalmetor.launcher.util.UrlX;

@XStreamAlias("app")
public class ApplicationDefinition
{
	public static final String NAME_APPDEF_JSP = "appdef.jsp";
	public static final String NAME_APPDEF_SOURCE = "appdef-source.xml";
	public static final String NAME_APPDEF_GENERATED = "appdef-generated.xml";
	public static final String NAME_APPINSTALL_FOLDER = "appinstall";
	
	private static final Logger logger = Logger.getLogger(ApplicationDefinition.class.getName());
	/**
	 * Each resource appears as a repeated resource element directly under app, with no wrapping
	 * list element.
	 */
	@XStreamImplicit(itemFieldName="resource")
	List<Resource> _resources = new ArrayList<Resource>();
	@XStreamAlias("userHome") String _userHome = "";
	@XStreamAlias("name") String _name = "";
	@XStreamAlias("environment") String _environment = "";
	@XStreamAlias("description") String _description = "";
	@XStreamAlias("url") String _url = "";
	@XStreamAlias("uuid") UUID _uuid;
	@XStreamAlias("seperateProcess") boolean _seperateProcess =  true;
	@XStreamAlias("jvmParms") Map<String,String> _jvmParms = new HashMap<String,String>();
	@XStreamAlias("systemProperties") Map<String,String> _systemProperties = new HashMap<String,String>();
	@XStreamAlias("created") String _generated = new Date().toString();
	@XStreamAlias("mainClass") String _mainClass=HelloWorld.class.getName();
	@XStreamAlias("exeLauncher") String _exeLauncher=null;
	/**
	 * XStream skips transient fields, so these never appear in toXml output and loading never sets
	 * them.
	 */
	transient String _sourceXml;
	transient File _appInstallDir;
	transient File _sourceFile;
	private UrlX _appInstallBaseUrl;
	
	public ApplicationDefinition(){}
	
	/**
	 * The url field is set after loading, so the address actually read from wins over any url
	 * element in the XML.
	 */
	public ApplicationDefinition(UrlX url)
	{
		loadFromXml(url.getContentAsString());
		_url = url.toString();
	}
	
	public ApplicationDefinition(File xmlFile)
	{
		this();
		
		_sourceFile = xmlFile;
		loadFromXml(xmlFile);
	}
	
	public ApplicationDefinition(String xml)
	{
		this();
		loadFromXml(xml);
	}
	
	public void setResources(List<Resource> resources)
	{
		_resources = resources;
		for (Resource resource : _resources) resource.setApplication(this);
	}
	
	public String toXml()
	{
		return createXStreamer().toXML(this);
	}
	
	/**
	 * Joins the names of .jar resources with the platform path separator; for example a.jar,
	 * notes.txt, b.jar gives a.jar:b.jar on Unix. The names stay relative and resolve against the
	 * working directory that execute sets.
	 */
	String getClasspath()
	{
		String dilim = "";
		StringBuilder builder = new StringBuilder();
		for (Resource resource : _resources)
		{
			if (resource.getName().endsWith(".jar"))
			{
				builder.append(dilim);
				builder.append(resource.getName());
				dilim = System.getProperty("path.separator");
			}
		}
		return builder.toString();
	}
	
	public List<Resource> getResources()
	{
		return _resources;
	}
	
	/**
	 * Collects every resource whose local file is missing or fails the size or checksum check;
	 * resources that already match are left out.
	 */
	public DownloadBundle getResourcesToDownload()
	{
		DownloadBundle bundle = new DownloadBundle();
		for (Resource resource : getResources())
		{
			if (!resource.hasMatchingFileSizesAndChecksums()) bundle.add(resource);
		}
		return bundle;
	}
	
	/**
	 * Absolute file URLs of the .jar resources for the in-process class loader; a resource whose
	 * URL cannot be built is logged and left out rather than failing the launch.
	 */
	URL[] getURLs()
	{
		List<URL> urls = new ArrayList<URL>();
		
		for (Resource resource : _resources)
		{
			if (resource.getName().endsWith(".jar"))
			{
				try
				{
					urls.add(resource.getFile().toURI().toURL());
				}catch(Exception ex)
				{
					logger.log(Level.WARNING,"error making url for resource " + resource.getName(),ex);
				}
			}
		}
		return urls.toArray(new URL[0]);
	}
	
	/**
	 * System properties are set JVM-wide first, then a URLClassLoader over the jars (parented on
	 * the current context loader) loads the main class. main runs on a new non-daemon thread, so
	 * the JVM stays up while it runs. Exceptions from main are only logged; failures before the
	 * thread starts are rethrown wrapped.
	 */
	public void executeInProcess(final String[] args)
	{
		try
		{
			for (Map.Entry<String,String> nvp : _systemProperties.entrySet())
			{
				System.setProperty(nvp.getKey(),nvp.getValue());
			}
			final URLClassLoader classLoader = new URLClassLoader(getURLs(),Thread.currentThread().getContextClassLoader());
			final Method mainMethod = classLoader.loadClass(_mainClass).getMethod("main",new Class[]{String[].class});
			mainMethod.setAccessible(true);
			ThreadGroup group = new ThreadGroup("main-spawened");
			Thread t = new Thread(group, "main-spawned")
			{
				@Override
				public void run()
				{
					try
					{
						// args is wrapped in an Object[] so invoke passes the whole array as
						// main's single parameter instead of spreading it as varargs.
						mainMethod.invoke(null, new Object[]{args});
					}catch (Exception ex)
					{
						logger.log(Level.WARNING,"error while running " + _mainClass,ex); 
					}
				}
				
			};
			doLauncherClassLoaderFix(classLoader);
			t.setDaemon(false);
			// The thread was constructed before the switch and took this thread's old loader, so
			// it is given the application loader explicitly.
			t.setContextClassLoader(classLoader);
			t.start();
			
		}catch (Exception ex)
		{
			logger.log(Level.WARNING,"error while starting " + _mainClass,ex); 
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Switches every thread whose context classloader is the current one, including
	 * the AWT event thread, over to the given classloader.
	 * 		
	 * @param newLoader
	 */
	private void doLauncherClassLoaderFix(final ClassLoader newLoader)
	{
		
		// now we have to replace the context class loader with the one from the jarred files
		ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
		if (newLoader==oldLoader) return; // if same classloader do nothing 
		for (Thread thread : Model3Helpers.getAllThreads())
		{
			if (thread.getContextClassLoader() == oldLoader)
			{
				thread.setContextClassLoader(newLoader);
			}
		}


		// switch the AWT event thread's classloader from within the event queue
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				logger.info(String.format("AWT-EventQueue classloader switched to %s",newLoader.toString()));
				// Runs on the AWT event thread itself, so that thread gets the new loader whether
				// or not the loop above reached it.
				Thread.currentThread().setContextClassLoader(newLoader);
			}
		});

		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				logger.info(String.format("AWT-EventQueue using classloader %s",Thread.currentThread().getContextClassLoader().toString()));
			}
		});
	}
	
	
	String getExeExtension()
	{
		if (Model3Helpers.isWindows())
			return ".exe";
		else return "";
	}
	
	/**
	 * Starts the application as a child process and returns it without waiting, with stderr merged
	 * into stdout. The install directory must be set, since it becomes the working directory and
	 * goes on PATH. Any failure is rethrown in a RuntimeException.
	 */
	public Process execute(String[] args)
	{
		Process result = null;
		try
		{
			File appInstallDir = getAppInstallDir();
			String java = System.getProperty("java.home");
			String binDir = java + File.separator +  "bin";
			String executable = getExeExtension();
			// Prefers javaw from the running JVM's bin directory and falls back to java when no
			// javaw file exists there.
			String javaw = binDir + File.separator + "javaw" + executable;
			String exeFile = javaw;// we will default to a version of java/javaw, but if we can find a custom one, then we will use that
			File exe = new File(javaw);
			if (!exe.exists())
			{
				javaw = binDir + File.separator + "java" + executable; 
				exeFile = javaw;
				exe = new File(javaw);
			}
			// On Windows a configured exeLauncher file in the install directory replaces the Java
			// executable as the program to run.
			if (Model3Helpers.isWindows() && _exeLauncher!=null)
			{
				exeFile = appInstallDir.getCanonicalFile() + File.separator + _exeLauncher;
			}
			
			
			List<String> commands = new ArrayList<String>();

			commands.add(exeFile);
			
			// Key and value are joined with nothing between them, so -Xmx with 512m becomes
			// -Xmx512m; HashMap iteration gives these options no fixed order.
			for (String key : _jvmParms.keySet())
			{
				String value = _jvmParms.get(key);
				String command = key+value;
				logger.info(String.format("adding command line argument '%s'",command));
				commands.add(command);
			}
			for (String key : _systemProperties.keySet())
			{
				String value = _systemProperties.get(key);
				String command = "-D" + key + "=" + value;
				logger.info(String.format("adding command line argument '%s'",command));
				commands.add(command);
			}
			commands.add("-cp");
			commands.add(getClasspath());
			commands.add(_mainClass);
			commands.addAll(Arrays.asList(args));
			
			
			ProcessBuilder processBuilder = new ProcessBuilder();
			
			Map<String,String> env = System.getenv();
			Iterator<String> iter = env.keySet().iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				String val = env.get(key);
				
				// for the path environment property
				// put the app install dir first, then java's bin dir,
				// ahead of the existing path
				if (key.equalsIgnoreCase("PATH"))
				{
					// The install directory, then the JVM's bin directory, go ahead of the
					// existing PATH; the case-insensitive key match also catches a variable
					// spelled Path.
					val = appInstallDir.getCanonicalPath() + File.pathSeparator + binDir + File.pathSeparator + val;
				}
				
				processBuilder.environment().put(key, val);
			}

			processBuilder.directory(appInstallDir.getCanonicalFile());
			processBuilder.redirectErrorStream(true);
			processBuilder.command(commands);
			
			logger.info("command line parms");
			StringBuilder builder = new StringBuilder();
			for (String s : commands)
			{
				if (builder.length()>0) builder.append(' ');
				builder.append('"');
				builder.append(s);
				builder.append('"');
			}
			
			logger.info(String.format("command line = \n%s",builder));
			
			result=processBuilder.start();
			logger.info(String.format("application started with process=%s",result.toString()));

		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		
		return result;
	}

	/**
	 * Copies the Java executable to bin/<name>-<environment>-java<ext> under defaultExecutable, so
	 * shop, prod and .exe give bin/shop-prod-java.exe. It returns the copy's path only when the
	 * copy exists with the same length as originalJavaFile, otherwise the original path. A failed
	 * copy is logged at FINE, not thrown.
	 */
	String createCustomExe(String defaultExecutable, String exeExtension, String originalJavaExecutable,File originalJavaFile)
	{
		String customizedExecutable = defaultExecutable + File.separator + "bin" + File.separator + getName() + "-" + getEnvironment() + "-java" + exeExtension;
		File customizedFile = new File(customizedExecutable);
		
		try (InputStream in = new FileInputStream(originalJavaExecutable);
			OutputStream out = new FileOutputStream(customizedExecutable))
		{
			// Transfer bytes from in to out
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) { out.write(buf, 0, len); }
		}catch (Exception ex){
			 logger.log(Level.FINE,"unable to copy {0} to {1}", new Object[]{originalJavaExecutable,customizedExecutable});
		}
		if (customizedFile.exists() && customizedFile.length() == originalJavaFile.length())
		{
			logger.log(Level.FINE,"using customer launcher {0}",customizedExecutable);
			originalJavaExecutable = customizedExecutable;
			originalJavaFile = customizedFile;
		}
		return originalJavaExecutable;
	}
	
	public String getGenerated()
	{
		return _generated;
	}
	
	/**
	 * Also records the value as the app.xml.created system property, so both launch modes pass it
	 * on to the application.
	 */
	public void setGenerated(String generated)
	{
		_generated = generated;
		addSystemProperty("app.xml.created",_generated);
	}
	
	
	public String getMainClass()
	{
		return _mainClass;
	}
	
	public void setMainClass(String mainClass)
	{
		_mainClass = mainClass;
	}
	
	/**
	 * Final because the constructors call it. XStream fills this existing object as the root, and
	 * resources are then linked back because their application field is transient and stays unset.
	 * The text is kept for getSourceXml.
	 */
	public final void loadFromXml(String xml)
	{
		
		XStream xstream = createXStreamer();
		xstream.fromXML(xml,this);
		for (Resource r : getResources()) r.setApplication(this);
		_sourceXml = xml;
	}
	
	public final void loadFromXml(File xmlFile)
	{
		try
		{
			loadFromXml(Model3Helpers.readFileAsString(xmlFile));
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Applies XStream's default security setup, then allows only types under
	 * net.jalmetor.launcher, so XML naming other classes is rejected; it also registers the
	 * aliases of this class and Resource.
	 */
	static public XStream createXStreamer()
	{
		XStream xstream = new XStream(new DomDriver());
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[]{"net.jalmetor.launcher.**"});
		xstream.processAnnotations(ApplicationDefinition.class);
		xstream.processAnnotations(Resource.class);
		return xstream;
	}
	
	public String getMaxMemory()
	{
		return _jvmParms.get("-Xmx");
	}
	
	public void setMaxMemory(String value)
	{
		_jvmParms.put("-Xmx",value);
	}
	
	/**
	 * Throws on the first resource whose file is missing or fails the size or checksum check.
	 */
	public void validateInstallation()
	{
		for (Resource resource : getResources())
		{
			if (!resource.hasMatchingFileSizesAndChecksums())
				throw new RuntimeException("resource " + resource.getName() + " does not pass validation.");
		}
	}

	public String getEnvironment()
	{
		return _environment;
	}

	public String getSourceXml()
	{
		return _sourceXml;
	}

	public void addSystemProperty(String key, String value)
	{
		_systemProperties.put(key, value);
	}

	public boolean executeInSeperateProcess()
	{
		return _seperateProcess;
	}
	
	public String getUrl()
	{
		return _url;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	public File getAppInstallDir()
	{
		return _appInstallDir;
	}
	
	public void setAppInstallDir(File file)
	{
		_appInstallDir = file;
	}
	
	public UUID getUuid()
	{
		return _uuid;
	}
	
	public void setUuid(UUID uuid)
	{
		_uuid = uuid;
	}
	
	public String getUserHome()
	{
		return _userHome;
	}

	/**
	 * Builds the resource list from the files in the given directory.
	 * @param appDir
	 */
	public void loadApplicationResources(File appDir)
	{
		if (appDir == null || !appDir.exists()) return;
		List<Resource> rsrcs = new ArrayList<Resource>();
		for (File file : appDir.listFiles())
			{
				// Subdirectories are skipped; each plain file becomes a resource with its current
				// length and MD5, and the new list replaces the old one entirely.
				if (file.isDirectory()) continue;
				Resource rsrc = new Resource(this);
				rsrc.setName(file.getName());
				rsrcs.add(rsrc);	
				rsrc.setSize(file.length());
				rsrc.setMd5(rsrc.calculateMd5());
			}
		_resources = rsrcs;
	}

	public UrlX getAppInstallBaseUrl()
	{
		return _appInstallBaseUrl;
	}

	public void setAppInstallBaseUrl(UrlX url)
	{
		_appInstallBaseUrl = url;
	}
}
