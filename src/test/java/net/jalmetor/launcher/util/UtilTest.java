/*
 * Tests the util helpers: hex conversion and its errors, and that readFileAsString leaves no open
 * file descriptor. It also covers TimestampedFileHandler's formatting and filtering, its
 * timestamps in file names, and how it rolls old logs into archives and purges them.
 */
package net.jalmetor.launcher.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest
{
	@TempDir Path tmp;

	@Test
	void hexRules()
	{
		// Each byte prints as two lower-case digits, -1 as ff; parsing accepts either case.
		assertEquals("0aff00", Model3Helpers.byteArrayToHexString(new byte[] {10, -1, 0}));
		assertArrayEquals(new byte[] {10, -1, 0}, Model3Helpers.hexStringToByteArray("0AfF00"));
		// An odd length throws, and so does a non-hex character, whose message quotes the input.
		assertTrue(assertThrows(RuntimeException.class, () -> Model3Helpers.hexStringToByteArray("abc")).getMessage().contains("not an even number"));
		assertTrue(assertThrows(RuntimeException.class, () -> Model3Helpers.hexStringToByteArray("0g")).getMessage().contains("\"0g\""));
	}

	@Test
	void readFileClosesTheFile() throws Exception
	{
		Path file = tmp.resolve("appdef-generated.xml");
		Files.writeString(file, "<app/>");
		assertEquals("<app/>", Model3Helpers.readFileAsString(file.toFile()));
		// /proc/self/fd lists this process's open files on Linux; none may resolve to the file
		// just read.
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			assertFalse(file.toRealPath().toString().equals(fd.getCanonicalPath()), "still open: " + file);
		}
	}

	@Test
	void logFileGetsFormattedRecordsAndOlderLogsRollAndPurge() throws Exception
	{
		File logs = tmp.resolve("logs").toFile(), archives = new File(logs, "archives");
		TimestampedFileHandler handler = new TimestampedFileHandler(logs, archives, "launcher-", ".details");
		// Constructing the handler has already created the current launcher-* file in logs.
		File current = logs.listFiles((d, n) -> n.startsWith("launcher-"))[0];
		LogRecord record = new LogRecord(Level.WARNING, "boom {0}");
		record.setParameters(new Object[] {"now"});
		record.setLoggerName("test");
		record.setThrown(new IllegalStateException("cause"));
		// Message parameters are filled in and the stack trace follows. The record from the logger
		// named sun.awt is dropped, while one with no logger name is kept.
		handler.publish(record);
		LogRecord sun = new LogRecord(Level.WARNING, "hidden");
		sun.setLoggerName("sun.awt");
		handler.publish(sun);
		handler.publish(new LogRecord(Level.WARNING, "from an anonymous logger"));
		String text = Files.readString(current.toPath());
		assertTrue(text.contains("WARNING [test] boom now") && text.contains("java.lang.IllegalStateException: cause"), text);
		assertTrue(text.contains("from an anonymous logger"), text);
		assertFalse(text.contains("hidden"));

		SimpleDateFormat format = new SimpleDateFormat(TimestampedFileHandler.TIMESTAMP_DATE_FORMAT);
		// The text between prefix and suffix is parsed with TIMESTAMP_DATE_FORMAT; a name that
		// does not parse gives null.
		assertEquals(format.parse("2026-12-01-Tue_10-20-30"), TimestampedFileHandler.getTimestampedFromFilename("launcher-2026-12-01-Tue_10-20-30.details"));
		assertNull(TimestampedFileHandler.getTimestampedFromFilename("launcher-today.details"));
		String older = "launcher-" + format.format(TimestampedFileHandler.getPastDay(1)) + ".details";
		String old = "launcher-" + format.format(TimestampedFileHandler.getPastDay(8)) + ".details";
		new File(logs, older).createNewFile();
		new File(logs, "x.lck").createNewFile();
		new File(archives, old).createNewFile();
		new File(archives, "notes.txt").createNewFile();

		// Afterwards only the current file stays in logs: the one-day-old log moves to archives
		// and x.lck is gone. The eight-day-old archive is purged, while notes.txt, which has no
		// timestamp, stays.
		TimestampedFileHandler.rollLogfiles(logs, archives, "launcher-", ".details", current);
		assertArrayEquals(new String[] {current.getName()}, logs.list((d, n) -> !n.equals("archives")));
		String[] archived = archives.list();
		Arrays.sort(archived);
		assertArrayEquals(new String[] {older, "notes.txt"}, archived);
	}
}
