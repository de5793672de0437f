/*
 * Exercises BaseQueueDataSource, BaseQueueItem, BaseRecorder and the upload path of
 * BaseRESTService against the app's SQLite queue table and files dir under Robolectric. setUp
 * clears the process-wide singletons through Host.boot and opens a data source on the test
 * application. rows() renders the table as date#id action path in the order getAllData returns,
 * and the assertions compare that whole list. The first test seeds rows straight through
 * BaseDbHelper to set up a previous day's ids, and the last one launches MainActivity against
 * BackendStub and reads the status extras of the broadcasts the app sent.
 */
package ch.itrust.pareto.baselibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.telnolor.cyberlink.Host;
import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.utils.DataCache;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseQueueTest {
	private Application app;
	private BaseQueueDataSource queue;

	@Before
	public void setUp() {
		// Resets the cached singleton fields and mounts external storage, so each test starts as a
		// new process would.
		Host.boot();
		app = RuntimeEnvironment.getApplication();
		queue = new BaseQueueDataSource(app);
	}

	/**
	 * Builds an item with an empty JSON object as parameters and no id or date; the assertions
	 * show that addToQueue gives such items today's date and the next id for that day.
	 */
	private static BaseQueueItem item(String action, String filePath) {
		BaseQueueItem item = new BaseQueueItem();
		item.setAction(action);
		item.setActionParameters("{}");
		item.setFilePath(filePath);
		return item;
	}

	/**
	 * Lists every row as date#id action path, so a single assertEquals checks content, ids and
	 * order together.
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (BaseQueueItem item : queue.getAllData()) {
			rows.add(item.getDate() + "#" + item.getId() + " " + item.getAction() + " " + item.getFilePath());
		}
		return rows;
	}

	@Test
	public void dataSourceKeepsDailyIdsAndRemovesAsDocumented() {
		// Subtracts 86400000 ms (24 hours) from now and formats with yyyy-MM-dd, the same form in
		// which the date column is compared.
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Inserting through BaseDbHelper bypasses addToQueue, so these rows can carry yesterday's
		// date and the chosen ids 7 and 1 in table queue.
		SQLiteDatabase db = new BaseDbHelper(app).getWritableDatabase();
		for (Object[] row : new Object[][] {{7, "insertMessage", "/f/a"}, {1, "sendInfoPackages", "/f/info"}}) {
			ContentValues values = new ContentValues();
			values.put("_id", (Integer) row[0]);
			values.put("date", yesterday);
			values.put("action", (String) row[1]);
			values.put("action_parameters", "{}");
			values.put("filepath", (String) row[2]);
			db.insert("queue", null, values);
		}
		// Closes this handle before the data source opens its own.
		db.close();
		// Today's three items get ids 1, 2 and 3 although yesterday already holds 1 and 7, so ids
		// count per date and a row is keyed by date and id together.
		queue.addToQueue(item("insertMessage", "/f/b"));
		queue.addToQueue("insertAnfragenMessage", "{}", "/f/a");
		queue.addToQueue(item("sendInfoPackages", "/f/c"));

		// Yesterday's #7 was inserted before #1, yet #1 is listed first, so getAllData orders by
		// date and then by id, not by insertion order.
		assertEquals(List.of(yesterday + "#1 sendInfoPackages /f/info", yesterday + "#7 insertMessage /f/a",
				today + "#1 insertMessage /f/b", today + "#2 insertAnfragenMessage /f/a", today + "#3 sendInfoPackages /f/c"), rows());
		// The oldest row by date and id comes first, even though it is an info package.
		assertEquals("/f/info", queue.getFirstTask().getFilePath());
		assertEquals(2, queue.getQueueSize());
		assertEquals(2, queue.getInfoPackageSize());

		// Removes only yesterday's #1; today's #1 (/f/b) stays, which shows the removal matches on
		// both id and date.
		queue.removeFromInfo(1, yesterday);
		assertEquals(List.of(yesterday + "#7 insertMessage /f/a", today + "#1 insertMessage /f/b", today + "#2 insertAnfragenMessage /f/a",
				today + "#3 sendInfoPackages /f/c"), rows());
		// Removes every row with that path across days and actions, here yesterday's #7 and
		// today's #2.
		queue.removeFromQueue("/f/a");
		assertEquals(List.of(today + "#1 insertMessage /f/b", today + "#3 sendInfoPackages /f/c"), rows());
		// A row added just before emptyQueue is cleared too, and getFirstTask returns null on an
		// empty table.
		queue.addToQueue(item("insertMessage", "/f/d"));
		queue.emptyQueue();
		assertTrue(rows().isEmpty());
		assertNull(queue.getFirstTask());
	}

	@Test
	public void emptyQueueAlsoRemovesItemWithoutFile() {
		// A row with a null file path must still be cleared by emptyQueue.
		queue.addToQueue("sendInfoPackages", "{}", null);
		queue.addToQueue(item("insertMessage", "/f/a"));
		queue.emptyQueue();
		assertTrue(rows().isEmpty());
	}

	/**
	 * Two recordings and two zips made 5 ms apart must get distinct file names, so names cannot
	 * rest on a timestamp of one-second resolution.
	 */
	@Test
	public void recordingsAndZipsWithinOneSecondGetTheirOwnFiles() throws Exception {
		BaseRecorder recorder = new BaseRecorder(Robolectric.buildActivity(Activity.class).get());
		recorder.startRecording();
		String first = recorder.stopRecording().soundFileName;
		Thread.sleep(5);
		recorder.startRecording();
		assertNotEquals(first, recorder.stopRecording().soundFileName);

		File dir = app.getFilesDir();
		List<String> zips = new ArrayList<String>();
		// Each zip gets two files of its own (c1/c2, then d1/d2), each holding its own name as
		// content.
		for (String name : new String[] {"c", "d"}) {
			BaseQueueItem item = new BaseQueueItem();
			for (String file : new String[] {name + "1.m4a", name + "2.m4a"}) {
				Files.write(new File(dir, file).toPath(), file.getBytes());
				item.addFile(new File(dir, file).getPath());
			}
			// createZip writes into dir and sets the item's file path to the result.
			item.createZip(dir.getPath());
			zips.add(item.getFilePath());
			Thread.sleep(5);
		}
		assertNotEquals(zips.get(0), zips.get(1));
	}

	@Test
	public void queueItemKeepsOneFileZipsSeveralAndParcels() throws Exception {
		File dir = app.getFilesDir();
		File a = new File(dir, "a.m4a");
		File b = new File(dir, "b.m4a");
		Files.write(a.toPath(), "aaa".getBytes());
		Files.write(b.toPath(), "bbb".getBytes());

		// With a single file, createZip leaves the path at that file instead of wrapping it in a
		// zip.
		BaseQueueItem one = new BaseQueueItem();
		one.addFile(a.getPath());
		one.createZip(dir.getPath());
		assertEquals(a.getPath(), one.getFilePath());

		BaseQueueItem two = new BaseQueueItem();
		two.addFile(a.getPath());
		two.addFile(b.getPath());
		two.createZip(dir.getPath());
		// With two files the zip lands in dir; its entries must appear in the order added, named
		// by base name and holding the bytes written above.
		assertEquals(dir, new File(two.getFilePath()).getParentFile());
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(two.getFilePath()).toPath()))) {
			for (String name : new String[] {"a.m4a", "b.m4a"}) {
				ZipEntry entry = zip.getNextEntry();
				assertEquals(name, entry.getName());
				// The first letter repeated three times rebuilds the aaa and bbb contents written
				// to the two files.
				assertArrayEquals(name.substring(0, 1).repeat(3).getBytes(), zip.readAllBytes());
			}
		}

		// Sets every field the parcel carries, so the round trip below checks id, date, action,
		// parameters and path at once.
		BaseQueueItem sent = item("insertAnfragenMessage", a.getPath());
		sent.setId(3);
		sent.setDate("2024-05-01");
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		BaseQueueItem got = BaseQueueItem.CREATOR.createFromParcel(parcel);
		assertEquals(List.of(3, "2024-05-01", "insertAnfragenMessage", "{}", a.getPath()),
				List.of(got.getId(), got.getDate(), got.getAction(), got.getActionParameters(), got.getFilePath()));
	}

	@Test
	public void restServiceBroadcastsStatusToMainActivity() throws Exception {
		BackendStub backend = Host.backend();
		try {
			// Credentials are saved before launch, so that MainActivity's start has a login to
			// upload the queued item with.
			DataCache.saveInternalCredentials(app, "anna.meier@example.ch", "Anfrage2024");
			File file = new File(app.getFilesDir(), "info.zip");
			Files.write(file.toPath(), "info".getBytes());
			queue.addToQueue(item("sendInfoPackages", file.getPath()));
			// Launching starts the upload of the queued item; settle runs each started
			// IntentService and delivers its broadcasts.
			MainActivity activity = Host.launch(MainActivity.class, null);
			Host.settle();
			// the backend knows no such upload (0, 404): the upload's result leaves the item queued
			assertEquals(404, status(BaseRESTService.ACTION_UPLOAD_QUEUEITEM).message);
			assertEquals(file.getPath(), queue.getFirstTask().getFilePath());

			// Sends the same queued item again, this time as an info package.
			BaseRESTService.startActionUploadInfos(activity, queue.getFirstTask());
			Host.settle();
			// an info package's status 0 reaches updateOnFinishInfo, which removes the item and its file
			assertEquals(404, status(BaseRESTService.ACTION_SEND_INFO_PACKAGES).message);
			assertNull(queue.getFirstTask());
			// Both the row and its file are gone after the info-package result.
			assertFalse(file.exists());
		} finally {
			// Stopping in finally frees the backend's port even when an assertion fails.
			backend.stop();
		}
	}

	/**
	 * Scans every broadcast the app sent and returns the status extra of the last one with that
	 * action, or null if none matched; later matches overwrite earlier ones.
	 */
	private BaseRequestResult status(String action) {
		BaseRequestResult result = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				result = intent.getParcelableExtra("status");
			}
		}
		return result;
	}
}
