package com.fenrirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

/**
 * Contact picker for the 73 offers screen. Configured through static fields set before start; the
 * chosen contact, with its default phone set, goes to the static SelectMTNItemListener.
 */
public class SearchMTNActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener {

    private ListView listView;

    private Context ctx;

    /**
     * False only while a contact list is being loaded. Callers wait for it before starting this
     * screen, so it starts true.
     */
    public static boolean ISDONE = true;
    public static String TITLE;
    /**
     * 1: all numbers, 2: numbers starting with 77, 3: numbers starting with 73, otherwise landline
     * numbers.
     */
    public static int TYPE;
    public static String[] FILTERVALUES;

    private static SelectMTNItemListener sListener;

    private ArrayList<ContactItem> contactArrayList;
    private ContactItem item;
    private MyAppAdapter myAppAdapter;

    ProgressDialog progress;

    @Override
    public void onStart() {
        super.onStart();
        StartWatingProgress();
        // The load runs from the handler after onStart returns.
        handler.sendEmptyMessage(TYPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        ctx = this;
        listView = (ListView) findViewById(R.id.listView);
        contactArrayList = new ArrayList<>();
        myAppAdapter = new MyAppAdapter(contactArrayList);
        listView.setAdapter(myAppAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // contactArrayList is the list shown (after filtering), so position indexes it.
                item = contactArrayList.get(position);
                InitActionSheet(item);
            }
        });

        // TITLE is only read from the intent while it is unset or empty.
        if (TITLE == null || TITLE.equals("")) {
            TITLE = getIntent().getStringExtra("Title");
        }
        setTitle(TITLE);
    }

    private void InitActionSheet(ContactItem item) {
        String[] phones = item.getContactPhonesText().split(",");
        if (phones.length > 1) {
            showActionSheet(phones);
        } else {
            try {
                item.setDefaultPhone(item.getContactPhones()[0]);
                sListener.OnSelectedItem(item);
            } catch (Exception e) {
            }
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                myAppAdapter.filter(query.trim());
                listView.invalidate();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            return true;
        }
        if (id == R.id.action_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The listener is static, so it must be set before this activity starts. It stays set for
     * later launches.
     */
    public static void OnSelectedItem(SelectMTNItemListener listener) {
        sListener = listener;
    }

    public void showActionSheet(String[] phones) {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(phones)
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // The sheet titles are in the order of getContactPhones(), so the index picks the phone.
        item.setDefaultPhone(item.getContactPhones()[index]);
        try {
            sListener.OnSelectedItem(item);
        } catch (Exception e) {
        }
        finish();
    }

    private void StartWatingProgress() {
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        try {
            if (!progress.isShowing())
                progress.show();
        } catch (Exception e) {
        }
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (progress != null && progress.isShowing())
                    progress.dismiss();
            } catch (Exception e) {
            }
            StartLoadContacts(ctx, msg.what);
            myAppAdapter = new MyAppAdapter(contactArrayList);
            listView.setAdapter(myAppAdapter);
        }
    };

    /**
     * Fills contactArrayList with one item per phone row of the contacts that passes the TYPE
     * test. Dashes, brackets and spaces are removed before the tests.
     */
    public void StartLoadContacts(Context context, int type) {
        ISDONE = false;
        contactArrayList = new ArrayList<ContactItem>();
        Cursor cursor = null;
        try {
            String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
            String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
            String _ID = ContactsContract.CommonDataKinds.Phone._ID;
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{PHONE_NUMBER, DISPLAY_NAME, _ID},
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, null, DISPLAY_NAME + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String contactName = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                    String contactNumber = cursor.getString(cursor.getColumnIndex(PHONE_NUMBER));
                    if (contactNumber == null) continue;
                    String[] phonValues = {contactNumber.replace("-", "").replace("(", "").replace(")", "").replace(" ", "")};
                    if (isOkay(phonValues[0], type)) {
                        contactArrayList.add(new ContactItem(contactName, phonValues, phonValues[0]));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
            ISDONE = true;
        }
    }

    private static boolean isOkay(String phone, int type) {
        switch (type) {
            case 1:
                return phone.length() >= 9;
            case 2:
                return phone.length() >= 9 && (phone.startsWith("77") || phone.startsWith("0096777") || phone.startsWith("+96777"));
            case 3:
                return phone.length() >= 9 && (phone.startsWith("73") || phone.startsWith("0096773") || phone.startsWith("+96773"));
            default:
                return phone.startsWith("0") && phone.length() == 8;
        }
    }

    public class MyAppAdapter extends BaseAdapter {
        /**
         * parkingList is the list shown; arraylist keeps the full set that filter() rebuilds from.
         */
        public List<ContactItem> parkingList;
        ArrayList<ContactItem> arraylist;

        private MyAppAdapter(List<ContactItem> apps) {
            this.parkingList = apps;
            arraylist = new ArrayList<ContactItem>();
            arraylist.addAll(parkingList);
        }

        @Override
        public int getCount() {
            return parkingList.size();
        }

        @Override
        public Object getItem(int position) {
            return parkingList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewholder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_contact, parent, false);
                viewholder = new ViewHolder();
                viewholder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
                viewholder.txtPhone = (TextView) convertView.findViewById(R.id.txt_phone);
                convertView.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }
            // Odd rows get the selector background, as in the other contact pickers.
            if (position % 2 != 0)
                convertView.setBackgroundResource(R.drawable.selector);
            else
                convertView.setBackgroundResource(0);
            viewholder.txtName.setText("" + parkingList.get(position).getContactName());
            viewholder.txtPhone.setText(parkingList.get(position).getContactPhonesText());
            return convertView;
        }

        public class ViewHolder {
            TextView txtName;
            TextView txtPhone;
        }

        /**
         * Filters the list by contact name or first phone number.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            parkingList.clear();
            if (charText.length() == 0) {
                parkingList.addAll(arraylist);
            } else {
                for (ContactItem wp : arraylist) {
                    if (wp.getContactName() != null && wp.getContactName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        parkingList.add(wp);
                    } else if (wp.getContactPhones()[0].toLowerCase(Locale.getDefault()).contains(charText)) {
                        parkingList.add(wp);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }
}
