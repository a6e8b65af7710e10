/*
 * A RelativeLayout that shows one special and a popup with its QR code, for use inside other
 * screens. setupLayout inflates the layout into the view itself and starts with a spinner and the
 * no-deals text. setSpecial fills in the name and description, hides the redeem button again and
 * requests the QR code. setBitmap installs the code, hides the spinner and shows the redeem button
 * only when the client is authenticated. showPopup, hidePopup and popupIsShowing let the host
 * screen open and close the overlay, for example on back presses.
 */
package com.zensatro;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.data.Special;
import com.flurry.android.FlurryAgent;

public class SpecialView extends RelativeLayout
  implements ZensaTroClient.SpecialConsumer, ZensaTroClient.BitmapConsumer {
  private static final boolean DEBUG = false;
  private static final String TAG = "ZensaTro.SpecialView";

  TextView nameField;
  TextView descriptionField;
  View popup;
  ImageView qrView;
  Button redeemButton;
  View spinner;

  /**
   * Package-private, unlike the two constructors that take attributes.
   */
  SpecialView(Context context) {
    super(context);
    setupLayout(context);
  }

  public SpecialView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupLayout(context);
  }

  public SpecialView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupLayout(context);
  }

  public void hidePopup() {
    if (popup != null) {
      popup.setVisibility(View.INVISIBLE);
    }
  }

  public boolean popupIsShowing() {
    // Reports false when the layout has no overlay view.
    return popup != null && popup.getVisibility() == View.VISIBLE;
  }

  public void setBitmap(Bitmap bm) {
    qrView.setImageBitmap(bm);
    popup.requestLayout();
    spinner.setVisibility(View.INVISIBLE);
    // Users who are not authenticated still see the QR code but get no redeem button.
    if (ZensaTroClient.isAuthenticated()) {
      redeemButton.setEnabled(true);
      redeemButton.setVisibility(View.VISIBLE);
    }
  }

  public void setSpecial(Special special) {
    if (special == null) {
      return;
    }

    nameField.setText(special.getName());
    descriptionField.setText(special.getDescription());
    nameField.setVisibility(View.VISIBLE);
    descriptionField.setVisibility(View.VISIBLE);
    // Each new special hides redeem again until its own QR code arrives, so the previous special's
    // button does not stay active.
    redeemButton.setEnabled(false);
    redeemButton.setVisibility(View.INVISIBLE);
    spinner.setVisibility(View.VISIBLE);

    ZensaTroClient.requestQRCode(this, special);

    // note: Don't enable redemption until the QR Code has
    // been fetched and set
  }

  private void setupLayout(Context context) {
    LayoutInflater inflater = (LayoutInflater)context
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating with this view as the root attaches the layout's children here, so the
    // findViewById calls below find them.
    inflater.inflate(R.layout.special_view, this);

    nameField = (TextView)findViewById(R.id.special_name);
    descriptionField = (TextView)findViewById(R.id.special_description);
    popup = findViewById(R.id.qrcode_overlay);
    qrView = (ImageView)findViewById(R.id.qrcode);
    redeemButton = (Button)findViewById(R.id.redeem);
    spinner = findViewById(R.id.special_spinner);

    nameField.setVisibility(View.INVISIBLE);
    redeemButton.setVisibility(View.INVISIBLE);
    redeemButton.setEnabled(false);
    spinner.setVisibility(View.VISIBLE);
    descriptionField.setText(R.string.sorry_no_deals_available_at_this_time);

    // Logged once for each view that is built, not on each display.
    FlurryAgent.logEvent("Coupon View");
  }

  public void showPopup() {
    if (popup != null) {
      popup.setVisibility(View.VISIBLE);
    }
  }
}
