/*
 * Base for tab screens hosted inside a TabActivity. It asks for confirmation before closing, runs
 * a refresh cycle and builds an options menu that depends on login state. refresh() shows the
 * parent's spinner and asks ZensaTroClient to update the current tab. onRefreshCompleted() hides
 * the spinner, renames the tabs, shows the action bar and passes the result to doAfterRefresh.
 * Every refresh path casts getParent() to TabActivity, so the activity must run as a child of one.
 */
package com.zensatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public abstract class AbstractCloseableActivity extends Activity implements ICloseableScreen, UpdatableInterface {

    @Override
    public void finish() {
        // Overriding finish() sends every normal close request through this yes/no dialog. Because
        // the dialog is not cancelable, the user has to pick an answer.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.are_you_sure_you_want_to_exit)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Calls closeApp() rather than finish(). Calling finish() here would only
                        // open the dialog again.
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
        // super.finish() is the real close and skips the confirmation override above.
        super.finish();
    }

    public void refresh() {
        // The spinner belongs to the parent's layout. The null check lets a parent without a
        // spinner still refresh.
        final View spinner = ((TabActivity)getParent()).findViewById(R.id.spinner);
        if(spinner != null){
            spinner.setVisibility(View.VISIBLE);
        }
        // The current tab's tag is passed along so the update is made for the tab the user is
        // looking at.
        ZensaTroClient.requestUpdateClient(getApplicationContext(), this, ((TabActivity)getParent()).getTabHost().getCurrentTabTag());
    }

    public void onRefreshCompleted(final Object object) {

        final View spinner = ((TabActivity)getParent()).findViewById(R.id.spinner);
        if(spinner != null){
            spinner.setVisibility(View.GONE);
        }
        ((TabActivity) getParent()).updateTabsNames();
        ((TabActivity) getParent()).showActionBar();
        doAfterRefresh(object);
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu is cleared and rebuilt on every prepare, so items never pile up and the menu
        // always matches the current login state.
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

        // Items are added without ids, so they are matched by title text. Two items with the same
        // title would therefore run the same action.
        if (item.getTitle().equals(getString(R.string.log_out))) {
            MenuHelper.doLogout(this, this);
        } else if (item.getTitle().equals(getString(R.string.log_in))) {
            MenuHelper.doLogin(this);
        }else if (item.getTitle().equals(getString(R.string.account))) {
            MenuHelper.showAccount(this);
        } else if (item.getTitle().equals(getString(R.string.refresh))) {
            refresh();
        } else {
            // Returning false for unknown titles leaves those items for other handlers.
            handled = false;
        }

        return handled;
    }

}
