/*
 * Signup screen: collects email, password and confirmation, sends them to
 * ZensaTroClient.requestAccount, and receives the outcome in setResponse. A spinner is shown while
 * the request is out and hidden when the response arrives. A valid response finishes with
 * RESULT_OK; an invalid one keeps the form open and toasts the server's error.
 */
package com.zensatro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Response;
import com.flurry.android.FlurryAgent;

public class CreateAccountActivity extends Activity implements ZensaTroClient.ResponseConsumer {

    private static final String TAG = "ZensaTro.CreateAccountActivity";
    private static final boolean DEBUG = false;
    
    TextView emailField;
    TextView passwordField;
    TextView confirmationField;
    View spinner;
    
    public void createAccount(View view) {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String confirmationPassword = confirmationField.getText().toString();
        spinner.setVisibility(View.VISIBLE);
        // The three strings are sent as typed; no emptiness or matching check happens here.
        ZensaTroClient.requestAccount(this, email, password, confirmationPassword);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_user_account_view);
        // The splash image replaces the layout's default only when ZensaTroClient has one.
        Bitmap image = ZensaTroClient.getSplashImage();
        if ( image != null ) {
            ImageView splashView = (ImageView) findViewById(R.id.splash_screen);
            splashView.setImageBitmap(image);
        }
        emailField = (TextView) findViewById(R.id.create_account_email_field);
        passwordField = (TextView) findViewById(R.id.create_account_pword_field);
        confirmationField = (TextView) findViewById(R.id.create_account_pword_confirm_field);
        spinner = findViewById(R.id.spinner);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        FlurryAgent.logEvent("Account Create");
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Analytics sessions are opened in onStart and closed in onStop, so each visible period is
        // one session.
        FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getApplicationContext());
    }
    
    public void setResponse(Object values) {
        spinner.setVisibility(View.INVISIBLE);
        // values must be a Response; the cast throws for anything else, after the spinner is
        // already hidden.
        Response response = (Response) values;
        if ( ! response.isValid() ) {
            String message = response.getError();
            // An empty error string falls back to a generic try-again message.
            if ( message.length() < 1 ) {
                message = getString( R.string.sorry_please_try_again_later);
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

}
