/*
 * Launches MainActivity under Robolectric and checks its start state and how it works through the
 * persisted queue. setUp clears process-wide singletons through Host.boot. The first test looks at
 * the views and at the first started service without running it, while the second lets Host.settle
 * run every started service against BackendStub and then checks what the backend received.
 */
package com.telnolor.cyberlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import ch.itrust.pareto.baselibrary.BaseQueueDataSource;

import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.fragments.AnfragenFragment;
import com.telnolor.cyberlink.webservices.SettingsRestService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		Host.boot();
	}

	@Test
	public void launchShowsTabBarWithAnfragenSelectedAndChecksLogin() {
		MainActivity activity = Host.launch(MainActivity.class, null);
		// Runs the work posted during launch before the views are read.
		shadowOf(Looper.getMainLooper()).idle();

		// The selected tab is recognised by its text colour: the requests button must use
		// tab_bar_text_color and the leads button must not.
		int selected = activity.getResources().getColor(R.color.tab_bar_text_color);
		assertEquals(selected, ((TextView) activity.findViewById(R.id.anfragenBtn)).getCurrentTextColor());
		assertTrue(selected != ((TextView) activity.findViewById(R.id.leadsBtn)).getCurrentTextColor());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof AnfragenFragment);

		// Only inspects the first started intent; nothing runs it, so the login check never
		// reaches a backend here.
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(SettingsRestService.ACTION_CHECK_LOGIN, started.getAction());
	}

	@Test
	public void queuedTaskWithParametersNotJsonDoesNotBlockTheTasksAfterIt() throws Exception {
		// Boots, starts the backend and saves a login in one call.
		BackendStub backend = Host.loggedIn();
		try {
			BaseQueueDataSource queue = new BaseQueueDataSource(RuntimeEnvironment.getApplication());
			// Queues two requests in order, first one whose parameters are not JSON and then a
			// valid message, each with its own temp file holding those parameters.
			for (String parameters : new String[] {"kein JSON", "{\"message_type\":\"2\",\"message_text\":\"danach\"}"}) {
				File file = File.createTempFile("queued", ".m4a", RuntimeEnvironment.getApplication().getFilesDir());
				Files.write(file.toPath(), parameters.getBytes());
				queue.addToQueue("insertAnfragenMessage", parameters, file.getPath());
			}
			MainActivity activity = Host.launch(MainActivity.class, null);
			Host.settle();
			List<Map<String, Object>> sent = backend.messages("anna.meier@example.ch");
			// The backend's last stored message for the user must be the second item, and the
			// queue must be empty, so the bad item is dropped instead of left at the head.
			assertEquals("danach", sent.get(sent.size() - 1).get("description"));
			assertNull(activity.queueDataSource.getFirstTask());
		} finally {
			backend.stop();
		}
	}
}
