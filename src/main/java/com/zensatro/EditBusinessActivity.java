/*
 * Lets the user edit a business's text profile and see its weekly hours, then send the edited
 * profile to the server. onCreate fills the text fields from businessEdit. save copies the fields
 * back through updateEdit and calls ZensaTroClient.requestBusinessUpdate, whose result arrives in
 * setResponse. Each resume redraws the seven hour rows, and tapping a row opens
 * EditBusinessHoursActivity with a zero-based day index. A back press runs needsUpdate and asks
 * for confirmation before it drops any field that differs from businessEdit.
 */
package com.zensatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.ApplicationDescription;
import com.zensatro.data.Business;
import com.zensatro.data.Weekday;
import com.zensatro.widget.ActionBar;

import java.util.Calendar;

/**
 * Edits the business profile across About, Contact and Social tabs. Text fields are compared with
 * and copied into businessEdit; weekday hours are read from ZensaTroClient.getBusiness() and
 * edited in EditBusinessHoursActivity.
 */
public class EditBusinessActivity extends Activity implements ZensaTroClient.ResponseConsumer {

	private static final String TAG = "ZensaTro.EditBusinessActivity";

	/**
	 * Gates the debug log in save; it is not final, so its value can be changed while the app
	 * runs.
	 */
	private static boolean DEBUG = false;

	ApplicationDescription applicationEdit;
	/**
	 * Taken from the application editing copy. It is the baseline that needsUpdate compares
	 * against and the object that updateEdit writes into, so after a save attempt it holds the
	 * submitted text.
	 */
	Business businessEdit;

	TextView about;
	TextView street;
	TextView city;
	TextView state;
	TextView zip;
	TextView phone;
	TextView fax;
	TextView twitter;
	TextView facebook;
	TextView hours;

	Button saveButton;

	View spinner;

	/**
	 * Assigned in onResume from the shared business; it stays null until the first resume.
	 */
	Weekday[] businessHours = null;

