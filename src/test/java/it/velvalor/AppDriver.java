package it.velvalor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import it.velvalor.utils.Utils;

/** Runs the app as Android's launcher would: MainActivity first, then each activity that the app starts. */
abstract class AppDriver {
	/**
	 * A new Utils on the test application's preferences, the same file the activities use.
	 */
	static Utils settings() {
		return new Utils(RuntimeEnvironment.getApplication());
	}

	static Activity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts the activity that the given one asked for, with the intent that it gave. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		// getNextStartedActivity takes the intent off the queue, so each started activity can be
		// followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started by " + from, intent != null);
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets the background calls finish and their answers reach the main thread. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s. Sleeping lets background threads finish, and
		// idling runs what they posted to the main thread.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static AlertDialog awaitDialog() throws InterruptedException {
		await(() -> dialog() != null);
		return dialog();
	}

	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A showing progress dialog is never taken for an answer.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles so the button's listener, and what it posts, run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void awaitStarted(Activity activity) throws InterruptedException {
		// Peeks, so the intent stays queued for the following next().
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
	}
}
