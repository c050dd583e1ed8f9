/*
 * Command-line entry point that requires the appdef.url and launch4j.exedir system properties,
 * showing a dialog and exiting with status 1 when either is missing. It then builds a Launcher
 * from the definition URL, the exe directory and the program arguments, and starts it.
 */
package net.jalmetor.launcher;

import java.io.File;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import net.jalmetor.launcher.launcher.Launcher;
import net.jalmetor.launcher.util.UrlX;

/**
 * 
 * Entry point used when the launcher is started through launch4j.
 * Expects the appdef.url and launch4j.exedir system properties.
 * 
 *
 */
public class Launch4j
{
	private static final Logger logger = Logger.getLogger(Launch4j.class.getName());
	
	static 
	{
		logger.toString();
	}
	
	public static void main(String[] args)
	{
		
		String appDefLocation = System.getProperty("appdef.url");
		if (appDefLocation == null)
		{
			JOptionPane.showMessageDialog(null,"Must pass the appdef.url following system property");
			System.exit(1);
		}
		
		String exeDir = System.getProperty("launch4j.exedir");
		if (exeDir == null)
		{
			JOptionPane.showMessageDialog(null,"Must pass the launch4j.exedir following system property");
			System.exit(1);
		}

		if (appDefLocation != null)
		{
			
			Launcher launcher = new Launcher(new UrlX(appDefLocation), new File(exeDir), args);
			launcher.start();
			// Exits the JVM as soon as start returns, which also ends any non-daemon threads still
			// running.
			System.exit(0);
		}
	}
	

}
