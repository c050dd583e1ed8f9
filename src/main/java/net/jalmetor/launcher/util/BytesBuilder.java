package net.jalmetor.launcher.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * A class to build a byte array. It reads from the InputStream
 * in 4K blocks, writes them out to a ByteArrayOutputStream
 * (implemented as a growing array), and then copies the result into a byte[]
 * buffer of the exact size.
 */
public class BytesBuilder
{
// CONSTANTS ===============================================================================
  public interface DownloadListener
  {
    void progressUpdate(int totalBytesRead);
  }

  private static final int BUFFER_SIZE = 4096;

// MEMBERS ===============================================================================
  private byte[] finalBuffer_;

// CONSTRUCTORS ===========================================================================
//

  /**
   * Consume the entire contents of the InputStream and construct the byte array from it.
   *
   * @param in
   * @param downloadListener   an optional listener for receiving updates about the number of
   *                           bytes read so far. It gets called when initializing any time
   *                           bytes are successfully read. Use null for no listener.
   */
  public BytesBuilder(InputStream in, DownloadListener downloadListener)
  {
    try
    {
      int totalBytesRead = 0;
      byte[] buffer = new byte[BUFFER_SIZE];
      ByteArrayOutputStream bout = new ByteArrayOutputStream();

      for (;;)
      {
        // A read may return fewer than 4096 bytes, so only bytesRead bytes are copied each time.
        int bytesRead = in.read(buffer, 0, buffer.length);

        // A return of -1 marks end of stream, and an empty stream yields a zero-length array.
        if (bytesRead == -1)
          break;

        bout.write(buffer, 0, bytesRead);
        totalBytesRead += bytesRead;
        // The listener gets the running total after each read, for example 4096, 8192, then 9000
        // for a 9000-byte stream read in full blocks.
        if (downloadListener != null)
          downloadListener.progressUpdate(totalBytesRead);
      }
      finalBuffer_ = bout.toByteArray();
    }
    catch (IOException e)
    {
      // IO failures surface unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

// PUBLIC =================================================================================
  
  public static byte[] coalesceBuffers(List<byte[]> buffers, int total)
  {
    byte[] byteSum = new byte[total];

    int offset = 0;

    Iterator<byte[]> i = buffers.iterator();

    while (i.hasNext())
    {
      byte[] buffer = i.next();

      // Copying stops once total bytes are filled and the surplus is dropped. Buffers of 3 and 3
      // bytes with total 4 give all of the first and 1 byte of the second. If the buffers hold
      // fewer than total bytes, the tail stays zero.
      if (buffer.length > (total - offset))
      {
        System.arraycopy(buffer, 0, byteSum, offset, total - offset);
        break;
      }
      else
      {
        System.arraycopy(buffer, 0, byteSum, offset, buffer.length);
        offset += buffer.length;
      }
    }
    return byteSum;
  }




  public int getByteCount()
  {
    return finalBuffer_.length;
  }

  /**
   * @return the byte array containing all the contents read from the given input stream.
   */
  public byte[] asBytes()
  {
    return finalBuffer_;
  }

  /**
   * Convert the byte array to a String using the default encoding.
   */
  public String asString() {
    return new String(asBytes());
  }
}
