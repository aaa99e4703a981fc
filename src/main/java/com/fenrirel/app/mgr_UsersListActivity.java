/*
 * Shows a list of the operator's user accounts loaded from a web service, and runs actions on one
 * user: balance transfer, phone call, password change, status toggle, device release and a refresh
 * of that row. A search request is built on the UI thread, encrypted and posted through
 * WebAPIAsync. Its reply is split into rows in the static WebAPIAsync.USERS table, and the handler
 * field then rebuilds the adapters from that table: one holds the full list and one is shown and
 * filtered by the search box. Tapping a row or its option button copies the row's tagged field
 * array into the activity's selected-user fields, and later requests and replies read those
 * fields. The adapter is the WebListener for most actions, dispatches each reply on its second
 * field, and updates the tapped row in place.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements ActionSheet.ActionSheetListener with empty callbacks; the sheets that the adapter
 * shows pass their own listener to the builder instead.
 */
public class mgr_UsersListActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener {
    /**
     * Never set on the list view. Its arraylist becomes the live row list of the shown adapter, so
     * filtering the shown adapter changes that list.
     */
    private MyAppAdapter myAppAdapterALL;
    /**
     * Sent as the message code when a load ends; the handler does not read the code.
     */
    public static int TYPE;
    /**
     * Static, so a value set before the screen starts takes precedence over the "Title" extra and
     * stays set for later launches.
     */
    public static String TITLE;
    public static String[] FILTERVALUES;
    public static boolean ISDONE = true;
    /**
     * Lets a list-level tap on the operator's own row (IsMe equal to "1") reach InitActionSheet.
     */
    public static boolean CanSelectMe;
    /**
     * When true, getList also lists rows longer than eight fields, and the refresh button's check
     * allows one fewer hidden row.
     */
    public static boolean CanShowMe = false;
    private ListView listView;
    /**
     * Rows used for position lookups in the item click listener. After a load it is the same list
     * the shown adapter filters, so a position matches the row on screen.
     */
    private ArrayList<UserItem> contactArrayList;
    private MyAppAdapter myAppAdapter;
    private String PASSWORD = "PASSWORD_PLACEHOLDER";
    /**
     * Selected-user fields, filled by getSelectedUser from a row's tag and read by every later
     * per-user request. clearUserVar resets them before a new search list is loaded.
     */
    private String UserId;
    private String UserName;
    private String UserMobo;
    private String UserBal;
    private String UserStatus;
    /**
     * Name of the last request started. The search failure branch tests it for "SEARCH", and the
     * other per-user requests overwrite it, except postRelease.
     */
    private String RequestId;
    /**
     * Scratch array that each getView call rewrites. Click handlers read the array from the row
     * tag instead, because this field holds whichever row was drawn last.
     */
    private String[] userData;
    Cursor cursor;
    private Context ctx;
    private WebAPIAsync postAsync;
    private ProgressDialog progress;
    /**
     * Amount and notes from the transfer screen. isDataCorrect may turn a blank amount into "0",
     * and ChangeUserBal resets both after a transfer succeeds.
     */
    private String TransferAmount;
    private String TransferNotes;
    private UserItem item;
    private int Index=0;
    /**
     * Row view tapped last. Reply handlers write the name, balance and status into it in place
     * instead of reloading the whole list.
     */
    private View SelectedRow;
    /**
     * True from an accepted transfer form until its reply or failure arrives; row taps and option
     * buttons are ignored while it is set.
     */
    private boolean isBusy;
    private FloatingActionButton fabAdd;
    private FloatingActionButton fabRefresh;
    private SwipeRefreshLayout swipeContainer;
    SearchView searchView;
    MenuItem searchItem;
    SearchManager searchManager;
    private String FindOper;



