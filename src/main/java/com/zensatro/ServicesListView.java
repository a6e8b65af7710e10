/*
 * A ListView that shows an array of Service objects, one plain TextView per row holding the
 * service id. Both constructors start with an empty array and install an inner adapter that reads
 * the outer services field directly, so setServices only has to swap the array and notify the
 * adapter.
 */
package com.zensatro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.Service;

public class ServicesListView extends ListView {
  private static final boolean DEBUG = false;
  private static final String TAG = "ZensaTro.ServiceListView";

  LayoutInflater inflater;
  Service[] services;
  private ServiceAdapter serviceAdapter;

  public ServicesListView(Context context) {
    super(context);
    // Starts empty rather than null so getService and the adapter have an array before setServices
    // runs.
    services = new Service[0];

    setupAdapter();
  }

  public ServicesListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    services = new Service[0];

    setupAdapter();
  }

  public void cancelService(View view) {
  }

  public Service getService(int position) {
    // No bounds check; an out-of-range position throws ArrayIndexOutOfBoundsException.
    return services[position];
  }

  public void selectService(View view) {
    final View selectedView = getSelectedView();
    final String serviceId;

    // getSelectedView returns null when no row is selected, so this guard is needed.
    if (selectedView != null) {
      TextView text = (TextView)selectedView;
      serviceId = text.getText().toString();
    }
  }

  public void setServices(Service[] services) {
    // The array is kept by reference; a null array gives zero rows through getCount.
    this.services = services;

    serviceAdapter.notifyDataSetChanged();
  }

  private void setupAdapter() {
    serviceAdapter = new ServiceAdapter();

    setAdapter(serviceAdapter);
  }

  /*
   * The ServiceAdapter manages the TextViews that display the
   * service list. Recycle anything we can
   */
  public class ServiceAdapter extends BaseAdapter {
    public int getCount() {
      // Null counts as zero rows.
      return (services == null) ? 0 : services.length;
    }

    public Object getItem(int position) {
      return services[position];
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
      if (view == null) {
        // Recycled rows are reused as they are, since every row this adapter creates is a
        // TextView.
        view = new TextView(getContext());
      }

      Service service = services[position];

      TextView text = (TextView)view;
      // String.valueOf converts the id into the text shown for the row.
      text.setText(String.valueOf(service.getId()));

      return view;
    }
  }

}
