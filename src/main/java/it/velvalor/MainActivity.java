/*
 * Start-up screen that sets the app language and then either logs in in the background with stored
 * settings or hands over to the login screen. onCreate saves the downloaded language, or the
 * device locale when there is none, then checks connectivity, remember-password and stored login
 * settings; with all three it sends an SSO configuration request (action 3) when SSO mode is
 * stored, or else a credential login (action 1). handleHttpMessage routes the reply to the
 * matching result handler, which opens the SSO identity provider or the home page, or falls back
 * to an error, change-password or login screen.
 */
package it.velvalor;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import it.velvalor.utils.Globals;
import it.velvalor.utils.Utils;

import java.util.HashMap;
import java.util.Locale;

import org.json.simple.JSONObject;

public class MainActivity extends BaseActivity {
	
	/**
	 * Request code 1 is the only one handled: a granted first permission opens the home page,
	 * while a denial shows a long toast and leaves this screen in place.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	  switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				goToHomePage();
			} else {
				//permission denied
				Toast.makeText(this, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
			}
			break;
		}			
	  }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState){ 
       super.onCreate(savedInstanceState);
       setContentView(R.layout.main);
       
       isNeededNetworkProgress = false;
       
       // Use the downloaded language if there is one, otherwise the system locale
       if(mUtils.loadDownloadedLanguage() != null && !mUtils.loadDownloadedLanguage().equals("")){
    	   mUtils.saveLanguage(mUtils.loadDownloadedLanguage());
       }else{
    	   // Locale.toString gives a form such as it_IT, which is stored as the language.
    	   mUtils.saveLanguage(Locale.getDefault().toString());
    	   
       }
       		   
       // Background login needs all three conditions; if any one fails, goToLoginActivity(true) is
       // called instead.
       if(checkInternetConnection() && mUtils.loadRememberPassword() && mUtils.hasLoginSetting()){
    	   if (mUtils.isSSO())
    		   backgroundSSOLogin();
    	   else
    		   backgroundLogin();
       }else{
    	   goToLoginActivity(true);
       }
       
    }
    
    private void backgroundSSOLogin(){	
	    HashMap<String, String> parameters = new HashMap<String, String>();
	    parameters.put("navigationEntry", "APP");
	    parameters.put("appOS", Globals.APP_OS);
	    parameters.put("appDevice", Globals.APP_DEVICE);
	    parameters.put("appVersion", "ExampleApp v.2.0.1");
	       
	    getHttpRequest(3, mUtils.loadUrl() + "/esop/guest/mobile/ssoConfig.do", parameters);
    }
    
	/**
	 * Replays the stored username and password, with app identification, against the login
	 * endpoint under the saved URL as action 1.
	 */
	private void backgroundLogin(){
	    HashMap<String, String> parameters = new HashMap<String, String>();
	    	    
	    parameters.put("login", mUtils.loadUsername());
	    parameters.put("password", mUtils.loadPassword());
	    parameters.put("navigationEntry", "APP");
	    parameters.put("appOS", Globals.APP_OS);
	    parameters.put("appDevice", Globals.APP_DEVICE);
	    parameters.put("appVersion", "ExampleApp v.2.0.1");
	   
	    getHttpRequest(1, mUtils.loadUrl() + "/esop/guest/mobile/login.do", parameters);
    }

	/**
	 * Failure clears remember-password and SSO settings before showing the error; success stores
	 * SSO mode and passes the response to goToSsoIdp.
	 */
	private void onBackgroundSSOLoginResult(JSONObject response){
		if(!isSuccessfulResponse(response)){
			mUtils.resetRememberPassword();
			mUtils.resetSSOSettings();
			showAlertMessage(getErrorMessage(response));
		}else{
			mUtils.saveSSOSettings();
			goToSsoIdp(response);
		}
	}
	
	/**
	 * rememberPwd is read before resetRememberPassword runs, so the change-password screen still
	 * receives the user's earlier choice. Success saves nothing, because the credentials sent were
	 * already the stored ones.
	 */
	private void onBackgroundLoginResult(JSONObject response){
		if(!isSuccessfulResponse(response)){
			final boolean rememberPwd = mUtils.loadRememberPassword();
			mUtils.resetSSOSettings();
			mUtils.resetRememberPassword();
			
			final String errorMessage = getErrorMessage(response);

			if(isPasswordExpired(response)){
				showAlertMessage(getLanguageConfig("changePwdPopupTitle"), getLanguageConfig("changePwdPopupMessage"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goToChangePwdActivity(errorMessage, mUtils.loadUsername(), rememberPwd);
					}
				});
			}else{
				// Failures other than an expired password show the error and then go to the login
				// screen once the dialog is dismissed.
				showAlertMessage(errorMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goToLoginActivity();
					}
				});	
			}
		}else{
			downloadCustomization();
			goToHomePage();
		}
	}

	/**
	 * Only actions 1 and 3 are sent from this screen, so only they are routed; replies with any
	 * other code are ignored.
	 */
	@Override
	public void handleHttpMessage(Bundle bundle){
		int action = bundle.getInt("action");
		JSONObject response = Utils.convertToJson(bundle.getString("response"));

		switch (action) {
			case 1:
				onBackgroundLoginResult(response);
				break;
			case 3:
				onBackgroundSSOLoginResult(response);
				break;
		}


	}
	
	@Override
	public void onStart() {
		super.onStart();
	}		
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
