/*
 * Builds HTML markup that embeds a bootstrap applet, as an OBJECT tag or an older APPLET tag, for
 * the directory of the current request. Both builders derive a codebase URL from the request URL's
 * parent and map that parent to a disk folder through the servlet context. They then list every
 * .jar in that folder as the archive attribute. Markup is written line by line into a StringWriter
 * and returned as one string.
 */
package net.jalmetor.launcher.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.jalmetor.launcher.Applet;

/**
 * A collection of static methods to generate &lt;APPLET&gt; or &lt;OBJECT&gt; tags used to embed
 * the &lt;a HREF="../Applet.html"&gt;Applet&lt;/a&gt;
 * bootstrap classes. These classes may be used to create the actual object
 * classes within the HTML web pages which users visit.
 */
public class AppletTagGenerator
{
    public static String LATEST = "8AD9C840-044E-11D1-B3E9-00805F499D93";
    public static String JAVA_1_5_0 = "CAFEEFAC-0015-0000-0000-ABCDEFFEDCBA";
    public static String JAVA_1_6_0 = "CAFEEFAC-0016-0000-0000-ABCDEFFEDCBA";





  /**
   * Installer tags use the Applet class itself at zero size, so the applet is on the page but
   * takes no visible space.
   */
  public static String generateInstallerAppletTags(HttpServletRequest request,
                                                   ServletContext servletContext)
  {
    return generate(Applet.class.getName(),
                    request,
                    servletContext,
                    "0px", "0px");
  }





  public static String generate(String bootstrapClassName,
                                HttpServletRequest request,
                                ServletContext servletContext,
                                String appletWidth,
                                String appletHeight)
  {
    StringWriter s = new StringWriter();
    PrintWriter out = new PrintWriter(s);
    UrlX urlX = new UrlX(request.getRequestURL().toString());
    UrlX rootUrlX = urlX.getRootUrl();
    UrlX parentUrlX = urlX.getParentUrl();
    // The parent URL becomes the codebase, and its path relative to the site root is what
    // getRealPath maps to the folder scanned for jars.
    String parentDirPathRelativeToRoot = parentUrlX.getPathRelativeTo(rootUrlX);
    String parentDirRealPath = servletContext.getRealPath(parentDirPathRelativeToRoot);




    out.println("<object");
    out.println("        classid='java:" + bootstrapClassName + "'");
    out.println("        codetype='application/java'");
    out.println("        codebase='" + parentUrlX.toString() + "'");
    out.println("        type='application/x-java-applet'");
    // The archive list is read from the server's disk at request time, so jars added to the folder
    // show up without changing the page.
    out.println("        archive='" + getJarList(parentDirRealPath) + "'");
    // The code attribute always names net.jalmetor.launcher.Applet; only classid uses
    // bootstrapClassName.
    out.println("        code='net.jalmetor.launcher.Applet.class'");
    out.println("        width='" + appletWidth + "'");
    out.println("        height='" + appletHeight + "'");
    out.println("/>");




    return s.toString();
  }





    public static String generateDeprecatedAppletTag(String bootstrapClassName,
                                                   HttpServletRequest request,
                                                   ServletContext servletContext)
  {
      // Defaults the size to fill the containing element.
      return generateDeprecatedAppletTag(bootstrapClassName,
                                        request,
                                        servletContext,
                                        "100%", "100%");
    }
    public static String generateDeprecatedAppletTag(String bootstrapClassName,
                                   HttpServletRequest request,
                                   ServletContext servletContext,
                                                   String appletWidth,
                                                   String appletHeight)
  {
    StringWriter s = new StringWriter();
    PrintWriter out = new PrintWriter(s);
    UrlX urlX = new UrlX(request.getRequestURL().toString());
    UrlX rootUrlX = urlX.getRootUrl();
    UrlX parentUrlX = urlX.getParentUrl();
    String parentDirPathRelativeToRoot = parentUrlX.getPathRelativeTo(rootUrlX);
    String parentDirRealPath = servletContext.getRealPath(parentDirPathRelativeToRoot);


      out.println("<applet");
      out.println("        codebase='" + urlX.getParentUrl().toString() + "'");
      out.println("        code='" + bootstrapClassName + ".class'");
      out.println("        archive='" + getJarList(parentDirRealPath) + "'");
      out.println("        width='" + appletWidth + "'");
      out.println("        height='" + appletHeight + "'");
      out.println("/>");



    return s.toString();
  }





  private static String getJarList(String path)
  {
    StringBuilder sb = new StringBuilder();
    // path must name an existing directory, since listFiles returns null otherwise; its order is
    // unspecified, so jar order in the list can vary.
    File[] files = new File(path).listFiles();

    for (File f: files)
    {
      // Matching is case-insensitive but the original name is kept: files a.jar, B.JAR and c.txt
      // give "a.jar,B.JAR".
      String filename = f.getName().toLowerCase();

      if (filename.endsWith(".jar"))
      {
        // A comma goes before every entry but the first, so no trailing separator is left; a
        // folder with no jars yields an empty string.
        if (sb.length() > 0)
          sb.append(",");

        sb.append(f.getName());
      }
    }

    return sb.toString();
  }





}
