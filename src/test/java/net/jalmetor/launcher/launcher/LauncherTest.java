/*
 * Tests Launcher's developer-mode rules, its install URL and uninstall, and the order of show and
 * dispose on the progress dialog. Each test points user.home at a temporary folder and restores it
 * afterwards. launcher() writes user.properties under .t/hello and builds a Launcher for an appdef
 * URL with a query, installing under tmp/exe.
 */
package net.jalmetor.launcher.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.jalmetor.launcher.appdef.ApplicationDefinition;

class LauncherTest
{
	@TempDir Path tmp;
	/**
	 * user.home as it was before the test, put back after each one.
	 */
	String home;

	@BeforeEach
	void setHome()
	{
		home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.toString());
	}

	@AfterEach
	void restoreHome()
	{
		System.setProperty("user.home", home);
	}

	Launcher launcher(String userProperties) throws Exception
	{
		Files.createDirectories(tmp.resolve(".t/hello"));
		Files.writeString(tmp.resolve(".t/hello/user.properties"), userProperties);
		ApplicationDefinition appdef = new ApplicationDefinition(
				"<app><userHome>.t</userHome><name>hello</name><environment>prod</environment><url>http://localhost:8080/hello/appdef.jsp?x=1</url></app>");
		return new Launcher(appdef, tmp.resolve("exe").toFile(), new Properties());
	}

	@Test
	void developerModeFromUserPropertiesOrDeveloperFile() throws Exception
	{
		// " On " counts despite the spaces and case, while 1 does not. Creating
		// .t/developer.properties then switches the same Launcher on, so the file is checked on
		// each call.
		assertTrue(launcher("developer_mode= On \n").isDeveloperMode());
		Launcher launcher = launcher("developer_mode=1\n");
		assertFalse(launcher.isDeveloperMode());
		Files.createFile(tmp.resolve(".t/developer.properties"));
		assertTrue(launcher.isDeveloperMode());
	}

	@Test
	void appinstallBesideTheAppdefAndUninstall() throws Exception
	{
		Launcher launcher = launcher("");
		// appinstall replaces appdef.jsp in the same folder, and the query x=1 is dropped.
		assertEquals("http://localhost:8080/hello/appinstall", launcher.getAppInstallBaseUrl().toString());
		Path installed = tmp.resolve("exe/lib/prod");
		// The folder is not created here, so constructing the Launcher must already have made
		// lib/prod.
		Files.writeString(installed.resolve("app.jar"), "jar");
		launcher.uninstallApplication();
		assertFalse(Files.exists(installed));
		// Uninstall removes the install folder but leaves prod.xml beside it.
		assertTrue(Files.exists(tmp.resolve("exe/lib/prod.xml")));
	}

	@Test
	void progressDialogClosesWhenDisposeFollowsShowAtOnce() throws Exception
	{
		SwingLaunchedAppInstallerMonitor monitor = new SwingLaunchedAppInstallerMonitor();
		// a dialog that is slow to open, so that dispose comes while show is under way
		JDialog dialog = new JDialog((Frame) null, "progress", true)
		{
			@Override
			public void setLocation(int x, int y)
			{
				try
				{
					Thread.sleep(500);
				} catch (InterruptedException e)
				{
					throw new RuntimeException(e);
				}
				super.setLocation(x, y);
			}
		};
		// The slow dialog goes into the private _dialog field by reflection, replacing the one the
		// monitor made.
		Field field = SwingLaunchedAppInstallerMonitor.class.getDeclaredField("_dialog");
		field.setAccessible(true);
		field.set(monitor, dialog);
		// show and dispose are called back to back from this thread; two seconds later the dialog
		// must not be showing, so a dispose issued during a slow show still takes effect.
		monitor.show();
		monitor.dispose();
		Thread.sleep(2000);
		assertFalse(dialog.isShowing());
	}
}
