/*
 * Base class for the app's screens: it gives each subclass a settings helper, runs HTTP calls on a
 * background thread and hands the action code and response text to the subclass's
 * handleHttpMessage on the main thread. A progress spinner is shown while a call runs, unless
 * isNeededNetworkProgress is false. It also reads fields of JSON answers, builds dialogs, looks up
 * localized strings and colours from the saved language and downloaded customization, and moves
 * between screens, finishing the current one. goToHomePage and onRequestPermissionsResult share
 * the homePageWaitsForPermission flag, so a home page blocked on the storage permission opens once
 * the grant arrives. onCreate must run before any helper that uses mUtils.
 */
package it.velvalor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.velvalor.utils.Utils;

import java.util.HashMap;
import java.util.Locale;

import org.json.simple.JSONObject;

public abstract class BaseActivity extends Activity {
	protected Context mContext;
	protected Utils mUtils;
	/**
	 * Subclasses set this to false to run their calls without the spinner.
	 */
	protected boolean isNeededNetworkProgress = true;
	/**
	 * The one spinner shared by all calls; null when none is showing. When two calls overlap, the
	 * first answer to arrive hides it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * True while a storage permission request made by goToHomePage is pending; read when the
	 * system returns the result.
	 */
	private boolean homePageWaitsForPermission;

	/**
	 * Receives a Bundle with the int "action" given to getHttpRequest and the String "response",
	 * which is null when the request failed; always called on the main thread.
	 */
	public abstract void handleHttpMessage(Bundle bundle);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Every helper below that reads settings (getLanguageConfig, getUIConfig,
		// downloadCustomization, goToSsoIdp) depends on this line having run.
		mUtils = new Utils(this);
	}

