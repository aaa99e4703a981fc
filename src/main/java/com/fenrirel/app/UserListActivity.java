/*
 * Shows a searchable list of users and hands the row the user picks to a static listener before
 * closing. Rows come from the shared WebAPIAsync.USERS table. When that table is null, a "Search"
 * request is posted, and its reply is parsed back into the table. The list is put on screen only
 * in the handler's message code: onStart sends one message after a pause, and SplitAndLoadUsers
 * sends another once a reply has been parsed. The caller sets the static fields (TITLE,
 * CanSelectMe, SearchText and the listener through OnSelectedItem) before starting the activity.
 */
package com.fenrirel.app;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserListActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener {
    private Context ctx;
    /**
     * Row from the last tap, kept so onOtherButtonClick can report it as well.
     */
    private UserItem item;
    private ListView listView;
    /**
     * The adapter on screen, which filter changes in place; myAppAdapterALL only supplies the
     * unfiltered snapshot it starts from.
     */
    private MyAppAdapter myAppAdapter;
    private MyAppAdapter myAppAdapterALL;
    /**
     * After the handler runs, this is the same list object as the shown adapter's parkingList, so
     * click positions index the filtered rows.
     */
    private ArrayList<UserItem> contactArrayList;
    /**
     * When false, rows whose isMe is "1" ignore taps, and rows longer than eight fields are left
     * out of getList.
     */
    public static boolean CanSelectMe;
    /**
     * Passed only as the message code to the handler, which never reads it.
     */
    public static int TYPE = 0;
    /**
     * Filter text reapplied every time the handler rebuilds the list.
     */
    public static String SearchText="";
    public static String TITLE;
    public static String[] FILTERVALUES;
    /**
     * Receives the chosen UserItem, or null on close; it is called with no null check, so
     * OnSelectedItem must run before any selection.
     */
    private  static ListListener sListener;
    Cursor cursor;
    int counter = 0;
    ProgressDialog progress;

    /**
     * Built as a field during activity construction, so its messages are handled on the main
     * thread, where touching the dialog and the ListView is allowed.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
            }catch(Exception ex)
            {

            }
            // On a first load with USERS still null, StartLoadUsers only starts the query and
            // myAppAdapterALL stays unset, so the catch absorbs the later steps; the list fills on
            // the message sent after the reply.
            try {
                StartLoadUsers(ctx);
                // Handing the ALL adapter's copy to the new adapter makes contactArrayList and the
                // shown list one object, so filtering in place keeps click positions in step with
                // the visible rows.
                contactArrayList = myAppAdapterALL.arraylist;
                myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                listView.setAdapter(myAppAdapter);
                myAppAdapter.filter(SearchText);
            }catch(Exception ex)
            {

            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Blocks the main thread for 500 ms before the first load message is queued.
            Thread.sleep((long) 500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(TYPE);

    }

    public static boolean ISDONE=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        ctx=this;
        listView=(ListView)findViewById(R.id.listView);
        contactArrayList=new ArrayList<UserItem>();
        listView.setEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                item = contactArrayList.get(position);

                String s=item.getIsMe();

                // Rows marked as the current user ("1") are selectable only when CanSelectMe is
                // set; all other rows are always selectable.
                if (s.equals("1")) {
                    if (CanSelectMe) {
                        InitActionSheet(item);
                    }
                }
                else
                {
                    InitActionSheet(item);
                }
            }
        });

        // A title already set statically wins over the "Title" extra, and since TITLE is static, a
        // title read here persists for later launches.
        if(TITLE==null || TITLE.equals(""))
        {
            Intent myIntent = getIntent();
            try {
                TITLE = myIntent.getStringExtra("Title");
            }catch(Exception ex)
            {

            }
        }

        setTitle(TITLE);

    }


    /**
     * The worker thread only pauses and then posts back; the Handler belongs to the calling main
     * thread, so building the token and showing the dialog in postQueryUsers both happen there.
     */
    private void startUsersQuery() {
        final Handler handler = new Handler();
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1l);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String sep=   ctx.getResources().getString(R.string.smstext_parser);
                        // Token fields, joined by the smstext_parser separator: password, a
                        // sequence placeholder, the "Search" operation and the device ESN.
                        String token = WebAPIAsync.USERPWD+ sep+"*SEQUNCE*"+sep+"Search"+ sep + Crypto.getDeviceESN(ctx);
                        String usid = WebAPIAsync.USERID;
                        // The user ID goes out twice, as UserID and as the operation token.
                        postQueryUsers(WebAPIAsync.USERID, token, usid);
                    }
                });
            }
        });
        mThread.start();
    }


    public void postQueryUsers(String userID, String userToken, String OperationToken)

    {
        StartWatingProgress();
        String[] parms = new String[4];
        parms[0]=App.iService;
        parms[1]="UserID;"+userID;
        // The placeholder takes the WebAPIAsync.SEQ() value before encryption, so the number is
        // inside the encrypted token.
        userToken = userToken.replace("*SEQUNCE*",  Long.toString(WebAPIAsync.SEQ()));

        try {
            parms[2]= "UserToken;"+ Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);
            parms[3]="OperationToken;"+ Crypto.Encrypt(OperationToken, WebAPIAsync.ENCKEY);

            WebAPIAsync mAPIAsync = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostSent(String method) {
                }

                @Override
                public void OnWebPostResult(String method, String result) {
                    dismiss();
                    String SPLIT = ctx.getResources().getString(R.string.smstext_parser);
                    // With "#" as separator, a reply "OK#Search#a::b" splits into
                    // ["OK","Search","a::b"], and the third field holds the user list.
                    String[] TToKEN = result.split(SPLIT);
                    String RESPONSE = (App.iService + "Response").toUpperCase();
                    String QUERY = "Search".toUpperCase();
                    // Only replies to this service's Response method are handled; the reply fields
                    // are upper-cased before they are compared, and the resource strings are used
                    // as they are.
                    if (method.toUpperCase().equals(RESPONSE)) {
                        if (TToKEN[0].toUpperCase().equals(ctx.getResources().getString(R.string.act_status_success))) {
                            if (TToKEN[1].toUpperCase().equals(QUERY)) {
                                // An empty list ("OK#Search#") splits into two fields.
                                SplitAndLoadUsers(TToKEN.length > 2 ? TToKEN[2] : "");
                            }
                        } else {
                            // On any non-success status, USERS becomes a one-row table holding
                            // only the current user, and no handler message is sent, so the screen
                            // is not rebuilt.
                            WebAPIAsync.USERS=new String[1][6];
                            String[] me=WebAPIAsync.getMe(ctx);
                            WebAPIAsync.USERS[0]=me;
                        }
                    }
                }

                @Override
                public void OnWebPostFail() {
                    dismiss();
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
                }
            });
            mAPIAsync.PostMethod = parms[0];
            mAPIAsync.execute(parms);
        } catch (Exception e) {
            e.printStackTrace();
            // Encryption or request setup failures are shown as a warning dialog instead of being
            // reported through the listener.
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }
    private void dismiss() {
        if (progress!=null) {
            progress.dismiss();
        }
    }
    /**
     * Entries are separated by "::" and fields by "!!"; row 0 is always the current user from
     * getMe, and server entries follow from index 1.
     */
    protected void SplitAndLoadUsers(String users) {
        // Empty input leaves USERS null and sends no message.
        WebAPIAsync.USERS=null;
        if (!users.equals(""))
        {
            String SPLIT = "::";
            String[] RESULT =users .split(SPLIT);

            // The check matters: "::".split("::") returns an empty array, so such input also
            // leaves USERS null.
            if (RESULT.length > 0) {
                // The width of 7 is not kept, because each row is replaced by its split array and
                // so has as many fields as the data.
                WebAPIAsync.USERS =   new String[RESULT.length+1][7];
                String[] me=WebAPIAsync.getMe(ctx);
                WebAPIAsync.USERS[0]=me;
                int j=1;
                for (String item: RESULT) {
                    // String.split drops trailing empty strings, so the appended "!!0" keeps them
                    // and adds a last "0" field; for example, "Ann!!42!!!!" becomes
                    // ["Ann","42","","","0"].
                    item=item+"!!0";
                    String[] Array=item.split("!!");
                     WebAPIAsync.USERS[j]=Array;
                     j++;
                }
                handler.sendEmptyMessage(TYPE);
            }
        }


    }


    /**
     * No sheet is shown: the item goes straight to the listener and the activity closes.
     */
    private void InitActionSheet(UserItem item) {


            sListener.OnSelectedItem(item);
        finish();
    }


    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // Reports the row from the last tap, whichever button index was pressed.
        sListener.OnSelectedItem(item);

        finish();

    }



     private void StartWatingProgress() {
        // The dialog theme is parsed as an integer from a string resource, and the dialog cannot
        // be cancelled by the user; postQueryUsers calls this before its try block.
        progress=new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();


    }
    /**
     * Same dialog, but shown only if it is not already showing, and any failure to show it is
     * ignored.
     */
    private void StartWatingProgressx() {
        progress=new ProgressDialog(ctx,  Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        try {
            if (progress != null) {
                if (!progress.isShowing()) {
                    progress.show();
                }
            }
        }catch(Exception IGNORE)
        {

        }
    }


    /**
     * Maps USERS rows to UserItems. Rows with more than eight fields get their user type from
     * DBHelper and the balance from WebAPIAsync.USERBAL. Shorter rows need at least five fields
     * and take their balance from item[3]. The index counts added rows only: when CanSelectMe is
     * false and the first row is long, the next row gets index "0".
     */
    private ArrayList<UserItem> getList() {
        DBHelper db = new DBHelper(ctx);
        ArrayList<UserItem> parkingList = new ArrayList<UserItem>();

        int i=0;
        for(String[] item: WebAPIAsync.USERS){
            if(item.length>8) {

                // skipped rows do not advance the index
                if(!CanSelectMe) {
                    continue;
                }
                parkingList.add(new UserItem(item[0], item[1], db.GetUserType(item[5]), item[8], item[6], item[3], item[7], String.valueOf(i), WebAPIAsync.USERBAL));

            }
            else
                parkingList.add(new UserItem(item[0], item[1],"","0",item[4],item[2],"",String.valueOf(i), item[3]));
            i++;
        }

        return parkingList;
    }


    /**
     * Builds from the cached table when there is one, otherwise starts a query; any exception,
     * such as a short row, is ignored and the previous adapters stay as they are.
     */
    public void StartLoadUsers(Context ctx) {
        try {
            if (WebAPIAsync.USERS != null) {
                contactArrayList = getList();
                myAppAdapterALL = new MyAppAdapter(contactArrayList, ctx);
            } else {    startUsersQuery();
            }
        } catch (Exception ex) {

        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);


        // Keeps the search field expanded and ready for input instead of collapsed to an icon.
        mSearchView.setIconified(false);
        mSearchView.setIconifiedByDefault(false);
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) mSearchView
                .findViewById(R.id.search_src_text);
        searchAutoComplete.setTextColor(Color.WHITE);

        View v = View.inflate(ctx, R.layout.abc_search_view, mSearchView);

        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    // Filters the shown adapter on each keystroke; before the first load builds
                    // the adapter, the catch absorbs the call.
                    myAppAdapter.filter(newText.trim());
                    listView.invalidate();
                }catch(Exception Ex){}
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {


                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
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
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_search) {
            return true;
        }
        if (id == R.id.action_close) {
            // Closing reports null so the listener can tell a cancel from a choice.
            sListener.OnSelectedItem(null);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * parkingList is the displayed list and is changed in place; arraylist is a copy made at
     * construction, which filter rebuilds from.
     */
    public class MyAppAdapter extends BaseAdapter
    {
        public class ViewHolder{
            TextView txtName;
            TextView txtAccount;
        }

        public List<UserItem> parkingList;

        public Context context;
        ArrayList<UserItem> arraylist;

        private MyAppAdapter(List<UserItem> apps, Context context) {
            this.parkingList = apps;
            this.context = context;
            arraylist = new ArrayList<UserItem>();
            arraylist.addAll(parkingList);
        }
        @Override
        public int getCount() {
            return parkingList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row; the click listener reads rows from
            // contactArrayList instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            ViewHolder viewHolder;

            // reuse views
            if (rowView == null)
            {
                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.item_user, null);
                // configure view holder

                rowView.setEnabled(true);

                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) rowView.findViewById(R.id.txt_user_name);
                viewHolder.txtAccount = (TextView) rowView.findViewById(R.id.txt_user_id);



                rowView.setTag(viewHolder);
            }

            // fill data
            final ViewHolder holder = (ViewHolder) rowView.getTag();

            holder.txtName.setText(""+parkingList.get(position).getUserName());
            holder.txtAccount.setText((parkingList.get(position).getUserAccount()));

            return rowView;
        }
        // Filters by user name or account
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            parkingList.clear();

            if (charText.length() == 0) {
                parkingList.addAll(arraylist);
            } else {
                for (UserItem wp : arraylist) {

                    if (charText.length() != 0 && wp.getUserName().toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        parkingList.add(wp);
                    } else if (charText.length() != 0 && wp.getUserAccount().toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        parkingList.add(wp);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Static, so the listener outlives any one activity instance and serves every later launch
     * until replaced.
     */
    public static void OnSelectedItem(ListListener listener) {
        sListener = listener;
    }
}
