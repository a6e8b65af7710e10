/*
 * Lets the signed-in user view and change their contact details. The fields are filled from intent
 * extras in onCreate and, on the first resume, from the current account's contact info.
 * saveContact checks that first name, last name and phone are present, sends the details with a
 * direct editContactInfo call and passes the result to setResponse. setResponse either reports an
 * error or closes the screen. The NEED_TO_COMPLETE_ACCOUNT extra marks a newly registered user:
 * going back logs them out, and a successful save opens TabActivity.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.zensatro.data.ContactInfo;
import com.zensatro.data.Response;

public class EditContactActivity extends Activity implements ZensaTroClient.ResponseConsumer {
	private static final boolean DEBUG = false;
	private static final String TAG = "ZensaTro.CreateContactActivity";

	TextView firstNameField;
	TextView lastNameField;
	TextView addressField;
	TextView cityField;
	TextView stateField;
	TextView zipField;
	TextView phoneField;

	View spinner;

	/** Set once the fields hold contact details, so a later resume keeps the user's edits. */
	private boolean contactShown;

	/**
	 * Called when the activity is starting.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_user_contact_view);

		// grab the views
		firstNameField = (TextView)findViewById(R.id.edit_contact_first_name_field);
		lastNameField = (TextView)findViewById(R.id.edit_contact_last_name_field);
		addressField = (TextView)findViewById(R.id.edit_contact_address_field);
		cityField = (TextView)findViewById(R.id.edit_contact_city_field);
		stateField = (TextView)findViewById(R.id.edit_contact_state_field);
		zipField = (TextView)findViewById(R.id.edit_contact_zip_field);

		phoneField = (TextView)findViewById(R.id.edit_contact_phone_field);

		spinner = findViewById(R.id.spinner);
		// Fields restored from a saved state are not filled again.
		contactShown = savedInstanceState != null;
		
		// Pre-populate if we have existing contact info
		if (getIntent().getExtras() != null) {
			// Extras are parsed as contact info whenever the intent carries any extras, including
			// the NEED_TO_COMPLETE_ACCOUNT flag on its own.
			ContactInfo contactInfo = ContactInfo.fromBundle(getIntent().getExtras());
			fillupContactInfo(contactInfo);
		}
	}

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The logout and finish happen first, and the default back handling still runs afterwards.
		if (getIntent().getBooleanExtra(Account.NEED_TO_COMPLETE_ACCOUNT, false)) {
			// User just registered and didn't fill out the required fields
			Log.i(TAG, "User doesn't complete required data. Log out");
			// Log out and clear account data
			ZensaTroClient.logout();
			finish();
		}
		super.onBackPressed();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Account authentication = ZensaTroClient.getAuthentication();
		// On the first resume, the account's contact info, when present, overwrites any values
		// filled from the intent extras. Later resumes and restored instances leave the fields as
		// the user left them.
		if (authentication != null && !contactShown) {
			ContactInfo contactInfo = authentication.getContactInfo();
			if (contactInfo != null) {
				fillupContactInfo(contactInfo);
			}
		}
		contactShown = true;
	}

	private void fillupContactInfo(ContactInfo contactInfo) {
		firstNameField.setText(contactInfo.getFirstName());
		lastNameField.setText(contactInfo.getLastName());
		addressField.setText(contactInfo.getAddress());
		cityField.setText(contactInfo.getCity());
		stateField.setText(contactInfo.getState());
		zipField.setText(contactInfo.getZip());
		phoneField.setText(contactInfo.getPhone());
	}

	public void saveContact(View v) {
        // Pull values out of the TextViews
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String address = addressField.getText().toString();
        String city = cityField.getText().toString();
        String state = stateField.getText().toString();
        String zip = zipField.getText().toString();
        String phone = phoneField.getText().toString();

        // Only phone, first name and last name are required; address, city, state and zip may be
        // empty. Only exact emptiness is rejected, so a value made only of spaces passes.
        if (!"".equals(phone) && !"".equals(firstName) && !"".equals(lastName)) {
            spinner.setVisibility(View.VISIBLE);

            ContactInfo contactInfo = new ContactInfo();
            contactInfo.setFirstName(firstName);
            contactInfo.setLastName(lastName);
            contactInfo.setAddress(address);
            contactInfo.setCity(city);
            contactInfo.setState(state);
            contactInfo.setZip(zip);
            contactInfo.setPhone(phone);

            // editContactInfo returns its Response directly, so the spinner shown above is hidden
            // again within this same call.
            Response response = ZensaTroClient.getClient().editContactInfo(contactInfo);
            setResponse(response);
        } else {
			Toast.makeText(this, R.string.phone_number_first_name_and_last_name_are_required, Toast.LENGTH_SHORT).show();
        }
	}

	public void setResponse(Object obj)
	{
		spinner.setVisibility(View.INVISIBLE);
		Response response = (Response)obj;
		if(!response.isValid()){
			String errorString = response.getError();
			// An empty server error is replaced by a generic message asking the user to try again
			// later.
			if(errorString.length() < 1) errorString = getString(R.string.sorry_please_try_again_later);
			Toast.makeText(EditContactActivity.this, errorString, Toast.LENGTH_SHORT).show();
		}else{
			// After a successful save during account completion, TabActivity is started without
			// animation before this screen finishes. An ordinary save only finishes.
			if (getIntent().getBooleanExtra(Account.NEED_TO_COMPLETE_ACCOUNT, false)) {
				Intent reloadActivityIntent = new Intent(EditContactActivity.this, TabActivity.class);
				reloadActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(reloadActivityIntent);
			}
			finish();
		}
	}
}
