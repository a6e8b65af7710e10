// Stand-in for CheckoutButton of the PayPal Mobile Express Checkout library
// (com.paypal.android.MECL), which no registry serves. A plain button labelled "PayPal".
package com.paypal.android.MECL;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

    CheckoutButton(Context context) {
        super(context);
        setText("PayPal");
    }
}
