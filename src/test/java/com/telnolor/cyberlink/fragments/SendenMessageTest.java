/*
 * Robolectric tests cover the send form: recording a voice message, queueing and uploading it,
 * resetting the form, opening the form from each tile, partner message and lead actions, the order
 * of queued uploads, and the retry when the backend is unreachable. record drives the recorder
 * with two taps, reading BaseRecorder's private tmpFilePath by reflection and writing the given
 * bytes into that file between the taps. queued seeds BaseQueueDataSource before launch, as if an
 * earlier run had left items behind. Tests read results back with backend.messages and the
 * activity's queueDataSource.
 */
package com.telnolor.cyberlink.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import ch.itrust.pareto.baselibrary.BaseCommunicationIterface;
import ch.itrust.pareto.baselibrary.BaseQueueDataSource;
import ch.itrust.pareto.baselibrary.BaseQueueItem;
import ch.itrust.pareto.baselibrary.BaseRecorder;

import com.telnolor.cyberlink.Host;
import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.utils.DataCache;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendenMessageTest {
	/**
	 * Account key used to read the sent messages back from the backend.
	 */
	private static final String EMAIL = "anna.meier@example.ch";
	private BackendStub backend;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		backend = Host.loggedIn();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private void launch() {
		activity = Host.launch(MainActivity.class, null);
		Host.settle();
	}

	/**
	 * Runs only the main looper after the click, without a settle.
	 */
	private void tap(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Generic return type lets callers assign the view without a cast; the fragment tagged
	 * "anfragen_senden" must exist or this fails.
	 */
	private <T extends View> T form(int id) {
		return activity.getSupportFragmentManager().findFragmentByTag("anfragen_senden").getView().findViewById(id);
	}

	private String label(int id) {
		return ((TextView) form(id)).getText().toString();
	}

	/** Taps the record button twice, the microphone's bytes written to the recorder's file in between. */
	private File record(String text, byte[] sound) throws Exception {
		((EditText) form(R.id.msgEdit)).setText(text);
		// The first tap starts recording; reflection takes the path of the file the activity's
		// recorder writes to.
		form(R.id.recordImg).performClick();
		assertEquals("Ich h\u00f6re...\nTippen um abzuschliessen", label(R.id.bottomLbl));
		Field tmp = BaseRecorder.class.getDeclaredField("tmpFilePath");
		tmp.setAccessible(true);
		File file = new File((String) tmp.get(activity.msgRecorder));
		// The bytes written here stand as the recorded sound, and the second tap ends the
		// recording and sends it.
		Files.write(file.toPath(), sound);
		form(R.id.recordImg).performClick();
		return file;
	}

	/** The last message the backend stand-in holds for the user. */
	private Map<String, Object> lastSent() {
		// Fails with an index error if the backend holds no messages for the account.
		List<Map<String, Object>> sent = backend.messages(EMAIL);
		return sent.get(sent.size() - 1);
	}

	/** Puts an item in the upload queue, as an earlier run of the app left it. */
	private File queued(String name, boolean withFile) throws Exception {
		// With withFile false the item points at a path that has no file.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		if (withFile) {
			Files.write(file.toPath(), name.getBytes());
		}
		BaseQueueItem item = new BaseQueueItem();
		item.setAction("insertAnfragenMessage");
		item.setActionParameters("{\"message_type\":\"2\",\"message_text\":\"" + name + "\"}");
		item.setFilePath(file.getPath());
		new BaseQueueDataSource(RuntimeEnvironment.getApplication()).addToQueue(item);
		return file;
	}

	@Test
	public void recordedRequestIsQueuedUploadedAndFormResets() throws Exception {
		launch();
		tap(activity.findViewById(R.id.topLeft));
		assertEquals("Anfrage Connectivity", label(R.id.title));
		byte[] sound = "voice of anna".getBytes();
		File file = record("Leitung tot", sound);
		assertEquals("Vielen Dank...\nDie Aufgabe wird delegiert", label(R.id.bottomLbl));
		// Before settling, the queue's first item holds the recorded file's path.
		assertEquals(file.getPath(), activity.queueDataSource.getFirstTask().getFilePath());

		Host.settle();
		assertNull(activity.queueDataSource.getFirstTask());
		assertFalse(file.exists());
		Map<String, Object> msg = lastSent();
		assertEquals("4", msg.get("message_type"));
		assertEquals("Leitung tot", msg.get("description"));
		assertArrayEquals(sound, (byte[]) msg.get("audio"));
		// Fetches the audio back through the getAudio URL built for the new message id; its bytes
		// must equal what was recorded.
		String url = BaseCommunicationIterface.getInstance(activity).getInterfaceUrl("getAudio", "{\"message_id\":" + msg.get("message_id") + "}", false);
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(sound, in.readAllBytes());
		}

		// The text stays right after sending; three seconds later the label returns to its default
		// and the text is cleared.
		assertEquals("Leitung tot", label(R.id.msgEdit));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(activity.getString(R.string.senden_bottom_lbl), label(R.id.bottomLbl));
		assertEquals("", label(R.id.msgEdit));
	}

	@Test
	public void formLeftRightAfterSendingStaysUpAndOpensReset() throws Exception {
		launch();
		tap(activity.findViewById(R.id.topLeft));
		// The label is captured before recording, for comparison after the form is reopened.
		String fresh = label(R.id.bottomLbl);
		record("gleich weg", "quick".getBytes());
		// Leaves the form before the reset delay runs out; reopening must still show a fresh form.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		tap(activity.findViewById(R.id.topLeft));
		assertEquals(fresh, label(R.id.bottomLbl));
		assertEquals("", label(R.id.msgEdit));
	}

	@Test
	public void eachTileOpensItsForm() {
		// Points the ACM URL at the backend's own port so its image is served locally.
		DataCache.setAcmUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + backend.port() + "/img/kam.png");
		launch();
		// Each row: the tile to tap, the expected title string and the drawable the record area
		// must be created from.
		int[][] tiles = {{R.id.acmImg, R.string.anfrage_acm, R.drawable.kam_recording_background},
				{R.id.topLeft, R.string.anfrage_conn, R.drawable.connectivity_recording_background},
				{R.id.topRight, R.string.anfrage_sec, R.drawable.security_recording_background},
				{R.id.bottom, R.string.anfrage_dtc, R.drawable.datacenter_recording_background}};
		for (int[] tile : tiles) {
			// Returning to the tile screen each time lets every tile start from the same place.
			tap(activity.findViewById(R.id.anfragenLayout));
			tap(activity.findViewById(tile[0]));
			assertEquals(activity.getString(tile[1]), label(R.id.title));
			assertEquals(tile[2], shadowOf(((ImageView) form(R.id.recordContainer)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void partnerMessageAndLeadGoToTheirActions() throws Exception {
		launch();
		// Reopens the partner tab for each button, since the form replaced it.
		for (int button : new int[] {R.id.mitteilungSendenBtn, R.id.leadSendenBtn}) {
			tap(activity.findViewById(R.id.partnerLayout));
			View page = activity.findViewById(R.id.myviewpager).findViewWithTag("ViewPage0");
			String fullname = ((TextView) page.findViewById(R.id.fullname)).getText().toString();
			tap(page.findViewById(button));
			assertEquals(button == R.id.leadSendenBtn ? "Leads" : "Nachricht an " + fullname, label(R.id.title));
			record("Hallo", "partner".getBytes());
			Host.settle();
			assertEquals(button == R.id.leadSendenBtn ? "insertLeadMessage" : "insertPartnerMessage", backend.requests().get(backend.requests().size() - 1));
			assertEquals(button == R.id.leadSendenBtn ? "5" : "6", lastSent().get("message_type"));
			assertEquals(fullname, lastSent().get("fullname"));
		}
	}

	@Test
	public void secondMessageQueuedDuringUploadGoesOutAfterIt() throws Exception {
		// The first item has no file and the second has one: only the second and the new recording
		// may reach the backend, giving exactly two insert requests.
		File gone = queued("gone.m4a", false);
		File first = queued("first.m4a", true);
		activity = Host.launch(MainActivity.class, null);
		tap(activity.findViewById(R.id.topRight));
		File second = record("zweite", "second".getBytes());
		Host.settle();
		List<Map<String, Object>> sent = backend.messages(EMAIL);
		// The queued item's message_text arrives as the description, sent before the new
		// recording.
		assertEquals("first.m4a", sent.get(sent.size() - 2).get("description"));
		assertEquals("zweite", sent.get(sent.size() - 1).get("description"));
		assertEquals(2, backend.requests().stream().filter(r -> r.startsWith("insert")).count());
		// The item with no file is also gone from the queue, and the files that were sent are
		// deleted.
		assertNull(activity.queueDataSource.getFirstTask());
		assertFalse(first.exists() || second.exists());
	}

	@Test
	public void unreachableBackendKeepsItemForThePeriodicFlush() throws Exception {
		launch();
		// Stopping the backend after launch makes the upload fail.
		backend.stop();
		tap(activity.findViewById(R.id.bottom));
		File file = record("offline", "offline".getBytes());
		Host.settle();
		// The item stays queued with its file path.
		assertEquals(file.getPath(), activity.queueDataSource.getFirstTask().getFilePath());

		// A new backend is started, and idling fifteen minutes lets the periodic flush run and
		// send the item.
		backend = Host.backend();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		Host.settle();
		assertEquals("offline", lastSent().get("description"));
		assertNull(activity.queueDataSource.getFirstTask());
		assertFalse(file.exists());
	}
}
