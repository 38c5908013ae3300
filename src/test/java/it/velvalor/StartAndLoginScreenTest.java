/*
 * Robolectric tests of the app's first screens: starting with no network, the login screen's
 * labels, colour and field behaviour, and how saved login settings fill it in. Each test drives
 * the activities through helpers inherited from AppDriver. Where a test needs no network,
 * disconnect() is called before launch().
 */
package it.velvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginScreenTest extends AppDriver {

	/**
	 * Clears the shadow ConnectivityManager's active network, so code that asks for the active
	 * network info gets null. It has to run before the activity is launched, or the start-up check
	 * has already passed.
	 */
	private static void disconnect() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void startWithoutNetworkOpensLoginThatShowsTheAlertAndClosesOnOk() throws Exception {
		disconnect();
		MainActivity main = (MainActivity) launch();
		// After a start with no network, the saved language equals the default locale's string,
		// for example "en_US".
		assertEquals(Locale.getDefault().toString(), settings().loadLanguage());
		// The main activity is already finishing, so the login screen is the one left to check.
		assertTrue(main.isFinishing());
		LoginActivity login = next(main);
		AlertDialog alert = awaitDialog();
		assertEquals("Check your internet connection and try again.", message(alert));
		// Confirming the alert also finishes the login activity, so with no network the app closes
		// instead of staying on login.
		click(alert, AlertDialog.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginScreenShowsLabelsColoursUrlFocusSsoBoxAndEmptyFieldAlert() throws Exception {
		LoginActivity login = next(launch());
		EditText url = login.findViewById(R.id.urlEditText);
		CheckBox sso = login.findViewById(R.id.SSOLoginCheckBox);
		Button button = login.findViewById(R.id.buttonLogin);
		assertEquals("Server address", url.getHint().toString());
		assertEquals("Log in", button.getText().toString());
		// 0xFFE8EEF4 is an opaque ARGB colour. The cast throws ClassCastException if the
		// container's background is anything but a plain ColorDrawable.
		assertEquals(0xFFE8EEF4, ((ColorDrawable) login.findViewById(R.id.container).getBackground()).getColor());
		// With no saved server the settings icon is gone and the URL field is where the server is
		// entered.
		assertEquals(View.GONE, login.findViewById(R.id.settingsImage).getVisibility());

		// Focusing the empty URL field fills in the scheme, and moving focus away with nothing
		// more typed clears it back to an empty string.
		url.requestFocus();
		assertEquals("https://", url.getText().toString());
		login.findViewById(R.id.usernameEditText).requestFocus();
		assertEquals("", url.getText().toString());

		// Ticking SSO hides the password field and unticking it shows the field again, so the two
		// clicks must come in this order for the asserts.
		sso.performClick();
		assertEquals(View.GONE, login.findViewById(R.id.passwordEditText).getVisibility());
		sso.performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.passwordEditText).getVisibility());

		button.performClick();
		assertEquals("Please fill in all the fields.", message(awaitDialog()));
	}

	@Test
	public void loginScreenFillsTheRememberedLoginAndHidesTheSavedServerUntilSettings() throws Exception {
		// Settings are saved before launch so the login screen can read them when it is created.
		// disconnect() makes the launch take the no-network path of the first test, which still
		// opens login.
		settings().saveURL("https://portal.example");
		settings().saveLoginSettings("mario", "secret", true);
		disconnect();
		LoginActivity login = next(launch());
		assertEquals("mario", ((EditText) login.findViewById(R.id.usernameEditText)).getText().toString());
		assertEquals("secret", ((EditText) login.findViewById(R.id.passwordEditText)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.reminderLoginCheckBox)).isChecked());
		// With a saved server the URL field is hidden, and tapping the settings image brings it
		// back together with the SSO checkbox.
		assertEquals(View.GONE, login.findViewById(R.id.urlEditText).getVisibility());
		login.findViewById(R.id.settingsImage).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.urlEditText).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.SSOLoginCheckBox).getVisibility());
	}
}
