/*
 * Groups static utilities used around the launcher: operating-system detection, hex encoding and
 * decoding of byte arrays, whole-file reads and writes that wrap checked failures in
 * RuntimeException, byte-array comparison, listing live threads from the root thread group, and
 * stripping a filename extension. The methods share no state.
 */
package net.jalmetor.launcher.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Model3Helpers
{
  public static boolean isWindows()
  {
    boolean isWindows = false;

    String osName = System.getProperty("os.name", "");
    // The match is case-sensitive, and a missing os.name property counts as not Windows.
    if (osName.contains("Windows"))
      isWindows = true;

    return isWindows;
  }





  public static String byteArrayToHexString(byte[] bytes)
  {
    StringBuffer sb = new StringBuffer();

    for (int i = 0 ; i < bytes.length ; i++)
    {
      // Masking with 255 undoes sign extension: byte -1 becomes 255, giving "ff" rather than
      // "ffffffff".
      String hex = Integer.toHexString(bytes[i] & 255);

      switch(hex.length())
      {
        case 0:
          hex = "00";
          break;
        case 1:
          // Single digits are padded so each byte takes exactly two characters, e.g. 10 gives "a"
          // and then "0a".
          hex = "0" + hex;
          break;
      }
      sb.append(hex);
    }

    return sb.toString();
  }

  public static void writeFile(File file, byte[] data)
  {
    // An existing file is truncated and overwritten.
    try (FileOutputStream out = new FileOutputStream(file))
    {
      out.write(data);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public static byte[] readFile(File file)
  {
    try
    {
      // The buffer is sized from the length at open time; readFully fails with EOFException if
      // fewer bytes arrive.
      byte[] bytes = new byte[(int)file.length()];
      try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
      {
        in.readFully(bytes);
      }

      return bytes;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public static String readFileAsString(File file)
  {
    return new String(readFile(file));
  }

  /**
   * Convert a String of hex digits (e.g., "a3ff00") into a byte array.
   *
   */
  public static byte[] hexStringToByteArray(String str)
  {
    int numChars = str.length();
    if ((numChars % 2) != 0)
      throw new RuntimeException("string " + str +
                                 " not an even number of digits");

    byte[] buffer = new byte[numChars/2];
    for (int i = 0; i < buffer.length; i++)
    {
      char high = Character.toLowerCase(str.charAt(i*2));
      char low = Character.toLowerCase(str.charAt(i*2+1));

      try
      {
        // Each pair forms one byte: "a3" gives 10*16+3 = 163, which the cast stores as -93.
        buffer[i] = (byte)(hexcharToInt(high) * 16 +
                           hexcharToInt(low));
      }
      catch(RuntimeException e)
      {
        throw new RuntimeException("error in hex string \"" +
                                   str + "\" " + e.getMessage());
      }
    }
    return buffer;
  }

  public static boolean equals(byte[] b1, byte[] b2)
  {
    if (b1.length != b2.length)
      return false;

    for (int i = 0; i < b1.length; i++)
    {
      if (b1[i] != b2[i])
        return false;
    }

    return true;
  }


  private static int hexcharToInt(char c)
  {
    if (Character.isDigit(c))
      return c - '0';
    else
    {
      c = Character.toLowerCase(c);
      if (c >= 'a' && c <= 'f')
        return c - 'a' + 10;
    }
    throw new RuntimeException(c + " is not a hex digit");
  }
  
  public static ThreadGroup getRootThreadGroup()
  {
    ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
    
    while (threadGroup.getParent() != null)
      threadGroup = threadGroup.getParent();
 
    return threadGroup;
  }
  
  public static List<Thread> getAllThreads()
  {
    ThreadGroup rootThreadGroup = getRootThreadGroup();

    // activeCount is only an estimate and enumerate drops threads that do not fit, so the array is
    // padded: 4 active threads give room for 18.
    Thread[] threads = new Thread[rootThreadGroup.activeCount() * 2 + 10];
    List<Thread> threadsFiltered = new ArrayList();
    rootThreadGroup.enumerate(threads);

    // remove null array elements, the array is sized larger than the number of threads
    for (Thread thread : threads)
      if (thread != null)
        threadsFiltered.add(thread);

    return threadsFiltered;
  }

  /**
   * For a string like "abc.def", returns only "abc"
   */
  public static String getFilenameWithoutExtension(String filename)
  {
    // Cuts at the first dot, so "a.tar.gz" gives "a" and ".profile" gives an empty string.
    int dotIndex = filename.indexOf('.');
    if (dotIndex < 0)
      return filename;
    return filename.substring(0, dotIndex);
  }
}
