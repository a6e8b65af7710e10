/*
 * Builds a view for one BusinessLocation, filling name, address, phone and fax once at
 * construction; there is no setter, so a changed location needs a new view.
 */
package com.zensatro;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatro.data.BusinessLocation;

public class BusinessLocationView extends LinearLayout {
    
    TextView nameView;
    TextView addressView;
    TextView phoneView;
    TextView faxView;
    
    BusinessLocationView(Context context, BusinessLocation location, boolean showAddress) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.location_view, this);
        nameView = (TextView) findViewById(R.id.location_name);
        addressView = (TextView) findViewById(R.id.location_address);
        phoneView = (TextView) findViewById(R.id.location_phone);
        faxView = (TextView) findViewById(R.id.location_fax);
        // With no name the name field keeps whatever the layout gives it rather than being hidden.
        if ( location.hasName() ) {
           nameView.setText(location.getName());
        }
        // The caller decides whether the address is shown, whatever the location holds.
        if ( showAddress ) {
            addressView.setText(location.getFormattedAddress());
        } else {
            addressView.setVisibility(GONE);
        }
        if ( location.hasPhone() ) {
            phoneView.setText(location.getPhone());
        } else {
            // A missing phone or fax hides both its label and its value, so no empty labelled row
            // remains.
            findViewById(R.id.location_phone_label).setVisibility(GONE);
            phoneView.setVisibility(GONE);
        }
        if ( location.hasFax() ) {
            faxView.setText(location.getFax());
        } else {
            findViewById(R.id.location_fax_label).setVisibility(GONE);
            faxView.setVisibility(GONE);
        }
    }

}
