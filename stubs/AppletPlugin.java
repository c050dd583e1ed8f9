/*
 * Stand-in for the browser's Java plug-in, which cannot run here. It does the plug-in's part and
 * no more: creates net.jalmetor.launcher.Applet, hands it the page's URL as its document base and
 * the name=value arguments as its parameters, and calls init() and start().
 *
 *   java -cp target/launcher-1.0.jar stubs/AppletPlugin.java <page URL> [name=value ...]
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.jalmetor.launcher.Applet;

public class AppletPlugin
{
	@SuppressWarnings("removal")
	public static void main(String[] args) throws Exception
	{
		URL page = new URL(args[0]);
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++)
		{
			parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		Applet applet = new Applet();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return page; }
			// The code base is the page URL itself here, unlike the plug-in, which gives the
			// folder the applet was loaded from.
			public URL getCodeBase() { return page; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		applet.init();
		applet.start();
	}
}
