package com.telnolor.cyberlink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Leads tab: its list, refresh and details. */
@RunWith(RobolectricTestRunner.class)
public class LeadsTest {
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

	LeadsFragment openTab() {
		activity.findViewById(R.id.leadsLayout).performClick();
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return (LeadsFragment) activity.getSupportFragmentManager().findFragmentByTag("leads");
	}

	static String text(ListView list, int child, int id) {
		return ((TextView) list.getChildAt(child).findViewById(id)).getText().toString();
	}

	int fetches() {
		return Collections.frequency(backend.requests(), "getLeadsList");
	}

	@Test
	public void tabShowsTheLeadsOfTheTable() {
		Host.settle();
		int fetched = fetches();
		LeadsFragment leads = openTab();

		assertEquals(fetched, fetches());
		assertEquals("Leads", ((TextView) leads.getView().findViewById(R.id.headerTxt)).getText().toString());
		ListView list = leads.getView().findViewById(R.id.task_list_listView);
		assertEquals(1, list.getChildCount());
		assertEquals("Lead: Bäckerei Graf", text(list, 0, R.id.task_list_row_title_textView));
		assertEquals("anna.meier@example.ch", text(list, 0, R.id.task_list_row_owner_textView));
		assertEquals("10.04.2024", text(list, 0, R.id.task_list_row_duedate_textView));
	}

	@Test
	public void emptyTableIsFetchedWithGetLeadsListAndRefreshFetchesAgain() {
		LeadsFragment leads = openTab();
		ListView list = leads.getView().findViewById(R.id.task_list_listView);
		assertEquals(2, fetches());
		assertEquals("Lead: Bäckerei Graf", text(list, 0, R.id.task_list_row_title_textView));
		Object adapter = list.getAdapter();

		leads.getView().findViewById(R.id.refresh).performClick();
		Host.settle();

		assertEquals(3, fetches());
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
		Cursor requests = table.getAllAnfragen();
		requests.moveToFirst();
		assertEquals(1, requests.getInt(requests.getColumnIndex("updated")));
		requests.close();
	}

	@Test
	public void tapOpensTheLeadsDetails() {
		Host.settle();
		ListView list = openTab().getView().findViewById(R.id.task_list_listView);

		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.settle();

		AnfragenDetailsFragment details = (AnfragenDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("anfragen_details");
		assertEquals("Leads", ((TextView) details.getView().findViewById(R.id.headerTxt)).getText().toString());
		assertEquals("Die Bäckerei Graf sucht eine neue Telefonanlage.", ((TextView) details.getView().findViewById(R.id.task_list_row_owner_textView5)).getText().toString());
	}
}