    @Override
    public void onStart() {
        super.onStart();

        try {
            Thread.sleep(500);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userslist);
        ctx = this;
        listView = (ListView) findViewById(R.id.listView);
        contactArrayList = new ArrayList<UserItem>();

        // List-level tap. The operator's own row is passed on only when CanSelectMe is set, and
        // every other row is always passed on. The per-user actions come from the row's own
        // listener set in getView.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                item = contactArrayList.get(pos);
                if(item.getIsMe().equals("1")){
                    if(CanSelectMe){
                        InitActionSheet(item);
                    }
                }
                else {
                    InitActionSheet(item);
                }

            }
        });
        // The static TITLE takes precedence. The intent extra is read only when TITLE is null or
        // empty, and its value then stays in TITLE for later launches.
        if(TITLE==null || TITLE.equals("")) {
            Intent intent = getIntent();// fetches the intent which invoked this    activity
            try {
                TITLE = intent.getStringExtra("Title");
            } catch (Exception ex) {
            }
        }
        setTitle(TITLE);

        fabRefresh = (FloatingActionButton)findViewById(R.id.fab_action_refresh);
        fabRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses between clearing a filter and querying the server. Example: USERS has 5
                // rows (own row plus 4) and CanShowMe is false, so the full list shows 4 rows:
                // 5-4=1 is not above 1, so a new query starts. If a filter shows only 2 rows:
                // 5-2=3 is above 1, so filter("") restores all rows. && binds tighter than ||, so
                // each CanShowMe case has its own threshold.
                if(myAppAdapter!=null){
                    int count=myAppAdapter.getCount();
                    if((WebAPIAsync.USERS.length - count)>1 && !CanShowMe || (WebAPIAsync.USERS.length - count)>0 && CanShowMe){
                        myAppAdapter.filter("");
                    }
                    else{
                        startUsersQuery();
                    }
                }
                else{
                    startUsersQuery();
                }
             }
        });
        fabAdd = (FloatingActionButton)findViewById(R.id.fab_action_add);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              startAddUser();
            }
        });
        // Pull-to-refresh always queries the server; the spinner stops in the search reply or
        // failure callback.
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startUsersQuery();
            }
        });
        // The first load goes through a Handler made on the UI thread, so startUsersQuery runs on
        // that thread and makes its own Handler there. The worker's short sleep defers the load
        // until onCreate has returned.
        final Handler refreshHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                startUsersQuery();
            }
        };
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    this.sleep(10);
                }
                catch (Exception ex){
                }
                refreshHandler.sendEmptyMessage(0);
            };
        };
        thread.start();
    }

    /**
     * mgr_UserActivity reads its title from a static field, so the field is set before the intent
     * is started.
     */
    private void startAddUser() {
        mgr_UserActivity.TITLE =  ctx.getResources().getString(R.string.act_add_user_tab);
        Intent intent = new Intent(ctx, mgr_UserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Turns each USERS row into a UserItem. Rows longer than eight fields are listed only when
     * CanShowMe is set, take their user type from DBHelper.GetUserType(item[5]), and use
     * WebAPIAsync.USERBAL as their balance. Shorter rows map their fields by index. isBusy is
     * cleared here, so a reload unblocks row actions.
     */
    private ArrayList<UserItem> getList() {

        isBusy=false;
        DBHelper db = new DBHelper(ctx);
        int counter =0;
        ArrayList<UserItem> list = new ArrayList();
        for(String[] item : WebAPIAsync.USERS){

            if(item.length>8) {
                // continue skips counter++, so the position strings stay dense. With CanShowMe
                // false and the own row first, the first server row gets "0".
                if(!CanShowMe) continue;
                String userType = db.GetUserType(item[5]);
                list.add(new UserItem(item[0], item[1], userType, item[8], item[6], item[3], item[7],String.valueOf(counter), WebAPIAsync.USERBAL));
            } else
                list.add(new UserItem(item[0], item[1], "","0", item[4], item[2],"",String.valueOf(counter), item[3]));
            counter++;
        }
        return list;
    }
    /**
     * Any exception is swallowed and leaves myAppAdapterALL as it was. The handler reads that
     * adapter right after this call.
     */
    public void StartLoadUserss(Context Ctx) {

        try {

            contactArrayList = new ArrayList<UserItem>();
            contactArrayList  = getList();
            myAppAdapterALL = new MyAppAdapter(contactArrayList, Ctx);
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);

        // Associate searchable configuration with the SearchView
         searchItem = menu.findItem(R.id.action_search);
        // The action view is the support SearchView declared on the menu item. It is shown
        // expanded rather than as an icon as soon as the item opens.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        Context context = ctx;
        searchManager = (SearchManager) getSystemService(context.SEARCH_SERVICE);

         searchView.setIconified(false);
         searchView.setIconifiedByDefault(false);
        searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // The second call below replaces this one; both resolve to this activity's searchable
        // configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setSearchableInfo(searchManager.getSearchableInfo(
                new ComponentName(this, mgr_UsersListActivity.class)));


        // When the field loses focus, the search is closed and the item collapsed in a posted
        // Runnable. The Runnable runs after the current focus event has been handled.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            searchView.clearFocus();
                            searchManager.stopSearch();
                            searchItem.collapseActionView();
                        }
                    });
                }
            }
        });


        // Clears the text in a posted Runnable. Returning false lets SearchView carry out its own
        // close handling.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                searchView.post(new Runnable() {

                    @Override
                    public void run() {
                        searchView.setQuery("", false);

                    }
                });
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String arg0) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String arg0) {
                // Only changes made while the field has focus filter the list. Text set without
                // focus, such as the query cleared after close, returns false and leaves the list
                // as it is.
                if(searchView.hasFocus()) {
                    // Filtering needs a loaded adapter and a non-empty USERS table; if either is
                    // missing, the change is still reported as handled.
                    if (myAppAdapter!=null && WebAPIAsync.USERS!=null && WebAPIAsync.USERS.length > 0) {
                        myAppAdapter.filter(arg0.trim());
                        listView.invalidate();
                    }
                    return true;
                }
                else{
                    return false;
                }
            }
        });
        // The floating buttons are hidden while the search field is open so they do not cover the
        // filtered list, and they come back on collapse.
        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        fabAdd.setVisibility(View.VISIBLE);
                        fabRefresh.setVisibility(View.VISIBLE);

                        return true; // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        fabAdd.setVisibility(View.INVISIBLE);
                        fabRefresh.setVisibility(View.INVISIBLE);
                        return true; // Return true to expand action view
                    }
                });



        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items

        int id = item.getItemId();
        // The search item is consumed here because its action view does the work. Close finishes
        // the screen and then still falls through to super.
        if (id == R.id.action_search) {
            return true;
        }
        else if(id==R.id.action_close) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds the search request off the current call stack. The worker sleeps briefly and then
     * posts the build back to the thread that called this method.
     */
    private void startUsersQuery() {

        // Bound to the calling thread's Looper, so this method must be called from the UI thread,
        // as every caller in this file does.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    public void run() {
                        String parser = ctx.getResources().getString(R.string.smstext_parser);
                        // The user token is USERPWD, a "*SEQUNCE*" marker, the operation name
                        // "Search" and the device ESN, joined by the parser string resource. The
                        // operation token is only the operator's id.
                        String userToken = WebAPIAsync.USERPWD + parser + "*SEQUNCE*" + parser + "Search"+parser+ Crypto.getDeviceESN(ctx);
                        String oprToken = WebAPIAsync.USERID;
                        postQueryUsers(WebAPIAsync.USERID, userToken, oprToken);
                    }
                });
            }
        }).start();
    }

    /**
     * Posts the search. The reply is handled by an anonymous listener, so the first load does not
     * depend on an adapter existing. Success reloads the table through SplitAndLoadUsers.
     */
    public void postQueryUsers(String UserId, String UserToken, String OprToken) {
        StartWatingProgress();
        RequestId = "SEARCH";
        // Argument layout shared by every request in this file: the method name, then "name;value"
        // pairs for UserID, the encrypted user token and the encrypted operation token.
        String[] arr = new String[4];
        arr[0] = App.iService;
        arr[1] = "UserID;" + UserId;
        // The sequence number is drawn here, when the request is sent, rather than when the token
        // string was built.
        UserToken = UserToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            arr[2] = "UserToken;" + Crypto.Encrypt(UserToken, WebAPIAsync.ENCKEY);
            arr[3] = "OperationToken;" + Crypto.Encrypt(OprToken, WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(new WebListener() {

                @Override
                public void OnWebPostFail() {
                    swipeContainer.setRefreshing(false);
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
                }

                @Override
                public void OnWebPostResult(String Url, String Response) {

                    // A reply counts only if its Url equals the method name plus "Response",
                    // compared in upper case. Fields are split on the same parser string used to
                    // build the tokens.
                    String T = "Search".toUpperCase();
                    String[] Result = Response.split(ctx.getResources().getString(R.string.smstext_parser));
                    String TAB = (App.iService + "Response").toUpperCase();
                    swipeContainer.setRefreshing(false);
                    if (Url.toUpperCase().equals(TAB)) {
                        // Success is judged against the act_status_success string resource,
                        // compared in upper case.
                        if (Result[0].toUpperCase().equals(ctx.getResources().getString(R.string.act_status_success))) {
                            // An empty list ("OK#Search#") splits into two fields.
                            if (Result[1].toUpperCase().equals(T)) SplitAndLoadUsers(Result.length > 2 ? Result[2] : "");

                        } else {
                            // On a refused search the table shrinks to the operator's own row. The
                            // list on screen is not rebuilt here, so it changes only at the next
                            // load.
                            if ((Result.length > 1 && Result[1].toUpperCase().equals(T)) || RequestId.equals("SEARCH")) {
                                int Size[] = new int[2];
                                Size[0] = 1;
                                Size[1] = 9;
                                // The nine-column size only allocates the array; row 0 is then
                                // replaced by whatever getMe returns.
                                WebAPIAsync.USERS = new String[Size[0]][Size[1]];
                                String[] U = WebAPIAsync.getMe(ctx);
                                WebAPIAsync.USERS[0] = U;
                            }

                            // With three or more fields the alert reads "(field 1): field 2".
                            // Example: a reply split into ["ERR","12","Denied"] shows "(12):
                            // Denied". Shorter replies are shown whole.
                            if(Result.length>=3)
                                WebAPIAsync.showAlertDialog(ctx, "("+Result[1]+"): " + Result[2], ctx.getResources().getString(R.string.act_fail));
                            else
                                WebAPIAsync.showAlertDialog(ctx, Response, ctx.getResources().getString(R.string.act_fail));
                        }

                    }
                }

                @Override
                public void OnWebPostSent(String Reponse) {

                }
            });
            // PostMethod is set from arr[0] before execute so the task knows which service method
            // it posts to.
            postAsync.PostMethod = arr[0];
            postAsync.execute(arr);
        } catch (Exception e) {
            // Reached when encryption or task setup throws; the exception message is shown as a
            // warning.
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }
    protected void SplitAndLoadUsers(String Result) {
        // USERS is reset to the operator's own row first. An empty result keeps only that row, and
        // the list on screen is rebuilt either way.
        WebAPIAsync.USERS = new String[][]{WebAPIAsync.getMe(ctx)};
        Index=0;
        if(!Result.equals("")) {
            String[] Arr=null;
            // Records are separated by "::" and fields by "!!". Example: "5!!Ann::6!!Bob" gives
            // two records.
            Arr = Result.split("::");
            if(Arr.length>0) {
                int Size[] = new int[2];
                // One extra row holds the operator's own entry at index 0. The eight-column width
                // only allocates; each record's own array replaces its row.
                Size[0] = Arr.length + 1;
                Size[1] = 8;
                WebAPIAsync.USERS = new String[Size[0]][Size[1]];
                String[] U = WebAPIAsync.getMe(ctx);
                WebAPIAsync.USERS[0] = U;
                int Local_Index = 1;
                for (String A : Arr) {
                    // String.split drops trailing empty strings, so "!!0" is appended to keep
                    // them. Example: "7!!Ann!!" plus "!!0" splits into ["7","Ann","","0"] rather
                    // than ["7","Ann"]. Each stored row therefore has one more field than the
                    // server sent.
                    A = A + "!!0";
                    String[] Track = A.split("!!");
                    WebAPIAsync.USERS[Local_Index] = Track;
                    Local_Index++;
                }
            }
        }
        // Rebuilding the adapters is handed to the handler field, which runs on the UI thread.
        mgr_UsersListActivity.this.handler.sendEmptyMessage(TYPE);
    }
    /**
     * Created when the activity is constructed, so its messages run on the UI thread, where the
     * list view may be changed. Any failure while rebuilding is swallowed and leaves the old
     * adapter in place.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Rebuilds myAppAdapterALL from the current USERS table through getList.
                mgr_UsersListActivity.this.StartLoadUserss(ctx);
                // Takes the copy held by the full-list adapter, not the list built by getList. The
                // adapter below then makes its own copy, so its filter never empties the source
                // rows.
                mgr_UsersListActivity.this.contactArrayList= mgr_UsersListActivity.this.myAppAdapterALL.arraylist;
                myAppAdapter = new MyAppAdapter(contactArrayList, ctx);
                // A new adapter is set on every load, so each load starts with the full list and
                // no filter applied.
                listView.setAdapter(myAppAdapter);
            } catch (Exception ex){
            }
        }
    };

    private void InitActionSheet(UserItem Item) {

    }
    private void StartWatingProgress() {
    }

    // ActionSheetListener
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
    }
    // MyAppAdapter Start
    public class MyAppAdapter extends BaseAdapter implements WebListener {

        /**
         * Rows now shown. filter clears and refills this list in place, so the list passed to the
         * constructor must be mutable, and that list is changed.
         */
        public List<UserItem> parkingList;
        public Context context;
        /**
         * Copy of the rows taken at construction; filter always restores from or searches this
         * copy.
         */
        ArrayList<UserItem> arraylist;
        private WebAPIAsync postAsync;

        /**
         * Every adapter built registers a transfer callback with TransferActivity. The load
         * handler builds two adapters, so the shown adapter's callback is registered last.
         */
        private MyAppAdapter(List<UserItem> apps, Context context) {
            this.parkingList = apps;
            this.context = context;
            arraylist = new ArrayList<UserItem>();
            arraylist.addAll(parkingList);
            TransferActivity.DoTransfer(new com.fenrirel.app.TransferListener() {
                @Override
                public void DoTransfer(boolean OK, String Bal, String Notes) {
                    // A cancelled transfer only clears isBusy. An accepted one keeps isBusy set
                    // through validation and the confirmation dialog, and ConfirmPostAlert clears
                    // it if the user answers "No".
                    if(!OK) isBusy=false;
                    else{
                        isBusy=true;
                        mgr_UsersListActivity.this.TransferAmount = Bal;
                        mgr_UsersListActivity.this.TransferNotes = Notes;
                        if (isDataCorrect()) ConfirmPostAlert(TITLE);
                        else  isBusy=false;
                    }
                }
            });


        }
        @Override
        public int getCount() {
            return parkingList.size();
        }
        /**
         * Returns the position itself, not the UserItem; code in this file reads rows through
         * parkingList or the row tag.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        private int Position = 0;
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // A new row is inflated on every call, so convertView is never reused and no view
            // state carries over between rows.
            final View rowView = getLayoutInflater().inflate(R.layout.item_users, null);
            // Even and odd rows get different backgrounds, giving alternating stripes.
            if (position % 2 == 0 ) {
                rowView.setBackground(ctx.getResources().getDrawable(R.drawable.buttonstyle_card));
            } else {
                rowView.setBackground(ctx.getResources().getDrawable(R.drawable.border_row_operation));
            }

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.txtUserId = (TextView) rowView.findViewById(R.id.txt_user_id);
            viewHolder.txtUserName = (TextView) rowView.findViewById(R.id.txt_user_Name);
            viewHolder.txtUserMobo = (TextView) rowView.findViewById(R.id.txt_user_mobile);
            viewHolder.txtUserBals = (TextView) rowView.findViewById(R.id.txt_user_bal);
            viewHolder.txtUserStat = (TextView) rowView.findViewById(R.id.txt_user_status);
            // Field order used by every click handler: 0 account, 1 name, 2 mobile, 3 balance, 4
            // status ("1" means active), 5 device, 6 tag.
            userData =new String[]{parkingList.get(position).getUserAccount(),parkingList.get(position).getUserName(),
                    parkingList.get(position).getUserMobile(),parkingList.get(position).getUserBal(),
                    parkingList.get(position).getUserStatus(),parkingList.get(position).getUserDevice(),parkingList.get(position).getUserTag()};

            viewHolder.txtUserName.setBackgroundColor(ctx.getResources().getColor(R.color.transparent));
            viewHolder.txtUserStat.setBackgroundColor(ctx.getResources().getColor(R.color.transparent));

            final ImageButton btnOption = (ImageButton) rowView.findViewById(R.id.btn_option);
            btnOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Ignored while a transfer is in progress.
                    if(!isBusy) {
                        processType=1;
                        // The button's tag is its row view, and the row view's tag is that row's
                        // field array, so the button reaches its own row data and not the userData
                        // field.
                        SelectedRow = (View) btnOption.getTag();
                        userData = (String[]) ((View) btnOption.getTag()).getTag();
                        getSelectedUser(userData);
                        WebAPIAsync.HideSoftKeyboard((Activity) ctx);

                        String[] Options = new String[6];
                        Options[0] = ctx.getResources().getString(R.string.act_trasfer_money);
                        Options[1] = ctx.getResources().getString(R.string.act_call_user);
                        Options[2] = ctx.getResources().getString(R.string.act_change_user_pwd);
                        // Option 3 offers to stop an active user (status "1") and to activate any
                        // other status.
                        Options[3] = userData[4].equals("1") ? ctx.getResources().getString(R.string.act_stop_user_account) : ctx.getResources().getString(R.string.act_active_user_account);
                        Options[4] = ctx.getResources().getString(R.string.lyt_relase_device);
                        Options[5] = ctx.getResources().getString(R.string.act_refresh);

                        showActionSheet(Options);
                    }
                }
            });
            rowView.setTag(userData);
            String UserName = parkingList.get(position).getUserName();
            viewHolder.txtUserName.setText(UserName);
            viewHolder.txtUserId.setText(parkingList.get(position).UserAccount);
            viewHolder.txtUserBals.setText(parkingList.get(position).UserBal);
            viewHolder.txtUserMobo.setText(parkingList.get(position).getUserMobile());


            btnOption.setTag(rowView);
            // Status "1" is shown as active in blue; any other value is shown as inactive in red.
            if(userData[4].equals("1")){
                viewHolder.txtUserStat.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_active_status));
                viewHolder.txtUserStat.setTextColor(Color.BLUE);
                String uri = "drawable/ic_block";
                int imageResource = ctx.getResources().getIdentifier(uri, null, ctx.getPackageName());
            }
            else{
                viewHolder.txtUserStat.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_inactive_status));
                viewHolder.txtUserStat.setTextColor(Color.RED);
                String uri = "drawable/ic_unblock";
                int imageResource = ctx.getResources().getIdentifier(uri, null, ctx.getPackageName());
            }
            // A tap anywhere on the row opens the same action sheet as the option button.
            rowView.setOnClickListener(tablerowOnClickListener);
            return rowView;
        }

        /**
         * Copies a row's fields into the selected-user fields. Commas and ".0" are removed from
         * the balance; for example "1,500.0" becomes "1500".
         */
        private void getSelectedUser(String[] UserData) {

            UserId = UserData[0];
            UserName= UserData[1];
            UserMobo= UserData[2];
            UserBal= UserData[3].replace(",","").replace(".0","");
            UserStatus= UserData[4];

        }

        /**
         * Run before a new search list is loaded, so no per-user action aims at a row from the old
         * list.
         */
        private void clearUserVar() {
            UserId = "";
            UserName= "";
            UserMobo= "";
            UserBal= "0";
            UserStatus= "";
        }

        /**
         * The button index matches the Options array built by the caller: 0 transfer, 1 call, 2
         * password, 3 status, 4 release device, 5 refresh this row. processType records the
         * choice.
         */
        public void showActionSheet(String[] Opertions) {

            new ActionSheet();
            ActionSheet.createBuilder(ctx, getSupportFragmentManager())
                    .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                    .setOtherButtonTitles(Opertions)
                    .setCancelableOnTouchOutside(true).setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                }

                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                    switch (index){
                        case 0:
                            processType=1;
                            DoTransfer();
                            break;
                        case 1:
                            processType=6;
                            // ACTION_CALL dials at once and needs the CALL_PHONE permission; the
                            // number is the selected user's mobile.
                            startActivity(new Intent(Intent.ACTION_CALL,  Uri.parse("tel:" + UserMobo)));
                            break;
                        case 2:
                            processType=4;
                            DoPassword();
                            break;
                        case 3:
                            processType=5;
                            DoStatus();
                            break;
                        case 4:
                            processType=2;
                            ReleaseDevice();
                            break;
                        case 5:
                            processType=3;
                            startUserQuery();
                            break;

                    }
                }
            }).show();
        }
        /**
         * Asks for confirmation and then runs one update. Type 1 sends Status as the new status,
         * type 2 sends it as the new password, and type 3 releases the device.
         */
        private void ConfirmUpdateAlert(String UserAccountTitle,final int Type,final String Status) {
            // The answer listener is registered with iDialog before the dialog is shown, so the
            // answer reaches it.
            iDialog.OnSelect(new DialogListener() {
                @Override
                public void OnSelected(boolean OK) {
                    if (OK) {
                        WebAPIAsync.CONTEXT = ctx;
                        switch (Type) {
                            case 1:
                                ChaneUserStatus(Status);
                                break;
                            case 2:
                                ChangeUserPwd(Status);
                                break;
                            case 3:
                                postRelease();
                                break;
                        }
                    }
                }
            });

            iDialog.showQuestionDialog(ctx,
                    ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + UserAccountTitle + ctx.getResources().getString(R.string.act_qMark),
                    ctx.getResources().getString(R.string.act_warning),
                    ctx.getResources().getString(R.string.act_yes),
                    ctx.getResources().getString(R.string.act_no)
            );
        }
        /**
         * Same as the option button's handler, except the row is the tapped view itself.
         */
        private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!isBusy) {
                    SelectedRow = v;
                    String[] UserData = (String[]) (String[]) v.getTag();
                    getSelectedUser(UserData);
                    String[] Options = new String[6];
                    Options[0] = ctx.getResources().getString(R.string.act_trasfer_money);
                    Options[1] = ctx.getResources().getString(R.string.act_call_user);
                    Options[2] = ctx.getResources().getString(R.string.act_change_user_pwd);
                    Options[3] = UserData[4].equals("1") ? ctx.getResources().getString(R.string.act_stop_user_account) : ctx.getResources().getString(R.string.act_active_user_account);
                    Options[4] = ctx.getResources().getString(R.string.lyt_relase_device);
                    Options[5] = ctx.getResources().getString(R.string.act_refresh);

                    showActionSheet(Options);
                }
            }
        };

        private int processType=0;
        /**
         * Second step of a transfer, after isDataCorrect: on "Yes" it posts the transfer for the
         * selected user; on "No" it clears isBusy.
         */
        private void ConfirmPostAlert(String UserAccountTitle) {
            iDialog.OnSelect(new DialogListener() {
                @Override
                public void OnSelected(boolean OK) {
                    if (OK) {
                        isBusy=true;
                        WebAPIAsync.CONTEXT = ctx;
                        StartWatingProgress();
                        String parser = ctx.getResources().getString(R.string.smstext_parser);
                        String UserToken = WebAPIAsync.USERPWD + parser + "*SEQUNCE*" + parser + "TransBal" + parser + Crypto.getDeviceESN(ctx);
                        // Example: UserId "17", amount "5000" and notes "rent" are joined as "17",
                        // parser, "5000", parser, "rent".
                        String OprToken = UserId + parser + TransferAmount + parser + TransferNotes;
                        postTransfer(WebAPIAsync.USERID, UserToken, OprToken);
                    }
                    else  isBusy=false;
                }
            });

            iDialog.showQuestionDialog(ctx,
                    ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + ctx.getResources().getString(R.string.act_trasfer_money) +
                            ctx.getResources().getString(R.string.act_qMark),
                    ctx.getResources().getString(R.string.act_warning),
                    ctx.getResources().getString(R.string.act_yes),
                    ctx.getResources().getString(R.string.act_no)
            );
        }
        /**
         * Posts the transfer with this adapter as listener. The reply lands in OnWebPostResult
         * under "TransBal".
         */
        public void postTransfer(String UserId, String UserToken, String OprToken) {
            String[] arr = new String[4];
            arr[0] = App.iService;
            arr[1] = "UserID;" + UserId;
            UserToken = UserToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
            try {
                RequestId="TRANSBAL";
                arr[2] = "UserToken;" + Crypto.Encrypt(UserToken,WebAPIAsync.ENCKEY);
                arr[3] = "OperationToken;" + Crypto.Encrypt(OprToken,WebAPIAsync.ENCKEY);
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = arr[0];
                postAsync.execute(arr);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }

        /**
         * Status "1" asks to send "2", and "2" asks to send "1". Any other status value shows
         * nothing.
         */
        private void DoStatus(){

            switch (UserStatus){
                case "1":
                    ConfirmUpdateAlert(ctx.getResources().getString(R.string.act_inactive_user) + ":" + UserName,1,"2");
                    break;
                case "2":
                    ConfirmUpdateAlert(ctx.getResources().getString(R.string.act_active_user) + ":" + UserName,1,"1");
                    break;
            }

        }

        /**
         * Same deferral pattern as startUsersQuery, for the selected user only. The reply is
         * "QueryUser" and updates the row through RefreshUserData.
         */
        private void startUserQuery() {

            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        public void run() {

                            String parser = ctx.getResources().getString(R.string.smstext_parser);
                            String userToken = WebAPIAsync.USERPWD + parser + "*SEQUNCE*" + parser + "QueryUser" + parser + Crypto.getDeviceESN(ctx);
                            String oprToken = UserId;
                            postQueryUser(WebAPIAsync.USERID, userToken, oprToken);
                        }
                    });
                }
            }).start();
        }

        /**
         * Posts the single-user query with this adapter as listener and sets RequestId to
         * "QUERYUSER".
         */
        public void postQueryUser(String UserId, String UserToken, String OprToken) {
            StartWatingProgress();
            RequestId="QUERYUSER";
            String[] arr = new String[4];
            arr[0] = App.iService;
            arr[1] = "UserID;" + UserId;
            UserToken = UserToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
            try {
                arr[2] = "UserToken;" + Crypto.Encrypt(UserToken,WebAPIAsync.ENCKEY);
                arr[3] = "OperationToken;" + Crypto.Encrypt(OprToken,WebAPIAsync.ENCKEY);
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = arr[0];
                postAsync.execute(arr);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }
        /**
         * The password chosen on ClientPassActivity comes back through the listener and is
         * confirmed before ChangeUserPwd sends it. A cancelled screen sends nothing.
         */
        private void DoPassword(){

            // The screen answers through its static listener, so it is registered before the start.
            ClientPassActivity.DoChangePassword(new ClientPassListener() {
                @Override
                public void DoChangePassword(boolean isOk, String password) {
                    if (isOk)
                        ConfirmUpdateAlert(ctx.getResources().getString(R.string.act_change_user_pwd) + ":" + UserName, 2, password);
                }
            });
            Intent intent = new Intent(ctx, ClientPassActivity.class);
            ctx.startActivity(intent);

        }
        /**
         * Unlike the search and transfer paths, this one puts the sequence number into the token
         * as it builds it, with no marker to replace.
         */
        private void ChaneUserStatus(String Stat) {

            StartWatingProgress();
            String parser = ctx.getResources().getString(R.string.smstext_parser);
            String UserToken = WebAPIAsync.USERPWD +
                    parser + String.valueOf(WebAPIAsync.SEQ()) + parser +
                    "ChgClientStatus" + parser + Crypto.getDeviceESN(ctx);
            // The operation token is the selected user's id and the new status code. Example:
            // "17", parser, "2" asks to deactivate user 17.
            String OprToken = UserId + parser + Stat;
            RequestId="CHGCLIENTSTATUS";
            String[] arr = new String[4];
            arr[0] = App.iService;
            arr[1] = "UserID;" + WebAPIAsync.USERID;
            try {
                arr[2] = "UserToken;" + Crypto.Encrypt(UserToken,WebAPIAsync.ENCKEY);
                arr[3] = "OperationToken;" + Crypto.Encrypt(OprToken,WebAPIAsync.ENCKEY);
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = arr[0];
                postAsync.execute(arr);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }

        }
        /**
         * Same layout as the status change. The operation token is the user id and the new
         * password, encrypted like every other token.
         */
        private void ChangeUserPwd(String Pass) {
            StartWatingProgress();
            String parser = ctx.getResources().getString(R.string.smstext_parser);
            String UserToken = WebAPIAsync.USERPWD +
                    parser + String.valueOf(WebAPIAsync.SEQ()) + parser +
                    "ChgClienPass" + parser + Crypto.getDeviceESN(ctx);
            String OprToken = UserId + parser + Pass;
            RequestId="ChgClienPass".toUpperCase();
            String[] arr = new String[4];
            arr[0] = App.iService;
            arr[1] = "UserID;" + WebAPIAsync.USERID;
            try {
                arr[2] = "UserToken;" + Crypto.Encrypt(UserToken, WebAPIAsync.ENCKEY);
                arr[3] = "OperationToken;" + Crypto.Encrypt(OprToken, WebAPIAsync.ENCKEY);
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = arr[0];
                postAsync.execute(arr);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }
        /**
         * Only opens the transfer screen. Its answer comes back through the callback registered in
         * the adapter's constructor.
         */
        private void DoTransfer(){

            Intent intent = new Intent(ctx, TransferActivity.class);
            ctx.startActivity(intent);
        }
        /**
         * Checks the amount against a minimum from DBHelper (default "1000") and against the
         * operator's balance. Example: minimum "1000" and amount "500" show the alert with XXXX
         * replaced by 1000, and the method returns false. A non-numeric amount throws
         * NumberFormatException out of this method.
         */
        private boolean isDataCorrect() {

            DBHelper db = new DBHelper(ctx);
            String Min = db.GetServiceMinmums("MinimumBalanceTransferAmount", "1000");
            Double MinimumTransfers = Double.parseDouble(Min);

            // A blank amount becomes "0", which fails the minimum check unless the minimum is zero
            // or below.
            TransferAmount = TransferAmount.trim().equals("") ? "0" : TransferAmount;

            if (Double.parseDouble(TransferAmount) < MinimumTransfers) {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_transfer_alert).replace("XXXX", Min), ctx.getResources().getString(R.string.act_error));
                return false;
            }
            // The operator's balance is compared after removing commas, so "12,000" is read as
            // 12000.
            if (Double.parseDouble(TransferAmount) >
                    Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""))) {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
                return false;
            }

            return true;
        }

        /**
         * Confirms with its own release text before postRelease; ConfirmUpdateAlert type 3 also
         * reaches postRelease.
         */
        private void ReleaseDevice() {

            String Alert = ctx.getResources().getString(R.string.act_uswer_release_alert);
            iDialog.OnSelect(new DialogListener() {
                @Override
                public void OnSelected(boolean OK) {
                    if (OK) {
                        WebAPIAsync.CONTEXT = ctx;
                        postRelease();
                    }
                }
            });
            iDialog.showQuestionDialog(ctx,
                    Alert + ctx.getResources().getString(R.string.act_qMark),
                    ctx.getResources().getString(R.string.act_warning),
                    ctx.getResources().getString(R.string.act_yes),
                    ctx.getResources().getString(R.string.act_no)
            );
        }

        /**
         * Sends the release with its own listener. It changes neither RequestId nor isBusy, and on
         * success it only reports success, leaving the row unchanged.
         */
        private void postRelease() {
            StartWatingProgress();
            String parser = ctx.getResources().getString(R.string.smstext_parser);
            String UserToken = WebAPIAsync.USERPWD +
                    parser + String.valueOf(WebAPIAsync.SEQ()) + parser +
                    "RstClientDev" + parser + Crypto.getDeviceESN(ctx);
            String OprToken = UserId;
            String[] arr = new String[4];
            arr[0] = App.iService;
            arr[1] = "UserID;" + WebAPIAsync.USERID;
            try {
                arr[2] = "UserToken;" + Crypto.Encrypt(UserToken,WebAPIAsync.ENCKEY);
                arr[3] = "OperationToken;" + Crypto.Encrypt(OprToken,WebAPIAsync.ENCKEY);
                // A local variable, so the adapter's postAsync field keeps its previous task.
                WebAPIAsync postAsync = new WebAPIAsync(new WebListener() {

                    @Override
                    public void OnWebPostFail() {
                        dismiss();
                    }

                    @Override
                    public void OnWebPostResult(String Url, String Response) {
                        dismiss();
                        String[] Result = Response.split(ctx.getResources().getString(R.string.smstext_parser));
                        if (Result[0].toUpperCase().equals(ctx.getResources().getString(R.string.act_status_success))) {
                            WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.success_proc),ctx.getResources().getString(R.string.act_succes));
                        } else {
                            if(Result.length>=3)
                                WebAPIAsync.showAlertDialog(ctx, "("+Result[1]+"): " + Result[2], ctx.getResources().getString(R.string.act_fail));
                            else
                                WebAPIAsync.showAlertDialog(ctx, Response, ctx.getResources().getString(R.string.act_fail));

                        }

                    }

                    @Override
                    public void OnWebPostSent(String Reponse) {

                    }
                });
                postAsync.PostMethod = arr[0];
                postAsync.execute(arr);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }

        // Filter
        public void filter(String charText) {
            // The text is lowercased with the default locale, and names and accounts are
            // lowercased the same way below, so matching ignores case.
            charText = charText.toLowerCase(Locale.getDefault());
            // The shown list is emptied first and rebuilt from arraylist, so successive filters
            // never narrow an already filtered list.
            parkingList.clear();
            if (charText.length() == 0) {
                parkingList.addAll(arraylist);
            } else {
                for (UserItem wp : arraylist) {
                    // else-if adds a row at most once. Example: "an" matches name "Anna" and
                    // account "AN12" but adds that row once.
                    if (charText.length() != 0 && wp.getUserName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        parkingList.add(wp);
                    } else if (charText.length() != 0 && wp.getUserAccount().toLowerCase(Locale.getDefault()).contains(charText)) {
                        parkingList.add(wp);
                    }
                }
            }
            notifyDataSetChanged();
        }
        //           WebListener Responce
        @Override
        public void OnWebPostFail() {
            // A failed post clears isBusy, so a transfer that never reached the server does not
            // block further actions.
            isBusy = false;
            dismiss();
            Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
        }

        @Override
        public void OnWebPostResult(String Url, String Response) {
            String[] Result = Response.split(ctx.getResources().getString(R.string.smstext_parser));
            String TAB = (App.iService + "Response").toUpperCase();
            String QueryUser = "QueryUser".toUpperCase();
            String T = "Search".toUpperCase();
            String Bal = "TransBal".toUpperCase();
            String DoStt = "ChgClientStatus".toUpperCase();
            String DoPass = "ChgClienPass".toUpperCase();
            // Every reply clears isBusy, whatever request it answers.
            isBusy = false;
            // Every reply except a search reply dismisses the shared progress dialog.
            if(Result.length>1){
                if(!Result[1].toUpperCase().equals(T)){
                    if(progress!=null)progress.dismiss();
                }
            }
            else progress.dismiss();
            if (Url.toUpperCase().equals(TAB)) {
                // This listener tests the literal "OK", while the search listener in
                // postQueryUsers tests a string resource.
                if (Result[0].toUpperCase().equals("OK")) {

                    if (Result[1].toUpperCase().equals(T)) {
                        // The selection is cleared before the list is replaced, because the tapped
                        // row will no longer exist.
                        clearUserVar();
                        SplitAndLoadUsers(Result[2]);
                    } else if (Result[1].toUpperCase().equals(QueryUser)) {
                        RefreshUserData(Result);
                    } else if (Result[1].toUpperCase().equals(Bal)) {
                        // Result[2] replaces the operator's stored balance, which the next
                        // transfer's isDataCorrect is checked against.
                        WebAPIAsync.USERBAL = Result[2];
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                        ChangeUserBal();
                    } else if (Result[1].toUpperCase().equals(DoStt)) {
                        UpdateUserStatus();
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                    } else if (Result[1].toUpperCase().equals(DoPass)) {
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                    }

                } else {
                    if ((Result.length > 1 && Result[1].toUpperCase().equals(T)) || RequestId.equals("SEARCH")) {

                    }
                    if(Result.length>=3)
                        WebAPIAsync.showAlertDialog(ctx, "("+Result[1]+"): " + Result[2], ctx.getResources().getString(R.string.act_fail));
                    else
                        WebAPIAsync.showAlertDialog(ctx, Response, ctx.getResources().getString(R.string.act_fail));
                }

            }

        }

        /**
         * Writes result[2] as the name and, when present, result[3] as the balance with its label
         * and currency into the tapped row. Any exception, such as no row having been tapped, is
         * swallowed.
         */
        private void RefreshUserData(String[] result) {

            try {
                TextView txtName = (TextView) SelectedRow.findViewById(R.id.txt_user_Name);
                txtName.setText(result[2]);
                if (result.length > 3) {
                    TextView txtBal = (TextView) SelectedRow.findViewById(R.id.txt_user_bal);
                    txtBal.setText(ctx.getResources().getString(R.string.lyt_balance) + " " + result[3] + " " + ctx.getResources().getString(R.string.act_rial));
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Flips the selected status: "1" becomes "2", and any other value becomes "1". The tapped
         * row's text, colour and tag array follow, so the next action sheet offers the opposite
         * action.
         */
        private void UpdateUserStatus(){

            try {
                UserStatus = UserStatus.equals("1")?"2":"1";
                TextView txtBal = (TextView) SelectedRow.findViewById(R.id.txt_user_status);
                // The array from the tag is changed in place, so both row click handlers read the
                // new status.
                userData = (String[]) (String[]) SelectedRow.getTag();
                userData[4] = UserStatus;
                SelectedRow.setTag(userData);
                if(UserStatus.equals("1")){
                    txtBal.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_active_status));
                    txtBal.setTextColor(Color.BLUE);
                    String uri = "drawable/ic_block";
                    int imageResource = ctx.getResources().getIdentifier(uri, null, ctx.getPackageName());
                }
                else{
                    txtBal.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_inactive_status));
                    txtBal.setTextColor(Color.RED);
                    String uri = "drawable/ic_unblock";
                    int imageResource = ctx.getResources().getIdentifier(uri, null, ctx.getPackageName());
                }
            }
            catch (Exception ex){}
        }
        /**
         * Shows the new balance of the user who received the transfer without reloading the list.
         */
        private void ChangeUserBal(){
            try {
                TextView txtBal = (TextView) SelectedRow.findViewById(R.id.txt_user_bal);
                // The cell holds the number, alone or with the balance label and currency that
                // this method and RefreshUserData write; commas are allowed. On any exception the
                // cell and the stored transfer amount stay as they were.
                String shown = txtBal.getText().toString().replace(ctx.getResources().getString(R.string.lyt_balance), "").replace(ctx.getResources().getString(R.string.act_rial), "");
                double OldBal = Double.parseDouble(shown.replace(",", "").trim());

                // Example: the cell shows "1,500" and TransferAmount is "500", so OldBal is
                // 1500.0, NewBal is 2000.0, and the cell becomes the label plus " 2000.0".
                double NewBal = OldBal + Double.parseDouble(TransferAmount.replace(",", ""));
                txtBal.setText(ctx.getResources().getString(R.string.lyt_balance) + " " + NewBal);
                // Cleared only after the cell is updated, so a parse failure leaves the amount as
                // it was.
                TransferAmount = "0";
                TransferNotes = "";
            }
            catch (Exception ex){}
        }
        /**
         * The dialog style is an integer parsed from a string resource. The dialog cannot be
         * cancelled, so only a reply or failure callback closes it.
         */
        private void StartWatingProgress() {
            progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
            progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
            progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
            progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
            progress.show();
        }
        /**
         * Checks for null because the failure callbacks can run when no dialog has been made.
         */
        private void dismiss() {
            if(progress!=null)progress.dismiss();
        }
        @Override
        public void OnWebPostSent(String Reponse) {
        }
        //         END OF WebListener Responce

        // BEGIN OF ViewHolder Class
        public class ViewHolder {
            /**
             * The five text cells of one inflated row, looked up by getView each time it builds a
             * row.
             */
            TextView txtUserName;
            TextView txtUserId;
            TextView txtUserMobo;
            TextView txtUserBals;
            TextView txtUserStat;
        }
    }
}
