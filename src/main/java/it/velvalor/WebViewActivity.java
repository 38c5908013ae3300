/*
 * Hosts the signed-in web portal in a WebView that onCreate builds, loading either the URL passed
 * as the intent action or the portal home under the stored base URL. An anonymous WebViewClient
 * routes navigation. Logout and failed SSO URLs tear the view down and return to login, the home
 * URL triggers cookie publishing and a customization download, and other HTTPS hosts accepted by
 * checkSSOUrl get a JavaScript confirm before their temporary certificates join the pinned set.
 * Cookies are shared through the CookieManager and CookieSyncManager fields, which onCreate sets
 * before the client can run; downloads go through DownloadManager with the page's cookies
 * attached.
 */
package it.velvalor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.velvalor.utils.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity{

	private final String TAG = getClass().getName();

	/**
	 * Starting page; onCreate may rewrite it before loading, either prefixing the base URL in SSO
	 * mode or mapping the desktop home path to the mobile one.
	 */
	private String url = null;
	private WebView webview = null;
	/**
	 * Created once in onCreate from the WebView's context and synced after cookie writes and at
	 * each page start and finish.
	 */
	private CookieSyncManager cookieSyncManager = null;
	private CookieManager cookieManager = null;

	@SuppressLint({ "SetJavaScriptEnabled", "ResourceAsColor", "ClickableViewAccessibility" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A non-empty intent action is taken as the URL to open; otherwise the mobile home path
		// under the stored base URL is used.
		if(getIntent().getAction() != null && !getIntent().getAction().isEmpty()) {
			url = getIntent().getAction();
		}else {
			url = mUtils.loadUrl() + "/esop/guest/mobile/home.do";
		}

		webview = new WebView(this);
		cookieSyncManager = CookieSyncManager.createInstance(webview.getContext());
		cookieManager = CookieManager.getInstance();

		webview.setWebChromeClient( new WebChromeClient());

		webview.setWebViewClient(new WebViewClient() {

			//manage specific request for certificate
			@Override
			public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
				super.onReceivedClientCertRequest(view, request);
			}    	

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				// Any 503 response reported here sends the user back to the login screen.
				if(errorResponse.getStatusCode() == 503) {
					goToLoginActivity();
				}
			}

			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// The dialog is built every time but only shown in the first branch; the other
				// branches cancel it unused.
				final AlertDialog dialogSSL = new AlertDialog.Builder(view.getContext()).create();			
				String message = getLanguageConfig("trustedUrlConfirmMessage").replaceAll("<_SITE_NAME/>",Utils.getCertificateCommonName());		

				dialogSSL.setTitle(getLanguageConfig("checkUrlMessageTitle"));
				dialogSSL.setMessage(message);
				// Three outcomes: a known server with no stored confirmation gets a Confirm/Cancel
				// dialog that proceeds or cancels; a known server with a stored confirmation goes
				// through confirmUserSslException, which proceeds; any other host is cancelled
				// without asking.
				boolean knownServer = isKnownServerUrl(error.getUrl());
				if(isNotConfirmedSslExceptionByUser() && knownServer){
					dialogSSL.setButton(AlertDialog.BUTTON_POSITIVE,"Confirm", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.proceed();
						}
					});
					dialogSSL.setButton(AlertDialog.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
						}
					});
					dialogSSL.show();
				}else if(knownServer) {
					confirmUserSslException(handler);
					dialogSSL.cancel();
				}else {
					handler.cancel();
					dialogSSL.cancel();
				}
			}

			// Proceeds if a confirmation is already stored; otherwise stores one and cancels this
			// load, so only a later error on the same terms is let through.
			private void confirmUserSslException(final SslErrorHandler handler) {
				if(mUtils.isConfirmedSslExceptionByUser()){
					handler.proceed();
				}else {
					mUtils.setConfirmedSslExceptionByUser();
					handler.cancel();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Shows the progress dialog and leaves the decision to the default handling;
				// onPageFinished hides the dialog again.
				showProgressDialog();
				return super.shouldOverrideUrlLoading(view, request);
			}

			@SuppressLint("NewApi")
			@SuppressWarnings({ "deprecation", "unused" })
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				// Reaching init.do is treated as logout. In SSO mode cookies are cleared unless
				// the URL also holds the home path; the WebView is then destroyed and login
				// opened, and true stops the WebView from loading the URL.
				if(url.contains("/esop/guest/mobile/init.do")) {
					if(mContext != null && !url.contains("/esop/guest/mobile/home.do") && mUtils.isSSO()){
						cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
							@Override
							public void onReceiveValue(Boolean value) {

							}
						});
					}
					Utils.e(TAG, "Logout intercepted");

					webview.clearCache(true);
					webview.destroy();
					goToLoginActivity();
					return true;
				}else if (url.indexOf("/mobile/home.do")!=-1){

					// On the home page the base URL's cookies are parsed, and only if
					// getVisitorCookieFromList reports success are they published and synced
					// before the customization download.
					List<Cookie> cookieList = mUtils.parseCookieString(cookieManager.getCookie(mUtils.loadUrl()));
					if(mUtils.getVisitorCookieFromList(cookieList, cookieSyncManager, cookieManager, mUtils)){
						mUtils.publishCookies(cookieSyncManager, cookieManager, mUtils);
						cookieSyncManager.sync();
						downloadCustomization();
					}
				}
				cookieSyncManager.sync();

				// Teardown happens in the alert's click handler, so the WebView stays alive until
				// the user dismisses the message.
				if(url.contains("authentication.do?failed=true")) {
					showAlertMessage("SSO Login failed try again please.", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Utils.e(TAG, "SSO Login failed intercepted");
							webview.clearCache(true);
							webview.destroy();
							cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
								@Override
								public void onReceiveValue(Boolean value) {

								}
							});
							goToLoginActivity();
						}
					});
					return true;
				}

				URL nURL = null;
				String urlToCheck = null;
				try {
					nURL = new URL(url);
					urlToCheck = "https://"+nURL.getHost();
					if(nURL.getPort() != -1){
						urlToCheck = urlToCheck + ":"+nURL.getPort();
					}
				} catch (MalformedURLException e) {
					Utils.e(TAG,"URL: "+url);
				}
				Utils.e(TAG,"urlToCheck: "+urlToCheck);
				// Targets outside the base URL are checked against checkSSOUrl, and only a listed
				// host reached by an https URL has its certificate fetched and the user asked.
				if(urlToCheck != null && !urlToCheck.startsWith(mUtils.loadUrl())) {
					Utils.e(TAG,"urlToCheck: "+urlToCheck);

					boolean isHttps = url.startsWith("https://");

					//check if the host is white listed
					if(mUtils.checkSSOUrl(urlToCheck) && isHttps) { 
						Utils.retrieveSSLCert(nURL.getHost());
						// Read right after retrieveSSLCert for the same host; its common name is
						// shown in the prompt.
						X509Certificate serverCerts = Utils.getCertificatesIDP();
						String message = getLanguageConfig("trustedUrlConfirmMessage").replaceAll("<_SITE_NAME/>",Utils.getCertificateCommonName(serverCerts));
						String fullMessage = getLanguageConfig("checkUrlMessageTitle")+"                                                 "+message;
						String urlWebView = urlToCheck;
						// the message is quoted as a JS string literal so it cannot break out of the script
						webview.evaluateJavascript("(function() { return confirm("+JSONObject.quote(fullMessage.replaceAll("\n", ""))+"); })();", new ValueCallback<String>() {
							     
							    @Override
							    public void onReceiveValue(String s) {
									// evaluateJavascript is asynchronous, so this runs after the
									// method has already returned and the navigation has gone
									// ahead. Only the strings true and false act; anything else
									// changes nothing.
									if(s != null) {
										if(s.equals("true")) {
											// On acceptance the origin is recorded, and any
											// temporary certificates are appended to the pinned
											// set and the temporary slot cleared; with none, the
											// pinned set is left as it is.
											mUtils.setConfirmedSslExceptionByUserForIDP(urlWebView);

											List<X509Certificate> certificate = new ArrayList<X509Certificate>();
											List<X509Certificate> certificateIDP = new ArrayList<X509Certificate>();
											if(Utils.getPinnedCertificates() != null) {
												certificate = new ArrayList<>(Arrays.asList(Utils.getPinnedCertificates()));
											}
											if(Utils.getPinnedCertificatesTemp() != null) {
												certificateIDP = new ArrayList<>(Arrays.asList(Utils.getPinnedCertificatesTemp()));
											}
											if(! certificateIDP.isEmpty()) {
												certificate.addAll(certificateIDP);
												Utils.setPinnedCertificates(certificate.toArray(new X509Certificate[] {}));
												Utils.setPinnedCertificatesTemp(null);
												
											}
										}else if(s.equals("false")) {
											// Declining destroys the WebView, drops the temporary
											// certificates and returns to login.
											webview.clearCache(true);
											webview.destroy();
											Utils.setPinnedCertificatesTemp(null);
											goToLoginActivity();
										}
									}
						    	}});
					}
				}

				// Desktop home links are loaded as the mobile home instead, e.g.
				// .../esop/guest/home.do becomes .../esop/guest/mobile/home.do, and true stops the
				// original load.
				if(url.indexOf("/esop/guest/home.do") != -1){
					url = url.replaceAll("/esop/guest/home.do", "/esop/guest/mobile/home.do");
					webview.loadUrl(url);
					setContentView(webview);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				cookieSyncManager.sync();
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				cookieSyncManager.sync();
				hideProgressDialog();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Every load error reported through this callback is logged with its code and URL
				// and ends the session view by opening login.
				Utils.e("WEB_VIEW_TEST", "On Page error code:" + errorCode + " failingUrl:" + failingUrl + " descriptio:" + description);
				goToLoginActivity();
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// Returning null lets the WebView fetch every request itself.
				return null;
			}
		});

		webview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,long contentLength) {
				// The file is fetched only when checkPermission returns true; otherwise nothing is
				// downloaded here.
				if (checkPermission()) {
					downloadFile(url, contentDisposition);				
				}
			}

		});

		// Outside SSO, stored session cookies replace the WebView's cookies, each written against
		// the base URL as name=value; domain=domain and synced.
		if(!mUtils.isSSO()){
			try{
				this.cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean value) {

					}
				});

				List<Cookie> cookies = mUtils.getSessionsCookies();
				for (Cookie cookie : cookies) {
					String cookieValue = "";
					cookieValue += cookie.getName() + "=";
					cookieValue += cookie.getValue() + "; ";
					cookieValue += "domain=" + cookie.getDomain();

					this.cookieManager.setCookie(mUtils.loadUrl(),cookieValue);
					this.cookieSyncManager.sync();
				}
			}catch(Exception e){	
				Utils.e(TAG, "Error during cookieSyncManager");
			}
		}
		this.cookieManager.setAcceptCookie(true);
		this.webview.getSettings().setJavaScriptEnabled(true);
		this.webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webview.getSettings().setAllowFileAccessFromFileURLs(false);
		this.webview.getSettings().setAllowUniversalAccessFromFileURLs(false);

		if(mUtils.isSSO()){
			if(url.indexOf("https://") == -1){
				url = mUtils.loadUrl()+url;
			}
			Utils.i(TAG, "SSO Login start clean cookie");
			mUtils.setSessionsCookies(null);
			cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean value) {
					webview.loadUrl(url);
					setContentView(webview);
					hideProgressDialog();
				}
			});
		}else{
			// The same desktop-to-mobile home rewrite as in shouldOverrideUrlLoading; only this
			// path hides the progress dialog here.
			if(url.indexOf("/esop/guest/home.do") != -1){
				url = url.replaceAll("/esop/guest/home.do", "/esop/guest/mobile/home.do");
				webview.loadUrl(url);
				setContentView(webview);
				hideProgressDialog();
			}else{
				webview.loadUrl(url);
				setContentView(webview);
			}
		}
	}

	private boolean isNotConfirmedSslExceptionByUser() {
		return !mUtils.isConfirmedSslExceptionByUser();
	}

	private boolean isKnownServerUrl(String pageUrl) {
		try {
			URL page = new URL(pageUrl);
			URL server = new URL(mUtils.loadUrl());
			int pagePort = page.getPort() != -1 ? page.getPort() : page.getDefaultPort();
			int serverPort = server.getPort() != -1 ? server.getPort() : server.getDefaultPort();
			if(page.getHost().equalsIgnoreCase(server.getHost()) && pagePort == serverPort) {
				return true;
			}
			String origin = "https://" + page.getHost() + (page.getPort() != -1 ? ":" + page.getPort() : "");
			return "https".equalsIgnoreCase(page.getProtocol()) && mUtils.checkSSOUrl(origin);
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * The name comes from the URL's last path segment unless Content-Disposition contains
	 * filename=, found case-insensitively but cut from the original header. The text after it, up
	 * to its last semicolon and with quotes removed, is used: attachment; filename="Report.PDF"
	 * gives Report.PDF and extension pdf.
	 */
	private void downloadFile(String url, String contentDisposition) {

		MimeTypeMap mime  = MimeTypeMap.getSingleton();
		DownloadManager  dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		String fileName =   uri.getLastPathSegment();
		String contentDispositionTmp = contentDisposition.toLowerCase();	
		int indexContentDisposition = contentDispositionTmp.lastIndexOf("filename=");
		if(indexContentDisposition >= 0){
			indexContentDisposition = indexContentDisposition + 9;
			String fileNameContentDispositionTmp = contentDisposition.substring(indexContentDisposition);
			indexContentDisposition = fileNameContentDispositionTmp.lastIndexOf(";");

			if(indexContentDisposition > 0){
				fileName = fileNameContentDispositionTmp.substring(0,indexContentDisposition);
			}else{
				fileName = fileNameContentDispositionTmp;
			}
			fileName = fileName.replaceAll("\"", "");
		}
		// Keeps only the last path component, so a name carrying directories is stored directly
		// under Downloads.
		fileName = new File(fileName).getName();

		// Without a dot, lastIndexOf gives -1 and the whole name becomes the extension, for which
		// the lookup may find no MIME type.
		String extension =  fileName.substring(fileName.lastIndexOf(".")+1, fileName.length()).toLowerCase();
		String extMimeType  = mime .getMimeTypeFromExtension(extension);

		DownloadManager.Request request = new DownloadManager.Request(uri);
		// The WebView's cookies for this URL are sent so the download request carries the same
		// session.
		request.addRequestHeader("Cookie", cookieManager.getCookie(url));
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setTitle(fileName);
		request.setDescription(url);
		request.setMimeType(extMimeType);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

		File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		download.mkdirs();
		dm.enqueue(request);
	}

	@Override
	public void handleHttpMessage(Bundle arg0) {

	}

	/**
	 * Down and up events give focus to the touched view when it lacks it; returning false leaves
	 * the event to the view's own handling.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			if (!view.hasFocus()) {
				view.requestFocus();
			}
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back on a page under the base URL, other than the web login page, returns to the mobile
		// home rather than history; anywhere else the WebView is destroyed and login opened.
		if(webview.getUrl() != null && webview.getUrl().startsWith(mUtils.loadUrl()) && !webview.getUrl().contains("mobile/webLogin.do")){
			webview.loadUrl(mUtils.loadUrl()+"/esop/guest/mobile/home.do");
		}else{
			webview.clearCache(true);
			webview.destroy();
			goToLoginActivity();
		}
	}

	/**
	 * Null entries are skipped and names are compared exactly, case included; an empty list gives
	 * false.
	 */
	public static boolean containsCookie(List<Cookie> cookies, final String cookieName) {
		for (Cookie c : cookies) {
			if (c != null && c.getName().equals(cookieName)) return true;
		}
		return false;
	}
}