	/**
	 * Inflates a fresh app_tab view with no parent and sets its label, because each tab needs its
	 * own indicator view.
	 */
	private View getView(String title){
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.app_tab, null);
		TextView tabText = (TextView)tabIndicator.findViewById(R.id.tabsText);
		tabText.setText(title);
		return tabIndicator;
	}

	/**
	 * Opens the hours editor for a tapped day row. Calendar constants run from SUNDAY = 1 to
	 * SATURDAY = 7, and one is subtracted so the extra matches the zero-based array that onResume
	 * shows. For example, the Wednesday row sends 4 - 1 = 3, which is businessHours[3].
	 */
	public void onClickHoursRow(View v)
	{
		if(v != null){

			int dayOfWeek = -1;

			switch (v.getId())
			{
				case R.id.edit_sundayRow:
					dayOfWeek = Calendar.SUNDAY; // == 1
					break;

				case R.id.edit_mondayRow:
					dayOfWeek = Calendar.MONDAY; // == 2
					break;

				case R.id.edit_tuesdayRow:
					dayOfWeek = Calendar.TUESDAY; // == 3
					break;

				case R.id.edit_wednesdayRow:
					dayOfWeek = Calendar.WEDNESDAY; // == 4
					break;

				case R.id.edit_thursdayRow:
					dayOfWeek = Calendar.THURSDAY; // == 5
					break;

				case R.id.edit_fridayRow:
					dayOfWeek = Calendar.FRIDAY; // == 6
					break;

				case R.id.edit_saturdayRow:
					dayOfWeek = Calendar.SATURDAY; // == 7
					break;
			}

			// A view whose id matches none of the seven rows leaves dayOfWeek at -1, so no
			// activity starts.
			if (dayOfWeek >= 0)
			{
				Intent intent = new Intent(this, EditBusinessHoursActivity.class);
				intent.putExtra(EditBusinessHoursActivity.EXTRA_DAY_OF_WEEK, dayOfWeek - 1);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.edit_business);

		applicationEdit = ZensaTroClient.getApplicationForEditing();
		businessEdit = applicationEdit.getBusiness();

		TabHost tabs = (TabHost)findViewById(android.R.id.tabhost);
		tabs.setup();
		TabHost.TabSpec spec = tabs.newTabSpec("edit_about");
		spec.setContent(R.id.edit_about);
		spec.setIndicator(getView(getString(R.string.about)));
		tabs.addTab(spec);
		TextView aboutTextView = (TextView)findViewById(R.id.edit_about);
		aboutTextView.setText(ZensaTroClient.getAboutString());
		spec = tabs.newTabSpec("edit_contact");
		spec.setContent(R.id.edit_contact);
		spec.setIndicator(getView(getString(R.string.contact)));
		tabs.addTab(spec);
		spec = tabs.newTabSpec("edit_social");
		spec.setContent(R.id.edit_social);
		spec.setIndicator(getView(getString(R.string.social)));
		tabs.addTab(spec);
		twitter = (TextView)findViewById(R.id.edit_social_twitter);
		twitter.setText(businessEdit.getTwitterUsername());
		facebook = (TextView)findViewById(R.id.edit_social_facebook);
		facebook.setText(businessEdit.getFacebookUsername());
		// Client users lose the tab strip, the Social tab and the shadow view. The Twitter and
		// Facebook fields are still filled above, so updateEdit and needsUpdate keep working with
		// their unchanged values.
		if(ZensaTroClient.isClient()){
			findViewById(R.id.edit_shadow).setVisibility(View.GONE);
			findViewById(R.id.edit_social).setVisibility(View.GONE);
			findViewById(R.id.edit_tabs).setVisibility(View.GONE);
		}

		// about uses the same id as the About tab content, so the description set below replaces
		// the text set earlier from getAboutString.
		about = (TextView)findViewById(R.id.edit_about);
		street = (TextView)findViewById(R.id.edit_street);
		city = (TextView)findViewById(R.id.edit_city);
		state = (TextView)findViewById(R.id.edit_state);
		zip = (TextView)findViewById(R.id.edit_zip);
		phone = (TextView)findViewById(R.id.edit_phone);
		fax = (TextView)findViewById(R.id.edit_fax);
		about.setText(businessEdit.getDescription());
		street.setText(businessEdit.getStreet());
		city.setText(businessEdit.getCity());
		state.setText(businessEdit.getState());
		zip.setText(businessEdit.getZip());
		phone.setText(businessEdit.getPhone());
		fax.setText(businessEdit.getFax());

		spinner = findViewById(R.id.spinner);

		// The save button is inflated with no parent and then added to the custom action bar, not
		// placed in the main layout.
		LayoutInflater lif = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		saveButton = (Button) lif.inflate(R.layout.save_button, null);

		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.addView(saveButton);
	}

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Only text fields are compared; hours are saved separately by EditBusinessHoursActivity
		// and never block leaving. The dialog is not cancelable, so only its buttons close it:
		// Continue finishes without saving, and Cancel keeps the screen open.
		if (needsUpdate()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.there_are_unsaved_changes_if_you_continue_all_changes_will_be_lost)
					.setCancelable(false)
					.setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									finish();
								}
							})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			finish();
		}
	}

	@Override
	public void onResume()
	{
		// Hours come from ZensaTroClient.getBusiness(), not businessEdit, and are re-read on
		// every resume. This shows changes made in EditBusinessHoursActivity on return. The array
		// must hold at least seven days, with index 0 for Sunday.
		Business business = ZensaTroClient.getBusiness();

		// Each index is read as one day, so the array must have at least seven entries or the
		// lines below throw ArrayIndexOutOfBoundsException.
		businessHours = business.getHours();

		((TextView) findViewById(R.id.edit_sunHours)).setText(businessHours[0].getOpen() ? businessHours[0].getFormattedHours() : getString(R.string.closed));
		((TextView) findViewById(R.id.edit_monHours)).setText(businessHours[1].getOpen() ? businessHours[1].getFormattedHours() : getString(R.string.closed));
		((TextView) findViewById(R.id.edit_tueHours)).setText(businessHours[2].getOpen() ? businessHours[2].getFormattedHours() : getString(R.string.closed));
		((TextView) findViewById(R.id.edit_wedHours)).setText(businessHours[3].getOpen() ? businessHours[3].getFormattedHours() : getString(R.string.closed));
		((TextView) findViewById(R.id.edit_thuHours)).setText(businessHours[4].getOpen() ? businessHours[4].getFormattedHours() : getString(R.string.closed));
		((TextView) findViewById(R.id.edit_friHours)).setText(businessHours[5].getOpen() ? businessHours[5].getFormattedHours() : getString(R.string.closed));
		((TextView) findViewById(R.id.edit_satHours)).setText(businessHours[6].getOpen() ? businessHours[6].getFormattedHours() : getString(R.string.closed));

		super.onResume();
	}

	/**
	 * The fields are copied into businessEdit before the request is sent. So even if the server
	 * rejects the save, needsUpdate afterwards finds no difference and back leaves without a
	 * prompt. The spinner stays visible until setResponse hides it.
	 */
	public void save(View v){
		if(DEBUG)Log.d(TAG, "save business edits");
		updateEdit();
		spinner.setVisibility(View.VISIBLE);
		ZensaTroClient.requestBusinessUpdate(this, businessEdit);
	}

	/**
	 * Callback for requestBusinessUpdate, and the response must be a Boolean. A null response
	 * throws NullPointerException on unboxing, and any other type throws ClassCastException. true
	 * shows a short success toast and false shows a longer failure toast.
	 */
	public void setResponse(Object response){
		spinner.setVisibility(View.INVISIBLE);
		Boolean booleanResponse = (Boolean)response;
		if(booleanResponse.booleanValue() == Boolean.TRUE.booleanValue()) {
			Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.unable_to_save_edits_please_try_again_later, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Copies every text field, including the social ones hidden for client users, into
	 * businessEdit as plain strings.
	 */
	private void updateEdit(){
		businessEdit.setDescription(about.getText().toString());
		businessEdit.setStreet(street.getText().toString());
		businessEdit.setCity(city.getText().toString());
		businessEdit.setState(state.getText().toString());
		businessEdit.setZip(zip.getText().toString());
		businessEdit.setPhone(phone.getText().toString());
		businessEdit.setFax(fax.getText().toString());
		businessEdit.setTwitterUsername(twitter.getText().toString());
		businessEdit.setFacebookUsername(facebook.getText().toString());
	}

	/**
	 * Returns true at the first field whose text differs from businessEdit, checking description,
	 * street, city, state, zip, phone, fax, Twitter and Facebook in that order.
	 * String.equals(null) is false, so a getter that returns null counts as a change even when its
	 * field shows nothing.
	 */
	private boolean needsUpdate() {
		boolean needsUpdate = false;

		if (!about.getText().toString().equals(businessEdit.getDescription())) {
			needsUpdate = true;
		} else if (!street.getText().toString().equals(businessEdit.getStreet())) {
			needsUpdate = true;
		} else if (!city.getText().toString().equals(businessEdit.getCity())) {
			needsUpdate = true;
		} else if (!state.getText().toString().equals(businessEdit.getState())) {
			needsUpdate = true;
		} else if (!zip.getText().toString().equals(businessEdit.getZip())) {
			needsUpdate = true;
		} else if (!phone.getText().toString().equals(businessEdit.getPhone())) {
			needsUpdate = true;
		} else if (!fax.getText().toString().equals(businessEdit.getFax())) {
			needsUpdate = true;
		} else if (!twitter.getText().toString().equals(businessEdit.getTwitterUsername())) {
			needsUpdate = true;
		} else if (!facebook.getText().toString().equals(businessEdit.getFacebookUsername())) {
			needsUpdate = true;
		}

		return needsUpdate;
	}
}
