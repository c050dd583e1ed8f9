/*
 * Exercises both launcher starts end to end against descriptors written into a temporary folder.
 * serve builds a jar of HelloWorld and a text file under appinstall, then writes the descriptor
 * generated from them. launch runs DialogCloser in a child JVM, so any message dialog is printed
 * and closed; it checks the exit code and returns the combined output. The Launch4j test finds the
 * started application by its command line, stops it and launches again to check the update rules.
 * The applet test runs in this JVM and waits for HelloWorld's frame.
 */
package net.jalmetor.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.jalmetor.launcher.appdef.ApplicationDefinition;
import net.jalmetor.launcher.testapp.HelloWorld;

/**
 * The launcher's two starts: Launch4j in a child JVM, as launch4j's exe starts it, and the applet
 * in this JVM, as the browser's plug-in would.
 */
class StartTest
{
	/**
	 * %s takes extra app elements: empty for Launch4j, seperateProcess false for the applet.
	 * userHome .t and name hello put user files under <home>/.t/hello.
	 */
	static final String SOURCE = "<app><userHome>.t</userHome><name>hello</name><environment>prod</environment>%s</app>";

	@TempDir Path tmp;

	@Test
	void launch4jWithoutAppdefUrlShowsMessageAndExitsWithOne() throws Exception
	{
		// Without the appdef.url property the launcher must report it in a dialog, which
		// DialogCloser prints, and exit with 1.
		String out = launch(List.of(), 1);
		assertTrue(out.contains("dialog: Must pass the appdef.url following system property"), out);
	}

	@Test
	void launch4jInstallsUpdatesAndStartsInItsOwnJvm() throws Exception
	{
		Path server = tmp.resolve("server"), exe = tmp.resolve("exe"), home = tmp.resolve("home");
		serve(server, "appdef.xml", String.format(SOURCE, ""));
		Files.createDirectories(home.resolve(".t/hello"));
		// These values must reach the application's command line: maxMemory=256m as -Xmx256m and
		// color=red as -Dcolor=red.
		Files.writeString(home.resolve(".t/hello/user.properties"), "maxMemory=256m\ncolor=red\n");
		List<String> props = List.of("-Dappdef.url=" + server.resolve("appdef.xml").toUri(), "-Dlaunch4j.exedir=" + exe, "-Duser.home=" + home);
		// The install folder is lib/<environment> under launch4j.exedir, with lib/prod.xml beside
		// it.
		Path installed = exe.resolve("lib/prod");

		launch(props, 0);
		assertTrue(Files.exists(exe.resolve("lib/prod.xml")));
		assertEquals("hello", Files.readString(installed.resolve("readme.txt")));
		// The application runs in its own process, so it must be found and stopped before the next
		// launch or the end of the test.
		String app = stopApplication(installed);
		assertTrue(app.contains("-Xmx256m") && app.contains("-Dcolor=red") && app.contains("-Dapp.name=hello")
				&& app.endsWith("-cp hello.jar " + HelloWorld.class.getName() + " a b"), app);
		// A launcher-*.details log must appear under <home>/.t/logs.
		assertTrue(new File(home.toFile(), ".t/logs").list((d, n) -> n.matches("launcher-.*\\.details")).length > 0);

		// On the second launch, hello.jar's unchanged modification time shows a matching file is
		// not fetched again. The deleted readme.txt must be restored, and stray.txt, which the
		// descriptor does not list, removed.
		long jarTime = Files.getLastModifiedTime(installed.resolve("hello.jar")).toMillis();
		Files.delete(installed.resolve("readme.txt"));
		Files.writeString(installed.resolve("stray.txt"), "by hand");
		launch(props, 0);
		stopApplication(installed);
		assertEquals(jarTime, Files.getLastModifiedTime(installed.resolve("hello.jar")).toMillis());
		assertTrue(Files.exists(installed.resolve("readme.txt")));
		assertFalse(Files.exists(installed.resolve("stray.txt")));

		Files.writeString(server.resolve("appinstall/readme.txt"), "hellp"); // same size, other MD5
		Files.delete(installed.resolve("readme.txt"));
		// The served readme.txt no longer matches the descriptor's MD5, so fetching the missing
		// file fails and the launcher exits with 1 after a dialog.
		String out = launch(props, 1);
		assertTrue(out.contains("dialog: java.lang.RuntimeException: failed to download"), out);
	}

