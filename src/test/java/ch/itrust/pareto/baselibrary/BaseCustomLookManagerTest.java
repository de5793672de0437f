/*
 * Tests the custom look manager against a local backend that serves PNG images. Saving an image
 * URL queues a download, and savePreferences performs it, writing the file into the cache
 * directory. savePreferences should return true when queued work succeeded, and false when the
 * queue was empty or a download failed; a failed download keeps its item for a retry. Plain
 * settings must read back after booting again.
 */
package ch.itrust.pareto.baselibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.telnolor.cyberlink.Host;
import com.telnolor.cyberlink.backend.BackendStub;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseCustomLookManagerTest {
	private static final String LOGO = BaseConfig.CUSTOM_LOGO_IMAGE_INDEX;
	private BackendStub backend;
	private Context context;
	private BaseCustomLookManager look;
	private File logo;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		backend = BackendStub.start();
		context = RuntimeEnvironment.getApplication();
		look = BaseCustomLookManager.getInstance(context);
		// The manager is expected to store the logo here, as its index name plus .png in the cache
		// directory.
		logo = new File(context.getCacheDir(), LOGO + ".png");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private String image(String name) {
		// The logo image on this server is expected to be 32 pixels wide.
		return "http://127.0.0.1:" + backend.port() + "/img/" + name + ".png";
	}

	@Test
	public void downloadsImageOnceAndServesIt() {
		look.saveImageUrl(LOGO, image("logo"));
		assertTrue(look.savePreferences());

		assertTrue(logo.isFile());
		Bitmap bitmap = look.getImage(LOGO);
		assertEquals(32, bitmap.getWidth());
		assertNotNull(look.getDrawable(LOGO));

		// unchanged URL: nothing queued, nothing downloaded, empty queue answers false
		logo.delete();
		// The file was deleted just before, so its absence afterwards shows that no second
		// download ran.
		look.saveImageUrl(LOGO, image("logo"));
		assertFalse(look.savePreferences());
		assertFalse(logo.exists());
	}

	@Test
	public void clearedUrlRemovesFile() {
		look.saveImageUrl(LOGO, image("logo"));
		assertTrue(look.savePreferences());
		// An empty URL should delete the stored file rather than download anything.
		look.saveImageUrl(LOGO, "");
		assertTrue(look.savePreferences());

		assertFalse(logo.exists());
		assertNull(look.getImage(LOGO));
		assertNull(look.getDrawable(LOGO));
	}

	@Test
	public void failedDownloadKeepsQueueForRetry() {
		File cache = context.getCacheDir();
		File away = new File(cache.getPath() + ".away");
		look.saveImageUrl(LOGO, image("logo"));
		// With the cache directory renamed away, the image cannot be stored, so savePreferences
		// should fail and keep the queue.
		assertTrue(cache.renameTo(away));
		assertFalse(look.savePreferences());
		assertTrue(away.renameTo(cache));

		// With the directory restored, the kept item is downloaded without saving the URL again.
		assertTrue(look.savePreferences());
		assertTrue(logo.isFile());
	}

	@Test
	public void settingsAreStoredAndReadBack() {
		look.saveTeamLeader("chef@example.ch");
		look.saveMaxNumberOfDelegatedUsers(5);
		look.saveShowCases(1);
		look.saveLogoUrl(image("brand"));
		// plain settings download nothing but leave the queue empty
		assertTrue(look.savePreferences());
		// The first call emptied the queue, so this call finds no work.
		assertFalse(look.savePreferences());

		// The values are checked after booting again and getting the instance anew.
		Host.boot();
		look = BaseCustomLookManager.getInstance(context);
		assertEquals("chef@example.ch", look.getTeamLeader());
		assertEquals(5, look.getMaxNumberOfDelegatedUsers());
		assertEquals(1, look.getShowCases());
		assertEquals(image("brand"), look.getLogoUrl());
	}
}
