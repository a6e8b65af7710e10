/*
 * Adds a login step to the closeable base screen. login() opens LoginLaunchActivity for a result,
 * but only while nobody is authenticated. When that result comes back OK, onActivityResult() sends
 * a client whose account still lacks required fields to the contact editor. Everyone else goes to
 * a fresh TabActivity task.
 */
package com.zensatro;

import android.content.Intent;
import android.view.View;

import com.zensatro.data.Account;

public abstract class AbstractLoginActivity extends AbstractCloseableActivity {

    /**
     * Request codes keep this screen's results apart. Only REQUEST_CODE_LOGIN is checked here.
     */
    public static final int REQUEST_CODE_LOGIN = 100;
    public static final int REQUEST_CODE_CREATE_ACCOUNT = 101;

    public void login(final View view) {
        // Skips the launch when a session already exists, so tapping again while logged in does
        // nothing.
        if (!ZensaTroClient.isAuthenticated()) {
            final Intent intent = new Intent(this, LoginLaunchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if ((requestCode == REQUEST_CODE_LOGIN) && (resultCode == RESULT_OK)) {
            final Account authentication = ZensaTroClient.getAuthentication();
            // Only a valid client account with required fields still missing is sent to finish its
            // details. Vendors, invalid accounts and complete accounts all take the tab path.
            if (authentication.isClient() && authentication.isValid() && !authentication.hasRequiredFieldsSet()) {
                final Intent intent = new Intent(this, EditContactActivity.class);
                intent.putExtra(Account.NEED_TO_COMPLETE_ACCOUNT, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                final Intent intent = new Intent(this, TabActivity.class);
                // CLEAR_TOP with NEW_TASK restarts navigation at the tab screen instead of
                // stacking it on top of the login flow.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(TabActivity.CURRENT_TAB_KEY, TabActivity.CURRENT_TAB);
                startActivity(intent);
            }
        } else {
            // Any other request code, or a result that is not OK, goes to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
