package it.velvalor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import it.velvalor.utils.Utils;
import stubs.PortalStub;

/** The app as the launcher runs it, against the portal stand-in of stubs/, with the storage permission granted. */
abstract class PortalDriver extends AppDriver {
	PortalStub portal;

	@Before
	public void startPortal() throws Exception {
		// Each test gets a new server, so changes to portal.settings don't carry over.
		portal = new PortalStub(0, true);
		// Session cookies are static in Utils and would otherwise survive from the previous test.
		Utils.setSessionsCookies(null);
		// Granted, so goToHomePage opens the home page at once instead of asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	static LoginActivity submit(LoginActivity login, String url, String username, String password, boolean remember) {
		// A null url keeps what the field already holds.
		if (url != null)
			((EditText) login.findViewById(R.id.urlEditText)).setText(url);
		((EditText) login.findViewById(R.id.usernameEditText)).setText(username);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		((CheckBox) login.findViewById(R.id.reminderLoginCheckBox)).setChecked(remember);
		login.findViewById(R.id.buttonLogin).performClick();
		return login;
	}

	/** The login screen of a server whose address is already saved. */
	LoginActivity savedServerLogin() throws Exception {
		settings().saveURL(portal.url());
		// With no remembered login, MainActivity starts the login screen.
		return next(launch());
	}
}
