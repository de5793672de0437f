package ch.itrust.pareto.baselibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.telnolor.cyberlink.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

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
		return Files.readAllLines(new File(logger.getLogFilePath()).toPath());
	}

	@Test
	public void writesTimestampedLinesToExternalStorage() throws Exception {
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ClientA.log").getAbsolutePath(), logger.getLogFilePath());
		logger.writeToLog("erste Zeile");
		logger.writeToLog("zweite Zeile");

		List<String> lines = lines();
		assertTrue(lines.get(lines.size() - 2).matches("\\d+ \\d+ \\d{4} \\d+:\\d+:\\d+\terste Zeile"));
		assertTrue(lines.get(lines.size() - 1).endsWith("\tzweite Zeile"));

		assertTrue(logger.deleteLogFile());
		assertEquals(0, new File(logger.getLogFilePath()).length());
	}

	@Test
	public void emptiesLogPast100000Bytes() throws Exception {
		logger.writeToLog(new String(new char[100001]).replace('\0', 'x'));
		logger.writeToLog("danach");

		List<String> lines = lines();
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).endsWith("\tdanach"));
	}
}
