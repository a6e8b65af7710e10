/*
 * Lets the user pick one account from a searchable list and hands the choice back to the calling
 * activity. onCreate shows a spinner and asks ZensaTroClient for business customers, passing this
 * activity as the AccountsConsumer. setAccounts sorts the reply by name, ignoring case, and puts
 * Account.ALL_CUSTOMERS first. Text typed in the search box runs NameFilter, which publishes a
 * matching list into filtered; the adapter shows that list in place of accounts once it exists.
 * Tapping a row stores it in selected, and finish() writes it into the result intent as a bundle
 * under "account".
 */
package com.zensatro;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensatro.data.Account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class SelectAccountActivity extends ListActivity
  implements ZensaTroClient.AccountsConsumer, AdapterView.OnItemClickListener {
  private static final boolean DEBUG = false;
  private static final String TAG = "ZensaTro.SelectAccountActivity";

  /**
   * Full sorted list, replaced as a whole by setAccounts; NameFilter reads it on each run.
   */
  ArrayList<Account> accounts = new ArrayList<Account>();
  /**
   * Null until the first filter result is published, and from then on it is what the adapter
   * shows; an empty query sets it to the accounts list itself.
   */
  ArrayList<Account> filtered;

  /*
   * cache the layout inflater so we don't have to constantly
   * make calls to getSystemService(...)
   */
  LayoutInflater inflater;

  EditText filterText;
  ProgressBar spinner;

  /**
   * Set only by a row tap; if the activity finishes any other way it stays null and the result
   * carries no "account" extra.
   */
  Account selected;
  AccountAdapter accountAdapter;

  NameFilter nameFilter = new NameFilter();

  private final TextWatcher filterTextWatcher = new TextWatcher() {

    @Override
        public void afterTextChanged(Editable s) {
        }

    @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
    }

    @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
      // Every change to the text reruns the filter; Filter.filter queues the work and later calls
      // publishResults on the UI thread.
      nameFilter.filter(s);
    }

  };

  @Override public void finish() {
    Intent intent = getIntent();
    // The result is RESULT_OK even with nothing chosen, so callers must test for the "account"
    // extra rather than the result code.
    if (selected != null) {
      intent.putExtra("account", selected.asBundle());
    }
    setResult(RESULT_OK, intent);
    super.finish();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /*
     * cache the layout inflater so we don't have to
     * constantly make calls to getSystemService(...)
     */
    inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

    setContentView(R.layout.select_account);

    filterText = (EditText)findViewById(R.id.search_box);
    filterText.addTextChangedListener(filterTextWatcher);

    spinner = (ProgressBar)findViewById(R.id.spinner);
    // Stays visible until setAccounts delivers the list.
    spinner.setVisibility(View.VISIBLE);

    ListView list = (ListView)findViewById(android.R.id.list);
    list.setOnItemClickListener(this);

    accountAdapter = new AccountAdapter();
    setListAdapter(accountAdapter);

    ZensaTroClient.requestBusinessCustomers(this);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Removes the watcher added in onCreate so typing no longer reaches the filter after
    // destruction.
    filterText.removeTextChangedListener(filterTextWatcher);
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes getItems(), so while a filter is active it picks from the filtered rows
    // the user actually sees.
    selected = (Account)accountAdapter.getItem(position);
    finish();
  }

  public void setAccounts(Account[] accounts) {
    spinner.setVisibility(View.INVISIBLE);

    // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the add(0,
    // ...) below would throw.
    ArrayList<Account> list = new ArrayList<Account>(Arrays.asList(accounts));
    Collections.sort(list, new Comparator<Account>() {
      public int compare(Account first, Account second) {
        return first.getName().compareToIgnoreCase(second.getName());
      }
    });
    // Added after sorting so it always heads the list before filtering; a filter can still drop it
    // when its name does not match.
    list.add(0, Account.ALL_CUSTOMERS);

    // Once a filter has run, the adapter shows filtered, so the typed text is filtered again over
    // the new accounts.
    this.accounts = list;
    accountAdapter.notifyDataSetChanged();
    nameFilter.filter(filterText.getText());
  }

  private class NameFilter extends Filter {
    @Override protected FilterResults performFiltering(CharSequence prefix) {
      FilterResults results = new FilterResults();

      // Matching is a case-insensitive substring test, not a prefix test: typing "ann" keeps
      // "Joanna".
      if (prefix != null && prefix.toString().length() > 0) {
        ArrayList<Account> filtered = new ArrayList<Account>();
        String lowerPrefix = prefix.toString().toLowerCase();

        for (Account account : accounts) {
          String name = account.getName().toLowerCase();
	  if (name.contains(lowerPrefix)) {
	    filtered.add(account);
	  }
	}

        results.values = filtered;
        results.count = filtered.size();
      } else {
        // With null or empty text the unfiltered accounts list itself is returned, not a copy.
        results.values = accounts;
        results.count = accounts.size();
      }

      return results;
    }

    @Override protected void publishResults(CharSequence prefix, FilterResults results) {
      filtered = (ArrayList<Account>)results.values;
      accountAdapter.notifyDataSetChanged();
    }
  }

  private class AccountAdapter extends BaseAdapter {
    public int getCount() {
      ArrayList<Account> accounts = getItems();
      // Treats a missing list as zero rows.
      return (accounts == null) ? 0 : accounts.size();
    }

    public Object getItem(int position) {
      ArrayList<Account> accounts = getItems();
      return accounts.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    private final ArrayList<Account> getItems() {
      // A published filter result wins over the full list, even when the filter matched nothing.
      return (filtered == null) ? accounts : filtered;
    }

    public View getView(int position, View view, ViewGroup parent) {
      ViewHolder holder;

      if (view == null) {
        // Inflated without a parent; the holder cached in the tag lets recycled rows skip
        // findViewById.
        view = inflater.inflate(R.layout.account_list_item, null);

        holder = new ViewHolder();
        holder.name = (TextView)view.findViewById(R.id.accountName);
        holder.email = (TextView)view.findViewById(R.id.accountEmail);
        view.setTag(holder);
      } else {
        holder = (ViewHolder)view.getTag();
      }

      Account account = (Account)getItem(position);
      holder.name.setText(account.getName());
      // The e-mail comes from the account's user, not from the account itself.
      holder.email.setText(account.getUser().getEmail());

      return view;
    }
  }

  static class ViewHolder {
    TextView name;
    TextView email;
  }
}
