/*
 * Walks MainActivity's fragment stack with clicks and back presses, and checks the layout
 * ReceiveActivity shows. The first test logs in against BackendStub and settles so the list data
 * arrives, then opens the partner tab, button1 and the first row's front view to reach
 * AnfragenDetailsFragment. Header back and system back then unwind it until the back stack is
 * empty and the activity finishes. shown reads whichever fragment currently sits in
 * fragmentContainer.
 */
package com.telnolor.cyberlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.fragments.AnfragenDetailsFragment;
import com.telnolor.cyberlink.fragments.PartnerFragment;
import com.telnolor.cyberlink.fragments.PartnersMsgsFragment;
import com.telnolor.cyberlink.utils.DataCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Test
	public void headerBackAndSystemBackPopScreensAndFinishWhenNoneLeft() throws Exception {
		Host.boot();
		BackendStub backend = Host.backend();
		try {
			DataCache.saveInternalCredentials(RuntimeEnvironment.getApplication(), "anna.meier@example.ch", "Anfrage2024");
			MainActivity activity = Host.launch(MainActivity.class, null);
			// The backend's data must be loaded before the clicks, because getChildAt(0) below
			// needs at least one list row.
			Host.settle();
			activity.findViewById(R.id.partnerLayout).performClick();
			// Each click is followed by an idle, since fragment transactions commit later on the
			// main looper.
			shadowOf(Looper.getMainLooper()).idle();
			activity.findViewById(R.id.button1).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			((ListView) activity.findViewById(R.id.task_list_listView)).getChildAt(0).findViewById(R.id.front).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shown(activity) instanceof AnfragenDetailsFragment);

			// The header's right button goes from the details screen back to PartnersMsgsFragment.
			activity.findViewById(R.id.imageButtonRight).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shown(activity) instanceof PartnersMsgsFragment);

			// The first system back pops to PartnerFragment and the activity stays open.
			activity.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shown(activity) instanceof PartnerFragment);
			assertFalse(activity.isFinishing());

			// With nothing left on the back stack, the next back finishes the activity.
			activity.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
			assertTrue(activity.isFinishing());
		} finally {
			backend.stop();
		}
	}

	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	@Test
	public void receiveActivityShowsLeadsLayout() {
		// Launched with no intent and no backend, the first child of the content view's root must
		// be a TextView reading Leads.
		ReceiveActivity activity = Host.launch(ReceiveActivity.class, null);
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Leads", ((TextView) layout.getChildAt(0)).getText().toString());
	}
}
