// Stand-in for PayPal of the PayPal Mobile Express Checkout library (com.paypal.android.MECL),
// which no registry serves. The billing service cannot be reached: fetching the device reference
// token always fails, but the library counts as initialised so the checkout button can be shown.
package com.paypal.android.MECL;

import android.content.Context;

public final class PayPal {

    private static PayPal instance;

    private final Context parentContext;
    private final PayPalListener listener;

    private PayPal(Context parentContext, PayPalListener listener) {
        this.parentContext = parentContext;
        this.listener = listener;
    }

    public static PayPal getInstance() {
        return instance;
    }

    /**
     * The app id and server are ignored.
     */
    public static void fetchDeviceReferenceTokenWithAppID(Context context, String appID, int server,
            PayPalListener listener) {
        instance = new PayPal(context, listener);
        instance.couldNotFetchDeviceReferenceToken();
    }

    public boolean isLibraryInitialized() {
        return true;
    }

    public Context getParentContext() {
        return parentContext;
    }

    public void setLanguage(String language) {
        // The stand-in shows no text of its own to translate.
    }

    /**
     * Type and text type are ignored; every call gives the same plain button.
     */
    public CheckoutButton getCheckoutButton(Context context, int type, int textType) {
        return new CheckoutButton(context);
    }

    public void receivedDeviceReferenceToken(String token) {
        listener.receivedDeviceReferenceToken(token);
    }

    public void couldNotFetchDeviceReferenceToken() {
        listener.couldNotFetchDeviceReferenceToken();
    }
}
