package com.telnolor.cyberlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telnolor.cyberlink.fragments.AnfragenFragment;
import com.telnolor.cyberlink.webservices.SettingsRestService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		Host.boot();
	}

	@Test
	public void launchShowsTabBarWithAnfragenSelectedAndChecksLogin() {
		MainActivity activity = Host.launch(MainActivity.class, null);
		shadowOf(Looper.getMainLooper()).idle();

		int selected = activity.getResources().getColor(R.color.tab_bar_text_color);
		assertEquals(selected, ((TextView) activity.findViewById(R.id.anfragenBtn)).getCurrentTextColor());
		assertTrue(selected != ((TextView) activity.findViewById(R.id.leadsBtn)).getCurrentTextColor());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof AnfragenFragment);

		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(SettingsRestService.ACTION_CHECK_LOGIN, started.getAction());
	}
}
