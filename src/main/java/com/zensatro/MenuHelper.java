/*
 * Static helpers behind the options menu. Login opens LoginLaunchActivity for a result. Logout
 * asks for confirmation, then logs out and closes the screen. The account item opens
 * EditContactActivity prefilled from the signed-in account. Every launch turns off the transition
 * animation.
 */
package com.zensatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zensatro.data.Account;

/**
 * Options-menu actions shared by the closeable screens.
 */
public class MenuHelper {

    /**
     * Opens the login screen for a result, so the caller's onActivityResult sees
     * REQUEST_CODE_LOGIN.
     */
    public static void doLogin(final Activity activity) {
        final Intent intent = new Intent(activity, LoginLaunchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, AbstractLoginActivity.REQUEST_CODE_LOGIN);
    }

    /**
     * Asks first; on yes logs out and closes the screen without its exit confirmation.
     */
    public static void doLogout(final Activity activity, final ICloseableScreen screen) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.are_you_sure_you_want_to_log_out_and_exit)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // closeApp runs only after logout has returned, so the screen closes
                        // already logged out.
                        ZensaTroClient.logout();
                        screen.closeApp();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // No only dismisses the dialog and leaves the session as it was.
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Opens the contact editor filled with the signed-in account's contact details.
     */
    public static void showAccount(final Activity activity) {
        final Intent intent = new Intent(activity, EditContactActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        final Account account = ZensaTroClient.getAuthentication();
        // Without an account or contact details the editor opens empty; otherwise each field
        // travels under its ContactInfo field-name key.
        if (account != null && account.getContactInfo() != null) {
            intent.putExtras(account.getContactInfo().asBundle());
        }
        activity.startActivity(intent);
    }
}
