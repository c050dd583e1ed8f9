/*
 * Wraps a java.net.URL and derives related URLs from its external string form. It trims a query or
 * a trailing slash, or cuts at the last slash, then parses the result again as a new UrlX. Parse
 * failures and read failures in downloadAsBytesBuilder both surface as unchecked RuntimeException
 * rather than checked exceptions. downloadAsBytesBuilder hands the opened stream to BytesBuilder
 * and closes it afterwards.
 */
package net.jalmetor.launcher.util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URL with the few derivations the launcher needs: the folder that holds it, a name inside a
 * folder, the server root, the query's parameters and the content (http: and file: URLs).
 */
public class UrlX
{
  private final URL _url;

  public UrlX(URL url)
  {
    _url = url;
  }

  public UrlX(String url)
  {
    try
    {
      _url = new URL(url);
    }
    catch (Exception e)
    {
      throw new RuntimeException("bad url " + url, e);
    }
  }

  /**
   * The URL of name inside the folder base, for example appinstall beside the descriptor.
   */
  public UrlX(UrlX base, String name)
  {
    this(withoutTrailingSlash(base.asString()) + "/" + name);
  }

  /**
   * The folder that holds this URL, without a trailing slash; the query is left off.
   */
  public UrlX getParentUrl()
  {
    String path = withoutTrailingSlash(withoutQuery());
    return new UrlX(path.substring(0, path.lastIndexOf('/')));
  }

  /**
   * Scheme, host and port only, for example http://localhost:8080
   */
  public UrlX getRootUrl()
  {
    // getPort is -1 when the URL names no port, so the default port is left out instead of
    // appearing as :-1.
    String port = _url.getPort() < 0 ? "" : ":" + _url.getPort();
    return new UrlX(_url.getProtocol() + "://" + _url.getHost() + port);
  }

  /**
   * This URL's decoded path below root, starting with a slash, as ServletContext.getRealPath
   * takes it.
   */
  public String getPathRelativeTo(UrlX root)
  {
    String relative = withoutQuery().substring(root.withoutQuery().length());
    return URLDecoder.decode(relative.startsWith("/") ? relative : "/" + relative, StandardCharsets.UTF_8);
  }

  /**
   * The query's parameters, decoded; a name without a value maps to an empty string.
   */
  public Map<String, String> getParms()
  {
    Map<String, String> result = new LinkedHashMap<String, String>();
    if (_url.getQuery() == null) return result;
    for (String pair : _url.getQuery().split("&"))
    {
      // Empty pieces, from && or a trailing &, are skipped.
      if (pair.isEmpty()) continue;
      // Only the first = splits, so a=b=c gives name a and value b=c.
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return result;
  }

  public String getContentAsString()
  {
    return downloadAsBytesBuilder(null).asString();
  }

  public BytesBuilder downloadAsBytesBuilder(BytesBuilder.DownloadListener listener)
  {
    // try-with-resources closes the stream as soon as the BytesBuilder constructor returns or
    // throws.
    try (InputStream in = _url.openStream())
    {
      return new BytesBuilder(in, listener);
    }
    catch (Exception e)
    {
      throw new RuntimeException("unable to read " + _url, e);
    }
  }

  public String asString()
  {
    return _url.toExternalForm();
  }

  @Override
  public String toString()
  {
    return asString();
  }

  private String withoutQuery()
  {
    String s = asString();
    int q = s.indexOf('?');
    // Everything from the first ? is dropped; a URL without a query comes back whole.
    return q < 0 ? s : s.substring(0, q);
  }

  private static String withoutTrailingSlash(String s)
  {
    return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
  }
}
