package com.telnolor.cyberlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import ch.itrust.pareto.baselibrary.BaseCommunicationIterface;
import ch.itrust.pareto.baselibrary.BaseCustomLookManager;
import ch.itrust.pareto.baselibrary.BaseLogger;
import ch.itrust.pareto.baselibrary.BaseTaskData;

import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.utils.DataCache;
import com.telnolor.cyberlink.utils.ImageLoader;

import java.lang.reflect.Field;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the Android host's part under Robolectric: runs each service the app started
 * (IntentService.onHandleIntent of the started intent) and idles the main looper, so that the
 * services' broadcasts reach the receivers, until nothing is left to do.
 */
public final class Host {
	private Host() {
	}

	/**
	 * A fresh phone for each test: storage mounted as on a device, and the app's process-wide
	 * singletons dropped, as a new process would have them.
	 */
	public static void boot() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			for (Class<?> cls : new Class<?>[] {BaseLogger.class, BaseCommunicationIterface.class, BaseCustomLookManager.class, BaseTaskData.class, ImageLoader.class}) {
				Field field = cls.getDeclaredField(cls == ImageLoader.class ? "_instance" : "instance");
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the backend stand-in on 127.0.0.1 and points the app at it through the setting. */
	public static BackendStub backend() throws java.io.IOException {
		BackendStub backend = BackendStub.start();
		System.setProperty("cyberlink.serviceHost", backend.serviceHost());
		return backend;
	}

	/** boot() and backend(), with anna.meier's login saved as the settings menu saves it. */
	public static BackendStub loggedIn() throws java.io.IOException {
		boot();
		BackendStub backend = backend();
		DataCache.saveInternalCredentials(RuntimeEnvironment.getApplication(), "anna.meier@example.ch", "Anfrage2024");
		return backend;
	}

	/** Runs started services and idles the main looper until both stay quiet. */
	public static void settle() {
		int quiet = 0;
		for (int round = 0; round < 400 && quiet < 3; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null) {
				quiet++;
				sleep(30);
				continue;
			}
			quiet = 0;
			runService(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs one started intent through its IntentService, as the platform's worker thread would. */
	@SuppressWarnings("unchecked")
	public static void runService(Intent intent) {
		try {
			Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Launches an activity as the launcher or a notification tap does. Android hands a receiver
	 * the context that registered it (here the activity); Robolectric hands it the activity's
	 * ContextImpl, so the activity's registrations are pointed at the activity, as on a device.
	 */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.context == activity.getBaseContext()) {
				wrapper.context = activity;
			}
		}
		return activity;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
