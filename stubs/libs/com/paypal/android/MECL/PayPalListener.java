// Stand-in for PayPalListener of the PayPal Mobile Express Checkout library
// (com.paypal.android.MECL), which no registry serves. Told how fetching the device reference
// token ended.
package com.paypal.android.MECL;

public interface PayPalListener {

    void couldNotFetchDeviceReferenceToken();

    void receivedDeviceReferenceToken(String token);
}
