/*
 * Prints the screens the app passes through on its own from MainActivity: for each activity, its
 * class name and the visible text and input fields, then the activity it started, until one starts
 * nothing. No input is given and no waiting is done.
 */
package it.velvalor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Android's launcher part only: starts MainActivity, then each activity that the app starts, and prints each screen. */
@RunWith(RobolectricTestRunner.class)
public class Launcher extends AppDriver {
	@Test
	public void start() throws Exception {
		Activity screen = launch();
		while (true) {
			System.out.println("== " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
			// peek does not consume the intent, so next() can still take it.
			if (Shadows.shadowOf(screen).peekNextStartedActivity() == null)
				break;
			screen = next(screen);
		}
	}

	private static void print(View view) {
		// An invisible view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// EditText is tested first because it is also a TextView; it prints as "[text] (hint)".
		if (view instanceof EditText)
			System.out.println("[" + ((EditText) view).getText() + "] (" + ((EditText) view).getHint() + ")");
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
