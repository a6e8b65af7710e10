/*
 * Runs the sign-in screen: login checks that both fields are filled, locks the three buttons and
 * shows the spinner, then asks ZensaTroClient to authenticate, and setResponse undoes that lock
 * before deciding the outcome. A valid account finishes the screen with RESULT_OK; otherwise a
 * toast explains the failure and the user may try again. The create-account button opens
 * CreateAccountActivity for a result, and a successful creation also finishes with RESULT_OK and
 * moves on to EditContactActivity. Analytics sessions follow onStart and onStop, with a "Login"
 * event on every resume.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.flurry.android.FlurryAgent;

/**
 * Login screen that authenticates through ZensaTroClient; the result comes back in setResponse
 * because this activity is registered as the ResponseConsumer.
 */
public class LoginLaunchActivity 
	extends Activity
    implements ZensaTroClient.ResponseConsumer {

	public static final String TAG = "ZensaTro.LoginLaunchActivity";
	public static final boolean DEBUG = false;
	
	/**
	 * Filled in onCreate; login disables the buttons and shows the spinner and setResponse
	 * reverses both, so the user cannot start a second request from these buttons while one is
	 * pending.
	 */
	ProgressBar spinner;
    Button submitButton;
    Button createAccountButton;
    Button skipButton;
    EditText usernameField;
    EditText passwordField;
	
	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);
        // The splash image is optional; when it is null the layout's own ImageView content stays.
        Bitmap image = ZensaTroClient.getSplashImage();
        if (null != image) {
            ImageView view = (ImageView)findViewById(R.id.splash_screen);
            view.setImageBitmap(image);
        }
        submitButton = (Button)findViewById(R.id.login_submit_button);
        createAccountButton = (Button)findViewById(R.id.login_create_button);
        skipButton = (Button)findViewById(R.id.login_skip_button);
    	usernameField = (EditText)findViewById(R.id.login_email_field);
    	passwordField = (EditText)findViewById(R.id.login_pword_field);
    	spinner = (ProgressBar)findViewById(R.id.spinner);
    }

    
    @Override
    public void onResume() {
        super.onResume();
        FlurryAgent.logEvent("Login");    	
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each period in which the screen is started forms
        // one analytics session.
        FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getApplicationContext());
    }

    public void createAccount(View b) {
        Intent intent = new Intent(this, CreateAccountActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The request code must match the check in onActivityResult, or a created account will not
        // be picked up.
        startActivityForResult(intent, AbstractLoginActivity.REQUEST_CODE_CREATE_ACCOUNT);
    }
    
    public void login(View b) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the tapped view's window token before any validation toast
        // appears.
        imm.hideSoftInputFromWindow(b.getWindowToken(), 0);
        String userName = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        // Emptiness is judged by length only, so a field holding just spaces passes. Example: both
        // empty shows the combined message, while an email with an empty password shows only the
        // password prompt; each case returns before the buttons are locked.
        if (userName.length() < 1 &&
            password.length() < 1) {
            Toast.makeText(this, 
                    R.string.both_email_address_and_password_are_required, 
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (userName.length() < 1) {
            Toast.makeText(this, 
            		R.string.please_enter_your_email_address, 
            		Toast.LENGTH_SHORT).show();
            return;
        } else if (password.length() < 1) {
            Toast.makeText(this, 
            		R.string.please_enter_your_password, 
            		Toast.LENGTH_SHORT).show();
            return;
        }
        submitButton.setEnabled(false);
        createAccountButton.setEnabled(false);
        skipButton.setEnabled(false);
        spinner.setVisibility(View.VISIBLE);
        ZensaTroClient.requestAuthenticate(this, userName, password);
    }
    
    public void forgotPassword(View view) {
        Uri uri = ZensaTroClient.getForgotPasswordUri();
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void cancel(View b) {
        // Finishes without setResult, so the caller receives RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or a cancelled creation is ignored and the login form stays open.
        if (requestCode == AbstractLoginActivity.REQUEST_CODE_CREATE_ACCOUNT && resultCode == RESULT_OK) {
            // setResult must come before finish so the caller sees RESULT_OK; finish does not end
            // this method, so the contact editor is still launched afterwards.
            setResult(RESULT_OK);
            finish();
            Intent intent = new Intent(this, EditContactActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    public void setResponse(Object response) {
        spinner.setVisibility(View.INVISIBLE);
        submitButton.setEnabled(true);
        createAccountButton.setEnabled(true);
        skipButton.setEnabled(true);
        // If the response is not an Account the cast throws, the error is printed, and the freshly
        // built Account is the one isValid checks.
        Account account = new Account();
        try {
            account = (Account)response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (account.isValid()) {
        	setResult(RESULT_OK);
        	finish();
        }
        else if (!ZensaTroClient.hasErrorMessage()) {
            if (Application.isOnline()) {
                Toast.makeText(this, 
                		R.string.please_try_again, 
                	Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, 
                		R.string.network_unavailable, 
                	Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, 
                    ZensaTroClient.getErrorMessage(), 
                    Toast.LENGTH_LONG).show();
        }
    }

    public void bizzLogoClicked(View view) {
    }
    
}