	@Test
	void appletInstallsFromTheDocbaseFolderAndStartsInProcess() throws Exception
	{
		Path site = tmp.resolve("site");
		// seperateProcess is spelled as the descriptor reads it; false makes the applet start
		// HelloWorld inside this JVM.
		serve(site, "appdef.jsp", String.format(SOURCE, "<seperateProcess>false</seperateProcess>"));
		// The page query carries color and maxMemory; color is expected back as a system property
		// of this JVM.
		String page = site.resolve("index.jsp").toUri() + "?color=blue&maxMemory=256m";
		String home = System.getProperty("user.home");
		// user.home is swapped so the install lands under tmp; the finally block restores it even
		// when init throws.
		System.setProperty("user.home", tmp.resolve("home").toString());
		DialogCloser.start();
		try
		{
			Applet applet = new Applet();
			// The document base points to no served file, so the install can only succeed through
			// the dev.docbase page, whose folder holds appdef.jsp.
			applet.setStub(stub(new URL("file:/elsewhere/page.html"), Map.of("dev.docbase", page)));
			applet.init();
		} finally
		{
			System.setProperty("user.home", home);
		}
		assertTrue(Files.exists(tmp.resolve("home/.t/hello/lib/prod/hello.jar")));
		assertEquals("blue", System.getProperty("color"));
		JFrame frame = null;
		// Polls up to 50 times, sleeping 100 ms after each pass, for a showing JFrame whose first
		// component is a JButton.
		for (int i = 0; i < 50 && frame == null; i++, Thread.sleep(100))
		{
			for (Frame f : Frame.getFrames())
			{
				if (f.isShowing() && f instanceof JFrame && ((JFrame) f).getContentPane().getComponent(0) instanceof JButton) frame = (JFrame) f;
			}
		}
		assertEquals("Hello World!!!", ((JButton) frame.getContentPane().getComponent(0)).getText());
		// A width above 50 and a height above 10 show the frame was given a real size rather than
		// left empty.
		assertTrue(frame.getWidth() > 50 && frame.getHeight() > 10, frame.getSize().toString());
		frame.dispose();
	}

	/** Puts HelloWorld's jar and a text file in folder/appinstall and their descriptor in folder/name. */
	static void serve(Path folder, String name, String sourceXml) throws Exception
	{
		Path appinstall = Files.createDirectories(folder.resolve("appinstall"));
		// The class file is copied from the test class path into the jar under its package path,
		// so hello.jar holds just HelloWorld.
		String cls = HelloWorld.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(appinstall.resolve("hello.jar"))))
		{
			jar.putNextEntry(new JarEntry(cls));
			jar.write(HelloWorld.class.getResourceAsStream("/" + cls).readAllBytes());
		}
		Files.writeString(appinstall.resolve("readme.txt"), "hello");
		// The resource list comes from the files in appinstall, so the descriptor's sizes and MD5s
		// match what is served.
		ApplicationDefinition appdef = new ApplicationDefinition(sourceXml);
		appdef.setAppInstallDir(appinstall.toFile());
		appdef.loadApplicationResources(appinstall.toFile());
		Files.writeString(folder.resolve(name), appdef.toXml());
	}

	/** Runs Launch4j in a child JVM with the arguments a b, and returns its output. */
	static String launch(List<String> props, int expectedExit) throws Exception
	{
		// Same java and class path as this JVM, so the child can load DialogCloser, Launch4j and
		// HelloWorld.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(props);
		command.addAll(List.of(DialogCloser.class.getName(), "a", "b"));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, since a child writing into a full pipe would block
		// and never exit.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(expectedExit, p.waitFor(), out);
		return out;
	}

	/** Ends the application started into the install folder, and returns its command line. */
	static String stopApplication(Path installed)
	{
		ProcessHandle app = ProcessHandle.allProcesses()
				.filter(p -> p.info().commandLine().orElse("").contains("-Dapp.install=" + installed + " ")).findFirst().get();
		String commandLine = app.info().commandLine().get();
		app.destroy();
		return commandLine;
	}

	static AppletStub stub(URL documentBase, Map<String, String> parameters)
	{
		// Both bases are the given URL, parameters come from the map and there is no
		// AppletContext.
		return new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return documentBase; }
			public URL getCodeBase() { return documentBase; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		};
	}
}
