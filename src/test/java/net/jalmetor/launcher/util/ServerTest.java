/*
 * Drives the server-side generators with java.lang.reflect.Proxy fakes. The request answers
 * getRequestURL with the full URL and every other call with the path. The context treats any
 * call's first argument, a path starting with a slash, as relative to the temporary root. The
 * tests check that the appdef is built once from appdef-source.xml and appinstall, then kept in
 * appdef-generated.xml, and what the applet tags contain.
 */
package net.jalmetor.launcher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.function.BiFunction;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.jalmetor.launcher.Applet;
import net.jalmetor.launcher.appdef.ApplicationDefinition;
import net.jalmetor.launcher.appdef.Resource;

/**
 * appdef.jsp's and index.jsp's calls, with a request and servlet context that answer only what
 * the generators ask.
 */
class ServerTest
{
	@TempDir Path root;

	@Test
	void appdefGeneratedOnceThenReturnedUnchanged() throws Exception
	{
		// getParent turns the created appinstall path back into the hello folder.
		Path hello = Files.createDirectories(root.resolve("hello/appinstall")).getParent();
		Files.writeString(hello.resolve("appdef-source.xml"), "<app><userHome>.t</userHome><name>hello</name><environment>prod</environment></app>");
		Files.writeString(hello.resolve("appinstall/readme.txt"), "hello");

		String xml = AppdefGenerator.generate(request("http://localhost:8080/hello/appdef.jsp"), context());
		ApplicationDefinition appdef = new ApplicationDefinition(xml);
		Resource resource = appdef.getResources().get(0);
		assertEquals("readme.txt", resource.getName());
		// Size 5 and this MD5 are those of readme.txt's content, hello.
		assertEquals(5, resource.getSize());
		assertEquals(Model3Helpers.byteArrayToHexString(MessageDigest.getInstance("MD5").digest("hello".getBytes())), resource.getMd5AsString());
		// A UUID is assigned during generation.
		assertNotNull(appdef.getUuid());
		// The returned XML is also saved to appdef-generated.xml.
		assertEquals(xml, Files.readString(hello.resolve("appdef-generated.xml")));

		// A file added after the first call must not appear: the second call returns the saved XML
		// unchanged.
		Files.writeString(hello.resolve("appinstall/later.txt"), "later");
		assertEquals(xml, AppdefGenerator.generate(request("http://localhost:8080/hello/appdef.jsp"), context()));
	}

	@Test
	void appletTagsNameThePageFolderAndItsJars() throws Exception
	{
		Files.createDirectories(root.resolve("hello"));
		// The jar in the page's folder must show up in archive; the page itself is not a jar.
		Files.writeString(root.resolve("hello/launcher-1.0.jar"), "jar");
		Files.writeString(root.resolve("hello/index.jsp"), "page");
		HttpServletRequest request = request("http://localhost:8080/hello/index.jsp?color=red");

		// The object tag must name the applet with a java: classid, use the page's folder without
		// file name or query as codebase, and have zero width.
		String object = AppletTagGenerator.generateInstallerAppletTags(request, context());
		assertTrue(object.startsWith("<object") && object.contains("classid='java:net.jalmetor.launcher.Applet'")
				&& object.contains("codebase='http://localhost:8080/hello'") && object.contains("archive='launcher-1.0.jar'")
				&& object.contains("width='0px'"), object);

		// The older applet tag names the class with .class appended and takes the full width.
		String applet = AppletTagGenerator.generateDeprecatedAppletTag(Applet.class.getName(), request, context());
		assertTrue(applet.startsWith("<applet") && applet.contains("code='net.jalmetor.launcher.Applet.class'")
				&& applet.contains("codebase='http://localhost:8080/hello'") && applet.contains("archive='launcher-1.0.jar'")
				&& applet.contains("width='100%'"), applet);
	}

	HttpServletRequest request(String url)
	{
		// Every method except getRequestURL answers with the path without the query, for example
		// /hello/index.jsp for ...index.jsp?color=red.
		return fake(HttpServletRequest.class, (method, args) -> method.equals("getRequestURL") ? new StringBuffer(url) : URI.create(url).getPath());
	}

	ServletContext context()
	{
		// Every call is answered as getRealPath would be. The leading slash is dropped so resolve
		// stays under root; /hello/appdef-source.xml becomes <root>/hello/appdef-source.xml.
		return fake(ServletContext.class, (method, args) -> root.resolve(((String) args[0]).substring(1)).toString());
	}

	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer)
	{
		// Only the method name and arguments reach answer; args is null for a method called
		// without arguments.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer.apply(method.getName(), args));
	}
}
