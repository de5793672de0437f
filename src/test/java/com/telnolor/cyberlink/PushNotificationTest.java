/*
 * Each test logs in through Host.loggedIn and turns vibration off before pushing. push builds a
 * GCM RECEIVE intent from key/value pairs, broadcasts it, checks that the receiver holds a wake
 * lock and that the service has released it once Host.settle has run. tap then finds the posted
 * notification by title, launches MainActivity with the intent saved in its PendingIntent and
 * settles. The tests check which list fragment is registered under its tag, which fragment fills
 * fragmentContainer and how many back presses finish the activity; tearDown stops the backend
 * after each test.
 */
package com.telnolor.cyberlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.fragments.AnfragenDetailsFragment;
import com.telnolor.cyberlink.fragments.AnfragenFragment;
import com.telnolor.cyberlink.fragments.LeadsFragment;
import com.telnolor.cyberlink.fragments.NewsDetailsFragment;
import com.telnolor.cyberlink.fragments.NewsFragment;
import com.telnolor.cyberlink.fragments.PartnerFragment;
import com.telnolor.cyberlink.fragments.PartnersMsgsFragment;
import com.telnolor.cyberlink.models.Message;
import com.telnolor.cyberlink.utils.DataCache;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPowerManager;

/** Push messages: the GCM broadcast, the notifications it posts and what tapping one opens. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private Application app;
	/**
	 * Shared by setUp, tearDown and assertDetails, which reads the expected detail text from it.
	 */
	private BackendStub backend;

	@Before
	public void setUp() throws Exception {
		backend = Host.loggedIn();
		app = RuntimeEnvironment.getApplication();
		// Vibration starts off, so the first notification a test posts is silent unless the test
		// turns it on.
		DataCache.setVibration(app, false);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void pushPostsNotificationWithTitleAndTextEachWithOwnIdVibratingOnlyWhenOn() {
		// Vibration is switched on only between the two pushes, so the first notification must
		// have no pattern and the second must carry it; both must remain, so each gets its own
		// notification id.
		push(message("1", "101", "0"));
		DataCache.setVibration(app, true);
		push(message("5", "105", "0"));

		assertEquals(2, notifications().size());
		Notification quiet = posted("Titel 101");
		assertEquals("Text 101", quiet.extras.getString(Notification.EXTRA_TEXT));
		assertNull(quiet.vibrate);
		assertArrayEquals(new long[] {100, 250, 100, 500}, posted("Titel 105").vibrate);
	}

	@Test
	public void errorAndDeletedPostTheirOwnNotificationsEmptyPushNone() {
		// send_error and deleted_messages each post a notification titled Error and Deleted; the
		// push with no extras posts nothing, which keeps the count at 2.
		push("message_type", "send_error", "error", "SERVICE_NOT_AVAILABLE");
		push("message_type", "deleted_messages", "total_deleted", "3");
		push();

		assertEquals(2, notifications().size());
		assertTrue(posted("Error").extras.getString(Notification.EXTRA_TEXT).startsWith("Send error: "));
		assertTrue(posted("Deleted").extras.getString(Notification.EXTRA_TEXT).startsWith("Deleted messages on server: "));
	}

	@Test
	public void tapOnRequestOpensRequestsAndItsDetails() {
		// Message types 1 and 3 both count as requests: each must open AnfragenFragment under tag
		// anfragen and show the details of its message id.
		for (String[] request : new String[][] {{"1", "101"}, {"3", "103"}}) {
			MainActivity activity = tap(message(request[0], request[1], "0"));
			assertTrue(activity.getSupportFragmentManager().findFragmentByTag("anfragen") instanceof AnfragenFragment);
			assertDetails(activity, Integer.parseInt(request[1]));
			assertBackShowsListOnceThenLeaves(activity, AnfragenFragment.class, 2);
		}
	}

	@Test
	public void tapOnLeadOpensLeadsAndThatLead() {
		// Type 5 is a lead: it opens LeadsFragment under tag leads and needs one back to leave.
		MainActivity activity = tap(message("5", "105", "0"));
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("leads") instanceof LeadsFragment);
		assertDetails(activity, 105);
		assertBackShowsListOnceThenLeaves(activity, LeadsFragment.class, 1);
	}

	@Test
	public void tapOnPartnerMessageOpensPartnerScreenThenReceivedOrSentList() {
		// Type 6 is a partner message: id 106 must show the received header and id 107 the sent
		// header, and the list must contain that message.
		String[][] cases = {{"106", app.getString(R.string.mitt_empfan_1)}, {"107", app.getString(R.string.mitt_gesen_1)}};
		for (String[] c : cases) {
			MainActivity activity = tap(message("6", c[0], "0"));
			assertTrue(activity.getSupportFragmentManager().findFragmentByTag("partner") instanceof PartnerFragment);
			Fragment shown = shown(activity);
			assertTrue(shown instanceof PartnersMsgsFragment);
			assertEquals(c[1], ((TextView) shown.getView().findViewById(R.id.headerTxt)).getText().toString());
			ListView list = (ListView) shown.getView().findViewById(R.id.task_list_listView);
			// OR-ing over every row makes the check independent of the message's position in the
			// list.
			boolean holds = false;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				holds |= ((Message) list.getAdapter().getItem(i)).getId() == Integer.parseInt(c[0]);
			}
			assertTrue(c[0], holds);
			assertBackShowsListOnceThenLeaves(activity, PartnerFragment.class, 1);
		}
	}

	@Test
	public void tapOnNewsOpensNewsAndThatItem() {
		// Empty type with news id 2 opens the news item whose title comes from the backend.
		MainActivity activity = tap(message("", "0", "2"));
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("news") instanceof NewsFragment);
		Fragment shown = shown(activity);
		assertTrue(shown instanceof NewsDetailsFragment);
		assertEquals("Wartungsfenster am Wochenende", ((TextView) shown.getView().findViewById(R.id.title)).getText().toString());
		assertBackShowsListOnceThenLeaves(activity, NewsFragment.class, 1);
	}

	@Test
	public void eachOfTwoNotificationsOpensItsOwnItem() {
		// Two notifications posted one after the other must each keep their own content intent:
		// the request opens message 104, and the news item (titled Titel 0 because its message id
		// is 0) opens its own news entry.
		push(message("4", "104", "0"));
		push(message("", "0", "3"));
		assertDetails(open("Titel 104"), 104);
		assertEquals("Partnerprogramm erweitert", ((TextView) shown(open("Titel 0")).getView().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void pushLackingNewsIdPostsNotificationThatOpensItsRequest() {
		// The news_id key is left out entirely; the push must still open the request's details.
		push("message", "Text 101", "title", "Titel 101", "message_id", "101", "messagetype", "1");
		assertDetails(open("Titel 101"), 101);
	}

	@Test
	public void resumeAfterLeavingWhatATapOpenedStaysWhereTheUserWent() {
		// After the tap opens news, the user switches to leads; a pause and resume must not reopen
		// what the tap pointed at.
		MainActivity activity = tap(message("", "0", "2"));
		activity.findViewById(R.id.leadsLayout).performClick();
		Host.settle();
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
		Host.settle();
		assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof LeadsFragment);
	}

	/**
	 * Returns alternating keys and values; the title is "Titel " + id so posted can find it, and
	 * index 3 holds that title for tap.
	 */
	private static String[] message(String type, String id, String newsId) {
		return new String[] {"message", "Text " + id, "title", "Titel " + id, "message_id", id, "news_id", newsId, "messagetype", type};
	}

	/** Delivers a push as the GCM client does; the service must release the receiver's wake lock. */
	private void push(String... extras) {
		// Keys sit at even indexes and values at odd ones, so callers must pass an even number of
		// arguments or extras[i + 1] runs past the end.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// Idling delivers the broadcast to the receiver, which must hold a wake lock until settle
		// has run the service.
		shadowOf(Looper.getMainLooper()).idle();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Host.settle();
		assertFalse(lock.isHeld());
	}

	private MainActivity tap(String[] message) {
		push(message);
		return open(message[3]);
	}

	private MainActivity open(String title) {
		// The intent saved in the shadow PendingIntent is what a tap on the notification would
		// send.
		Intent opened = shadowOf(posted(title).contentIntent).getSavedIntent();
		MainActivity activity = Host.launch(MainActivity.class, opened);
		Host.settle();
		return activity;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Returns the first notification whose EXTRA_TITLE matches, or fails the test with the missing
	 * title.
	 */
	private Notification posted(String title) {
		for (Notification n : notifications()) {
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				return n;
			}
		}
		throw new AssertionError("no notification " + title);
	}

	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/**
	 * Header back shows the list, which stays through the periodic refresh; as many system backs
	 * as from a list opened by hand (requests first go back to their tiles) then leave it.
	 */
	private static void assertBackShowsListOnceThenLeaves(MainActivity activity, Class<? extends Fragment> list, int backs) {
		// The header's right button returns to the list; idling 15 minutes of looper time lets the
		// periodic refresh run, and the list must still be shown afterwards.
		activity.findViewById(R.id.imageButtonRight).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		Host.settle();
		assertTrue(String.valueOf(shown(activity)), list.isInstance(shown(activity)));
		// The activity must stay open before each of the given number of backs and be finishing
		// after the last.
		for (int i = 0; i < backs; i++) {
			assertFalse(activity.isFinishing());
			activity.onBackPressed();
			Host.settle();
		}
		assertTrue(activity.isFinishing());
	}

	/**
	 * The details screen must show the detail field the backend holds for that message id.
	 */
	private void assertDetails(MainActivity activity, int id) {
		Fragment shown = shown(activity);
		assertTrue(shown instanceof AnfragenDetailsFragment);
		assertEquals(backend.message(id).get("detail"), ((TextView) shown.getView().findViewById(R.id.task_list_row_owner_textView5)).getText().toString());
	}
}
