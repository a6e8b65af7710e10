/*
 * Lists the business's specials and checks coupon QR codes scanned with the external ZXing Barcode
 * Scanner app. A view flipper switches between the list (child 0) and a detail panel filled from
 * the tapped special, and back returns to the list before it leaves. A scan goes out by intent;
 * the result must be a QR code holding a parseable URL, which is then checked with the client. The
 * outcome is shown in a dialog whose message comes in the showDialog bundle and is applied in
 * onPrepareDialog. onResume refreshes the specials list each time, and a Flurry session spans
 * onStart to onStop.
 */
package com.zensatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.Coupon;
import com.zensatro.data.Special;
import com.zensatro.util.AnimatedViewFlipper;
import com.flurry.android.FlurryAgent;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

public class SpecialOfferQRCodeActivity extends Activity
{

    /**
     * Child 0 holds the specials list and the next child holds the detail panel.
     */
    private AnimatedViewFlipper specialFlipper = null;
    private ListView specialListView = null;
    private SpecialListAdapter specialListAdapter = null;

    /**
     * Matched in onActivityResult to recognize the scanner's reply.
     */
    private static final int INTENT_QR_SCAN_REQUEST_CODE = 0;

    // Dialogs
    private static final int DIALOG_ERROR_BARCODE_SCANNER_NOT_INSTALLED = 100;
    /**
     * Dialog ids for showDialog; onCreateDialog builds each one and onPrepareDialog sets its
     * message before it is shown.
     */
    private static final int DIALOG_ERROR_QR_CODE_READ = 101;
    private static final int DIALOG_ERROR_INVALID_OFFER = 102;
    private static final int DIALOG_QR_SCANNING_RESULT = 103;

    private static final int DIALOG_ERROR_MESSAGE_BARCODE_SCANNER_NOT_INSTALLED = R.string.you_dont_have_barcode_scanner_installed_please_install_it;

    /**
     * Handles displaying the details of the vendor/special that
     * has been selected from the list of specials through the 
     * specialListView.
     * @param specialIndex Index in the ListView/SpecialListAdapter of the item that was selected to be displayed
     */
    public void displayVendorSpecialItem(int specialIndex)
    {
        // Flips to the detail panel, then fills it; the detail views are found from the whole
        // activity, so they can be reached whichever child is showing.
        specialFlipper.showNext();
        // get the Special item
        Special special = (Special) specialListAdapter.getItem(specialIndex);

        ((TextView)this.findViewById(R.id.vendorSpecial_specialName))
            .setText(special.getName());
        ((TextView)this.findViewById(R.id.vendorSpecial_specialExpiration))
            .setText(special.getExpirationDate());
        ((TextView)this.findViewById(R.id.vendorSpecial_specialDescription))
            .setText(special.getDescription());
    }

    private boolean isBarcodeScannerInstalled()
    {
        boolean retval = false;
        PackageManager packageManager = getPackageManager();

        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which
            // leaves retval false.
            packageManager.getApplicationInfo(
                    "com.google.zxing.client.android",
                    0);
            retval = true;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return retval;
    }
    
