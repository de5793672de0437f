/*
 * Checks, under Robolectric, what a launch of MainActivity leaves behind once the user is logged
 * in and push notifications are on: the registration id and app version code in the package-named
 * preferences, and the regid and notification_status that the backend recorded for the user's
 * email. Each test may first seed the preferences through store(), then calls launch(), and reads
 * the results only after launch() has waited for the registration thread.
 */
package com.telnolor.cyberlink.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.telnolor.cyberlink.Host;
import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.backend.BackendStub;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GCM registration after a good login: GCMHandler, the stored id and registerDevice. */
@RunWith(RobolectricTestRunner.class)
public class GCMHandlerTest {
	private static final String EMAIL = "anna.meier@example.ch";
	private Application app;
	private BackendStub backend;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		backend = Host.loggedIn();
		app = RuntimeEnvironment.getApplication();
		// Push notifications are switched on before any launch, which is why the first test can
		// expect notification_status "1" at the backend.
		DataCache.setPushNotification(app, true);
		// This is the same preferences file that store() seeds and the tests read back.
		prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void registersStoresIdWithAppVersionAndSendsRegisterDevice() throws Exception {
		launch();

		String regid = prefs.getString(MainActivity.PROPERTY_REG_ID, "");
		assertNotEquals("", regid);
		// A default of -1 makes a missing version entry fail the assertion.
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, prefs.getInt(MainActivity.PROPERTY_APP_VERSION, -1));
		Map<String, String> device = backend.device(EMAIL);
		assertEquals(regid, device.get("regid"));
		assertEquals("1", device.get("notification_status"));
	}

	@Test
	public void storedIdOfCurrentVersionIsSentAsItIs() throws Exception {
		store("kept-id", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
		launch();

		assertEquals("kept-id", backend.device(EMAIL).get("regid"));
	}

	@Test
	public void storedIdOfOlderAppVersionCountsAsNone() throws Exception {
		store("old-id", 0);
		launch();

		String regid = prefs.getString(MainActivity.PROPERTY_REG_ID, "");
		assertNotEquals("old-id", regid);
		assertEquals(regid, backend.device(EMAIL).get("regid"));
	}

	private void store(String regid, int version) {
		// commit() writes synchronously, so both values are stored before the launch begins.
		prefs.edit().putString(MainActivity.PROPERTY_REG_ID, regid).putInt(MainActivity.PROPERTY_APP_VERSION, version).commit();
	}

	/** Launches as the launcher does; waits (bounded) for a GCMHandler the login started, then lets its broadcast arrive. */
	private void launch() throws InterruptedException {
		Host.launch(MainActivity.class, null);
		Host.settle();
		// GCMHandler runs on its own thread. Each one found is joined for at most ten seconds, so
		// a registration that hangs fails the assertions instead of blocking the run.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof GCMHandler) {
				thread.join(10000);
			}
		}
		Host.settle();
	}
}
