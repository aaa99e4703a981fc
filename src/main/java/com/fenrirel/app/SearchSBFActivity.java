/*
 * Shows the device's phone contacts, filtered by the static TYPE, lets the user search them and
 * pick one number, then passes that contact to the static listener and closes. onStart shows a
 * progress dialog and posts TYPE to the handler. The handler dismisses the dialog, runs one of
 * three loaders that each build a static adapter, and binds a new adapter over that adapter's
 * list. A tap opens an action sheet when the contact's text holds several comma-separated numbers,
 * and otherwise picks the first number. Callers set TYPE, TITLE and the listener through static
 * members before they start the activity.
 */
package com.fenrirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the action sheet listener so that taps on the sheet's buttons come back to
 * onOtherButtonClick and onDismiss.
 */
public class SearchSBFActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener {

    /**
     * Holds the contact that was tapped last. onOtherButtonClick reads it to take the number at
     * the chosen sheet index, so it must be set before the sheet is shown.
     */
    private ContactItem item;
    /**
     * Static, so one registration through OnSelectedItem serves every later instance until it is
     * replaced. While it is null, a pick throws a NullPointerException that the catch blocks
     * swallow, and the activity still finishes.
     */
    private static SelectSBFItemListener sListener;
    /**
     * Holds the list behind the visible rows. After a load it is the same object as
     * myAppAdapter.parkingList, so filtering shrinks it too and a tapped position indexes the row
     * that is actually on screen.
     */
    private ArrayList<ContactItem> contactArrayList;
    private ListView listView;
    private Context ctx;
    Cursor cursor;
    int counter = 0;
    private MyAppAdapter myAppAdapter;
    ProgressDialog progress;
    public static boolean ISDONE = true;
    /**
     * There is one static adapter per loader. Each lives from loading until binding and is cleared
     * in onDestroy. Only its arraylist snapshot feeds the displayed list.
     */
    private static MyAppAdapter myAppAdapterALL;
    private static MyAppAdapter myAppAdapterMTN;
    private static MyAppAdapter myAppAdapterLLN;
    private static MyAppAdapter myAppAdapterYEM;
    /**
     * Window title. onCreate reads the "Title" intent extra only when this is null or empty, so a
     * value left by an earlier instance wins over the extra.
     */
    public static String TITLE;
    /**
     * Read in every onStart and sent as the handler's message code, so it must be set before the
     * activity starts. It stays set for later instances.
     */
    public static int TYPE;
    public static String[] FILTERVALUES;
    /**
     * Runs on the main thread. msg.what is TYPE: 1 keeps numbers of 9+ characters, 2 and 3 use the
     * offers loader, and any other value keeps 8-character numbers. A branch whose block throws
     * is not repeated.
     */
    private final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Every path inside the loops below sets isDone, so each while body runs exactly
                // once.
                boolean isDone = false;
                try {
                    // The dialog from onStart is closed before loading begins, so the load itself
                    // then runs on the main thread with no dialog on screen. Any exception from
                    // dismiss is ignored.
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception ex) {
                }
                if (msg.what == 1) {
                    while (!isDone) {
                        try {
                            StartLoadContactsPayment(ctx);
                            // The loader replaced contactArrayList with its own list. This line
                            // points it at the static adapter's snapshot copy instead, and the new
                            // adapter below then shares that list as its parkingList.
                            contactArrayList = myAppAdapterALL.arraylist;
                            myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                            listView.setAdapter(myAppAdapter);
                            isDone = true;
                        } catch (Exception ex) {
                            // A load that throws (contacts not readable) ends here instead of retrying forever.
                            isDone = true;
                        }
                    }

                } else if (msg.what == 2) {
                    while (!isDone) {
                        try {
                            StartLoadContactsOffers(ctx, 2);
                            // providerID 2 writes its result to myAppAdapterYEM, so that is the
                            // adapter read here.
                            contactArrayList = myAppAdapterYEM.arraylist;
                            myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                            listView.setAdapter(myAppAdapter);
                            isDone = true;
                        } catch (Exception ex) {
                            // A load that throws (contacts not readable) ends here instead of retrying forever.
                            isDone = true;
                        }
                    }

                } else if (msg.what == 3) {
                    while (!isDone) {
                        try {
                            StartLoadContactsOffers(ctx, 3);
                            // Any providerID other than 2, here 3, writes to myAppAdapterMTN.
                            contactArrayList = myAppAdapterMTN.arraylist;
                            myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                            listView.setAdapter(myAppAdapter);
                            isDone = true;
                        } catch (Exception ex) {
                            // A load that throws (contacts not readable) ends here instead of retrying forever.
                            isDone = true;
                        }
                    }

                } else {
                    while (!isDone) {
                        try {
                            StartLoadContactsTelephone(ctx);
                            // StartLoadContactsTelephone stores its result in myAppAdapterLLN.
                            contactArrayList = myAppAdapterLLN.arraylist;
                            myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                            listView.setAdapter(myAppAdapter);
                            isDone = true;
                        } catch (Exception ex) {
                            // A load that throws (contacts not readable) ends here instead of retrying forever.
                            isDone = true;
                        }
                    }

                }
            }
        };

    @Override
    public void onStart() {
        super.onStart();
        // Shows the non-cancelable dialog, which stays up until handleMessage dismisses it.
        StartWatingProgress();
        // Blocks the main thread for 500 ms before posting. The message is handled on this same
        // thread only after onStart returns.
        try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
        // Runs on every onStart, so coming back to the activity reloads the contacts and rebuilds
        // the list from the full result.
        handler.sendEmptyMessage(TYPE);

    }
    @Override
    protected void onDestroy() {
        // The static adapters hold this activity as their context. Clearing them lets the instance
        // be released and makes the next instance load afresh.
        myAppAdapterALL = null;
        myAppAdapterMTN = null;
        myAppAdapterLLN = null;
        myAppAdapterYEM = null;
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ctx = this;
        listView = (ListView) findViewById(R.id.listView);
        contactArrayList = new ArrayList<ContactItem>();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
               // contactArrayList is the adapter's own visible list, so position matches the
               // filtered row the user tapped.
               item = contactArrayList.get(position);
               InitActionSheet(item);
            }
        });
        if (TITLE == null || TITLE.equals("")) {
            Intent newIntent = getIntent();
            try {
                TITLE = newIntent.getStringExtra("Title");
            } catch (Exception ex) {
            }
        }

        setTitle(TITLE);
    }

    private void InitActionSheet(ContactItem item){
        // Splits the display text on commas to count the numbers; for example
        // "771234567,733456789" gives two buttons. The sheet's button index is later used against
        // getContactPhones(), so both must list the numbers in the same order.
        String[] phones = item.getContactPhonesText().split(",");
        if (phones.length > 1) {
            showActionSheet(phones);
        } else {

            try {

                // With a single number, the first array entry becomes the default. Any exception
                // here, including a null listener or an empty array, is swallowed and the activity
                // still finishes.
                item.setDefaultPhone(item.getContactPhones()[0]);
                sListener.OnSelectedItem(item);

            } catch (Exception ex) {

            }
            finish();


        }
    }
    public void showActionSheet(String[] phones) {
        // The button titles are the split strings. A tap calls onOtherButtonClick with the
        // button's index. Cancel or a touch outside reaches only onDismiss, which does nothing, so
        // the screen stays open.
        ActionSheet.createBuilder(this,
                getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(phones)
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // Uses the contact that InitActionSheet saved in item.
        item.setDefaultPhone(item.getContactPhones()[index]);
        try {
            sListener.OnSelectedItem(item);
        } catch (Exception ex) {

        }
        // Closes the screen after every pick, whether or not the listener call succeeded.
        finish();
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    /**
     * parkingList is what the list shows; it is the list the caller passed in, and filter changes
     * it in place. arraylist is a copy taken at construction and is the full set that filter
     * rebuilds from.
     */
    public class MyAppAdapter extends BaseAdapter {

        public class ViewHolder {
            String[] phones;
            TextView txtName;
            TextView txtPhone;

        }

        public List<ContactItem> parkingList;

        public Context context;
        ArrayList<ContactItem> arraylist;

        /**
         * Copies apps once. Later changes to apps also change parkingList, because they are the
         * same object, but they do not change arraylist.
         */
        private MyAppAdapter(List<ContactItem> apps, Context context) {
            this.parkingList = apps;
            this.context = context;
            arraylist = new ArrayList<ContactItem>();
            arraylist.addAll(parkingList);
        }

        @Override
        public int getCount() {
            return parkingList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the ContactItem. Code that needs a contact reads it from
            // the list directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types by row parity mean the list recycles a view only into a row of the
            // same parity. That keeps the selector background, which is set once at inflation, on
            // the odd rows (1, 3, 5...).
            return position % 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;


            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.item_contact, null);
                if (position % 2 != 0) {
                    v.setBackground(ctx.getResources().getDrawable(R.drawable.selector));

                }
                // The holder caches the two TextViews in the view's tag, so recycled rows skip
                // findViewById.
                holder = new ViewHolder();
                holder.txtName = (TextView) v.findViewById(R.id.txt_name);
                holder.txtPhone = (TextView) v.findViewById(R.id.txt_phone);
                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }
            // Text is rebound on every call because a recycled view still shows its previous row.
            holder.txtName.setText("" + parkingList.get(position).getContactName());
            holder.txtPhone.setText(parkingList.get(position).getContactPhonesText());
            holder.phones = parkingList.get(position).getContactPhones();

            return v;
        }

        // Keeps the contacts whose name or first phone contains the text
        public void filter(String charText) {
            // Matching ignores case, using the default locale. For example, "ali" matches a
            // contact named "ALI", and "7712" matches a first phone of "771234567".
            charText = charText.toLowerCase(Locale.getDefault());
            // parkingList is cleared and refilled from arraylist, so the full set is never lost.
            // Because parkingList is the activity's contactArrayList, that list changes as well.
            parkingList.clear();
            // Empty text restores every contact.
            if (charText.length() == 0) {
                parkingList.addAll(arraylist);
            } else {
                for (ContactItem wp : arraylist) {
                    // A contact matched by its name is not checked again by its phone, so no
                    // contact is added twice. Only the first phone is searched.
                    if (charText.length() != 0 && wp.getContactName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        parkingList.add(wp);
                    } else if (charText.length() != 0 && wp.getContactPhones()[0].toLowerCase(Locale.getDefault()).contains(charText)) {
                        parkingList.add(wp);
                    }
                }
            }
            // Tells the ListView to redraw from the refilled parkingList.
            notifyDataSetChanged();
        }
    }

    private void StartWatingProgress() {
        // The dialog theme is a string resource parsed as an int resource id. A non-numeric string
        // throws NumberFormatException before the dialog exists.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));

        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));

        // The user cannot dismiss the dialog; only the dismiss call in handleMessage closes it.
        progress.setCancelable(false);
        try {
            if (progress != null && progress.isShowing() == false)
                progress.show();
        } catch (Exception e) {

        }


    }

    private void StartWatingProgress1() {
        // Builds the same dialog with the contacts-loading title and shows it without the
        // isShowing guard.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_load_contacs));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));

        progress.setCancelable(false);
        progress.show();
    }

   /**
    * Reads every phone row with a non-zero HAS_PHONE_NUMBER, sorted by name. Each row is one phone
    * entry, so a contact with several qualifying numbers yields several items, each with a
    * one-element phone array. Any exception leaves myAppAdapterALL empty.
    */
   public void StartLoadContactsPayment(Context ctx){
       Cursor cursor = null;
       try{
           // Starts a new list. The handler later swaps contactArrayList for the adapter's
           // snapshot of it.
           contactArrayList = new ArrayList<ContactItem>();
           Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
           // The projection lists _ID twice, but only NUMBER and DISPLAY_NAME are read below.
           cursor = ctx.getContentResolver().query(CONTENT_URI,
                   new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone._ID},
                   ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
           cursor.moveToFirst();
           ContactItem item;
           String contactName;
           String phoneNumber;
           String[] phone;
           boolean isValid = false;
           // moveToFirst returns false on an empty result, so when there are no rows the list
           // stays empty and the loop never reads a missing row.
           if (cursor.moveToFirst()) {
               do {
                   isValid = false;
                   phone = new String[1];
                   contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                   phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                   // The length is tested on the raw number before separators are stripped. For
                   // example, "77-12-345" is 9 characters, so it is kept, and it is stored as
                   // "7712345", which has 7 digits.
                   if (phoneNumber.length() >= 9) {
                       isValid = true;
                       // Only '-', '(', ')' and spaces are removed; a leading '+' stays.
                       phone[0] = phoneNumber.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                   }
                   else {
                       isValid = false;
                   }
                   if (isValid) {
                       item = new ContactItem(contactName,phone, phone[0]);
                       contactArrayList.add(item);
                   }
               } while (cursor.moveToNext());
           }
           myAppAdapterALL = new MyAppAdapter(contactArrayList, ctx);
       }
       catch(Exception ex){
           myAppAdapterALL = new MyAppAdapter(new ArrayList<ContactItem>(), ctx);
       }
       finally {
           // Closes the cursor on success and after a caught exception alike.
           if (cursor != null) cursor.close();
       }

   }
    /**
     * providerID 2 keeps "71" numbers and 3 keeps "73" numbers. The result goes to myAppAdapterYEM
     * for 2 and to myAppAdapterMTN for any other value.
     */
    public void StartLoadContactsOffers(Context ctx, int providerID){
        Cursor cursor = null;
        try{
            contactArrayList = new ArrayList<ContactItem>();
            Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            cursor = ctx.getContentResolver().query(CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone._ID},
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            cursor.moveToFirst();
            ContactItem item;
            String contactName;
            String phoneNumber;
            String[] phone;
            boolean isValid = false;
            if (cursor.moveToFirst()) {
                do {
                    isValid = false;
                    phone = new String[1];
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Prefixes are tested on the raw text, so a number that starts with "(" or a
                    // space matches neither case. "+96771 234 567" passes case 2 and is stored as
                    // "+96771234567".
                    switch(providerID){
                        case 2:
                            if (phoneNumber.length() >= 9 &&
                                    (phoneNumber.startsWith("71") || phoneNumber.startsWith("0096771") ||
                                            phoneNumber.startsWith("+96771"))) {
                                isValid = true;
                                phone[0] = phoneNumber.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                            }
                            else {
                                isValid = false;
                            }
                            break;
                        case 3:
                            if (phoneNumber.length() >= 9 &&
                                    (phoneNumber.startsWith("73") || phoneNumber.startsWith("0096773") ||
                                            phoneNumber.startsWith("+96773"))) {
                                isValid = true;
                                phone[0] = phoneNumber.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                            }
                            else {
                                isValid = false;
                            }
                            break;

                    }
                    // Any providerID other than 2 or 3 hits no case, so isValid stays false and
                    // the list comes out empty.
                    if (isValid) {
                        item = new ContactItem(contactName,phone, phone[0]);
                        contactArrayList.add(item);
                    }
                } while (cursor.moveToNext());
            }
            if(providerID == 2)
                myAppAdapterYEM = new MyAppAdapter(contactArrayList, ctx);
            else
                myAppAdapterMTN = new MyAppAdapter(contactArrayList, ctx);
        }
        catch(Exception ex){

        }
        finally {
            // When an exception was caught, neither static adapter was reassigned, so each keeps
            // its earlier value.
            if (cursor != null) cursor.close();
        }

    }
    /**
     * Runs the same query as the other loaders but keeps only numbers whose raw text is exactly 8
     * characters. It stores the list in myAppAdapterLLN, and afterwards sets ISDONE true whether
     * or not the load threw.
     */
    public void StartLoadContactsTelephone(Context ctx){
        Cursor cursor = null;
        try{
            contactArrayList = new ArrayList<ContactItem>();
            Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            cursor = ctx.getContentResolver().query(CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone._ID},
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            cursor.moveToFirst();
            ContactItem item;
            String contactName;
            String phoneNumber;
            String[] phone;
            boolean isValid = false;
            if (cursor.moveToFirst()) {
                do {
                    isValid = false;
                    phone = new String[1];
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // The exact-length test runs on the raw text. "01234567" is kept, but
                        // "0123-4567" has 9 characters and is dropped even though it has 8 digits.
                        if (phoneNumber.length() == 8) {
                            isValid = true;
                            phone[0] = phoneNumber.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                        }
                        else {
                            isValid = false;
                        }
                    if (isValid) {
                        item = new ContactItem(contactName,phone, phone[0]);
                        contactArrayList.add(item);
                    }
                } while (cursor.moveToNext());
            }
            myAppAdapterLLN = new MyAppAdapter(contactArrayList, ctx);
        }
        catch(Exception ex){

        }
        finally {
            if (cursor != null) cursor.close();
        }
        ISDONE = true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The search item's action view is the support SearchView, whose text drives the filtering
        // below.
        MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(searchViewMenuItem);
        mSearchView.setDrawingCacheBackgroundColor(ctx.getResources().getColor(R.color.gray1_yem));
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }


        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Filters on every keystroke, with surrounding spaces trimmed. Before the first load
            // myAppAdapter is null, so typing then changes nothing.
            @Override
            public boolean onQueryTextChange(String newText) {
                // this is your adapter that will be filtered
                if (myAppAdapter != null)
                    myAppAdapter.filter(newText.trim());
                listView.invalidate();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happened on each change.
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchViewMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }
        });
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item is consumed here because its action view handles the input. The close
        // item finishes without notifying the listener.
        if (id == R.id.action_search) {
            return true;
        }
        else if (id == R.id.action_close) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static setter. The listener must be registered before a pick, and it outlives the activity
     * instance that uses it.
     */
    public static void OnSelectedItem(SelectSBFItemListener listener) {
        sListener = listener;

    }
}
