/*
 * Login screen that turns a server URL plus either credentials or an SSO choice into a session. A
 * tap on the login button validates the form and either sends the request straight away or first
 * pings the server (action 0); onCheckUrlResult may ask the user to accept the site's certificate
 * before saving the URL and sending a credential login (action 1) or an SSO configuration request
 * (action 3). handleHttpMessage routes each reply by action code to its result handler, which
 * saves settings and moves on to the home page, SSO identity provider, change-password or OTP
 * page, or else shows an error. The url, username, password and rememberPassword fields are set on
 * each tap and read later by the request and result methods.
 */
package it.velvalor;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.velvalor.utils.Globals;
import it.velvalor.utils.Utils;

import java.util.HashMap;

import org.json.simple.JSONObject;

public class LoginActivity extends BaseActivity {
	RelativeLayout container;
	LinearLayout loginContainer;
	ScrollView scrollView;
	ImageView logoImage;
	EditText urlEditText;
	EditText usernameEditText;
	EditText passwordEditText;
	CheckBox reminderLoginCheckBox;
	CheckBox SSOLoginCheckBox;
	ImageView settingsImage;
	Button buttonLogin;
	TextView copyrightLabel;

	/**
	 * Snapshot of the form taken on each login tap; login, ssoLogin, checkUrl and the result
	 * handlers read these fields rather than the views, so the values sent and later saved are the
	 * ones from that tap.
	 */
	private String url;
	private String username;
	private String password;
	private boolean rememberPassword;

