/*
 * Tests the logger, which is expected to append lines to a file in external storage, each line
 * starting with a timestamp and a tab. The file should be emptied once it has grown past 100000
 * bytes, as the next write shows. An uncaught exception should be logged and then passed to the
 * default handler installed before the logger.
 */
package ch.itrust.pareto.baselibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.telnolor.cyberlink.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseLoggerTest {
	private BaseLogger logger;

	@Before
	public void setUp() {
		Host.boot();
		logger = BaseLogger.getInstance(RuntimeEnvironment.getApplication());
	}

	private List<String> lines() throws Exception {
		// The log may still hold lines from earlier tests, so the tests look only at the last
		// lines.
		return Files.readAllLines(new File(logger.getLogFilePath()).toPath());
	}

	/** Month 1-12, day, year and hour 0-23 as the log writes them, e.g. "12 18 2026 13:19:". */
	private static String stamp() {
		// The stamp uses the default time zone, and no field is zero-padded, so minute 7 shows as
		// 7.
		Calendar now = Calendar.getInstance();
		return (now.get(Calendar.MONTH) + 1) + " " + now.get(Calendar.DAY_OF_MONTH) + " " + now.get(Calendar.YEAR) + " "
				+ now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE) + ":";
	}

	@Test
	public void writesTimestampedLinesToExternalStorage() throws Exception {
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ClientA.log").getAbsolutePath(), logger.getLogFilePath());
		// a zone where it is now afternoon, so that a 12-hour clock shows
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone zone = TimeZone.getDefault();
		// This aims the local time at about 15:00. UTC hour 10 gives (15-10+36)%24-12 = 5, so
		// GMT+5 and local hour 15. The +36 keeps the dividend positive, and the -12 keeps the
		// offset within -12 to +11.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (15 - utcHour + 36) % 24 - 12)));
		String before, after;
		try {
			// Taking stamps before and after allows for the minute changing during the write.
			before = stamp();
			logger.writeToLog("erste Zeile");
			after = stamp();
		} finally {
			// Restored in finally so that later tests run in the machine's zone.
			TimeZone.setDefault(zone);
		}
		logger.writeToLog("zweite Zeile");

		List<String> lines = lines();
		String first = lines.get(lines.size() - 2);
		assertTrue(first, (first.startsWith(before) || first.startsWith(after)) && first.matches("[\\d :]+\terste Zeile"));
		assertTrue(lines.get(lines.size() - 1).endsWith("\tzweite Zeile"));

		assertTrue(logger.deleteLogFile());
		assertEquals(0, new File(logger.getLogFilePath()).length());
	}

	@Test
	public void emptiesLogPast100000Bytes() throws Exception {
		// One 100001-character line pushes the file past the limit, so after the next write only
		// danach should be left.
		logger.writeToLog(new String(new char[100001]).replace('\0', 'x'));
		logger.writeToLog("danach");

		List<String> lines = lines();
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).endsWith("\tdanach"));
	}

	@Test
	public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
		List<String> handedOn = new ArrayList<String>();
		// The old default handler is saved and restored so that the recording handler does not
		// outlive this test.
		Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex.getMessage()));
		try {
			// The logger is first obtained inside the thread, and the test expects it to log the
			// exception before handing it to the recording handler.
			Host.boot();
			Thread thread = new Thread(() -> {
				BaseLogger.getInstance(RuntimeEnvironment.getApplication());
				throw new IllegalStateException("Absturz");
			});
			thread.start();
			// join waits until the thread has died, and the uncaught handler runs before that.
			thread.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(saved);
		}
		assertEquals(List.of("Absturz"), handedOn);
		// The exception should appear as a whole line in its toString form.
		assertTrue(lines().contains("java.lang.IllegalStateException: Absturz"));
	}
}
