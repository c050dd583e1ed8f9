/*
 * Turns each log record into one text line: millisecond timestamp, level, logger name in brackets
 * and the message with its parameters filled in. When the record carries a Throwable, its stack
 * trace follows on the next lines.
 */
package net.jalmetor.launcher.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level, logger and message, followed by the stack trace of the
 * record's Throwable when it has one.
 */
public class LogFormatter extends Formatter
{
  @Override
  public String format(LogRecord record)
  {
    StringWriter s = new StringWriter();
    PrintWriter out = new PrintWriter(s);
    // SimpleDateFormat keeps mutable state, so a new instance per call avoids sharing one between
    // logging threads.
    out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()))
                + " " + record.getLevel() + " [" + record.getLoggerName() + "] " + formatMessage(record));
    if (record.getThrown() != null)
      record.getThrown().printStackTrace(out);
    out.flush();
    return s.toString();
  }
}
