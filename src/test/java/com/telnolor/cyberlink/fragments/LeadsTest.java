/*
 * Robolectric tests drive the Leads tab of MainActivity, using the backend from Host.loggedIn and
 * the launched activity that setUp creates before each test. tearDown stops that backend after
 * each test. openTab clicks the tab, runs the main looper's pending work and returns the fragment
 * tagged "leads". fetches counts the getLeadsList entries in the backend's request log, so a test
 * can compare counts before and after opening the tab or tapping refresh. The tests also read the
 * message table directly through MessageDataSource, to seed rows or check the updated column.
 */
package com.telnolor.cyberlink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.telnolor.cyberlink.Host;
import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.backend.BackendStub;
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

/** The Leads tab: its list, refresh and details. */
@RunWith(RobolectricTestRunner.class)
public class LeadsTest {
	/**
	 * Backend whose request log feeds fetches; each test gets a new one and tearDown stops it.
	 */
	BackendStub backend;
	MainActivity activity;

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
	 * Idling the main looper for a further second also runs work posted with a delay up to that
	 * long, so the list is filled before the fragment is looked up; findFragmentByTag returns null
	 * if no fragment carries the tag.
	 */
	LeadsFragment openTab() {
		activity.findViewById(R.id.leadsLayout).performClick();
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return (LeadsFragment) activity.getSupportFragmentManager().findFragmentByTag("leads");
	}

	/**
	 * child indexes the ListView's laid-out row views, not adapter positions, so the two agree
	 * only while the first visible position is 0.
	 */
	static String text(ListView list, int child, int id) {
		return ((TextView) list.getChildAt(child).findViewById(id)).getText().toString();
	}

	/**
	 * Counts exact string matches only, so every repeated getLeadsList request adds one.
	 */
	int fetches() {
		return Collections.frequency(backend.requests(), "getLeadsList");
	}

	@Test
	public void tabShowsTheLeadsOfTheTable() {
		// Settling before the tab opens lets launch work finish, so an unchanged count afterwards
		// shows the tab read stored rows without asking the backend again.
		Host.settle();
		int fetched = fetches();
		LeadsFragment leads = openTab();

		assertEquals(fetched, fetches());
		assertEquals("Leads", ((TextView) leads.getView().findViewById(R.id.headerTxt)).getText().toString());
		ListView list = leads.getView().findViewById(R.id.task_list_listView);
		// Counts laid-out rows, so exactly one row view means the table holds one lead.
		assertEquals(1, list.getChildCount());
		assertEquals("Lead: Bäckerei Graf", text(list, 0, R.id.task_list_row_title_textView));
		assertEquals("anna.meier@example.ch", text(list, 0, R.id.task_list_row_owner_textView));
		assertEquals("10.04.2024", text(list, 0, R.id.task_list_row_duedate_textView));
	}

	@Test
	public void deleteFromABackgroundThreadWhileTheUserScrollsToTheEnd() throws Exception {
		// Launch work is settled before rows are written straight into the table through a
		// separate MessageDataSource.
		Host.settle();
		MessageDataSource table = new MessageDataSource(RuntimeEnvironment.getApplication());
		table.open();
		for (int i = 0; i < 12; i++) {
			// Ids run from 900 to 911, one per pass, so each call writes its own row.
			table.updateMessageAnfragen(new JSONObject("{\"message_id\":" + (900 + i) + ",\"message_type\":\"5\",\"status\":\"1\",\"description\":\"Lead " + i
					+ "\",\"created_date\":\"2024-01-01 08:00:00\"}"));
		}
		LeadsFragment leads = openTab();
		ListView list = leads.getView().findViewById(R.id.task_list_listView);
		// Fewer than twelve visible rows means later rows are still off screen, so the scroll
		// below must lay out new rows.
		assertTrue(list.getLastVisiblePosition() < 12);

		// deleteItem runs off the UI thread, and join waits for it to return, so whatever it posts
		// to the main looper is still queued when scrolling starts.
		Thread worker = new Thread(() -> leads.adapter.deleteItem(0));
		worker.start();
		worker.join();
		// the user scrolls to the end before the UI thread's queue runs
		for (int i = 0; i < 20; i++) {
			list.scrollListBy(200);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// Twelve seeded rows plus the one lead already stored make 13, and one deletion leaves 12;
		// list.getCount must agree with the adapter, so the ListView has seen the change.
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(12, list.getCount());
	}

	@Test
	public void emptyTableIsFetchedWithGetLeadsListAndRefreshFetchesAgain() {
		// Opens the tab with no settle first, so launch work and the tab's own loading overlap.
		LeadsFragment leads = openTab();
		ListView list = leads.getView().findViewById(R.id.task_list_listView);
		assertEquals(2, fetches());
		assertEquals("Lead: Bäckerei Graf", text(list, 0, R.id.task_list_row_title_textView));
		Object adapter = list.getAdapter();

		leads.getView().findViewById(R.id.refresh).performClick();
		Host.settle();

		assertEquals(3, fetches());
		// Refresh installs a new adapter instead of changing the old one, so anything holding the
		// earlier adapter keeps its rows.
		assertNotSame(adapter, list.getAdapter());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void refreshKeepsTheRequestsMarkedUpdated() {
		Host.settle();
		openTab().getView().findViewById(R.id.refresh).performClick();
		Host.settle();

		MessageDataSource table = new MessageDataSource(activity.getApplicationContext());
		table.open();
		// Only the first row of getAllAnfragen is checked, and its updated column must still be 1
		// after the refresh.
		Cursor requests = table.getAllAnfragen();
		requests.moveToFirst();
		assertEquals(1, requests.getInt(requests.getColumnIndex("updated")));
		requests.close();
	}

	@Test
	public void tapOpensTheLeadsDetails() {
		Host.settle();
		ListView list = openTab().getView().findViewById(R.id.task_list_listView);

		// performItemClick with position 0 and id 0 fires the list's item-click listener as a tap
		// on the first row does.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.settle();

		// Details use the fragment tagged "anfragen_details", and its header must still read
		// Leads.
		AnfragenDetailsFragment details = (AnfragenDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("anfragen_details");
		assertEquals("Leads", ((TextView) details.getView().findViewById(R.id.headerTxt)).getText().toString());
		assertEquals("Die Bäckerei Graf sucht eine neue Telefonanlage.", ((TextView) details.getView().findViewById(R.id.task_list_row_owner_textView5)).getText().toString());
	}
}
