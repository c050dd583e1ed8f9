package net.jalmetor.launcher.util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A file logging handler that centralizes the generation 
 * of the unique filename at construction time rather
 * than to require the hosting java to provide such a 
 * unique filename – i.e., it incorporates the unique filename 
 * feature of <pre>java.util.logging.FileHandler</pre>,
 * but provides the convenience of hiding the messy business of 
 * generating the filename and stream.
 */
public class TimestampedFileHandler extends StreamHandler
{
  public static final String TIMESTAMP_DATE_FORMAT = "yyyy-MM-dd-EEE_HH-mm-ss";

  /**
   * This matches text shaped like TIMESTAMP_DATE_FORMAT: a four-digit year, two-digit month and
   * day, three word characters for the weekday, then two digits each for hour, minute and second.
   */
  private static Pattern _timestampRegex = Pattern.compile("([\\d]{4}-[\\d]{2}-[\\d]{2}-[\\w]{3}_[\\d]{2}-[\\d]{2}-[\\d]{2})");
  private File _archiveDir;
  private File _logDir;
  private File _file;
  private String _filenamePrefix;
  private String _filenameSuffix;
  
  public TimestampedFileHandler(File logDir,
                                  File archiveDir,
                                  String filenamePrefix,
                                  String filenameSuffix)
  {
    try
    {
      _logDir = logDir;
      _archiveDir = archiveDir;
      _filenamePrefix = filenamePrefix;
      _filenameSuffix = filenameSuffix;

      logDir.mkdirs();
      archiveDir.mkdirs();

      // The timestamp has second resolution, so two handlers with the same prefix and suffix
      // created in the same second get the same file name.
      _file = new File(logDir, filenamePrefix + getTimestampStringForNow() + filenameSuffix);
      setOutputStream(new FileOutputStream(_file));
      setFormatter(new LogFormatter());
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    // roll the log files in the background after a short delay
    Thread rollLogfiles = new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          // Rolling runs on its own thread after a 5-second wait, so the constructor does not wait
          // for file moves.
          Thread.sleep(1000 * 5);
          rollLogfiles(_logDir,
                       _archiveDir,
                       _filenamePrefix,
                       _filenameSuffix,
                       _file);

        }
        catch (Exception e)
        {
          // Failures are only printed, so a failed roll never stops the handler from being used.
          e.printStackTrace();

        }
      }
    };
    rollLogfiles.start();
  }





  public static String getTimestampStringForNow()
  {
    SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_DATE_FORMAT);
    return sdf.format(new Date());
  }

  
  
  /**
   * Parses a date string from filename like static final String TIMESTAMP_DATE_FORMAT= "yyyy-MM-dd-EEE_HH-mm-ss"
   * and builds a date.
   */
  public static Date getTimestampedFromFilename(String filename)
  {
    Matcher m = _timestampRegex.matcher(filename);
    if (!m.find())
      return null;
    
    SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_DATE_FORMAT);
    try
    {
      // Only the matched text is parsed, so any prefix or suffix around the timestamp is ignored,
      // and a match the format rejects yields null.
      return sdf.parse(m.group());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  
  
  
  /**
   * Rolls (and purges archived) logfiles. All files in logDir whose names start
   * with filenamePrefix and end with filenameSuffix, but for the current file,
   * are moved to the archive directory, and lck files in logDir are deleted.
   * 
   * After relocating these files, archived log files are purged if their
   * filename timestamp is older than a week.
   * 
   * @param logDir
   * @param archiveDir
   * @param filenamePrefix e.g., iomanager
   * @param filenameSuffix e.g., .log
   * @param current the file still being written, which stays in logDir
   */
  public static void rollLogfiles(File logDir,
                                  File archiveDir,
                                  String filenamePrefix,
                                  String filenameSuffix,
                                  File current)
  {
    moveToArchiveDirectory(logDir, 
                           archiveDir, 
                           filenamePrefix,
                           filenameSuffix,
                           current);

    // The move comes first so that files archived just now are also checked for age.
    purgeArchiveDirectory(archiveDir);
  }
  
  
  
  
  
  static void moveToArchiveDirectory(File logDir,
                                     File archiveDir,
                                     String filenamePrefix,
                                     String filenameSuffix,
                                     File current)
  {
    for (File f : logDir.listFiles())
    {
      if (f.getName().startsWith(filenamePrefix)
          && f.getName().endsWith(filenameSuffix)
          && !f.equals(current))
      {
        f.renameTo(new File(archiveDir, f.getName()));
      }

      // remove all lck files
      if (f.getName().endsWith(".lck"))
        f.delete();
    }
  }





  static void purgeArchiveDirectory(File logsArchiveDir)
  {
    int daysOld = 7;
    
    Date sevenDaysOld = getPastDay(daysOld);

    for (File f : logsArchiveDir.listFiles())
    {
      Date timestamped = TimestampedFileHandler.getTimestampedFromFilename(f.getName());
      // Files without a parsable timestamp in their name are kept. The cutoff is now minus 7 days
      // to the millisecond, not the start of that day.
      if (timestamped != null && timestamped.before(sevenDaysOld))
        f.delete();
    }
  }
  
  
  
  

  static Date getPastDay(int daysOld)
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.add(Calendar.DATE, -daysOld);
    return gc.getTime();

  }
  
  
  
  
  /**
   * Publish the record unless it is not loggable or comes from a "sun." logger,
   * then flush the stream.
   */
  @Override
  public synchronized void publish(LogRecord record)
  {
    if (!isLoggable(record))
      return;

    if (record.getLoggerName() != null && record.getLoggerName().startsWith("sun."))
      return;

    super.publish(record);
    // Flushing after each record puts it on disk at once instead of when the buffer fills.
    flush();
  }
}
