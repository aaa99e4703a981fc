/*
 * Shows the device's contacts that have phone numbers, narrowed to one of four number groups
 * picked by the static TYPE, and hands the tapped contact and its chosen number to a static
 * listener before closing. onStart shows a progress dialog and posts TYPE to the handler. The
 * handler dismisses the dialog, runs the matching loader to build a static adapter from
 * ContactsContract phone rows, and binds a new adapter over that adapter's list to the ListView.
 * The search box filters that bound adapter. A tap either returns the contact's single number or
 * opens an ActionSheet to choose among several.
 */
package com.fenrirel.app;

import android.annotation.SuppressLint;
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

public class SearchActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener {

    private ListView listView;

    private Context ctx;

    /**
     * Set to true only at the end of StartLoadContactsTelephone, after success or failure alike;
     * nothing in this class reads it.
     */
    public static boolean ISDONE = true;
    /**
     * Static, so a title set once stays for later launches; onCreate reads the "Title" extra only
     * while this is null or empty.
     */
    public static String TITLE;
    /**
     * Used as the handler message code: 1 loads all numbers, 2 and 3 load the two prefix groups,
     * and any other value, including the default 0, loads the short numbers starting with 0.
     */
    public static int TYPE;
    public static String[] FILTERVALUES;

    /**
     * Shared by every instance and set through OnSelectedItem. Each call on it is wrapped in
     * try/catch, so a missing listener throws, the exception is swallowed, and the activity still
     * finishes.
     */
    private static SelectItemListener sListener;

    /**
     * Holds the rows currently shown. The bound adapter's parkingList is this same list object, so
     * filtering changes it in place and click positions stay aligned with the visible rows.
     */
    private ArrayList<ContactItem> contactArrayList;
    private ContactItem item;

    private MyAppAdapter myAppAdapter;
    /**
     * One static adapter per group, replaced by its loader. The handler only takes its arraylist
     * copy to build the adapter it binds.
     */
    private static MyAppAdapter myAppAdapterLLN;
    private static MyAppAdapter myAppAdapterYEM;
    private static MyAppAdapter myAppAdapterALL;
    private static MyAppAdapter myAppAdapterMTN;

