package com.telnolor.cyberlink;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.views.Slider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts the backend stand-in on
 * 127.0.0.1, points the app at it, launches MainActivity under Robolectric, plays the host's
 * part, prints the texts the screen shows and saves a screenshot to target/screen.png.
 * With -Dlogin=EMAIL:PASSWORD it logs in through the settings menu, as a user does; with
 * -Dtaps=ID,ID,... it then taps those views (ids of R.id, the screen's own first) or "back".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.boot();
		BackendStub backend = Host.backend();
		try {
			MainActivity activity = Host.launch(MainActivity.class, null);
			Host.settle();
			String login = System.getProperty("login", "");
			if (login.contains(":")) {
				if (!((Slider) activity.findViewById(R.id.slideMenu)).isOpen()) {
					activity.findViewById(R.id.imageButtonLeft).performClick();
				}
				((EditText) activity.findViewById(R.id.settingsUsername)).setText(login.substring(0, login.indexOf(':')));
				((EditText) activity.findViewById(R.id.settingsPassword)).setText(login.substring(login.indexOf(':') + 1));
				activity.findViewById(R.id.imageButtonLeft).performClick();
				Host.settle();
			}
			for (String tap : System.getProperty("taps", "").split(",")) {
				if (tap.equals("back")) {
					activity.onBackPressed();
				} else if (!tap.isEmpty()) {
					int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
					View view = activity.findViewById(R.id.fragmentContainer).findViewById(id);
					(view != null ? view : activity.findViewById(id)).performClick();
				}
				Host.settle();
			}
			Thread.sleep(500); // images arrive from the loader's own threads
			Host.settle();
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.println("=== CyberLink screen ===");
			print(root);
			root.draw(new Canvas(bitmap));
			File png = new File("target/screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("=== screenshot: " + png.getAbsolutePath());
		} finally {
			backend.stop();
		}
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren(); // screens that have left, as after their transition
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
