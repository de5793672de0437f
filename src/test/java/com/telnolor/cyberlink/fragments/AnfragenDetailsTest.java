/*
 * Opens the details screen of a request, a lead and a received partner message and checks its
 * texts, header icons and status bubbles, the status the backend stores, and the download and
 * playback of audio. setUp logs in through Host, makes AsyncTask work run inline on the calling
 * thread, keeps each MediaPlayer the app creates in player, then launches MainActivity.
 * openRequest and openLead navigate through the tabs, and open taps the row by its title and
 * returns the view of the fragment tagged anfragen_details. Icons are compared by the resource id
 * Robolectric records for each drawable. One test points the app's service host at a local socket
 * that cuts the audio short, and another reports no network through ConnectivityManager.
 */
package com.telnolor.cyberlink.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnolor.cyberlink.Host;
import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.utils.MessageDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The details screen of a request, a lead or a received partner message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AnfragenDetailsTest {
	/**
	 * Set by Host.loggedIn in setUp; the tests read the stored status and audio of messages from
	 * it, and tearDown stops it.
	 */
	BackendStub backend;
	MainActivity activity;
	/**
	 * The MediaPlayer most recently created by the app, assigned by the create listener in setUp;
	 * it stays null until the app creates one.
	 */
	MediaPlayer player;

	@Before
	public void setUp() throws Exception {
		backend = Host.loggedIn();
		// the host's part: the app's AsyncTask runs at once, and the created player is kept
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		activity = Host.launch(MainActivity.class, null);
		Host.settle();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	ListView layout(String tag) {
		// Advances the main looper by one second before reading, so work the app posted with a
		// delay of up to a second has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The list is looked up inside the fragment with the given tag because the anfragen, leads
		// and partners_msgs screens all use the same list id.
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.task_list_listView);
	}

	/** Taps the list row showing the given text and answers the details screen it opens. */
	View open(ListView list, String description) {
		// Only on-screen children are searched; rows without a title view fail the null check, and
		// every row with a matching title is tapped, not only the first.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.task_list_row_title_textView);
			if (t != null && description.equals(t.getText().toString())) {
				View front = list.getChildAt(i).findViewById(R.id.front);
				// Rows with a front view take the click there, on the layer that slides on a
				// swipe; other rows get a ListView item click with position and id both set to i.
				if (front != null) {
					front.performClick();
				} else {
					list.performItemClick(list.getChildAt(i), i, i);
				}
			}
		}
		Host.settle();
		// Returns the view of the anfragen_details fragment; if no row matched, this is either a
		// details fragment from before or a NullPointerException.
		return activity.getSupportFragmentManager().findFragmentByTag("anfragen_details").getView();
	}

	View openRequest(String description) {
		// The list is opened with the anfragenBtn inside the anfragen fragment's view, not the tab
		// bar's button of the same id.
		activity.getSupportFragmentManager().findFragmentByTag("anfragen").getView().findViewById(R.id.anfragenBtn).performClick();
		Host.settle();
		return open(layout("anfragen"), description);
	}

	ListView openLeads() {
		activity.findViewById(R.id.leadsLayout).performClick();
		Host.settle();
		return layout("leads");
	}

	View openLead() {
		return open(openLeads(), "Lead: Bäckerei Graf");
	}

	static String text(View details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	static int image(View details, int id) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, so the
		// assertions compare R.drawable ids rather than pixels.
		return shadowOf(((ImageView) details.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void requestDetailsShowTypeDescriptionEmailDateAndTextWithoutPlayArea() {
		View details = openRequest("Firewall prüfen");

		// A request's header shows its type name and that type's list icon.
		assertEquals("Security", text(details, R.id.headerTxt));
		assertEquals(R.drawable.icon_list_security, image(details, R.id.headerImg));
		assertEquals("Firewall prüfen", text(details, R.id.task_list_row_title_textView));
		assertEquals("anna.meier@example.ch", text(details, R.id.task_list_row_owner_textView));
		assertEquals("03.04.2024", text(details, R.id.task_list_row_duedate_textView));
		assertEquals("Unsere Firewall meldet ungewöhnliche Zugriffe.", text(details, R.id.task_list_row_owner_textView5));
		// The request screen shows neither the red status bubble nor the play area.
		assertEquals(View.GONE, details.findViewById(R.id.red_img).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.playLayout).getVisibility());
	}

	@Test
	public void openingALeadMarksItSeenAndUpdatesTheBubbles() {
		ListView leads = openLeads();
		TextView leadsCount = activity.findViewById(R.id.leadsCount);
		// Before the lead is opened, the leads badge shows one unseen lead.
		assertEquals(View.VISIBLE, leadsCount.getVisibility());
		assertEquals("1", leadsCount.getText().toString());

		open(leads, "Lead: Bäckerei Graf");

		// After opening, the badge and leadsIcon1 become INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, leadsCount.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.leadsIcon1).getVisibility());
	}

	@Test
	public void leadStatusBubblesSendSetMessageStatus() {
		View details = openLead();
		assertEquals(View.VISIBLE, details.findViewById(R.id.yellow_img).getVisibility());
		// An opened lead shows the yellow bubble and the active red one.
		assertEquals(R.drawable.circle_red, image(details, R.id.red_img));

		// Tapping the second status image sends status "4" for message 105, turns that image green
		// and switches red to its inactive drawable.
		details.findViewById(R.id.task_list_row_status_imageView2).performClick();
		Host.settle();

		assertEquals("4", backend.message(105).get("status"));
		assertEquals(R.drawable.circle_green, image(details, R.id.task_list_row_status_imageView2));
		assertEquals(R.drawable.details_status_circle_red_inactive, image(details, R.id.red_img));

		// back on the list, which is read from the table again
		activity.onBackPressed();
		// The leads list shows the new green status in its first row.
		assertEquals(R.drawable.circle_green, image(layout("leads").getChildAt(0), R.id.task_list_row_status_imageView));
		// Reads the local table directly to show that the new status was written there too.
		MessageDataSource table = new MessageDataSource(activity);
		table.open();
		Cursor lead = table.getAllLeads();
		lead.moveToFirst();
		// message_id, status and description are read by column name and compared as strings.
		assertEquals(List.of("105", "4", "Lead: Bäckerei Graf"), List.of(lead.getString(lead.getColumnIndex("message_id")),
				lead.getString(lead.getColumnIndex("status")), lead.getString(lead.getColumnIndex("description"))));
	}

	@Test
	public void leadSetToYellowIsWrittenToTheTable() {
		// Tapping yellow on the lead, then going back, shows yellow in the first row of the leads
		// list.
		openLead().findViewById(R.id.yellow_img).performClick();
		Host.settle();
		activity.onBackPressed();
		assertEquals(R.drawable.circle_yellow, image(layout("leads").getChildAt(0), R.id.task_list_row_status_imageView));
	}

	@Test
	public void receivedPartnerMessageStatusBubblesSendSetMessageStatus() {
		// The partner tab, then button1 in the partner fragment, opens the list of received
		// messages tagged partners_msgs.
		activity.findViewById(R.id.partnerLayout).performClick();
		Host.settle();
		activity.getSupportFragmentManager().findFragmentByTag("partner").getView().findViewById(R.id.button1).performClick();
		Host.settle();
		View details = open(layout("partners_msgs"), "Offerte Verkabelung");
		assertEquals("Mitteilungen empfangen", text(details, R.id.headerTxt));

		details.findViewById(R.id.yellow_img).performClick();
		Host.settle();

		// Yellow sends status "3" for message 106, while green sent "4" for the lead above; the
		// green image turns to its inactive drawable.
		assertEquals("3", backend.message(106).get("status"));
		assertEquals(R.drawable.circle_yellow, image(details, R.id.yellow_img));
		assertEquals(R.drawable.details_status_circle_green_inactive, image(details, R.id.task_list_row_status_imageView2));

		// Switching the same message to green shows green in the first row of the list after going
		// back.
		details.findViewById(R.id.task_list_row_status_imageView2).performClick();
		Host.settle();
		activity.onBackPressed();
		assertEquals(R.drawable.circle_green, image(layout("partners_msgs").getChildAt(0), R.id.task_list_row_status_imageView));
	}

	@Test
	public void phoneWithoutMobileRadioOffWifiShowsNoConnection() {
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Removes the mobile network and reports wifi as DISCONNECTED, so that opening the request
		// below finds no connection.
		net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		View details = openRequest("Rückruf gewünscht");
		// Without a connection the play area is disabled and no 101.aac is written to the cache.
		assertFalse(details.findViewById(R.id.playLayout).isEnabled());
		assertFalse(new File(activity.getCacheDir(), "101.aac").exists());
	}

	@Test
	public void audioCutOffMidwayIsFetchedAgainOnTheNextOpening() throws Exception {
		// the host's part: a server whose connection drops after the first 100 bytes of the audio
		try (ServerSocket cut = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			// For each connection it reads the request headers up to the blank line and answers a
			// chunked 200 whose first chunk announces hex 64, that is 100 bytes. It then writes
			// 100 zero bytes and closes without the closing chunk, so the client sees the body end
			// early.
			new Thread(() -> {
				try {
					// Accepts connections until accept throws once try-with-resources closes the
					// server socket at the end of the block.
					while (true) {
						try (Socket s = cut.accept()) {
							BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
							while (!request.readLine().isEmpty()) {
							}
							s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n".getBytes());
							s.getOutputStream().write(new byte[100]);
						}
					}
				} catch (Exception e) {
					// closed at the end of the test
				}
			}).start();
			// Only this openRequest talks to the cutting server; the system property is set back
			// to the backend's host right after, still inside the block.
			System.setProperty("cyberlink.serviceHost", "http://127.0.0.1:" + cut.getLocalPort() + "/rest");
			openRequest("Rückruf gewünscht");
			System.setProperty("cyberlink.serviceHost", backend.serviceHost());
		}
		// Going back and opening the request again must fetch the whole audio again, so the cached
		// file ends up equal to the backend's bytes rather than the cut 100.
		activity.onBackPressed();
		open(layout("anfragen"), "Rückruf gewünscht");
		assertArrayEquals((byte[]) backend.message(101).get("audio"), Files.readAllBytes(new File(activity.getCacheDir(), "101.aac").toPath()));
	}

	@Test
	public void audioPlaysAfterTheAppWasLeftAndOpenedAgain() throws Exception {
		View details = openRequest("Rückruf gewünscht");
		// Registers a 5000 ms duration for the cached file's data source so Robolectric's player
		// can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(activity.getCacheDir(), "101.aac").getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// the host's part: the player answers calls in a wrong state as a device's does
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Runs the activity through pause, stop, restart, start and resume, the order Android uses
		// when the user leaves the app and comes back.
		Instrumentation host = ShadowInstrumentation.getInstrumentation();
		host.callActivityOnPause(activity);
		host.callActivityOnStop(activity);
		host.callActivityOnRestart(activity);
		host.callActivityOnStart(activity);
		host.callActivityOnResume(activity);
		// After that cycle, a tap on the play area must still start the player the app created.
		details.findViewById(R.id.playLayout).performClick();
		assertTrue(player.isPlaying());
	}

	@Test
	public void audioIsFetchedIntoTheCacheAndPlaysPausesAndResumes() throws Exception {
		View details = openRequest("Rückruf gewünscht");
		File audio = new File(activity.getCacheDir(), "101.aac");
		// Opening the request already fetched the audio with getAudio into cache/101.aac, byte for
		// byte equal to the backend's copy.
		assertArrayEquals((byte[]) backend.message(101).get("audio"), Files.readAllBytes(audio.toPath()));
		assertTrue(backend.requests().contains("getAudio"));
		// the host's part: Robolectric's player needs the media info of a data source
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		View play = details.findViewById(R.id.playLayout);
		assertEquals(View.VISIBLE, play.getVisibility());

		// The first tap plays and shows the pause icon; the second pauses and shows the play icon.
		play.performClick();
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.icon_pause_white, image(details, R.id.playBtn));

		play.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.icon_play_white, image(details, R.id.playBtn));

		// Lets 500 ms of main looper time pass before the third tap, which must resume playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		play.performClick();
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.icon_pause_white, image(details, R.id.playBtn));
	}
}
