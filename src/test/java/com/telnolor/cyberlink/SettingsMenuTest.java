/*
 * Drives MainActivity under Robolectric through its settings slide menu. Each test seeds
 * DataCache, launches the activity with start() and clicks the left image button, which both opens
 * and closes the menu. It then checks DataCache, the menu's views, the dialogs shown and the calls
 * the backend recorded. login() fills the two credential fields and closes the menu, and that
 * close is the step after which the tests expect the login result. setUp fetches the backend from
 * Host after Host.boot(), and tearDown stops it after each test.
 */
package com.telnolor.cyberlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.utils.DataCache;
import com.telnolor.cyberlink.views.Slider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings slide menu, login, device registration and a backend that does not answer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
	private static final String ANNA = "anna.meier@example.ch";
	/**
	 * Compared by exact equality against the texts dialogs() collects, so it must match the app's
	 * dialog message word for word.
	 */
	private static final String NO_ANSWER = "Keine Internetverbindung oder der Server reagiert nicht.";

	private BackendStub backend;
	private Context app;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// boot runs before the backend handle is fetched; the tests then use that handle for
		// requests(), device() and stop().
		Host.boot();
		backend = Host.backend();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Runs after every test, including noAnswerShowsNoConnectionDialogWithoutCrash, which has
		// already stopped the backend itself before launching.
		backend.stop();
	}

	@Test
	public void menuOpensWithVersionCredentialsAndTogglesAndCloses() throws Exception {
		DataCache.saveInternalCredentials(app, ANNA, "Anfrage2024");
		DataCache.setVibration(app, true);
		start();
		// With credentials stored, the menu starts closed after launch; the first click below
		// opens it.
		assertFalse(menu().isOpen());

		activity.findViewById(R.id.imageButtonLeft).performClick();
		assertTrue(menu().isOpen());
		// The expected version text is built from the installed package's versionName, so the
		// assertion follows whatever version the build declares.
		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals("Version: " + versionName, text(R.id.settings_version_textView));
		assertEquals(ANNA, text(R.id.settingsUsername));
		assertEquals("Anfrage2024", text(R.id.settingsPassword));
		assertTrue(toggle(R.id.checkBoxVibration).isChecked());
		// Vibration was stored as true above, while push was never stored, so only vibration
		// starts checked.
		assertFalse(toggle(R.id.checkBoxPushnotifications).isChecked());

		// The second click on the same button closes the menu again.
		activity.findViewById(R.id.imageButtonLeft).performClick();
		assertFalse(menu().isOpen());
	}

	@Test
	public void loginStoresCredentialsAndGetSettingsEnablesAnfragenWithAcmPhoto() {
		start();
		// Before any login in this test the tiles of the Anfragen screen are disabled.
		assertFalse(anfragen(R.id.topLeft).isEnabled());

		login(ANNA, "Anfrage2024");
		assertEquals(ANNA, DataCache.getEmail(app));
		assertEquals("Anfrage2024", DataCache.getPassword(app));
		List<String> requests = backend.requests();
		// Only the last two recorded calls are compared, so calls made earlier during launch do
		// not matter, but these two must come in this order.
		assertEquals(List.of("checkLogin", "getSettings"), requests.subList(requests.size() - 2, requests.size()));
		// The four views are looked up inside the anfragen fragment's view through anfragen(), so
		// anfragenBtn is the screen's own button and not the tab bar's.
		for (int id : new int[] {R.id.anfragenBtn, R.id.topLeft, R.id.topRight, R.id.bottom}) {
			assertTrue(anfragen(id).isEnabled());
		}
		// getSettings stores the lead permission as an int flag, 1 in this case.
		assertEquals(1, DataCache.getCanSendLeads(app));
		// the photo arrives from ImageLoader's download thread through its Handler
		ImageView acm = (ImageView) anfragen(R.id.acmImg);
		// Polls at most 50 settle rounds and stops as soon as the ImageView has a drawable; if the
		// photo never arrives, the assertions below fail.
		for (int i = 0; i < 50 && acm.getDrawable() == null; i++) {
			Host.settle();
		}
		assertEquals(View.VISIBLE, acm.getVisibility());
		assertNotNull(acm.getDrawable());
	}

	@Test
	public void wrongPasswordClearsCredentialsReopensMenuAndEmptiesFields() {
		DataCache.saveInternalCredentials(app, ANNA, "Anfrage2024");
		start();

		login(ANNA, "falsch");
		// A rejected password clears both stored credentials to empty strings, which the
		// assertions compare with "" rather than null.
		assertEquals("", DataCache.getEmail(app));
		assertEquals("", DataCache.getPassword(app));
		assertTrue(menu().isOpen());
		assertEquals("", text(R.id.settingsUsername));
		assertEquals("", text(R.id.settingsPassword));
		// err_151 is read from the app's resources, so the expected text follows the string
		// resource.
		assertTrue(dialogs().contains(app.getString(R.string.err_151)));
	}

	@Test
	public void withoutCredentialsTabAndTileShowNotLoggedIn() {
		DataCache.setLoginOk(app, true); // the tiles stay enabled from an earlier session
		start();
		String notLogin = app.getString(R.string.not_login);
		activity.findViewById(R.id.imageButtonLeft).performClick(); // the failed login opened the menu

		// Tapping a tile while not logged in shows the not_login dialog once.
		anfragen(R.id.topRight).performClick();
		assertEquals(1, Collections.frequency(dialogs(), notLogin));
		activity.findViewById(R.id.leadsLayout).performClick();
		// dialogs() returns every dialog shown so far in the test, so the leads tab's dialog
		// raises the count of the same text to 2.
		assertEquals(2, Collections.frequency(dialogs(), notLogin));
	}

	@Test
	public void userWithoutContactsGetsAnfragenDisabled() {
		DataCache.saveInternalCredentials(app, ANNA, "Anfrage2024");
		start();
		// With stored credentials the tiles start enabled, so the checks below show that the
		// second account's login disables them.
		assertTrue(anfragen(R.id.bottom).isEnabled());

		login("peter.keller@example.ch", "Kontakt2024");
		// The second account's login leaves loginOk false.
		assertFalse(DataCache.getLoginOk(app));
		for (int id : new int[] {R.id.anfragenBtn, R.id.topLeft, R.id.topRight, R.id.bottom}) {
			assertFalse(anfragen(id).isEnabled());
		}
	}

	@Test
	public void vibrationToggleIsStoredAndReadBackOnNextOpening() {
		DataCache.saveInternalCredentials(app, ANNA, "Anfrage2024");
		start();
		activity.findViewById(R.id.imageButtonLeft).performClick();
		// One click stores the new state in DataCache at once, without closing the menu.
		toggle(R.id.checkBoxVibration).performClick();
		assertTrue(DataCache.getVibration(app));

		// A second start() launches a new MainActivity and replaces activity, so the checked state
		// is read back from DataCache and not from the old views.
		start();
		activity.findViewById(R.id.imageButtonLeft).performClick();
		assertTrue(toggle(R.id.checkBoxVibration).isChecked());
	}

	@Test
	public void pushToggleRegistersAndSendsStatusOnAndOff() {
		DataCache.saveInternalCredentials(app, ANNA, "Anfrage2024");
		start();
		activity.findViewById(R.id.imageButtonLeft).performClick();

		toggle(R.id.checkBoxPushnotifications).performClick();
		// GCMHandler registers on its own thread, then its broadcast starts registerDevice
		for (int i = 0; i < 50 && backend.device(ANNA) == null; i++) {
			Host.settle();
		}
		// The registration id is read from the app's private SharedPreferences named after the
		// package; the empty default means nothing was stored.
		String regid = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString(MainActivity.PROPERTY_REG_ID, "");
		assertFalse(regid.isEmpty());
		// device(ANNA) holds the values the backend received; notification_status is compared as
		// the string "1" or "0".
		assertEquals(regid, backend.device(ANNA).get("regid"));
		assertEquals("1", backend.device(ANNA).get("notification_status"));

		// Turning push off keeps the same regid and only sends notification_status "0"; here one
		// settle round precedes the checks, unlike the polled registration.
		toggle(R.id.checkBoxPushnotifications).performClick();
		Host.settle();
		assertFalse(DataCache.getPushNotification(app));
		assertEquals(regid, backend.device(ANNA).get("regid"));
		assertEquals("0", backend.device(ANNA).get("notification_status"));
	}

	@Test
	public void noAnswerShowsNoConnectionDialogWithoutCrash() {
		DataCache.saveInternalCredentials(app, ANNA, "Anfrage2024");
		// Stopping the backend before launch makes the automatic login at start get no answer.
		backend.stop();
		start();

		assertTrue(dialogs().contains(NO_ANSWER));
		// The activity stays up after the failed request rather than finishing.
		assertFalse(activity.isFinishing());
	}

	private void start() {
		// Each call replaces activity, so every helper below reads the newest instance.
		activity = Host.launch(MainActivity.class, null);
		Host.settle();
	}

	/** Types the credentials into the settings menu and closes it, as a user does. */
	private void login(String email, String password) {
		// Opens the menu only when it is closed, because the same click on an open menu would
		// close it; the click after filling the fields closes it and submits.
		if (!menu().isOpen()) {
			activity.findViewById(R.id.imageButtonLeft).performClick();
		}
		((EditText) activity.findViewById(R.id.settingsUsername)).setText(email);
		((EditText) activity.findViewById(R.id.settingsPassword)).setText(password);
		activity.findViewById(R.id.imageButtonLeft).performClick();
		Host.settle();
	}

	private Slider menu() {
		return (Slider) activity.findViewById(R.id.slideMenu);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private ToggleButton toggle(int id) {
		return (ToggleButton) activity.findViewById(id);
	}

	/** A view of the Anfragen screen (the tab bar has its own anfragenBtn). */
	private View anfragen(int id) {
		// Looks the view up inside the anfragen fragment's view; if no fragment with that tag is
		// attached, this throws a NullPointerException.
		return activity.getSupportFragmentManager().findFragmentByTag("anfragen").getView().findViewById(id);
	}

	/**
	 * Collects the message of every AlertDialog shown so far in the test, in the order shown;
	 * other Dialog types are skipped, and String.valueOf turns a null message into the text
	 * "null".
	 */
	private static List<String> dialogs() {
		List<String> texts = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) {
				texts.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
			}
		}
		return texts;
	}
}
