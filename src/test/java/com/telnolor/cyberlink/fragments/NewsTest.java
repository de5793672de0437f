/*
 * Robolectric tests cover the News tab: the backend fetch, the newest-first row order, the details
 * view's formatting, rows changed in the local store, and the header refresh button. Each test
 * runs against a logged-in backend and a launched MainActivity, and tearDown stops the backend
 * after each test. Some tests write through NewsDataSource before opening the tab, so what the
 * rows show must come from the local store.
 */
package com.telnolor.cyberlink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnolor.cyberlink.Host;
import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.models.News;
import com.telnolor.cyberlink.utils.NewsDataSource;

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
public class NewsTest {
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
	 * Looks the id up across the whole activity, so it returns the list of whichever screen is
	 * showing.
	 */
	private ListView list() {
		return (ListView) activity.findViewById(R.id.task_list_listView);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void newsTabFetchesNewsNewestFirst() {
		// Idling first runs the launch work queued on the main looper before the tab is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.newsLayout).performClick();
		Host.settle();

		assertTrue(backend.requests().contains("getNewsList"));
		// getLatestDialog must return a dialog here or the call fails, so a dialog was shown
		// during the fetch and has been dismissed once it ended.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Three items ordered newest first: child 0 holds the latest news and adapter position 2
		// the oldest.
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("Partnerprogramm erweitert", text(list().getChildAt(0), R.id.title));
		assertEquals("18.04.2024", text(list().getChildAt(0), R.id.date));
		assertEquals("Neues Rechenzentrum in Bern", ((News) list().getAdapter().getItem(2)).getTitle());
	}

	@Test
	public void storedMultiLineNewsShowsFirstLineAndDetailsBoldIt() throws Exception {
		Host.settle();
		NewsDataSource store = new NewsDataSource(RuntimeEnvironment.getApplication());
		store.open();
		// The JSON escape gives the text a real newline, which the row and details handle
		// differently below.
		store.updateNews(new JSONObject("{\"news_id\":4,\"title\":\"Neue App\",\"text\":\"Version 2\\nMit Push\",\"date_created\":\"2024-05-20 09:00:00\",\"formatted_date\":\"20.05.2024\"}"));

		activity.findViewById(R.id.newsLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View first = list().getChildAt(0);
		// The row shows only the text before the newline.
		assertEquals("Version 2", text(first, R.id.text));

		first.findViewById(R.id.details).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View details = activity.getSupportFragmentManager().findFragmentByTag("news_details").getView();
		assertEquals("Neue App", text(details, R.id.title));
		assertEquals("20.05.2024", text(details, R.id.date));
		CharSequence body = ((TextView) details.findViewById(R.id.text)).getText();
		assertEquals("Version 2\nMit Push", body.toString());
		// The bold span must end at 9, the length of the first line ("Version" is 7 characters,
		// then a space and the digit), so only that line is bold.
		StyleSpan[] bold = ((Spanned) body).getSpans(0, body.length(), StyleSpan.class);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals(9, ((Spanned) body).getSpanEnd(bold[0]));
	}

	@Test
	public void changedNewsWrittenWithUpdateShowsItsNewTitle() {
		Host.settle();
		NewsDataSource store = new NewsDataSource(RuntimeEnvironment.getApplication());
		store.open();
		// Reads the first stored row back with cursorToNews and closes the cursor before writing
		// the changed title with update.
		Cursor cursor = store.getAllNews();
		cursor.moveToFirst();
		News news = NewsDataSource.cursorToNews(cursor);
		cursor.close();
		news.setTitle("Partnerprogramm verlängert");
		store.update(news);

		activity.findViewById(R.id.newsLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Partnerprogramm verlängert", text(list().getChildAt(0), R.id.title));
	}

	@Test
	public void headerRefreshButtonRefetchesNews() {
		Host.settle();
		activity.findViewById(R.id.newsLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Counting before the click isolates the single extra fetch the button must cause.
		int fetches = Collections.frequency(backend.requests(), "getNewsList");

		// In this tab the header's right button triggers the refetch.
		activity.findViewById(R.id.imageButtonRight).performClick();
		Host.settle();
		assertEquals(fetches + 1, Collections.frequency(backend.requests(), "getNewsList"));
		assertEquals(3, list().getAdapter().getCount());
	}
}
