/*
 * Drives the base library in the order a caller would: it stores delegate users between open and
 * close, saves a logo URL built from BackendStub's port and fetches it through
 * BaseCustomLookManager, parses a task list with BaseTaskData and writes a line through
 * BaseLogger. Each step prints its result to standard out. BackendStub is started directly rather
 * than through Host.backend, so the serviceHost property is not set here, and only the backend is
 * torn down in finally.
 */
package ch.itrust.pareto.baselibrary;

import android.content.Context;
import android.graphics.Bitmap;

import com.telnolor.cyberlink.Host;
import com.telnolor.cyberlink.backend.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's library example (not part of the test run): uses the base library as a caller
 * does, against the backend stand-in, and prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	@Test
	public void run() throws Exception {
		// Clears the cached instances, so every getInstance call below builds a new one on this
		// context.
		Host.boot();
		Context context = RuntimeEnvironment.getApplication();
		BackendStub backend = BackendStub.start();
		try {
			BaseCustomLookManager look = BaseCustomLookManager.getInstance(context);
			look.saveTeamLeader("chef@example.ch");
			BaseDelegateUserDataSource users = new BaseDelegateUserDataSource(context);
			// The data source must be opened before users are created or read, and it is closed
			// only after the listing.
			users.open();
			users.createDelegateUser("Eva", "Roth", "eva.roth@example.ch");
			users.createDelegateUser("Max", "Frei", "max.frei@example.ch");
			System.out.println("=== delegate users");
			for (BaseDelegateUser user : users.getAllDelegateUsersArray()) {
				System.out.println(user.getId() + "\t" + user.getFirstName() + " " + user.getLastName() + "\t" + user.getEmail());
			}
			users.close();

			look.saveImageUrl(BaseConfig.CUSTOM_LOGO_IMAGE_INDEX, "http://127.0.0.1:" + backend.port() + "/img/logo.png");
			boolean saved = look.savePreferences();
			// getWidth and getHeight are called on the result without a null check, so the example
			// only completes when the image is available after savePreferences.
			Bitmap logo = look.getImage(BaseConfig.CUSTOM_LOGO_IMAGE_INDEX);
			System.out.println("=== custom look: downloaded " + saved + ", logo " + logo.getWidth() + "x" + logo.getHeight()
					+ " in " + context.getCacheDir());

			BaseTaskData tasks = BaseTaskData.getInstance(context);
			tasks.setJsonString("{\"messages\":[{\"id\":1,\"created\":\"2024-03-01\",\"description\":\"Router tauschen\",\"detail\":\"\","
					+ "\"status\":\"1\",\"owner\":\"anna.meier@example.ch\",\"duedate\":\"2024-03-08\"}]}");
			System.out.println("=== tasks");
			for (BaseTask task : tasks.getList()) {
				System.out.println(task.id + "\t" + task.description + "\tbis " + task.duedate + "\t" + task.owner);
			}

			BaseLogger logger = BaseLogger.getInstance(context);
			logger.writeToLog("Library example done");
			System.out.println("=== logged to " + logger.getLogFilePath());
		} finally {
			backend.stop();
		}
	}
}