    Cursor cursor;
    ProgressDialog progress;
    int counter = 0;

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is shown before the message is queued, and the handler dismisses it as its
        // first step.
        StartWatingProgress();
        // Blocks the main thread for 500 ms before queueing the load. The handler then runs on a
        // later pass of the main loop, after onStart has returned.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(TYPE);
    }

    @Override
    protected void onDestroy() {
        // Drops the static adapters, which keep this activity as their context. The next
        // instance's handler rebuilds the one it needs.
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
        contactArrayList = new ArrayList<>();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes contactArrayList. This works because filtering refills that
                // same list.
                item = contactArrayList.get(position);
                InitActionSheet(item);
            }
        });

        if (TITLE == null || TITLE.equals("")) {
            Intent i = getIntent();
            try{
                TITLE = i.getStringExtra("Title");}
            catch(Exception e){

    }}

 setTitle(TITLE);

    }

    /**
     * Splits the number text on commas. Several numbers open the ActionSheet, and the choice comes
     * back through onOtherButtonClick. A single number becomes the default phone, goes to the
     * listener, and the activity closes.
     */
    private void InitActionSheet(ContactItem item) {
        String[] phons = item.getContactPhonesText().split(",");
        if (phons.length > 1) {
            showActionSheet(phons);

        } else {
            try{
                // Any failure here, such as an empty phone array or no listener, is ignored, and
                // finish() still runs.
                item.setDefaultPhone(item.getContactPhones()[0]);
                sListener.OnSelectedItem(item);
            }catch(Exception e){}
            finish();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        mSearchView.setDrawingCacheBackgroundColor(ctx.getResources().getColor(R.color.gray1_yem));

        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // No adapter exists until the handler has run, so a query typed before then is
                // ignored. The query is trimmed, so "  ann " filters as "ann".
                if (myAppAdapter != null)
                    myAppAdapter.filter(query.trim());
                listView.invalidate();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return true;
                    }
                });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            return true;
        }
        // Closes without calling the listener, so the caller gets no selection.
        if (id == R.id.action_close) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Must be called before this activity is started. A later registration replaces the earlier
     * one for every instance.
     */
    public static void OnSelectedItem(SelectItemListener listener) {
        sListener = listener;
    }

    /**
     * Each entry in phones becomes a button whose index is passed to onOtherButtonClick. That
     * index is then used on getContactPhones(), so the labels must be in the same order as that
     * array.
     */
    public void showActionSheet(String[] phones) {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(phones)
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }

    /**
     * Cancelling the sheet leaves the activity open on the list.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {

        // Reads the tapped index from the item stored by the click handler.
        item.setDefaultPhone(item.getContactPhones()[index]);
        try{
        sListener.OnSelectedItem(item);
    }catch(Exception e){}
        finish();
    }


    private void StartWatingProgress() {

        // The dialog theme id is read as a string resource and parsed to an int, so a non-numeric
        // value throws NumberFormatException out of onStart.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);

        try {
            if (progress != null && !progress.isShowing())
                progress.show();
        } catch (Exception e) {

        }
    }

    private void StartWatingProgress1() {

        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_load_contacs));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    // 1: all numbers, 2: numbers starting with 77, 3: numbers starting with 73, otherwise landline numbers
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Dismissed first, so the dialog closes even when the chosen loader fails below.
            try {
                if (progress != null && progress.isShowing())
                    progress.dismiss();
            } catch (Exception e) {

            }

            if (msg.what == 1) {

                // go is set to 1 on both the success path and the catch path, so the loop body
                // runs only once.
                int go = 0;
                while (go == 0) {
                    try {

                        // The loader replaces the static adapter for its type. If the loader stops
                        // early, that adapter is empty.
                        StartLoadContactsPayment(ctx);
                        // The loader has just replaced myAppAdapterALL. On failure it holds an
                        // empty list, so this branch still binds an adapter.
                        contactArrayList = myAppAdapterALL.arraylist;
                        myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                        listView.setAdapter(myAppAdapter);

                        go = 1;

                    } catch (Exception e) {
                        // A load that throws (contacts not readable) ends here instead of retrying forever.
                        go = 1;
                    }
                }

            } else if (msg.what == 2) {

                int go = 0;
                while (go == 0) {
                    try {

                        StartLoadContactsOffers(ctx, 2);
                        // StartLoadContactsOffers does not replace myAppAdapterYEM when it fails.
                        // This line then reads the previous adapter, or throws on null, and the
                        // catch leaves the list without a new adapter.
                        contactArrayList = myAppAdapterYEM.arraylist;
                        myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                        listView.setAdapter(myAppAdapter);

                        go = 1;

                    } catch (Exception e) {
                        // A load that throws (contacts not readable) ends here instead of retrying forever.
                        go = 1;
                    }
                }
            } else if (msg.what == 3) {

                int go = 0;
                while (go == 0) {
                    try {

                        StartLoadContactsOffers(ctx, 3);
                        // Same path as type 2, but it reads the adapter that
                        // StartLoadContactsOffers fills for any type other than 2.
                        contactArrayList = myAppAdapterMTN.arraylist;
                        myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                        listView.setAdapter(myAppAdapter);

                        go = 1;

                    } catch (Exception e) {
                        // A load that throws (contacts not readable) ends here instead of retrying forever.
                        go = 1;
                    }
                }
            } else {

                int go = 0;
                while (go == 0) {
                    try {

                        StartLoadContactsTelephone(ctx);
                        // Reads the adapter from StartLoadContactsTelephone. If that loader
                        // failed, the previous or null adapter is used in the same way as in the
                        // type 2 branch.
                        contactArrayList = myAppAdapterLLN.arraylist;
                        myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                        listView.setAdapter(myAppAdapter);

                        go = 1;

                    } catch (Exception e) {
                        // A load that throws (contacts not readable) ends here instead of retrying forever.
                        go = 1;
                    }
                }
            }

        }
    };

    /**
     * Keeps every phone row whose number has at least 9 characters once separators are removed.
     * Phone.CONTENT_URI returns one row per number, so a contact with two numbers appears as two
     * items.
     */
    public void StartLoadContactsPayment(Context context) {
        Cursor cursor = null;
        try {
            contactArrayList = new ArrayList<ContactItem>();

            Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String _ID = ContactsContract.CommonDataKinds.Phone._ID;
            String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
            String HAS_PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
            String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
            // HAS_PHONE_NUMBER is passed as the whole selection, so only rows where that column is
            // non-zero are returned. Rows come sorted by display name.
            cursor = context.getContentResolver().query(CONTENT_URI, new String[]{PHONE_NUMBER, DISPLAY_NAME, _ID, _ID}, HAS_PHONE_NUMBER,
                    null, DISPLAY_NAME + " ASC");

            cursor.moveToFirst();

            // The earlier moveToFirst result is unused. This call decides whether there are any
            // rows, so an empty result skips the loop and yields an empty adapter.
            if (cursor.moveToFirst()) {

                do {

                    // Read contact name
                    String contactName = cursor.getString(cursor
                            .getColumnIndex(DISPLAY_NAME));
                    // Read contact number
                    String contactNumber = cursor.getString(cursor
                            .getColumnIndex(PHONE_NUMBER));

                    boolean isOkay = false;
                    // Removes dashes, parentheses and spaces only. For example, "(012) 345-678"
                    // becomes "012345678", which has 9 characters and is kept. A "+" and other
                    // characters stay.
                    String[] phonValues = {contactNumber.replace("-", "").replace("(", "").replace(")", "").replace(" ", "")};

                    if (phonValues[0].length() >= 9) {
                        isOkay = true;

                    } else {

                        isOkay = false;
                    }


                    if (isOkay) {
                        // The single cleaned number is both the phone array and the default phone,
                        // so InitActionSheet takes its one-number path for these items.
                        contactArrayList.add(new ContactItem(contactName, phonValues, phonValues[0]));
                    }

                } while (cursor.moveToNext());

            }

            myAppAdapterALL = new MyAppAdapter(contactArrayList, context);

        } catch (Exception e) {
            // A null cursor or any read error still leaves an empty adapter, so the handler always
            // has a list to bind.
            myAppAdapterALL = new MyAppAdapter(new ArrayList<ContactItem>(), context);
        } finally {
            if (cursor != null) cursor.close();
        }

    }

    /**
     * Uses the same query and cleanup as StartLoadContactsPayment, but a number must also start
     * with one of three prefixes. Type 2 uses the 77 prefixes and fills myAppAdapterYEM. Any other
     * type uses the 73 prefixes and fills myAppAdapterMTN.
     */
    public void StartLoadContactsOffers(Context context, int type) {
        Cursor cursor = null;
        try {
            contactArrayList = new ArrayList<ContactItem>();

            Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String _ID = ContactsContract.CommonDataKinds.Phone._ID;
            String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
            String HAS_PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
            String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
            cursor = context.getContentResolver().query(CONTENT_URI, new String[]{PHONE_NUMBER, DISPLAY_NAME, _ID, _ID}, HAS_PHONE_NUMBER,
                    null, DISPLAY_NAME + " ASC");

            cursor.moveToFirst();

            if (cursor.moveToFirst()) {

                do {

                    // Read contact name
                    String contactName = cursor.getString(cursor
                            .getColumnIndex(DISPLAY_NAME));
                    // Read contact number
                    String contactNumber = cursor.getString(cursor
                            .getColumnIndex(PHONE_NUMBER));

                    boolean isOkay = false;
                    String[] phonValues = {contactNumber.replace("-", "").replace("(", "").replace(")", "").replace(" ", "")};

                    // Length is checked before the prefix, so "77123" is rejected even though it
                    // matches a prefix.
                    if (phonValues[0].length() >= 9) {
                        if (type == 2) {
                            // The check is done on the cleaned string. "+96777 1234567" becomes
                            // "+967771234567", has 13 characters, and passes for type 2. The same
                            // number fails the 73 check used for any other type.
                            if (phonValues[0].startsWith("77") || phonValues[0].startsWith("0096777") || phonValues[0].startsWith("+96777")) {
                                isOkay = true;
                            } else {
                                isOkay = false;
                            }
                        } else {
                            if (phonValues[0].startsWith("73") || phonValues[0].startsWith("0096773") || phonValues[0].startsWith("+96773")) {
                                isOkay = true;
                            } else {
                                isOkay = false;
                            }
                        }

                    } else {

                        isOkay = false;
                    }


                    if (isOkay) {
                        contactArrayList.add(new ContactItem(contactName, phonValues, phonValues[0]));
                    }

                } while (cursor.moveToNext());

            }

            // On an exception this assignment is skipped, and the static adapter keeps whatever it
            // held before.
            if (type == 2)
                myAppAdapterYEM = new MyAppAdapter(contactArrayList, context);
            else
                myAppAdapterMTN = new MyAppAdapter(contactArrayList, context);
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Keeps only cleaned numbers of exactly 8 characters that start with "0". For example, "01-234
     * 567" becomes "01234567" and is kept, while "012345678" has 9 characters and is dropped.
     */
    public void StartLoadContactsTelephone(Context context) {
        Cursor cursor = null;
        try {
            contactArrayList = new ArrayList<ContactItem>();

            Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String _ID = ContactsContract.CommonDataKinds.Phone._ID;
            String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
            String HAS_PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
            String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
            cursor = context.getContentResolver().query(CONTENT_URI, new String[]{PHONE_NUMBER, DISPLAY_NAME, _ID, _ID}, HAS_PHONE_NUMBER,
                    null, DISPLAY_NAME + " ASC");

            cursor.moveToFirst();

            if (cursor.moveToFirst()) {

                do {

                    // Read contact name
                    String contactName = cursor.getString(cursor
                            .getColumnIndex(DISPLAY_NAME));
                    // Read contact number
                    String contactNumber = cursor.getString(cursor
                            .getColumnIndex(PHONE_NUMBER));

                    boolean isOkay = false;
                    String[] phonValues = {contactNumber.replace("-", "").replace("(", "").replace(")", "").replace(" ", "")};

                    if (phonValues[0].startsWith("0") && phonValues[0].length() == 8) {
                        isOkay = true;
                    } else {
                        isOkay = false;
                    }


                    if (isOkay) {
                        contactArrayList.add(new ContactItem(contactName, phonValues, phonValues[0]));
                    }

                } while (cursor.moveToNext());

            }

            myAppAdapterLLN = new MyAppAdapter(contactArrayList, context);
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        // Runs after the finally block whether the load succeeded or not.
        ISDONE = true;
    }

    /**
     * parkingList is the list passed in, not a copy, and is what the ListView shows. arraylist is
     * a snapshot taken at construction and is the source that filter rebuilds from.
     */
    public class MyAppAdapter extends BaseAdapter {
        public List<ContactItem> parkingList;
        public Context context;
        ArrayList<ContactItem> arraylist;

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
            // Returns the position rather than the ContactItem. Callers here read items from
            // contactArrayList instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, with getItemViewType as position % 2, make the ListView recycle
            // odd-row views only for odd rows. This keeps the selector background set at inflation
            // on the right rows.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position % 2;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // inilize the view holder
            ViewHolder viewholder = null;
            if (convertView == null) {
                // intilize the layout
                convertView = getLayoutInflater().inflate(R.layout.item_contact, null);

                // The background is set only when a view is first inflated. The view-type split
                // above keeps it correct after recycling.
                if (position % 2 != 0) {
                    convertView
                            .setBackground(ctx.getResources().getDrawable(R.drawable.selector));
                }
                viewholder = new ViewHolder();

                // grab the views
                viewholder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
                viewholder.txtPhone = (TextView) convertView.findViewById(R.id.txt_phone);

                convertView.setTag(viewholder);

            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }
            // set values and data
            viewholder.txtName.setText("" + parkingList.get(position).getContactName());
            viewholder.txtPhone.setText(parkingList.get(position).getContactPhonesText());
            viewholder.phones = parkingList.get(position).getContactPhones();

            return convertView;
        }

        public class ViewHolder {
            TextView txtName;
            String[] phones;
            TextView txtPhone;
        }

        // Filter the list by contact name or first phone number
        public void filter(String charText) {
            // Lowercases with the default locale on both sides of the comparison. An empty query
            // restores every row from the arraylist snapshot.
            charText = charText.toLowerCase(Locale.getDefault());
            parkingList.clear();
            if (charText.length() == 0) {
                parkingList.addAll(arraylist);
            } else {
                // A contact matches on its name or on only its first phone. The else-if adds a
                // contact that matches both just once.
                for (ContactItem wp : arraylist) {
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
}
