/*
 * Copy of the closeable tab-screen base for FragmentActivity screens. It asks before closing,
 * drives a refresh and builds a menu that depends on login state. Unlike the Activity version, it
 * looks up the spinner in its own layout, and onRefreshCompleted() does not call showActionBar().
 * The refresh still reads the current tab tag from getParent(), so a TabActivity must host the
 * screen.
 */
package com.zensatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public abstract class AbstractCloseableFragmentActivity extends FragmentActivity implements ICloseableScreen, UpdatableInterface {

    @Override
    public void finish() {
        // Every finish() request is routed through a non-cancelable confirmation dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.are_you_sure_you_want_to_exit)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Goes to closeApp() so the override is bypassed instead of being entered
                        // again.
                        closeApp();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    public void closeApp() {
        // The real close, using FragmentActivity's finish().
        super.finish();
    }

    public void refresh() {
        // The spinner is looked up in this activity's own view tree. When the layout has no
        // spinner, the refresh still goes ahead.
        final View spinner = findViewById(R.id.spinner);
        if(spinner != null){
            spinner.setVisibility(View.VISIBLE);
        }        

        // Passes the parent's current tab tag so the update is made for the visible tab.
        ZensaTroClient.requestUpdateClient(getApplicationContext(), this, ((TabActivity)getParent()).getTabHost().getCurrentTabTag());
    }

    public void onRefreshCompleted(final Object object) {
        final View spinner = findViewById(R.id.spinner);
        if(spinner != null){
            spinner.setVisibility(View.GONE);
        }        
        ((TabActivity) getParent()).updateTabsNames();
        // The spinner is hidden and the tabs renamed before the result is handed on.
        doAfterRefresh(object);
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Clearing first keeps repeated prepares from adding duplicate items.
        menu.clear();

        if (ZensaTroClient.isAuthenticated()) {
            menu.add(getString(R.string.account));
            menu.add(getString(R.string.log_out));
        } else {
            menu.add(getString(R.string.log_in));
        }
        menu.add(getString(R.string.refresh));

        return true;
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        // Matching works on the localized title text because the items carry no ids.
        if (item.getTitle().equals(getString(R.string.log_out))) {
            MenuHelper.doLogout(this, this);
        } else if (item.getTitle().equals(getString(R.string.log_in))) {
            MenuHelper.doLogin(this);
        }else if (item.getTitle().equals(getString(R.string.account))) {
            MenuHelper.showAccount(this);
        } else if (item.getTitle().equals(getString(R.string.refresh))) {
            refresh();
        } else {
            // Titles that are not recognised are reported as unhandled.
            handled = false;
        }

        return handled;
    }

}
