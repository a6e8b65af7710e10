/*
 * Shows the current special offer and, on request, a popup with its QR code. Each onResume resets
 * the screen to a "no deals" message and asks ZensaTroClient for the current special. setSpecial
 * fills in and shows the fields, then requests the QR code; setBitmap installs the code and only
 * then enables the redeem button. redeem shows the popup, and back hides the popup before it
 * finishes the activity. A Flurry session runs from onStart to onStop.
 */
package com.zensatro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatro.data.Special;
import com.flurry.android.FlurryAgent;

public class SpecialOfferActivity extends Activity
  implements ZensaTroClient.SpecialConsumer, ZensaTroClient.BitmapConsumer {
  private static final boolean DEBUG = false;
  private static final String TAG = "ZensaTro.SpecialOfferActivity";

  TextView nameField;
  TextView descriptionField;
  View popup;
  ImageView qrView;
  Button redeemButton;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.special_view);

    nameField = (TextView)findViewById(R.id.special_name);
    descriptionField = (TextView)findViewById(R.id.special_description);
    popup = findViewById(R.id.qrcode_overlay);
    qrView = (ImageView)findViewById(R.id.qrcode);
    redeemButton = (Button)findViewById(R.id.redeem);
  }

  @Override public void onBackPressed() {
    // The first back press only closes an open QR popup, and a second one finishes the activity.
    if (popup != null && popup.getVisibility() == View.VISIBLE) {
      popup.setVisibility(View.INVISIBLE);
    } else {
      finish();
    }
  }

  @Override public void onResume() {
    super.onResume();

    ZensaTroClient.requestCurrentSpecial(this);
    // Each resume starts over: the name and the redeem button are hidden and the description holds
    // the no-deals text until setSpecial supplies a special.
    nameField.setVisibility(View.INVISIBLE);
    redeemButton.setVisibility(View.INVISIBLE);
    // Redemption stays off until setBitmap has a QR code to show.
    redeemButton.setEnabled(false);
    descriptionField.setText(R.string.sorry_no_deals_available_at_this_time);

    FlurryAgent.logEvent("Coupon View");
  }

  @Override
  public void onStart() {
         super.onStart();
         // The session uses the application context and is ended in onStop with the same context.
         FlurryAgent.onStartSession(this.getApplicationContext(),
                ZensaTroClient.FLURRY_ID);
  }

  @Override
  public void onStop()
  {
         super.onStop();
         FlurryAgent.onEndSession(this.getApplicationContext());
  }

  public void redeem(View v) {
    // The redeem button is enabled only after setBitmap, so a normal click always finds a QR code
    // to show.
    if (popup != null) {
      popup.setVisibility(View.VISIBLE);
    }
  }

  public void setBitmap(Bitmap bm) {
    qrView.setImageBitmap(bm);
    // Asks for a new layout so the overlay is measured again for the new image size.
    popup.requestLayout();
    redeemButton.setEnabled(true);
  }

  public void setSpecial(Special special) {
    // A null special leaves the no-deals state set in onResume unchanged.
    if (special == null) {
      return;
    }

    nameField.setText(special.getName());
    descriptionField.setText(special.getDescription());
    nameField.setVisibility(View.VISIBLE);
    descriptionField.setVisibility(View.VISIBLE);
    redeemButton.setVisibility(View.VISIBLE);

    ZensaTroClient.requestQRCode(this, special);

    // note: Don't enable redemption until the QR Code has been
    // fetched and set
  }
}
