/*
 * Checks the Anfragen screen's request list: its four type sections, when it is read from the
 * local message table and when fetched with getAnfragenList, refresh, opening rows, and the poke
 * and delete buttons a left swipe uncovers. Tests seed the table directly through
 * MessageDataSource to add rows the backend does not list, open the list through anfragenBtn and
 * read rows from the ListView's on-screen children. The touch helpers dispatch MotionEvents to the
 * list, so the list's own gesture handling tells a swipe from a tap. backend.requests() holds the
 * calls the app made, counted or read by action name.
 */
package com.telnolor.cyberlink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnolor.cyberlink.Host;
import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.models.Message;
import com.telnolor.cyberlink.utils.DataCache;
import com.telnolor.cyberlink.utils.MessageDataSource;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

/** The requests list of the Anfragen tab and the actions of its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AnfragenTest {
	BackendStub backend;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Host.loggedIn supplies the backend used for all tests; most tests then call start(), but
		// the empty-table test launches without settling.
		backend = Host.loggedIn();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Launches and lets the app log in and fill its tables, as after a start. */
	void start() {
		activity = Host.launch(MainActivity.class, null);
		Host.settle();
	}

	AnfragenFragment fragment() {
		return (AnfragenFragment) activity.getSupportFragmentManager().findFragmentByTag("anfragen");
	}

	ListView openList() {
		fragment().getView().findViewById(R.id.anfragenBtn).performClick();
		Host.settle();
		return layout();
	}

	ListView layout() {
		// Advances the main looper by one second so that delayed list updates have run before the
		// ListView is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return (ListView) fragment().getView().findViewById(R.id.task_list_listView);
	}

	static String text(View row) {
		TextView t = row.findViewById(R.id.headerTxt);
		// Section header rows carry headerTxt and request rows task_list_row_title_textView; the
		// header view is tried first, so one helper reads both kinds.
		return String.valueOf((t != null ? t : (TextView) row.findViewById(R.id.task_list_row_title_textView)).getText());
	}

	static int image(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	int requests(String action) {
		// Counts how often the given action name appears in the backend's request log.
		return Collections.frequency(backend.requests(), action);
	}

	@Test
	public void anfragenButtonShowsTheTableInFourSectionsAndClosesAgain() {
		start();
		// Counts the fetches made during start, so the check below shows that opening the list
		// adds none and reads the table filled at start.
		int fetches = requests("getAnfragenList");
		ListView list = openList();

		assertEquals(fetches, requests("getAnfragenList"));
		assertEquals(View.GONE, fragment().topLayout.getVisibility());
		// Rows alternate between a section header and its single request, giving eight children
		// for four sections.
		String[] texts = {"Account Manager", "Rückruf gewünscht", "Connectivity", "Leitung langsam",
				"Datacenter", "Zusätzlicher Speicher", "Security", "Firewall prüfen"};
		// Only the even indexes, the headers, are compared below; the zeros at odd indexes are
		// never read.
		int[] icons = {R.drawable.icon_list_kam, 0, R.drawable.icon_list_connectivity, 0, R.drawable.icon_list_datacenter, 0, R.drawable.icon_list_security};
		assertEquals(texts.length, list.getChildCount());
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], text(list.getChildAt(i)));
			if (i % 2 == 0) {
				assertEquals(icons[i], image(list.getChildAt(i).findViewById(R.id.headerImg)));
				// Only the first header, at index 0, shows the refresh button.
				assertEquals(i == 0 ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.refresh).getVisibility());
			}
		}
		assertEquals("anna.meier@example.ch", ((TextView) list.getChildAt(1).findViewById(R.id.task_list_row_owner_textView)).getText().toString());
		assertEquals("02.04.2024", ((TextView) list.getChildAt(1).findViewById(R.id.task_list_row_duedate_textView)).getText().toString());

		// The right image button closes the list and shows the top layout again.
		activity.findViewById(R.id.imageButtonRight).performClick();
		assertEquals(View.VISIBLE, fragment().topLayout.getVisibility());
		assertEquals(View.GONE, fragment().listLayout.getVisibility());

		openList();
		// Back does the same instead of leaving the fragment, which stays visible.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, fragment().topLayout.getVisibility());
		assertEquals(View.GONE, fragment().listLayout.getVisibility());
		assertTrue(fragment().isVisible());
	}

	@Test
	public void emptyTableIsFetchedWithGetAnfragenList() {
		// Only loginOk is set and nothing settles before the click, so the table is still empty
		// and opening the list shows a progress dialog while it is fetched.
		DataCache.setLoginOk(RuntimeEnvironment.getApplication(), true);
		activity = Host.launch(MainActivity.class, null);
		fragment().getView().findViewById(R.id.anfragenBtn).performClick();
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());

		Host.settle();
		ListView list = layout();

		// Exactly two fetches are counted, and the progress dialog is gone once the eight rows are
		// shown.
		assertEquals(2, requests("getAnfragenList"));
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		assertEquals(8, list.getChildCount());
		assertEquals("Rückruf gewünscht", text(list.getChildAt(1)));
	}

	@Test
	public void refreshRemovesARequestTheServerNoLongerLists() throws Exception {
		start();
		MessageDataSource table = new MessageDataSource(activity.getApplicationContext());
		table.open();
		// A request with id 999 is written straight into the local table, so only the app's copy
		// lists it.
		table.updateMessageAnfragen(new JSONObject("{\"message_id\":999,\"message_type\":\"1\",\"status\":\"1\",\"description\":\"Alte Anfrage\",\"created_date\":\"2024-05-01 08:00:00\"}"));
		ListView list = openList();
		// The injected request is shown at row 1, the first request of the first section.
		assertEquals("Alte Anfrage", text(list.getChildAt(1)));
		int fetches = requests("getAnfragenList");

		list.getChildAt(0).findViewById(R.id.refresh).performClick();
		Host.settle();
		list = layout();

		// The refresh makes one more fetch and the list again matches the server's eight rows,
		// without the injected request.
		assertEquals(fetches + 1, requests("getAnfragenList"));
		assertEquals(8, list.getChildCount());
		assertEquals("Rückruf gewünscht", text(list.getChildAt(1)));
	}

	@Test
	public void refreshKeepsTheLeadsMarkedUpdated() {
		start();
		// Refreshes through the refresh button on the first header.
		openList().getChildAt(0).findViewById(R.id.refresh).performClick();
		Host.settle();

		MessageDataSource table = new MessageDataSource(activity.getApplicationContext());
		table.open();
		Cursor leads = table.getAllLeads();
		leads.moveToFirst();
		// The first lead row keeps updated at 1 after an Anfragen refresh.
		assertEquals(1, leads.getInt(leads.getColumnIndex("updated")));
		leads.close();
	}

	@Test
	public void tapOnARowOpensItsDetails() {
		start();
		ListView list = openList();

		// Child 3 is the request row titled Leitung langsam; its front view takes the tap.
		list.getChildAt(3).findViewById(R.id.front).performClick();
		Host.settle();

		AnfragenDetailsFragment details = (AnfragenDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("anfragen_details");
		assertNotNull(details);
		assertEquals("Leitung langsam", ((TextView) details.getView().findViewById(R.id.task_list_row_title_textView)).getText().toString());
	}

	/** Swipes the row left with touch events on the list, as a finger does. */
	static View swipeLeft(ListView list, int child) {
		View row = list.getChildAt(child);
		// Starts at 80 % of the list width at the row's vertical middle. Each of the four events
		// comes 10 ms later and 150 px further left: down at x, moves at x−150 and x−300, up at
		// x−450.
		float x = list.getWidth() * 0.8f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], x - 150 * i, y, 0));
		}
		// One second of looper time lets the row settle in its swiped position before it is
		// returned.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return row;
	}

	@Test
	public void leftSwipeShowsPokeAndPokeTurnsIntoCheck() {
		start();
		View row = swipeLeft(openList(), 1);

		float density = activity.getResources().getDisplayMetrics().density;
		// The front layer moves left by 119 dp rounded to pixels: 119 px at density 1.0, 357 px at
		// density 3.0.
		assertEquals(-Math.round(119 * density), Math.round(row.findViewById(R.id.front).getTranslationX()));
		View poke = row.findViewById(R.id.task_list_row_pokeButton);
		assertEquals(R.drawable.icon_poke, image(poke));

		// A poke tap sends poke as the last request and turns the button's icon into the white
		// check.
		poke.performClick();
		Host.settle();

		assertEquals("poke", backend.requests().get(backend.requests().size() - 1));
		assertEquals(R.drawable.icon_check_white, image(poke));
	}

	/** Taps the row with touch events on the list, as a finger does. */
	static void tap(ListView list, View row) {
		// Down and up come 50 ms apart at the same point, 30 % of the list width, so there is no
		// movement that could count as a swipe.
		float x = list.getWidth() * 0.3f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.settle();
	}

	/** The on-screen row that shows the given title. */
	static View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(text(list.getChildAt(i)))) {
				return list.getChildAt(i);
			}
		}
		// Fails the test when no on-screen row shows the title, for example after a scroll moved
		// it away.
		throw new AssertionError(title + " is not on screen");
	}

	@Test
	public void rowsScrolledIntoViewOpenOnTapAndTakeThePokeCheck() throws Exception {
		start();
		// twelve older requests of the first section, so that the list runs past the screen
		MessageDataSource table = new MessageDataSource(activity.getApplicationContext());
		table.open();
		// Adds twelve requests with ids 900 to 911 to the first section, so the list runs past the
		// screen.
		for (int i = 0; i < 12; i++) {
			table.updateMessageAnfragen(new JSONObject("{\"message_id\":" + (900 + i) + ",\"message_type\":\"1\",\"status\":\"1\",\"description\":\"Anfrage " + i
					+ "\",\"created_date\":\"2024-01-01 08:00:00\"}"));
		}
		ListView list = openList();
		// The position just after the last visible item; after a 60 px scroll that row is on
		// screen, and its child index is its position minus the first visible position.
		int hidden = list.getLastVisiblePosition() + 1;
		list.scrollListBy(60);
		View row = list.getChildAt(hidden - list.getFirstVisiblePosition());
		String title = text(row);
		// The details screen must show the title read from the row that came into view through the
		// scroll.
		tap(list, row);
		AnfragenDetailsFragment details = (AnfragenDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("anfragen_details");
		assertEquals(title, ((TextView) details.getView().findViewById(R.id.task_list_row_title_textView)).getText().toString());

		activity.onBackPressed();
		list = layout();
		// After going back, a 600 px scroll brings the Leitung langsam row into view, and it is
		// found by its title rather than by a fixed index.
		list.scrollListBy(600);
		View poke = swipeLeft(list, list.indexOfChild(row(list, "Leitung langsam"))).findViewById(R.id.task_list_row_pokeButton);
		poke.performClick();
		Host.settle();
		assertEquals("poke", backend.requests().get(backend.requests().size() - 1));
		assertEquals(R.drawable.icon_check_white, image(poke));
	}

	AlertDialog swipeAndDelete(ListView list, int child) {
		swipeLeft(list, child).findViewById(R.id.task_list_row_deleteButton).performClick();
		// The delete button shows an AlertDialog whose message is delete_dlg; the test fails here
		// if another message is shown.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.delete_dlg), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	static void press(AlertDialog dialog, String label) {
		// Finds the button by its label among the positive and negative buttons, so callers pass
		// Ja or Nein; a label matching neither clicks nothing.
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			if (label.equals(dialog.getButton(which).getText().toString())) {
				dialog.getButton(which).performClick();
			}
		}
	}

	@Test
	public void deleteAskedWithJaDeletesTheRow() {
		start();
		ListView list = openList();

		press(swipeAndDelete(list, 3), "Ja");
		Host.settle();
		list = layout();

		// Row 3 was message 104; after Ja the backend no longer has it.
		assertNull(backend.message(104));
		// Seven children remain, and the Connectivity header stays at index 2 with no request
		// below it, directly followed by the Datacenter header.
		assertEquals(7, list.getChildCount());
		assertEquals("Connectivity", text(list.getChildAt(2)));
		assertEquals("Datacenter", text(list.getChildAt(3)));
	}

	@Test
	public void rowMovedUpByADeleteShowsNoDateWhenItHasNone() throws Exception {
		start();
		MessageDataSource table = new MessageDataSource(activity.getApplicationContext());
		table.open();
		// A request titled Ohne Datum is written into the first section, where it shows after the
		// request at row 1.
		table.updateMessageAnfragen(new JSONObject("{\"message_id\":999,\"message_type\":\"1\",\"status\":\"1\",\"description\":\"Ohne Datum\",\"created_date\":\"2024-01-01 08:00:00\"}"));
		ListView list = openList();
		// Before the delete, row 1 shows a date.
		assertEquals("02.04.2024", ((TextView) list.getChildAt(1).findViewById(R.id.task_list_row_duedate_textView)).getText().toString());

		press(swipeAndDelete(list, 1), "Ja");
		Host.settle();
		list = layout();

		// Deleting row 1 moves Ohne Datum up into that position, and its date field must then be
		// empty rather than keep the date row 1 showed before.
		assertEquals("Ohne Datum", text(list.getChildAt(1)));
		assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.task_list_row_duedate_textView)).getText().toString());
	}

	@Test
	public void deleteAnsweredNeinKeepsTheRow() {
		start();
		ListView list = openList();

		press(swipeAndDelete(list, 3), "Nein");
		Host.settle();

		// Nein sends no deleteMessage; message 104 stays on the backend and in row 3.
		assertFalse(backend.requests().contains("deleteMessage"));
		assertNotNull(backend.message(104));
		assertEquals("Leitung langsam", text(layout().getChildAt(3)));
	}
}
