/*
 * Applet entry point: takes the base URL from the dev.docbase parameter when given, otherwise from
 * the page's document base, and loads the application definition from appdef.jsp. It then creates
 * the per-user install directory and hands the definition, that directory and the base URL's
 * parameters to a Launcher. Any failure, errors included, is shown in the launcher's error dialog.
 */
package net.jalmetor.launcher;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JApplet;

import net.jalmetor.launcher.appdef.ApplicationDefinition;
import net.jalmetor.launcher.launcher.Launcher;
import net.jalmetor.launcher.util.UrlX;

public class Applet extends JApplet
{
	private static final Logger logger = Logger.getLogger(Applet.class.getName());
	static 
	{
		logger.toString();
	}
	private static final long serialVersionUID = 539375552054188250L;

	public void init()
	{
		try
		{
			String devDocbase = getParameter("dev.docbase");
			Properties commandLine = new Properties();
			//if this is not null then we are in dev mode
			UrlX base = null;
			if (devDocbase == null)
			{
				base = new UrlX(getDocumentBase());
				
			} else	{
				base = new UrlX(devDocbase);
			}
			
			UrlX appDefUrl = new UrlX(base.getParentUrl(), ApplicationDefinition.NAME_APPDEF_JSP);
			ApplicationDefinition appDef = new ApplicationDefinition(appDefUrl);
			// The path is user.home/<userHome>/<name>; mkdirs does nothing when the directory
			// already exists.
			final File appInstallDir = new File(System.getProperty("user.home") + "/" + appDef.getUserHome() + "/" + appDef.getName());
			appInstallDir.mkdirs();
			commandLine.putAll(base.getParms()); 
			new Launcher(appDef, appInstallDir, commandLine).start();
		}catch (Throwable ex){
			Launcher.showErrorDialog(ex);		
		}
	}
	
	@Override
	public void destroy()
	{
	}
	
	
	
}
