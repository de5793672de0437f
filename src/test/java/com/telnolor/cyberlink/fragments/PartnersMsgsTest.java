/*
 * Robolectric tests cover the partner message lists, opened from the partner tab by button1
 * (received) and button2 (sent). They check fetching, tapping a row to open details, poke and
 * delete from a swiped row, a background deletion during scrolling, row dates after scrolling, and
 * refreshes of either list. storeTwelve writes extra messages so that the list runs past the
 * screen, and scrollToEnd then scrolls it. updated reads the updated column of the first row of
 * one list, to check that refreshing one list leaves the other marked.
 */
package com.telnolor.cyberlink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnolor.cyberlink.Host;
import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.utils.MessageDataSource;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PartnersMsgsTest {
	private BackendStub backend;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		backend = Host.loggedIn();
		activity = Host.launch(MainActivity.class, null);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Idles after each click so the partner screen is showing before the button is looked up, and
	 * the list screen is showing before the test reads it.
	 */
	private void open(int button) {
		activity.findViewById(R.id.partnerLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.task_list_listView);
	}

	/**
	 * position is a child index, valid as an adapter position only while the list is scrolled to
	 * the top.
	 */
	private String row(int position) {
		return ((TextView) list().getChildAt(position).findViewById(R.id.task_list_row_title_textView)).getText().toString();
	}

	@Test
	public void receivedButtonFetchesListAndTapOpensDetails() {
		open(R.id.button1);
		assertEquals("Mitteilungen empfangen", ((TextView) activity.findViewById(R.id.headerTxt)).getText().toString());
		Host.settle();

		assertTrue(backend.requests().contains("getPartnerMessagesReceivedList"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Offerte Verkabelung", row(0));

		// The tap goes to the row's front view, not through the list's item click.
		list().getChildAt(0).findViewById(R.id.front).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("anfragen_details") instanceof AnfragenDetailsFragment);
		assertEquals("Offerte Verkabelung", ((TextView) activity.findViewById(R.id.task_list_row_title_textView)).getText().toString());
	}

	@Test
	public void receivedMessagePokedThenDeletedBySwipe() {
		open(R.id.button1);
		Host.settle();
		// swipeLeft returns the row view; after the poke, the last request must be "poke" and the
		// button must show the check icon.
		View poke = AnfragenTest.swipeLeft(list(), 0).findViewById(R.id.task_list_row_pokeButton);
		poke.performClick();
		Host.settle();
		assertEquals("poke", backend.requests().get(backend.requests().size() - 1));
		assertEquals(R.drawable.icon_check_white, AnfragenTest.image(poke));

		// Swipe again, then delete: the one received message is gone, so the count drops from 1 to
		// 0.
		AnfragenTest.swipeLeft(list(), 0).findViewById(R.id.task_list_row_deleteButton).performClick();
		Host.settle();
		assertEquals("deleteMessage", backend.requests().get(backend.requests().size() - 1));
		assertEquals(0, list().getAdapter().getCount());
	}

	/** Stores twelve more partner messages, so that the list runs past the screen. */
	private void storeTwelve(String person) throws Exception {
		Host.settle();
		MessageDataSource store = new MessageDataSource(RuntimeEnvironment.getApplication());
		store.open();
		for (int i = 0; i < 12; i++) {
			// person names the JSON key that carries the name, so the same rows can be seeded as
			// sender or fullname data; ids run from 900 to 911.
			store.updateMessage(new JSONObject("{\"message_id\":" + (900 + i) + ",\"message_type\":\"6\",\"status\":\"1\",\"description\":\"Mitteilung " + i
					+ "\",\"" + person + "\":\"Luca Rossi\",\"created_date\":\"2024-05-01 08:00:00\",\"formatted_date\":\"01.05.2024\"}"));
		}
	}

	/** Scrolls as a finger does until the last row shows. */
	private void scrollToEnd() {
		// Twenty steps of 200 pixels, 4000 in all.
		for (int i = 0; i < 20; i++) {
			list().scrollListBy(200);
		}
	}

	@Test
	public void deleteFromABackgroundThreadWhileTheUserScrollsToTheEnd() throws Exception {
		storeTwelve("sender");
		open(R.id.button1);
		PartnersMsgsFragment fragment = (PartnersMsgsFragment) activity.getSupportFragmentManager().findFragmentByTag("partners_msgs");
		assertTrue(list().getLastVisiblePosition() < 12);

		// As in the leads test, join returns before scrolling, so the deletion's posted work is
		// still queued while rows are laid out.
		Thread worker = new Thread(() -> fragment.adapter.deleteItem(0));
		worker.start();
		worker.join();
		// the user scrolls before the UI thread's queue runs
		scrollToEnd();
		shadowOf(Looper.getMainLooper()).idle();

		// Both counts must agree, so the ListView was told of the change before it laid out the
		// scrolled rows.
		assertEquals(12, list().getAdapter().getCount());
		assertEquals(12, list().getCount());
	}

	@Test
	public void rowScrolledIntoViewShowsNoDateWhenItHasNone() throws Exception {
		storeTwelve("fullname");
		MessageDataSource store = new MessageDataSource(RuntimeEnvironment.getApplication());
		store.open();
		// This row has no formatted_date key, unlike the twelve seeded rows.
		store.updateMessage(new JSONObject("{\"message_id\":999,\"message_type\":\"6\",\"status\":\"4\",\"description\":\"Ohne Datum\",\"fullname\":\"Luca Rossi\",\"created_date\":\"2024-01-01 08:00:00\"}"));
		open(R.id.button2);
		// Adapter position of the last row; it is turned into a child index by subtracting the
		// first visible position.
		int last = list().getAdapter().getCount() - 1;

		scrollToEnd();
		shadowOf(Looper.getMainLooper()).idle();

		// The row view may be recycled from one that showed a date, so an empty date field shows
		// the row clears it.
		View row = list().getChildAt(last - list().getFirstVisiblePosition());
		assertEquals("Ohne Datum", ((TextView) row.findViewById(R.id.task_list_row_title_textView)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.task_list_row_duedate_textView)).getText().toString());
	}

	@Test
	public void receivedRefreshKeepsTheSentMarkedUpdated() {
		Host.settle();
		open(R.id.button1);
		activity.findViewById(R.id.refresh).performClick();
		Host.settle();
		// updated(false) reads the sent list, the one this refresh did not touch.
		assertEquals(1, updated(false));
	}

	@Test
	public void sentRefreshKeepsTheReceivedMarkedUpdated() {
		Host.settle();
		open(R.id.button2);
		activity.findViewById(R.id.refresh).performClick();
		Host.settle();
		assertEquals(1, updated(true));
	}

	/**
	 * received selects getAllPartnersRcv, otherwise getAllPartnersSent; only the first row is
	 * read.
	 */
	private int updated(boolean received) {
		MessageDataSource table = new MessageDataSource(RuntimeEnvironment.getApplication());
		table.open();
		Cursor cursor = received ? table.getAllPartnersRcv() : table.getAllPartnersSent();
		cursor.moveToFirst();
		int updated = cursor.getInt(cursor.getColumnIndex("updated"));
		cursor.close();
		return updated;
	}

	@Test
	public void sentButtonShowsStoredListAndRefreshSyncsIt() throws Exception {
		Host.settle();
		MessageDataSource store = new MessageDataSource(RuntimeEnvironment.getApplication());
		store.open();
		// Seeds a sent message with id 999 before the list opens, so it shows with the one
		// fetched: two rows, the seeded one first.
		store.updateMessage(new JSONObject("{\"message_id\":999,\"message_type\":\"6\",\"status\":\"1\",\"description\":\"Veraltet\",\"fullname\":\"Luca Rossi\",\"created_date\":\"2024-05-01 08:00:00\"}"));
		int fetches = Collections.frequency(backend.requests(), "getPartnerMessagesSentList");

		open(R.id.button2);
		assertEquals("Mitteilungen gesendet", ((TextView) activity.findViewById(R.id.headerTxt)).getText().toString());
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("Termin Cloud-Migration", row(1));

		activity.findViewById(R.id.refresh).performClick();
		Host.settle();
		assertEquals(fetches + 1, Collections.frequency(backend.requests(), "getPartnerMessagesSentList"));
		// The refresh drops the seeded row, leaving only the fetched one, now at index 0.
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Termin Cloud-Migration", row(0));
	}
}