    @Override
    public void onCreate(Bundle savedInstanceState){ 
       super.onCreate(savedInstanceState);
       setContentView(R.layout.login);
       
       container = findViewById(R.id.container);
       loginContainer = findViewById(R.id.loginContainer);
       scrollView = findViewById(R.id.scrollView);
       logoImage = findViewById(R.id.logoImage);
       urlEditText = findViewById(R.id.urlEditText);
       usernameEditText = findViewById(R.id.usernameEditText);
       passwordEditText = findViewById(R.id.passwordEditText);
       reminderLoginCheckBox = findViewById(R.id.reminderLoginCheckBox);
       SSOLoginCheckBox = findViewById(R.id.SSOLoginCheckBox);
       settingsImage = findViewById(R.id.settingsImage);
       buttonLogin = findViewById(R.id.buttonLogin);
       copyrightLabel = findViewById(R.id.copyrightLabel);

	   Utils.hideKeyboard(getWindow());

	   // customizeView fills the fields from stored settings and sets their visibility, and the
	   // checks further down depend on that, so it must run first.
	   customizeView();

       // The settings icon reveals the URL field and SSO checkbox and then hides itself, so the
       // server can be changed after a URL has been saved and hidden.
       settingsImage.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			urlEditText.setVisibility(View.VISIBLE);
			SSOLoginCheckBox.setVisibility(View.VISIBLE);
			settingsImage.setVisibility(View.GONE);
		}
	   });
	   
	   // Checking SSO hides the credential fields and remember-password box, since the SSO request
	   // sends no credentials; unchecking brings them back. Either way the URL field stays shown
	   // and the settings icon hidden.
	   SSOLoginCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				urlEditText.setVisibility(View.VISIBLE);
				if (SSOLoginCheckBox.isChecked()){
					usernameEditText.setVisibility(View.GONE);
					passwordEditText.setVisibility(View.GONE);
					reminderLoginCheckBox.setVisibility(View.GONE);
					
					settingsImage.setVisibility(View.GONE);
				} else {
					usernameEditText.setVisibility(View.VISIBLE);
					passwordEditText.setVisibility(View.VISIBLE);
					reminderLoginCheckBox.setVisibility(View.VISIBLE);
					
					settingsImage.setVisibility(View.GONE);
				}
			}
     	});
		
		// A missing connection is reported only when the activity was started with
		// checkInternetConnection set; the dialog's button then closes this activity.
		if(getIntent().getExtras() != null){
			if(getIntent().getExtras().getBoolean("checkInternetConnection")){
				if(!checkInternetConnection()){	
					showAlertMessage(getLanguageConfig("connectionMessageTitle"), getLanguageConfig("connectionMessageMessage"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
				}				
			}
		}

       // When customizeView put no saved URL into the field, that field is the one to type in, so
       // the settings icon that would reveal it is hidden.
       if(urlEditText.getText().toString() != null &&  urlEditText.getText().toString().equals("")){
    	   settingsImage.setVisibility(View.GONE);
       }
       
       urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(urlEditText != null){

					if(hasFocus) {
						if("".equals(urlEditText.getText().toString())) {
							urlEditText.setText("https://");
							urlEditText.setSelection(8);
						}
					}
							
					// On leaving the field, a bare prefix with nothing typed after it is cleared
					// again, so the field counts as empty in the login checks.
					if(!hasFocus) {	
						if("https://".equals(urlEditText.getText().toString())) {
							urlEditText.setText("");
							urlEditText.setSelection(0);
						}
					}					
				}
			}
		});       
                    
       buttonLogin.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			url = urlEditText.getText().toString();
			username = usernameEditText.getText().toString();
			password = passwordEditText.getText().toString();
			rememberPassword = reminderLoginCheckBox.isChecked();
			
			// SSO path needs the checkbox on and a shown, non-empty URL field. The ping is skipped
			// only when the typed URL equals the saved one and the user has already accepted its
			// certificate exception.
			if(SSOLoginCheckBox.isChecked() && urlEditText.getVisibility() == View.VISIBLE && !url.equals("")) {
				//check if the client has already consent an exception for an ssl certificate
				if (mUtils.loadUrl().equals(url) && mUtils.isConfirmedSslExceptionByUser())
					//load the login page
					ssoLogin();
				else
					checkUrl();
			} else {
				// && binds tighter than ||, so this reads (URL field shown and URL empty) or
				// username empty or password empty; e.g. with the URL field hidden, an empty
				// username still raises the alert.
				if((urlEditText.getVisibility() == View.VISIBLE) && (url.equals("")) || 
						(username.equals("")) || 
						(password.equals(""))){
					showAlertMessage(getLanguageConfig("loginCheckFieldAlert"));
				}else{
					// A hidden URL field holds the saved URL, so the login goes straight out; a
					// shown one is pinged first through checkUrl.
					if(urlEditText.getVisibility() != View.VISIBLE){
						login();
					}else{
						checkUrl();
					}
				}
			}
		}
       });
       
       // After each layout pass, a gap above 100 px between root and container height, e.g. 1920 -
       // 1100 = 820 when the on-screen keyboard takes up space, scrolls the form to its bottom so
       // the fields and button stay reachable; any exception here is ignored.
       container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
           @Override
           public void onGlobalLayout(){
               try {
                   int heightDiff = container.getRootView().getHeight() - container.getHeight();
                   if (heightDiff > 100) {
                           scrollView.scrollTo(0, scrollView.getBottom());
                   }
               } catch (Exception e) {
               }
           }
        });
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

    /**
     * Applies localized text and colours and scales the downloaded logo, then restores stored
     * state in order: saved credentials when remember-password is on, a saved URL with the URL
     * field and SSO box hidden, and finally SSO mode. The SSO block comes last so it overrides the
     * saved-URL block, showing the URL field again with SSO checked and the credential fields
     * hidden.
     */
    private void customizeView(){
    	urlEditText.setHint(getLanguageConfig("url"));
    	SSOLoginCheckBox.setText(getLanguageConfig("ssoLoginCheckBox"));
    	usernameEditText.setHint(getLanguageConfig("login"));
    	passwordEditText.setHint(getLanguageConfig("pwd"));
    	reminderLoginCheckBox.setText(getLanguageConfig("rememberPwdCheckBox"));
    	SSOLoginCheckBox.setText(getLanguageConfig("ssoLoginCheckBox"));
    	buttonLogin.setText(getLanguageConfig("loginSubmitButton"));
		copyrightLabel.setText(getLanguageConfig("footerText"));
    	
    	
    	setButtonBackground(buttonLogin, getUIConfig("buttonLoginColor"));
    	setBackgroundColor(container, getUIConfig("backgroundColor"));
    	setBackgroundColor(loginContainer, getUIConfig("foregroundColor"));
    	
    	
    	setTextColor(reminderLoginCheckBox, getUIConfig("textColor"));

    	setTextColor(copyrightLabel, getUIConfig("textColorFooter"));
		setTextColor(buttonLogin, getUIConfig("textLoginColor"));

    	// The display height in pixels is the limit handed to scaleDown, which caps the logo at a
    	// third of it.
    	Point size = new Point();
    	getWindowManager().getDefaultDisplay().getSize(size);
    	int displayY = size.y;
    	
    	Bitmap downloadedLogoBitmap = mUtils.loadDownloadedLogo();
    	setImage(logoImage, scaleDown(downloadedLogoBitmap, displayY, true));
    	
		if (mUtils.loadRememberPassword()) {
			usernameEditText.setText(mUtils.loadUsername());
			passwordEditText.setText(mUtils.loadPassword());
			reminderLoginCheckBox.setChecked(true);
		}	
		
		if (!mUtils.loadUrl().equals("")) {
			urlEditText.setText(mUtils.loadUrl());
			urlEditText.setVisibility(View.GONE);
			SSOLoginCheckBox.setVisibility(View.GONE);
		}
		
		if (mUtils.isSSO()) {
			urlEditText.setText(mUtils.loadUrl());
			urlEditText.setVisibility(View.VISIBLE);
			SSOLoginCheckBox.setVisibility(View.VISIBLE);
			
			SSOLoginCheckBox.setChecked(true);
			
			usernameEditText.setVisibility(View.GONE);
			passwordEditText.setVisibility(View.GONE);
			reminderLoginCheckBox.setVisibility(View.GONE);
			
			settingsImage.setVisibility(View.GONE);
		} 
				
        
        if(Utils.isRTL()){
        	urlEditText.setGravity(Gravity.RIGHT);
            usernameEditText.setGravity(Gravity.RIGHT);
            passwordEditText.setGravity(Gravity.RIGHT);
        }else{
        	urlEditText.setGravity(Gravity.LEFT);
            usernameEditText.setGravity(Gravity.LEFT);
            passwordEditText.setGravity(Gravity.LEFT);
        }
    	
    }
    
	/**
	 * Shrinks an image whose height exceeds maxImageSize / 3, keeping its aspect ratio by taking
	 * the smaller of the two fit ratios. Example: maxImageSize 1920 gives a target of 640; an
	 * 800x1000 image gets ratio min(0.8, 0.64) = 0.64 and becomes 512x640. A null image, or one no
	 * taller than the target whatever its width, comes back unchanged.
	 */
	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
		float SCALE_RATIO = 3;

		Bitmap newBitmap = null;
		if(realImage != null && realImage.getHeight() > maxImageSize / SCALE_RATIO) {
			float ratio = Math.min(
					maxImageSize / SCALE_RATIO / realImage.getWidth(),
					maxImageSize / SCALE_RATIO / realImage.getHeight());
	        int width = Math.round(ratio * realImage.getWidth());
	        int height = Math.round(ratio * realImage.getHeight());			
	        newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
		}
		
        return newBitmap != null ? newBitmap : realImage ;
	}	
	
	/**
	 * Pings the server at the typed URL as action 0; onCheckUrlResult then decides from the reply
	 * whether the URL is saved and which login follows.
	 */
	private void checkUrl(){
		Utils.setCertificate(null);
		getHttpRequest(0, url + "/esop/guest/mobile/ping.do");
	}

	/**
	 * A failed ping clears SSO settings and shows the server's message, or the generic wrong-URL
	 * text when that message is empty. A good ping either proceeds at once or first shows a dialog
	 * naming the site and waits for the user.
	 */
	private void onCheckUrlResult(JSONObject response){
		if(!isSuccessfulResponse(response)){
			mUtils.resetSSOSettings();
			String errorMessage = getMessageFromResponse(response);
			
			if("".equals(errorMessage)){
				showAlertMessage(getLanguageConfig("checkUrlMessageTitle"), getLanguageConfig("wrongURL") );
			}else{
				showAlertMessage(getLanguageConfig("checkUrlMessageTitle"), errorMessage);
			}
		}else{
			// The prefix test is on "https", so any URL without it goes straight on, as does any
			// URL whose certificate exception has already been accepted.
			if (mUtils.isConfirmedSslExceptionByUser() || !url.startsWith("https")) {
				mUtils.saveURL(url);
				
				if (SSOLoginCheckBox.isChecked())
					ssoLogin();
				else {
					// Switching to a credential login clears any SSO mode stored earlier.
					mUtils.resetSSOSettings();
					login();	
				}
			} else {
				final String messageTitle = getLanguageConfig("checkUrlMessageTitle");
				// The <_SITE_NAME/> placeholder in the language text is replaced with the
				// certificate's common name returned by Utils.
				String messageText = getLanguageConfig("trustedUrlConfirmMessage").replaceAll("<_SITE_NAME/>", Utils.getCertificateCommonName() );
				
				showDialogMessage(messageTitle, messageText, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// the certificate exception counts as confirmed only once the user accepts it
						mUtils.setConfirmedSslExceptionByUser();
						// The URL is saved only inside this accept handler, so unless the user
						// accepts, the stored URL stays as it was.
						mUtils.saveURL(url);
						
						if (SSOLoginCheckBox.isChecked())  
							ssoLogin();
						else {
							mUtils.resetSSOSettings();
							login();
						}
					}
				}, null, null);
			}
		}
	}
	
	/**
	 * Sends the credentials plus app identification from Globals as action 1 to the login endpoint
	 * under the URL from the form; onLoginResult handles the reply.
	 */
	private void login(){
	    HashMap<String, String> parameters = new HashMap<String, String>();
	    
        parameters.put("login", username);
	    parameters.put("password", password);
        parameters.put("navigationEntry", "APP");
        parameters.put("appOS", Globals.APP_OS);
        parameters.put("appDevice", Globals.APP_DEVICE);
        parameters.put("appVersion", "ExampleApp v.2.0.1");
   
        getHttpRequest(1, url + "/esop/guest/mobile/login.do", parameters);
    }
	
	/**
	 * Asks the server for its SSO configuration as action 3, sending app identification but no
	 * credentials; the reply goes to onLoginSSOResult.
	 */
	private void ssoLogin(){
	    HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("navigationEntry", "APP");
        parameters.put("appOS", Globals.APP_OS);
        parameters.put("appDevice", Globals.APP_DEVICE);
        parameters.put("appVersion", "ExampleApp v.2.0.1");
        
        getHttpRequest(3, url + "/esop/guest/mobile/ssoConfig.do", parameters);
    }

	/**
	 * On success SSO mode is stored and the whole response is handed to goToSsoIdp; on failure
	 * remember-password and SSO settings are both cleared before the error is shown.
	 */
	private void onLoginSSOResult(JSONObject response){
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
	 * Any failure first clears remember-password and SSO settings. An expired password leads
	 * through a dialog to goToChangePwdActivity with the server's message, the username and the
	 * remember choice; other failures are split below. Success clears SSO mode, saves the
	 * credentials with the remember choice, downloads customization and opens the home page.
	 */
	private void onLoginResult(JSONObject response) {
		if(!isSuccessfulResponse(response)){
			mUtils.resetRememberPassword();
			mUtils.resetSSOSettings();
			
			final String errorMessage = getErrorMessage(response);

			if(isPasswordExpired(response)){
				showAlertMessage(getLanguageConfig("changePwdPopupTitle"), getLanguageConfig("changePwdPopupMessage"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goToChangePwdActivity(errorMessage, username, rememberPassword);
					}
				});
			}else{
				// A null parsed response is the one failure case that still stores the credentials
				// and continues, in the web login page under the saved URL; any other failure just
				// shows the error.
				if(response == null){
					mUtils.saveLoginSettings(username, password, rememberPassword);
					
					goToOTPPage(mUtils.loadUrl() + "/esop/guest/mobile/webLogin.do");
				}else{				
					showAlertMessage(errorMessage);
				}
			}
		}else{			
			mUtils.resetSSOSettings();
			mUtils.saveLoginSettings(username, password, rememberPassword);
			downloadCustomization();
			goToHomePage();
		}
	}
	
	/**
	 * Routes replies by action code: 0 to the ping result, 1 to the credential login result, 3 to
	 * the SSO result; any other code is ignored.
	 */
	@Override
	public void handleHttpMessage(Bundle bundle){
		int action = bundle.getInt("action");
		JSONObject response = Utils.convertToJson(bundle.getString("response"));

		switch (action) {
			case 0:
				onCheckUrlResult(response);
				break;
			case 1:
				onLoginResult(response);
				break;
			case 3:
				onLoginSSOResult(response);
				break;
		}
	}

}
