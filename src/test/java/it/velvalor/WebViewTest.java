/*
 * Robolectric tests of WebViewActivity after a login against a local PortalStub server. They cover
 * URL rewriting, the error and logout exits to login, back navigation, the SSO session handover,
 * certificate prompts and downloads. Each test fires the WebViewClient, a JavaScript callback or
 * the DownloadListener itself through the shadow. It then checks the last loaded URL, dialogs,
 * saved settings or DownloadManager requests. open() must run first to set home, web and client,
 * and portal is inherited from PortalDriver.
 */
package it.velvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.velvalor.utils.Utils;
import stubs.PortalStub;

/** The home page's web view after a login; Robolectric's WebView fetches nothing, so the tests call its callbacks. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends PortalDriver {
	/**
	 * These three are set by open() and shared by every test and helper below; they stay null
	 * until open() runs.
	 */
	WebViewActivity home;
	WebView web;
	WebViewClient client;

	void open(Activity login) throws Exception {
		awaitStarted(login);
		home = next(login);
		// The first child of the activity's content root is taken as the web view, so the activity
		// must add it as the first view of its content.
		web = (WebView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		// The client is read from the shadow because the tests call its callbacks directly.
		client = shadowOf(web).getWebViewClient();
	}

	/**
	 * Password login as mario/secret on the saved server, followed by open() on the login activity
	 * that submitted.
	 */
	void openByPassword() throws Exception {
		open(submit(savedServerLogin(), null, "mario", "secret", false));
	}

	/** An SSO login at start, whose sign-in page the web view shows. */
	void openBySso() throws Exception {
		// The server, the remembered credentials and the SSO flag are saved before launch(). The
		// activity that launch() returns is passed straight to open(), which takes the web view as
		// the next activity.
		settings().saveURL(portal.url());
		settings().saveLoginSettings("mario", "secret", true);
		settings().saveSSOSettings();
		open(launch());
		// The first page loaded must be the sign-in address that PortalStub's ssoConfig.do gives
		// from its ssoUrl setting.
		assertEquals("https://localhost/idp/login", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Passes only if the activity started after home is a LoginActivity.
	 */
	void assertBackToLogin() throws Exception {
		assertTrue(next(home) instanceof LoginActivity);
	}

	@Test
	public void homePageRewritesTheDesktopHomeAndLeavesForLoginOn503ErrorsAndLogout() throws Exception {
		openByPassword();
		assertEquals(portal.url() + "/esop/guest/mobile/home.do", shadowOf(web).getLastLoadedUrl());
		// A desktop home URL is intercepted (true) and reloaded with /mobile/ inserted and the
		// query kept, so .../esop/guest/home.do?x=1 becomes .../esop/guest/mobile/home.do?x=1.
		assertTrue(client.shouldOverrideUrlLoading(web, portal.url() + "/esop/guest/home.do?x=1"));
		assertEquals(portal.url() + "/esop/guest/mobile/home.do?x=1", shadowOf(web).getLastLoadedUrl());
		// A 503 response and a network error (-2 is WebViewClient.ERROR_HOST_LOOKUP) each send the
		// app back to login. A load of the mobile init.do does the same, acting as logout.
		client.onReceivedHttpError(web, null, new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
		assertBackToLogin();
		client.onReceivedError(web, -2, "host lookup", portal.url());
		assertBackToLogin();
		assertTrue(client.shouldOverrideUrlLoading(web, portal.url() + "/esop/guest/mobile/init.do"));
		assertBackToLogin();
	}

	@Test
	public void backOnAPortalPageLoadsTheMobileHomeAndElsewhereReturnsToLogin() throws Exception {
		openByPassword();
		// Back on a portal page reloads the mobile home and keeps the activity open, while back on
		// a foreign host returns to login.
		web.loadUrl(portal.url() + "/esop/guest/mobile/news.do");
		home.onBackPressed();
		assertFalse(home.isFinishing());
		assertEquals(portal.url() + "/esop/guest/mobile/home.do", shadowOf(web).getLastLoadedUrl());
		web.loadUrl("https://other.example/page");
		home.onBackPressed();
		assertBackToLogin();
	}

	@Test
	public void ssoHomeTakesTheWebViewSessionAndDownloadsTheCustomizationAndFailureReturnsToLogin() throws Exception {
		openBySso();
		// Registers the session in the server's table as if the SSO sign-in had made it, and puts
		// the same JSESSIONID into the web view's cookie store.
		portal.sessions.put("sso-session", "mario");
		CookieManager.getInstance().setCookie(portal.url(), "JSESSIONID=sso-session");
		// Reaching the mobile home moves the cookie into the app's own session list. With that
		// session, customization.do answers, and the logo is awaited because it is not yet saved
		// when the call returns.
		client.shouldOverrideUrlLoading(web, portal.url() + "/esop/guest/mobile/home.do");
		assertEquals("sso-session", Utils.getSessionsCookies().get(0).getValue());
		await(() -> settings().loadDownloadedLogo() != null);

		// An authentication.do URL with failed=true is intercepted and shows the failure alert,
		// and OK on that alert returns to login.
		assertTrue(client.shouldOverrideUrlLoading(web, portal.url() + "/esop/guest/authentication.do?failed=true"));
		AlertDialog alert = awaitDialog();
		assertEquals("SSO Login failed try again please.", message(alert));
		click(alert, AlertDialog.BUTTON_POSITIVE);
		assertBackToLogin();
	}

	@Test
	public void signInServerCertificateIsPinnedOnYesAndNoReturnsToLogin() throws Exception {
		// A second HTTPS PortalStub serves localhost on port 443 with its own self-signed
		// certificate. The finally block stops it even when an assert fails, so the port is freed.
		PortalStub signIn = new PortalStub(443, true);
		try {
			openBySso();
			client.shouldOverrideUrlLoading(web, "https://localhost/idp/login?step=2");
			assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Do you trust the certificate of localhost?"));
			shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
			assertEquals("localhost", Utils.getCertificateCommonName(Utils.getPinnedCertificates()[0]));
			assertTrue(settings().checkSSOUrl("https://localhost"));

			// At a later step the answer "false" rejects the certificate and returns to login.
			client.shouldOverrideUrlLoading(web, "https://localhost/idp/login?step=3");
			shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
			assertBackToLogin();
		} finally {
			signIn.stop();
		}
	}

	/**
	 * Records proceed and cancel calls instead of acting on them, so a test can see which decision
	 * the client made. Each call appends its word and a space, and sslError trims the result.
	 */
	static class RecordingHandler extends SslErrorHandler {
		String calls = "";

		@Override
		public void proceed() {
			calls += "proceed ";
		}

		@Override
		public void cancel() {
			calls += "cancel ";
		}
	}

	/**
	 * Fires an untrusted-certificate error for url with no certificate attached. With button null
	 * no dialog is clicked, so only a decision the client made without asking shows up. Otherwise
	 * the given dialog button is clicked. The result is, for example, "proceed" or "cancel".
	 */
	String sslError(String url, Integer button) {
		RecordingHandler handler = new RecordingHandler();
		client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
		if (button != null)
			click(dialog(), button);
		return handler.calls.trim();
	}

	@Test
	public void certificateErrorsAskUntilConfirmedThenPassOnlyKnownServers() throws Exception {
		openByPassword();
		// Before any confirmation an unknown host is cancelled outright, while the portal host
		// brings up a dialog where yes proceeds and no cancels.
		assertEquals("cancel", sslError("https://other.example/", null));
		assertEquals("proceed", sslError(portal.url() + "/a", AlertDialog.BUTTON_POSITIVE));
		assertEquals("cancel", sslError(portal.url() + "/a", AlertDialog.BUTTON_NEGATIVE));
		settings().setConfirmedSslExceptionByUser();
		settings().setConfirmedSslExceptionByUserForIDP("https://idp.example");
		assertEquals("proceed", sslError(portal.url() + "/a", null));
		assertEquals("proceed", sslError("https://idp.example/login", null));
		assertEquals("cancel", sslError("https://other.example/", null));
	}

	@Test
	public void downloadsGoToDownloadManagerWithTheSessionOrAskForThePermission() throws Exception {
		openByPassword();
		DownloadManager manager = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
		// For a portal download, the title comes from the Content-Disposition filename, the file
		// goes to the Download folder, and the request carries the current session cookie.
		shadowOf(web).getDownloadListener().onDownloadStart(portal.url() + "/esop/file.do?id=7", "agent",
				"attachment; filename=\"Report 7.pdf\"", "application/pdf", 10);
		DownloadManager.Request request = shadowOf(manager).getRequest(0);
		assertEquals("Report 7.pdf", shadowOf(request).getTitle().toString());
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Report 7.pdf"));
		assertTrue(shadowOf(request).getRequestHeaders().toString().contains("JSESSIONID=" + Utils.getSessionsCookies().get(0).getValue()));
		// another host's file gets no session cookie, and its name no folder
		shadowOf(web).getDownloadListener().onDownloadStart("https://other.example/f", "agent", "attachment; filename=\"../../Report 8.pdf\"", "application/pdf", 10);
		request = shadowOf(manager).getRequest(1);
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Report 8.pdf"));
		assertFalse(shadowOf(request).getRequestHeaders().toString().contains("JSESSIONID"));

		// With the storage permission denied, a download asks for it with request code 1 and
		// enqueues nothing, so the request count stays at 2.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(web).getDownloadListener().onDownloadStart(portal.url() + "/esop/file.do?id=8", "agent", "attachment", "text/plain", 1);
		assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
		assertEquals(2, shadowOf(manager).getRequestCount());
	}
}
