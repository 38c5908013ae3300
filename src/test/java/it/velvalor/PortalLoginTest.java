/*
 * Drives the login flows end to end against a portal server started for each test, from address
 * check and certificate trust through password, one-time-code, expired-password, remembered and
 * single-sign-on logins to the downloaded customization. Each test fills the login form, waits
 * with await or awaitDialog for background answers to reach the main thread, then follows started
 * activities with next(). The portal's settings properties are edited in place to change its
 * answers within a test, and results are checked both in the screens and in saved settings.
 */
package it.velvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.velvalor.utils.Utils;
import stubs.PortalStub;

/** Jobs that talk to the portal, against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PortalLoginTest extends PortalDriver {
	@Test
	public void serverCheckRefusesAWrongAddressThenAsksToTrustTheCertificateAndLogsIn() throws Exception {
		// An address with an extra path fails the server check; the error is dismissed and the
		// form resubmitted with the right address.
		LoginActivity login = submit(next(launch()), portal.url() + "/wrong", "mario", "secret", true);
		AlertDialog alert = awaitDialog();
		assertEquals("The server address is not valid.", message(alert));
		click(alert, AlertDialog.BUTTON_POSITIVE);

		submit(login, portal.url(), "mario", "secret", true);
		AlertDialog trust = awaitDialog();
		assertEquals("Do you trust the certificate of localhost?", message(trust));
		click(trust, AlertDialog.BUTTON_POSITIVE);
		awaitStarted(login);
		// Accepting the trust question saves both the SSL exception and the address.
		assertTrue(settings().isConfirmedSslExceptionByUser());
		assertEquals(portal.url(), settings().loadUrl());
		assertTrue(next(login) instanceof WebViewActivity);
	}

	@Test
	public void httpServerLogsInWithoutTrustDialog() throws Exception {
		PortalStub http = new PortalStub(0, false);
		try {
			LoginActivity login = submit(next(launch()), http.url(), "mario", "secret", true);
			awaitStarted(login);
			// With this server no dialog appears and the SSL exception stays unconfirmed, yet the
			// login still opens the web view.
			assertNull(dialog());
			assertFalse(settings().isConfirmedSslExceptionByUser());
			assertEquals(WebViewActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		} finally {
			http.stop();
		}
	}

	@Test
	public void passwordLoginSavesSettingsAndOpensHomeWithTheSession() throws Exception {
		// A null address keeps the saved one; remember false stores the password as "".
		LoginActivity login = submit(savedServerLogin(), null, "mario", "secret", false);
		awaitStarted(login);
		assertEquals("mario", settings().loadUsername());
		assertEquals("", settings().loadPassword());
		WebViewActivity home = next(login);
		// The session cookie the portal set must also appear in the web view's cookie store, so
		// the home page runs in the same session.
		String session = Utils.getSessionsCookies().get(0).getValue();
		assertTrue(CookieManager.getInstance().getCookie(portal.url()).contains("JSESSIONID=" + session));
	}

	@Test
	public void loginWithoutStoragePermissionAsksForItAndOpensHomeOnceGranted() throws Exception {
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// With the permission denied, checkPermission sends a request with code 1 instead of
		// opening the home page.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
		LoginActivity login = submit(savedServerLogin(), null, "mario", "secret", false);
		await(() -> shadowOf(login).getLastRequestedPermission() != null);
		assertNull(shadowOf(login).getNextStartedActivity().getComponent()); // the system asks, the home page waits
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		// The test delivers the system's answer itself. The permission is granted first so that
		// goToHomePage's second checkPermission passes.
		login.onRequestPermissionsResult(1, new String[] { permission }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(next(login) instanceof WebViewActivity);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		submit(savedServerLogin(), null, "mario", "wrong", true);
		assertEquals("Wrong username or password", message(awaitDialog()));
	}

	@Test
	public void oneTimeCodeUserLandsOnTheWebLogin() throws Exception {
		LoginActivity login = submit(savedServerLogin(), null, "otto", "secret", true);
		awaitStarted(login);
		WebViewActivity web = next(login);
		// For this user the web view receives the portal's webLogin.do address as its intent
		// action.
		assertEquals(portal.url() + "/esop/guest/mobile/webLogin.do", web.getIntent().getAction());
	}

	@Test
	public void expiredPasswordIsChangedInTheSameSessionOrCancelled() throws Exception {
		LoginActivity login = submit(savedServerLogin(), null, "anna", "old", true);
		AlertDialog popup = awaitDialog();
		assertEquals("Your password has expired: please change it.", message(popup));
		click(popup, AlertDialog.BUTTON_POSITIVE);
		ChangePwdActivity change = next(login);
		assertEquals("Your password has expired: choose a new one", ((TextView) change.findViewById(R.id.changePwdLabel)).getText().toString());
		// Cancelling returns to a new login screen, where the expired password is tried again.
		change.findViewById(R.id.cancelButton).performClick();
		login = next(change);

		submit(login, null, "anna", "old", true);
		click(awaitDialog(), AlertDialog.BUTTON_POSITIVE);
		change = next(login);
		((EditText) change.findViewById(R.id.newPwdEditText)).setText("new1");
		((EditText) change.findViewById(R.id.confirmPwdEditText)).setText("new2");
		change.findViewById(R.id.confirmButton).performClick();
		// Mismatched entries give a dialog and no screen change.
		AlertDialog mismatch = awaitDialog();
		assertEquals("Fill in both fields with the same password.", message(mismatch));
		click(mismatch, AlertDialog.BUTTON_POSITIVE);
		((EditText) change.findViewById(R.id.confirmPwdEditText)).setText("new1");
		change.findViewById(R.id.confirmButton).performClick();
		awaitStarted(change);
		// Because remember was true, the new password replaces the saved one, and the portal's
		// record changes too.
		assertEquals("new1", settings().loadPassword());
		assertEquals("new1 ok en", portal.settings.getProperty("user.anna"));
		assertTrue(next(change) instanceof WebViewActivity);
	}

	@Test
	public void rememberedLoginLogsInAtStartOrShowsTheErrorThenTheLoginScreen() throws Exception {
		settings().saveURL(portal.url());
		settings().saveLoginSettings("mario", "secret", true);
		Activity main = launch();
		// No dialog, not even the spinner, is shown while the remembered login runs.
		assertNull(ShadowDialog.getLatestDialog());
		awaitStarted(main);
		assertTrue(next(main) instanceof WebViewActivity);

		// Changing the portal's record makes the saved password fail at the next start.
		portal.settings.setProperty("user.mario", "changed ok it");
		main = launch();
		AlertDialog error = awaitDialog();
		assertEquals("Wrong username or password", message(error));
		click(error, AlertDialog.BUTTON_POSITIVE);
		assertTrue(next(main) instanceof LoginActivity);
		// A failed remembered login also clears the remember flag.
		assertFalse(settings().loadRememberPassword());
	}

	@Test
	public void ssoLoginOpensTheSignInPageOrShowsTheRefusal() throws Exception {
		// With ssoUrl empty the portal refuses single sign-on.
		portal.settings.setProperty("ssoUrl", "");
		LoginActivity login = next(launch());
		login.findViewById(R.id.SSOLoginCheckBox).performClick();
		submit(login, portal.url(), "", "", false);
		// For a fresh address, a first dialog is accepted before the refusal appears.
		click(awaitDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog refusal = awaitDialog();
		assertEquals("Single sign-on is not set up on this server", message(refusal));
		assertFalse(settings().isSSO());
		click(refusal, AlertDialog.BUTTON_POSITIVE);

		// A second try on the same screen now gets a sign-in address, so SSO is saved and the web
		// view opens on that URL.
		portal.settings.setProperty("ssoUrl", "https://localhost/idp/login");
		login.findViewById(R.id.buttonLogin).performClick();
		awaitStarted(login);
		assertTrue(settings().isSSO());
		assertEquals("https://localhost/idp/login", next(login).getIntent().getAction());
	}

	@Test
	public void customizationOfALoginColoursTheNextLoginScreen() throws Exception {
		LoginActivity login = submit(savedServerLogin(), null, "mario", "secret", false);
		// The customization download has no callback, so the test waits until the logo appears in
		// preferences.
		await(() -> settings().loadDownloadedLogo() != null);
		next(login);
		login = next(launch());
		// The next login screen shows the downloaded background colour and a logo 120 pixels wide,
		// both taken from the portal's customization answer.
		assertEquals(0xFF103050, ((ColorDrawable) login.findViewById(R.id.container).getBackground()).getColor());
		assertEquals(120, ((BitmapDrawable) ((ImageView) login.findViewById(R.id.logoImage)).getDrawable()).getBitmap().getWidth());
	}
}
