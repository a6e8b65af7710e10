/*
 * Runs the invoice creation screen, using a view flipper to switch between the main form and a
 * checklist of services. onClickSelectServices shows the checklist and hides the save button. Back
 * from the checklist returns to the form, restores save and writes the checked services with their
 * prices into a summary field, while back from the form closes the screen. save builds an Invoice
 * from the customer (a picked account or typed email), the amount, the description plus that
 * summary and the date of service, then posts it through ZensaTroClient.requestCreateInvoice.
 * ServiceListAdapter holds copies of the services and a parallel checked array, both indexed by
 * list position.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.zensatro.data.Appointment;
import com.zensatro.data.Invoice;
import com.zensatro.data.Response;
import com.zensatro.data.Service;
import com.zensatro.data.User;
import com.zensatro.util.AnimatedViewFlipper;
import com.zensatro.widget.ActionBar;
import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateInvoiceActivity extends Activity
{
    public static final boolean DEBUG = false;
    public static final String TAG = "ZensaTro.CreateInvoiceActivity";

    ActionBar actionBar;
    Button saveButton;
    
    TextView customerField, amountField, descriptionField;
    DatePicker datePicker;
    
    /** service list management */
    private ListView serviceListView = null;
    private ServiceListAdapter serviceListAdapter = null;
    
    /** view flipper for switching between main view and service list selection */
    private AnimatedViewFlipper viewFlipper = null;
    
    /** the edittext view for the service list after selection */
    private EditText serviceListTextView = null;
    
    EditText tipField;
    TextView totalField;

    /** the date of this service */
    Date dateOfService;

    /**
     * A null value makes save treat the customer field's text as an email address.
     */
    Account customer;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // no result when the picker was left without choosing an account
        if (data == null)
            return;
        // The picked account arrives under "account". Without it, the customer set earlier is
        // kept.
        Bundle bundle = data.getBundleExtra("account");
        if (bundle != null)
        {
            customer = Account.fromBundle(bundle);
            customerField.setText(customer.getName());
        }
    }
    
    public void onClickSelectServices(View v)
    {
        // Moves from the form to the service checklist. onBackPressed is the way back.
        this.viewFlipper.showNext();
        
        // Remove the save button
        this.saveButton.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_invoice);
        
        actionBar = (ActionBar)findViewById(R.id.action_bar);
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
        saveButton = (Button)inflater.inflate(R.layout.save_button, null);
        // Added once here and never removed, unlike a button attached per resume.
        actionBar.addView(saveButton);
        
        this.viewFlipper = (AnimatedViewFlipper)this.findViewById(R.id.view_flipper);
        // Always opens on the form, which onBackPressed expects as the first child.
        this.viewFlipper.setDisplayedChild(0);

        customerField = (TextView)findViewById(R.id.customer_field);
        amountField = (TextView)findViewById(R.id.amount_field);
        descriptionField = (TextView)findViewById(R.id.description_field);

        /** prepare the service listener view */ 
        this.serviceListView = (ListView) this.findViewById(R.id.newInvoice_serviceList);
        
        // Now load in the header
        this.serviceListView.addHeaderView(inflater.inflate(R.layout.invoice_service_list_header, null));
        
        // Get the services list, and setup and add the adapter
        Service[] services = ZensaTroClient.getServices();
        // The adapter copies the services, so price edits in the list do not change the array
        // returned by getServices.
        this.serviceListAdapter = new ServiceListAdapter(this, services);
        this.serviceListView.setAdapter(this.serviceListAdapter);
        
        // Now the selected service text view
        this.serviceListTextView = (EditText) findViewById(R.id.selectedServiceListTextView);
        
        Calendar c = Calendar.getInstance();
        this.datePicker = (DatePicker)findViewById(R.id.date_picker);
        this.datePicker.init(
                c.get(Calendar.YEAR)
                ,c.get(Calendar.MONTH)
                ,c.get(Calendar.DAY_OF_MONTH)
                ,new DatePicker.OnDateChangedListener()
                {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        Calendar picked = Calendar.getInstance();
                        // Clearing first zeroes the time fields, so the date of service becomes
                        // midnight of the picked day in the default time zone.
                        picked.clear();
                        picked.set(year, monthOfYear, dayOfMonth);
                        Date date = picked.getTime();
                        CreateInvoiceActivity.this.dateOfService = date;
                    }
                });
        // Until the user changes the date, the current moment, time of day included, is used.
        this.dateOfService = new Date(); 
    }

    @Override
    public void onBackPressed() 
    {
       // The id of the showing child tells the checklist from the form.
       if (this.viewFlipper.getCurrentView().getId() == R.id.newInvoice_serviceListContainer)
       {
            this.viewFlipper.showPrevious();
            this.saveButton.setVisibility(View.VISIBLE);
            
            // Fill the service list text view with the checked services
            StringBuilder sb = new StringBuilder();
            // Checked services are joined in list order, so two checked rows give "NameA: priceA,
            // NameB: priceB", using any prices edited in the list.
            for (Service s : this.serviceListAdapter.getCheckedServices())
            {
                if (sb.length() != 0)
                    sb.append(", ");
                sb.append(s.getName() + ": " + s.getPriceAsCurrency());
            }
            this.serviceListTextView.setText(sb.toString());
       }
       else finish();
    } 

    @Override
    public void onResume()
    {
        super.onResume();
        
        FlurryAgent.logEvent("Invoice Create");
         
    }
    
    @Override
    public void onStart()
    {
        super.onStart();

        FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(getApplicationContext());
    }

    public void pickCustomer(View sender)
    {
        Intent intent = new Intent(this, SelectAccountActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 0);
    }

    public void save(View sender)
    {
        Invoice invoice = new Invoice();
        // With no picked account, the field text itself must serve as the customer email.
        if (customer == null)
        {
            String email = customerField.getText().toString();
            // Anything under 4 characters, for example 3, is rejected before an invoice is posted.
            if (email.length() < 4)
            {
                Toast.makeText(this, R.string.please_enter_customer_email, Toast.LENGTH_LONG).show();
                return;
            }
            invoice.setCustomerEmail(email);
        }
        else
        {
            // A picked account supplies the customer, its user id and that user's email.
            invoice.setCustomer(customer);
            User user = customer.getUser();
            invoice.setCustomerId(user.getId());
            invoice.setCustomerEmail(user.getEmail());
        }
        String amount = amountField.getText().toString();
        
        try
        {
            // If the amount does not contain the money symbol, add it
            if (!amount.contains(this.getString(R.string.money_symbol)))
                amount = this.getString(R.string.money_symbol) + amount;
            invoice.setAmount(amount);
        }
        catch (ParseException parseException)
        {
            Log.d(TAG, "parseException for "+amount);
            Toast.makeText(this, R.string.please_check_amount, Toast.LENGTH_LONG).show();
            return;
        }
        
        // combine description with the selected services
        String description = descriptionField.getText().toString();
        // The service summary follows the description after two spaces, and is left out when
        // empty.
        String servicesListDescription = serviceListTextView.getText().toString();
        if (servicesListDescription != null && servicesListDescription.length() > 0)
            description += "  " + servicesListDescription;
        invoice.setDescription(description);
        
        // Appointment.forRails turns the Date into the string form sent to the server.
        String dateOfService = Appointment.forRails(this.dateOfService);
        invoice.setDateOfService(dateOfService);
        
        //post invoice to server
        ZensaTroClient.requestCreateInvoice(
                new ZensaTroClient.ResponseConsumer()
                {

                    @Override
                    public void setResponse(Object response)
                    {
                        if (((Response)response).isValid())
                        {
                            // success
                            Invoice new_invoice = ((Invoice)response);
                            Log.d(TAG, "success : " + new_invoice);
                            Toast.makeText(CreateInvoiceActivity.this, R.string.invoice_posted, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        else
                        {
                            //invoice failed
                            Log.e(TAG, "invoice failed : " + ((Response)response).error);
                            Toast.makeText(CreateInvoiceActivity.this, R.string.sorry_unable_to_create_invoice, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }, invoice
                );
    }
    
    /**
     * Holds one row's views. position is rewritten whenever the row is rebound, so its listeners
     * always act on the row it currently shows.
     */
    private static final class ServiceViewHolder
    {        
        CheckBox checkbox = null;
        TextView text = null;
        TextView price = null;
        int position = -1;
    }
    
    /**
     * Implementation of the service list for the invoice service list.
     */
    private static final class ServiceListAdapter extends BaseAdapter
    {
        /**
         * The service model for this list 
         */
        private Service[] serviceList = null;
        
        /** the list of checked items */
        private boolean[] checkedList = null;
        
        /** Layout inflater for the inner classes... */
        private LayoutInflater inflater = null;
        
        /**
         * Standard constructor
         * @param serviceData (optional) The data model for this list.
         */
        public ServiceListAdapter(Context context, Service[] serviceData)
        {
            this.inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.setServiceList(serviceData);
        }
        
        /**
         * Returns the live array, so changes made by a caller are seen by the adapter.
         */
        public boolean[] getCheckedList()
        {
            return this.checkedList;
        }
        
        /**
         * Collects services whose checked flag is set, in list order.
         */
        public List<Service> getCheckedServices()
        {
            List<Service> retval = new ArrayList<Service>();
            for (int x=0; x<this.checkedList.length; ++x)
                if (this.checkedList[x])
                    retval.add(this.serviceList[x]);
            return retval;
        }
        
        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // A null list shows no rows.
            return this.serviceList == null ? 0 : this.serviceList.length;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return this.serviceList[position];
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        /**
         * Sums the edited prices of checked rows, so checked rows priced 10.0 and 5.5 give 15.5.
         * It depends on checkedList having the same length as serviceList, which setServiceList
         * ensures for a non-null list.
         */
        public double getServiceTotal()
        {
            double retval = 0d;
            for (int x=0; x<this.serviceList.length; ++x)
                if (this.checkedList[x])
                    retval += this.serviceList[x].price;
            return retval;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            System.out.println("returning view [" + position + "]");
            // position is the adapter position, which does not count the header row the ListView
            // shows first.
            Service s = this.serviceList[position];
            ServiceViewHolder holder;
            if (convertView == null)
            {
                // Inflate the new item
                convertView = inflater.inflate(R.layout.invoice_service_list_item, null);
                
                // Now create the viewholder
                final ServiceViewHolder rowHolder = holder = new ServiceViewHolder();
                holder.checkbox = (CheckBox)convertView.findViewById(R.id.invoiceServiceListItem_checkbox);
                holder.checkbox.setTag(new Integer(position));
                holder.text = (TextView)convertView.findViewById(R.id.invoiceServiceListItem_text);
                holder.position = position;
                holder.price = (TextView)convertView.findViewById(R.id.invoiceServiceListItem_price);
                
                // Now the checkbox listener
                holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    /* (non-Javadoc)
                     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
                     */
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // The holder for the parent view
                        View parent_view = (View) buttonView.getParent();
                        // This assumes the checkbox sits directly in the row root, whose tag is
                        // the holder. The holder's current position decides which flag is written.
                        ServiceViewHolder holder = (ServiceViewHolder)parent_view.getTag();
                        int position = ((Integer)(buttonView.getTag())).intValue();
                        
                        ServiceListAdapter.this.checkedList[holder.position] = isChecked;
                        
                        if (isChecked)
                        {
                            // A checked row lets its price be edited.
                            if (!holder.price.isEnabled()) holder.price.setEnabled(isChecked);
                            if (!holder.price.isFocusable()) holder.price.setFocusable(isChecked);
                            if (!holder.price.isFocusableInTouchMode()) holder.price.setFocusableInTouchMode(isChecked);
                            holder.text.setTextColor(Color.BLACK);
                            holder.price.setTextColor(Color.BLACK);
                        }
                        else
                        {
                            // An unchecked row locks its price field and greys it out.
                            holder.price.setEnabled(false);
                            holder.price.setFocusable(false);
                            holder.price.setFocusableInTouchMode(false);
                            holder.text.setTextColor(Color.GRAY);
                            holder.price.setTextColor(Color.GRAY);
                        }
                    }
                });
                
                // An edited price is kept in this list's copy of the service, so rebinding, the
                // summary and the total use it.
                holder.price.addTextChangedListener(new TextWatcher()
                {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    public void afterTextChanged(Editable price)
                    {
                        try
                        {
                            // Strips the money symbol and parses the rest, so the symbol followed
                            // by "12.50" stores 12.5. Text that does not parse leaves the stored
                            // price unchanged.
                            serviceList[rowHolder.position].price = Double.parseDouble(price.toString()
                                    .replace(inflater.getContext().getString(R.string.money_symbol), ""));
                        }
                        catch (NumberFormatException notAPrice) {}
                    }
                });
                
                // Now set the tag
                convertView.setTag(holder);
            }
            else 
            {
                // A recycled row gets the new position before its views are rebound, so any
                // listener callbacks fired by the setters below hit the right entry.
                holder = (ServiceViewHolder)convertView.getTag();
                holder.position = position;
            }
            
            // Now set the data
            holder.text.setText(s.getName());
            // setChecked may fire the checkbox listener, which then writes back the same flag for
            // this row.
            holder.checkbox.setChecked(this.checkedList[position]);
            // Setting the text fires the TextWatcher, which parses the shown price back into the
            // same entry.
            holder.price.setText(s.getPriceAsCurrency());
            
            if (this.checkedList[position])
            {
                holder.text.setTextColor(Color.BLACK);
                holder.price.setTextColor(Color.BLACK);
            }
            else
            {
                holder.text.setTextColor(Color.GRAY);
                holder.price.setTextColor(Color.GRAY);
            }
            
            
            
            
            // Return the view
            return convertView;
        }
        
        /**
         * Changes the data model.
         * @param serviceData The new data model for this list.
         */
        public void setServiceList(Service[] serviceData)
        {
            // For a null input, serviceList stays null and checkedList is empty, so getCount is 0.
            this.serviceList = serviceData;
            
            if (serviceData == null)
            {
                this.checkedList = new boolean[0];
                return;
            }
            
            // The list works on copies, so an edited price leaves the business's services as they are.
            this.serviceList = new Service[serviceData.length];
            for (int x=0; x<serviceData.length; ++x)
            {
                // Copies only the name, id and price, so each row edits its own Service.
                this.serviceList[x] = new Service(serviceData[x].getName(), serviceData[x].getId());
                this.serviceList[x].price = serviceData[x].price;
            }
            
            // Reset the checked list
            this.checkedList = new boolean[this.serviceList.length];
            // Every row starts unchecked whenever the list is replaced.
            for (int x=0; x<this.checkedList.length; ++x)
                this.checkedList[x] = false;
        }
    }
}
