/*
 * Brings the installed files into line with the application definition while the launcher's
 * startup progress monitor is shown. Resources that are missing or fail their check are downloaded
 * with progress reported, and files in the install directory that no resource names are deleted.
 * The installation is then validated. upToDate runs these steps in that order; a validation
 * failure shows a dialog and aborts with a RuntimeException.
 */
package net.jalmetor.launcher.appdef;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import net.jalmetor.launcher.launcher.Launcher;

public class ApplicationManager
{
	private static final Logger logger = Logger.getLogger(ApplicationManager.class.getName());
	Launcher _launcher;
	
	public ApplicationManager(Launcher launcher)
	{
		_launcher = launcher;
		launcher.getLaunchedAppStartupProgressMonitor().show();
	}
	
	public void upToDate()
	{
		logger.info("attempting to update the app");
		_launcher.getLaunchedAppStartupProgressMonitor().setStatusMessage(_launcher.getApplicationDefinition().getDescription() + " is checking for and installing updates");
		downloadLatest();
		_launcher.getLaunchedAppStartupProgressMonitor().doneDownloading();
		removeDanglingFiles();
		try
		{
			_launcher.getApplicationDefinition().validateInstallation();
		}catch (Exception ex)
		{
			JOptionPane.showConfirmDialog(null, "Installation failed because \n" + ex.getMessage());
			throw new RuntimeException("installation failed");
		}
	}
	
	
	private void downloadLatest()
	{
		DownloadBundle bundle = _launcher.getApplicationDefinition().getResourcesToDownload();
		_launcher.getLaunchedAppStartupProgressMonitor().setTotals(bundle._resources.size(),bundle._totalByteCount);
		// Positions given to the monitor start at 1, and each call also receives the previously
		// downloaded resource, null for the first.
		int i = 1;
		Resource lastResource = null;
		for (Resource resource : bundle._resources)
		{
			_launcher.getLaunchedAppStartupProgressMonitor().startedDownloading(resource.getFile(), i, lastResource);
			resource.download(_launcher.getLaunchedAppStartupProgressMonitor());
			i++;
			lastResource = resource;
		}
	}

	private void removeDanglingFiles()
	{
		// Lower-cased names map to the real ones, so a declared app.jar keeps a local App.JAR;
		// local App.JAR and old.jar with only app.jar declared deletes old.jar.
		Map<String, String> lowerCaseFileNames = new HashMap<String, String>();
		for (String s : getLocalApplicationFilenames())
		{
			lowerCaseFileNames.put(s.toLowerCase(), s);	
		}
		logger.info("checking to see if an update is needed");
		for (Resource r : _launcher.getApplicationDefinition().getResources())
		{
			lowerCaseFileNames.remove(r.getName().toLowerCase());
		}
		for (String name : lowerCaseFileNames.values())
		{
			File temp = new File(_launcher.getInstallationDirectory(),name);
			temp.delete();
			// A failed delete is only logged; a non-empty subdirectory, for instance, is left in
			// place.
			if (temp.exists())
			{
				logger.warning("unable to remove file " + name);
			}
		}

	}
	
	Set<String> getLocalApplicationFilenames()
	{
		Set<String> result = new HashSet<String>();
		File[] files = _launcher.getInstallationDirectory().listFiles();
		for (File file : files)
		{
			result.add(file.getName());
		}
		return result;
	                          
	}

	public ApplicationDefinition getApplication()
	{
		return _launcher.getApplicationDefinition();
	}
	
	public Launcher getLauncher()
	{
		return _launcher;
	}
}
