/*
 * Collects and submits a new password. onCreate reads a message, username and remember flag from
 * the intent extras, fills in localized text and colours, and wires the two buttons. Confirm
 * checks the two fields locally, then changePwd posts them as request action 2, whose reply
 * handleHttpMessage passes to onChangePwdResult. On success the stored login settings are
 * rewritten with the new password before customization is downloaded and the home page opened; on
 * failure the server's error is shown and the form stays open for another try or a cancel back to
 * login.
 */
package it.velvalor;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.velvalor.utils.Utils;

import java.util.HashMap;

import org.json.simple.JSONObject;

public class ChangePwdActivity extends BaseActivity {
	private final String TAG = this.getClass().getName();
	/**
	 * Filled from the intent extras in onCreate; they stay null and false when the activity starts
	 * without extras, and the label then shows no message.
	 */
	private String changePwdMessage = null;
	private String username = null;
	private boolean rememberPwd = false;

	/**
	 * Captured from the fields on each confirm tap; changePwd sends both and onChangePwdResult
	 * saves newPassword, so they must be set before the request goes out.
	 */
	private String newPassword;
	private String confirmPassword;
	
	RelativeLayout container;
	LinearLayout changePwdContainer;
	TextView changePwdTitle;
	TextView changePwdLabel;
	EditText newPwdEditText;
	EditText confirmPwdEditText;
	Button cancelButton;
	Button confirmButton;
	TextView copyrightLabel;

    @Override
    public void onCreate(Bundle savedInstanceState){ 
       super.onCreate(savedInstanceState);

       setContentView(R.layout.change_pwd);
       
		if (getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			changePwdMessage = extras.getString("messageChangePwd");
			username = extras.getString("username");
			rememberPwd = extras.getBoolean("rememberPwd");
		}
       
       container = findViewById(R.id.container);
       changePwdContainer = findViewById(R.id.changePwdContainer);
       changePwdTitle = findViewById(R.id.changePwdTitle);
       changePwdLabel = findViewById(R.id.changePwdLabel);
       newPwdEditText = findViewById(R.id.newPwdEditText);
       confirmPwdEditText = findViewById(R.id.confirmPwdEditText);
       cancelButton = findViewById(R.id.cancelButton);
       confirmButton = findViewById(R.id.confirmButton);
       copyrightLabel = findViewById(R.id.copyrightLabel);
               
       Utils.hideKeyboard(getWindow());

       // customizeView writes into the views looked up above, so it has to run after the
       // findViewById calls.
       customizeView();

	   cancelButton.setOnClickListener(view -> goToLoginActivity());

	   confirmButton.setOnClickListener(v -> {
		   newPassword = newPwdEditText.getText().toString();
		   confirmPassword = confirmPwdEditText.getText().toString();
		   
		   // Rejects the tap when either field is empty or the two differ, e.g. "abc1" and "abc2";
		   // only matching non-empty values reach changePwd.
		   if(newPassword.equals("") || confirmPassword.equals("") || !newPassword.equals(confirmPassword)){
			   Utils.e(TAG ,"mismatch password or empty fields");
			   showAlertMessage(getLanguageConfig("changePwdCheckFieldAlert"));
		   }else{
			   changePwd();
		   }
	   });

    }
    
    
    /**
     * Posts the new password twice, with changePage set to "true", to the login endpoint under the
     * stored server URL; action code 2 is the one handleHttpMessage routes to onChangePwdResult.
     */
    private void changePwd(){
	       HashMap<String, String> parameters = new HashMap<String, String>();
		   parameters.put("changePage", "true");
	       parameters.put("password", newPassword);
	       parameters.put("confirmpwd", confirmPassword);
	       
	       getHttpRequest(2, mUtils.loadUrl() + "/esop/guest/mobile/login.do", parameters);
    }
    
    /**
     * On success the new password replaces the old one in the stored settings, keeping the
     * username and remember flag received in the extras, before customization is downloaded and
     * the home page opened.
     */
    private void onChangePwdResult(JSONObject response){
		if(!isSuccessfulResponse(response)){	
			Utils.e(TAG ,"error response message: " + getErrorMessage(response));
			showAlertMessage(getErrorMessage(response));
		}else{			
			mUtils.saveLoginSettings(username, newPassword, rememberPwd);
			downloadCustomization();
			goToHomePage();
		}

    }
    
 
    private void customizeView(){
    	changePwdLabel.setText(changePwdMessage);
		// The label may hold a long server message, so it scrolls in place and its scrollbar stays
		// visible instead of fading out.
		changePwdLabel.setScrollbarFadingEnabled(false);
		changePwdLabel.setMovementMethod(new ScrollingMovementMethod());

    	changePwdTitle.setText(getLanguageConfig("changePwdMessageTitle"));
    	newPwdEditText.setHint(getLanguageConfig("newPwd"));
    	confirmPwdEditText.setHint(getLanguageConfig("repeatPwd"));
    	cancelButton.setText(getLanguageConfig("cancelButton"));
    	confirmButton.setText(getLanguageConfig("confirmButton"));
		copyrightLabel.setText(getLanguageConfig("footerText"));
    	
    	
    	setBackgroundColor(container, getUIConfig("backgroundColor"));
    	setBackgroundColor(changePwdContainer, getUIConfig("foregroundColor"));
    	
    	setButtonBackground(confirmButton, getUIConfig("buttonConfirmColor") );
    	setButtonBackground(cancelButton, getUIConfig("buttonCancelColor") );
    	setTextColor(copyrightLabel, getUIConfig("textColorFooter"));
    	setTextColor(changePwdLabel, getUIConfig("textColor"));    	
    	setTextColor(confirmButton, getUIConfig("textConfirmColor"));
    	setTextColor(cancelButton, getUIConfig("textCancelColor"));
    	
        // Right-to-left locales get right-aligned input text in both password fields; all others
        // get left-aligned text.
        if(Utils.isRTL()){
        	newPwdEditText.setGravity(Gravity.RIGHT);
        	confirmPwdEditText.setGravity(Gravity.RIGHT);

        }else{
        	newPwdEditText.setGravity(Gravity.LEFT);
        	confirmPwdEditText.setGravity(Gravity.LEFT);
        }
    	
    }


	/**
	 * Only action 2 is handled, so replies carrying any other action code are ignored; the raw
	 * response string is parsed into JSON before dispatch.
	 */
	@Override
	public void handleHttpMessage(Bundle bundle){
		int action = bundle.getInt("action");
		JSONObject response = Utils.convertToJson(bundle.getString("response"));

		switch (action) {
		case 2:
			onChangePwdResult(response);
			break;

		}
	}
}