	/**
	 * Request code 1 pairs with the request in checkPermission. Only the first result is read,
	 * because only one permission is ever requested.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// a home page that waited for the storage permission opens once it is granted
		if (requestCode == 1 && homePageWaitsForPermission && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			goToHomePage();
	}

	// HTTP: the call runs in the background, its answer reaches handleHttpMessage on the main thread

	public void getHttpRequest(int action, String url) {
		// Null parameters make Utils.httpRequest send a GET instead of a form POST.
		getHttpRequest(action, url, null);
	}

	public void getHttpRequest(final int action, final String url, final HashMap<String, String> parameters) {
		// The spinner is shown on the calling thread, normally the main one, before the worker
		// starts.
		if (isNeededNetworkProgress)
			showProgressDialog();
		new Thread(() -> {
			final Bundle bundle = new Bundle();
			bundle.putInt("action", action);
			// Utils.httpRequest returns null on any failure, so handlers must expect a null
			// "response".
			bundle.putString("response", Utils.httpRequest(url, parameters));
			// Views and dialogs may only be touched on the main thread. Hiding before handling
			// means a handler that starts another call gets a fresh spinner, because
			// progressDialog is already null.
			runOnUiThread(() -> {
				hideProgressDialog();
				handleHttpMessage(bundle);
			});
		}).start();
	}

	public void downloadCustomization() {
		// With no saved address the URL has no protocol, so new URL throws, httpRequest returns
		// null, and isSuccessfulResponse(null) is false: nothing is saved.
		final String url = mUtils.loadUrl() + "/esop/guest/mobile/customization.do";
		// No spinner and no callback: the result only lands in preferences, for screens opened
		// later.
		new Thread(() -> {
			JSONObject customization = Utils.convertToJson(Utils.httpRequest(url, null));
			if (isSuccessfulResponse(customization))
				mUtils.saveCustomization(customization);
		}).start();
	}

	// answers

	private static String read(JSONObject response, String key) {
		// A null answer and a missing key both read as "", so the checks below give false or empty
		// text instead of throwing. For example, {"success":true} reads as "true" whether the
		// value is a boolean or a string.
		Object value = response == null ? null : response.get(key);
		return value == null ? "" : value.toString();
	}

	public boolean isSuccessfulResponse(JSONObject response) {
		return read(response, "success").equals("true");
	}

	public boolean isPasswordExpired(JSONObject response) {
		return read(response, "passwordExpired").equals("true");
	}

	public String getErrorMessage(JSONObject response) {
		return read(response, "errorMessage");
	}

	public String getMessageFromResponse(JSONObject response) {
		return read(response, "message");
	}

	// dialogs

	public void showAlertMessage(String message) {
		showAlertMessage(null, message, null);
	}

	public void showAlertMessage(String title, String message) {
		showAlertMessage(title, message, null);
	}

	public void showAlertMessage(String message, DialogInterface.OnClickListener listener) {
		showAlertMessage(null, message, listener);
	}

	/**
	 * The dialog cannot be cancelled, so only OK closes it; a null listener just dismisses it.
	 */
	public void showAlertMessage(String title, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, listener).show();
	}

	public void showDialogMessage(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener,
			String negativeText, DialogInterface.OnClickListener negativeListener) {
		// Null button texts fall back to the localized confirmButton and cancelButton strings.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(positiveText != null ? positiveText : getLanguageConfig("confirmButton"), positiveListener)
				.setNegativeButton(negativeText != null ? negativeText : getLanguageConfig("cancelButton"), negativeListener).show();
	}

	public void showProgressDialog() {
		// The null check keeps a second call from opening a second spinner.
		if (progressDialog == null)
			progressDialog = ProgressDialog.show(this, null, null, true);
	}

	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// look

	public String getLanguageConfig(String key) {
		// The activity's configuration is copied so it is not changed. A saved language such as
		// "it_IT" becomes the tag "it-IT" for forLanguageTag.
		Configuration configuration = new Configuration(getResources().getConfiguration());
		configuration.setLocale(Locale.forLanguageTag(mUtils.loadLanguage().replace('_', '-')));
		Resources resources = createConfigurationContext(configuration).getResources();
		// An unknown key gives identifier 0, for which getString throws
		// Resources.NotFoundException.
		return resources.getString(resources.getIdentifier(key, "string", getPackageName()));
	}

	public String getUIConfig(String key) {
		String color = mUtils.loadDownloadedColor(key);
		// A downloaded "ui.<key>" colour wins. Otherwise the resource colour is written as eight
		// hex digits of ARGB; 0xFF103050 becomes "#FF103050", which Color.parseColor accepts.
		return color != null ? color
				: String.format("#%08X", getResources().getColor(getResources().getIdentifier(key, "color", getPackageName()), null));
	}

	public void setBackgroundColor(View view, String color) {
		// Color.parseColor throws IllegalArgumentException for text it cannot read.
		view.setBackgroundColor(Color.parseColor(color));
	}

	public void setButtonBackground(Button button, String color) {
		button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(color)));
	}

	public void setTextColor(TextView textView, String color) {
		textView.setTextColor(Color.parseColor(color));
	}

	public void setImage(ImageView imageView, Bitmap bitmap) {
		// A null bitmap, as when no logo was downloaded, leaves the current image in place.
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
	}

	// device

	public boolean checkInternetConnection() {
		NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network at all.
		return network != null && network.isConnected();
	}

	public boolean checkPermission() {
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			return true;
		// The request is answered later through onRequestPermissionsResult with code 1; false here
		// only means that an answer is pending.
		requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		return false;
	}

	// navigation: each step leaves the current screen

	public void goToLoginActivity() {
		goToLoginActivity(false);
	}

	public void goToLoginActivity(boolean checkInternetConnection) {
		startActivity(new Intent(this, LoginActivity.class).putExtra("checkInternetConnection", checkInternetConnection));
		finish();
	}

	public void goToHomePage() {
		// The flag stays true only while a request is pending. When the grant comes back, this
		// method runs again, checkPermission now passes, and the web view opens.
		homePageWaitsForPermission = !checkPermission();
		if (!homePageWaitsForPermission) {
			startActivity(new Intent(this, WebViewActivity.class));
			finish();
		}
	}

	public void goToChangePwdActivity(String message, String username, boolean rememberPwd) {
		startActivity(new Intent(this, ChangePwdActivity.class).putExtra("messageChangePwd", message)
				.putExtra("username", username).putExtra("rememberPwd", rememberPwd));
		finish();
	}

	public void goToOTPPage(String url) {
		// The target URL travels as the intent's action, not as an extra.
		startActivity(new Intent(this, WebViewActivity.class).setAction(url));
		finish();
	}

	public void goToSsoIdp(JSONObject response) {
		// The origin is saved before navigating, so WebViewActivity can accept the sign-in page
		// through checkSSOUrl.
		String ssoUrl = read(response, "ssoUrl");
		mUtils.saveSSOUrl(ssoUrl);
		goToOTPPage(ssoUrl);
	}
}