    private boolean isValidUrl(String url)
    {
        boolean retval = false;
        
        try {
            new URL(url);
            retval = true;
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return (retval);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        String resultMessage = null;

        switch(requestCode)
        {
            case INTENT_QR_SCAN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK)
                {
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    // Both tests must pass; a barcode of another format or text that is not a URL
                    // goes to the error message instead.
                    if ("QR_CODE".equals(intent.getStringExtra("SCAN_RESULT_FORMAT")) && isValidUrl(contents)) {
                        validateCouponCode(contents);
                    } else {
                        // MessageFormat puts the scanned contents into the placeholder of the
                        // resource text.
                        resultMessage = MessageFormat.format(getString(R.string.invalid_qr_code_contents_expected_a_url_contents), contents);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // scan cancelled: nothing to report
                } else {
                    // Any result code other than OK or CANCELED is reported as a failed scan.
                    resultMessage = getString(R.string.error_scanning_deal)
                                  + "  ["+getString(R.string.result_failed_why)+"]";
                }

                // Valid scans leave resultMessage null because validateCouponCode shows its own
                // dialog.
                if (resultMessage != null) {
                    Bundle args = new Bundle();
                    args.putString("result-message", resultMessage);

                    showDialog(DIALOG_QR_SCANNING_RESULT, args);
                }

                break;
        }
    }

    public void onClickScanQrCodeButton(View view)
    {
        // Checked first because starting the scan intent with no app to handle it would throw
        // ActivityNotFoundException.
        if (isBarcodeScannerInstalled() != true) {
            showDialog(DIALOG_ERROR_BARCODE_SCANNER_NOT_INSTALLED);
        } else {
            // start the intent for scanning
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Tells the scanner to read QR codes only.
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            // The reply comes back to onActivityResult with this request code.
            startActivityForResult(intent, INTENT_QR_SCAN_REQUEST_CODE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.special_qr_view);
 
        // set AnimatedViewFlipper attributes
        specialFlipper = (AnimatedViewFlipper) this.findViewById(R.id.special_flipper);
        // Always opens on the list view.
        specialFlipper.setDisplayedChild(0);

        // get the ListView
        specialListView = (ListView) this.findViewById(R.id.vendorSpecial_specialList);

        // assign its list adapter
        specialListAdapter = new SpecialListAdapter(this);
        specialListView.setAdapter(specialListAdapter);
        specialListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The list position doubles as the adapter index of the special.
                displayVendorSpecialItem(position);
            }
        });
    }

    // Create Dialogs
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Any id not handled below returns null.
        Dialog retval = null;

        switch (id)
        {
            case DIALOG_ERROR_BARCODE_SCANNER_NOT_INSTALLED:
                retval = new AlertDialog.Builder(this)
                    .setTitle(R.string.warning_colon)
                    .setMessage(DIALOG_ERROR_MESSAGE_BARCODE_SCANNER_NOT_INSTALLED)
                    .setCancelable(false)
                    .setPositiveButton(R.string.install_it_now, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Opens the store's search for the scanner package so the user can
                            // install it.
                            Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
                break;

            case DIALOG_ERROR_QR_CODE_READ:
                // The message given here is replaced in onPrepareDialog before each showing.
                retval = new AlertDialog.Builder(this)
                    .setTitle(R.string.warning_colon)
                    .setMessage("asdf")
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, null)
                    .create();
                break;
            case DIALOG_QR_SCANNING_RESULT:
                // Unlike the warning dialogs, the result dialog can be dismissed with back.
                retval = new AlertDialog.Builder(this)
                    .setTitle(R.string.scanning_complete)
                    .setMessage("asdf")
                    .setCancelable(true)
                    .setNegativeButton(R.string.ok, null)
                    .create();
                break;
        }

        return retval;
    }

    @Override
    public void onBackPressed()
    {
        // Compares the id of the shown child so back on the detail panel returns to the list
        // instead of closing the activity.
        if (specialFlipper.getCurrentView().getId() == R.id.vendorSpecial_specialContainer) {
            // go back to the vendor/special list view
            specialFlipper.showPrevious();
        } else {
            finish();
        }
    }

    // Prepare the dialogs to be shown through {@link SpecialOfferQRCodeActivity#showDialog(int) showDialog}
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        switch (id)
        {
            case DIALOG_ERROR_BARCODE_SCANNER_NOT_INSTALLED:
                break;
            case DIALOG_ERROR_QR_CODE_READ:
                {
                    // Reads the message from the bundle passed to showDialog under
                    // "error-message".
                    String errorMessage = args.getString("error-message");
                    ((AlertDialog) dialog).setMessage(errorMessage);
                }
                break;
            case DIALOG_QR_SCANNING_RESULT:
                {
                    // Same "result-message" key that onActivityResult and validateCouponCode put
                    // in the bundle.
                    String resultMessage = args.getString("result-message");
                    ((AlertDialog) dialog).setMessage(resultMessage);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // Records the deals tab as current in TabActivity's shared static field.
        TabActivity.CURRENT_TAB = TabActivity.DEALS;
        // Requests the specials again on every resume; the callback swaps the adapter's array and
        // notifies the list.
        ZensaTroClient.requestBusinessSpecials(new ZensaTroClient.SpecialsConsumer()
            {
                public void setSpecials(Special[] list)
                {
                    specialListAdapter.setSpecialList(list);
                    specialListAdapter.notifyDataSetChanged();
                }
            });
        super.onResume();

        FlurryAgent.logEvent("Coupon View");
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this.getApplicationContext(),
                ZensaTroClient.FLURRY_ID);
     }
    
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this.getApplicationContext());
    }

    private void validateCouponCode(String contents) {
        String resultMessage;
        // Called directly and its result used at once; a null coupon means the deal was not found.
        Coupon coupon = ZensaTroClient.getClient().validateCoupon(contents);

        if (coupon == null) {
            resultMessage = getString(R.string.requested_deal_not_found);
        } else {
            String specialName = null;
            // Looks up the special by the coupon's id only to label the message, falling back to
            // the raw id.
            Special special = ZensaTroClient.getClient().getSpecial(coupon.getId());
            if (special != null) {
                specialName = special.getName();
            }

            // Four message shapes: for a failed coupon whose special is named "Spa Day", the text
            // is the error_processing_deal string, then " [Spa Day]: ", then the coupon's error.
            if (coupon.getSuccess() != true) {
                if (specialName != null) {
                    resultMessage = getString(R.string.error_processing_deal)
                                  + " ["+specialName+"]: "+coupon.getError();
                } else {
                    resultMessage = getString(R.string.error_processing_deal)
                                  + " [" + coupon.getId() + "]: " + coupon.getError();
                }
            } else {
                if (specialName != null) {
                    resultMessage = getString(R.string.deal_valid_colon)+" "+specialName;
                } else {
                    resultMessage = getString(R.string.deal_valid_colon)+" ID ["+coupon.getId()+"]";
                }
            }
        }

        Bundle args = new Bundle();
        args.putString("result-message", resultMessage);

        // Every validation ends in the result dialog, whether it succeeds or not.
        showDialog(DIALOG_QR_SCANNING_RESULT, args);
    }

    // ////////////////////////////////////////////////////////////////
    // Helper classes

    /**
     * Used ONLY for Specials/SpecialList
     *
     */
    private static final class SpecialViewHolder
    {
        TextView description;
        TextView expires;
    }

    /**
     * List Adapter for all lists related to specials
     *
     */
    private static final class SpecialListAdapter extends BaseAdapter
    {

        /**
         * Null until the first setSpecials callback; getCount treats that as zero rows.
         */
        private Special[] specialList = null;
        LayoutInflater inflater = null;
        private Context context;

        public SpecialListAdapter(Context appContext)
        {
            this.context = appContext;
            inflater = (LayoutInflater) appContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override public int getCount()
        {
            return (specialList == null) ? 0 : specialList.length;
        }

        @Override public Object getItem(int position)
        {
            return specialList[position];
        }

        @Override public long getItemId(int position)
        {
            // Every row reports id 0; the click handler relies on position instead.
            return 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            SpecialViewHolder holder;

            Special s = specialList[position];

            if (convertView == null)
            {
                holder = new SpecialViewHolder();
                convertView = inflater.inflate(R.layout.special_qr_item, null);
                holder.description = (TextView)convertView.findViewById(R.id.special_qr_item_specialDescription);
                holder.expires = (TextView)convertView.findViewById(R.id.special_qr_item_expiration);

                convertView.setTag(holder);
            } else {
                holder = (SpecialViewHolder)convertView.getTag();
            }

            // An active special named "Spa Day" shows "Spa Day " followed by the active_brackets
            // string; an inactive one shows just its name.
            holder.description.setText(s.isActive() ? (s.getName() + " " +
                        context.getString(R.string.active_brackets)) :
                    s.getName());

            holder.expires.setText(s.getExpirationDate());

            return convertView;
        }

        public void setSpecialList(Special[] arr)
        {
            // Stored by reference; the caller must call notifyDataSetChanged afterwards, as
            // onResume does.
            specialList = arr;
        }
    }
}
