/*
 * Shows a paged list of one user's operations fetched from a web service, and lets the user open a
 * record's details or print its receipt. onCreate wires the toolbar, the user filter,
 * pull-to-refresh and paging by scroll or button, then startOperationsQuery builds encrypted
 * tokens and postOperationsQuery sends them through WebAPIAsync. A successful reply goes to
 * SplitAndLoadOperations, which parses the records into OPRS and advances the LastOID cursor.
 * handlerLoader then turns each record into a tappable row. Tapping a row fills OptDetails and
 * shows an action sheet that leads to loadDetails or DoPrint, and every callback works through the
 * static ctx set in onCreate.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.KeyListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OperationAppActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener {
    private WebAPIAsync postAsync;
    private ProgressDialog progress;
    private SwipeRefreshLayout swipeContainer;
    private ImageButton btnRefresh;
    /**
     * Account whose operations are queried; when it is empty, the signed-in WebAPIAsync.USERID is
     * put in its place as each query is built.
     */
    private String iUserId="";
    private TextView txtUserName;
    /**
     * Static so the caller can set the toolbar title before starting this activity; onCreate
     * copies it into the title view.
     */
    public static String TITLE;
    private TableLayout tableLayout;
    private Toolbar toolbar;
    /**
     * Set to this activity in onCreate and used by every handler, web callback and started
     * activity here, so no query may run before onCreate has set it.
     */
    public static Context ctx=null;
    public static boolean isActive =false;
    private String RequestId ="";
    /**
     * Paging cursor holding the id (first field) of the last record loaded, which is sent in the
     * operation token. Empty means start from the first page, and Continue fetches more only while
     * it is non-empty.
     */
    private String LastOID="";
    public static com.valvino.lib.DBHelper.Operation_Status STATUS = com.valvino.lib.DBHelper.Operation_Status.none;
    private String[] DELOPR;
    /**
     * Latest parsed batch, one field array per record, written by SplitAndLoadOperations and
     * rendered by handlerLoader.
     */
    private String[][] OPRS;
    /**
     * Fields of the row being rendered or the row last tapped; each row view keeps its own copy as
     * its tag.
     */
    private String[] logData;
    /**
     * Display-ready copy of the tapped row, filled by the row click listener and handed to the
     * details screen or the print request.
     */
    private String[] OptDetails =null;
    public String OPRID;
    private ActionSheet iActionSheet;
    /**
     * Keeps scroll events from starting a second load while one is running; onScrollChange sets
     * it, and the web result and failure callbacks clear it. If Continue finds no cursor or
     * isFinished set, no query runs, so it stays set until a refresh finishes.
     */
    private boolean isRefreshing =false;
    private boolean isShownSheet=false;
    /**
     * Set when the server answers with a non-success status, meaning no more pages; Continue stops
     * until a refresh or user change clears it.
     */
    private boolean isFinished=false;
    private FloatingActionButton fabRefresh;

    @Override
    public void onStop() {
        super.onStop();
        isActive =false;
    }
    @Override
    protected void onResume() {
        // A launching intent with EXIT set to true makes the activity close itself when it
        // resumes.
        super.onResume();
        // Check the flag
        if(getIntent().getBooleanExtra("EXIT", false)){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);
        ctx=this;
        GetHistoryDeleted();
        toolbar = findViewById(R.id.toolbar);
        // finish() does not return early, so onCreate returns right after it when EXIT is set.
        if(getIntent().getBooleanExtra("EXIT", false)){
            finish();
            return;
        }
        tableLayout = findViewById(R.id.tableView);
        TextView txtTitle =toolbar.findViewById(R.id.title_text);
        txtUserName = findViewById(R.id.lbl_user_name);
        // The original KeyListener is kept in the view's tag and removed, so the name field cannot
        // be typed into until it is tapped; the click handler puts the listener back.
        txtUserName.setTag(txtUserName.getKeyListener());
        txtUserName.setKeyListener(null);
        txtUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtUserName.setKeyListener((KeyListener) txtUserName.getTag());
            }
        });
        txtTitle.setText(TITLE);
        ImageButton btnHome = toolbar.findViewById(R.id.action_bar_home);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnRefresh = toolbar.findViewById(R.id.action_bar_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isCorrectUserId shows an alert and blocks the reload only when iUserId is null.
                // For an empty or "0" id it substitutes the signed-in id. The rows and cursor are
                // cleared so the list restarts from the first page.
                if(isCorrectUserId()){
                    tableLayout.removeAllViews();
                    LastOID="";
                    isFinished=false;
                    startOperationsQuery();
                }
            }
        });
        btnRefresh.setEnabled(true);
        Button btnFilter = findViewById(R.id.btn_filter);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUsersActivity();
            }
        });
        // Runs when a user is picked in UserListActivity. Choosing a different account clears the
        // rows and paging state, but no query starts here; a refresh loads the new user's list.
        UserListActivity.OnSelectedItem(new ListListener() {
            @Override
            public void OnSelectedItem(UserItem item) {
                if(item!=null){
                    txtUserName.setText(item.getUserName());
                    if(!iUserId.equals(item.getUserAccount())){
                        tableLayout.removeAllViews();
                        LastOID="";
                        isFinished=false;
                    }
                    iUserId=item.getUserAccount();
                }
            }
        });
        fabRefresh = findViewById(R.id.fab_action_refresh);
        fabRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Continue();
            }
        });
        // From API 23 a scroll listener can load the next page when the end is reached, so the
        // button is hidden; older versions keep the floating button to load more by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            fabRefresh.setVisibility(View.INVISIBLE);
            final ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                    // dif reaches zero when the visible bottom meets the end of the table. For
                    // example, with scrollY 900, height 500, bottom 500 and table height 1400: 900
                    // + 1000 - 500 - 1400 = 0, which loads the next page.
                    long dif = scrollView.getScrollY()+(scrollView.getHeight()*2)- view.getBottom();
                    dif -= tableLayout.getHeight();
                    // The test needs an exact 0, so fast flings that skip that position do not
                    // trigger a load. isRefreshing keeps repeated events at the end from queueing
                    // more loads.
                    if(dif == 0 && !isRefreshing){
                        isRefreshing=true;
                        Continue();
                    }
                }
            });
        }else{
            fabRefresh.setVisibility(View.VISIBLE);
        }
        swipeContainer = findViewById(R.id.pullToRefresh);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh resets the cursor, the rows and the end flag.
                LastOID = "";
                isFinished = false;
                tableLayout.removeAllViews();
                startOperationsQuery();
            }
        });
        com.valvino.lib.DBHelper.Operation_Status iStatus = STATUS;
        // The first query runs with iUserId still empty, so it lists the signed-in user's
        // operations, matching the name shown next.
        startOperationsQuery();
        txtUserName.setText(WebAPIAsync.USER_NAME);
    }

    public void loadUsersActivity(){
        // Settings are passed through UserListActivity statics; the search starts from the name
        // now shown. NEW_TASK is added because the launch goes through the static ctx.
        UserListActivity.CanSelectMe=true;
        UserListActivity.SearchText = txtUserName.getText().toString();
        Intent iUsers=new Intent(ctx, UserListActivity.class);
        iUsers.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(iUsers);
    }

    private void startOperationsQuery(){
        // The Handler is created on the calling (main) thread. The worker only waits 1 ms and
        // posts back, so the token building and the web call start on the main thread after the
        // current event finishes.
        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String separator = ctx.getResources().getString(R.string.smstext_parser);
                        // The *SEQUNCE* placeholder is swapped for a fresh sequence number in
                        // postOperationsQuery just before encryption.
                        String userToken = WebAPIAsync.USERPWD+separator+"*SEQUNCE*"+separator+"ApplQuery"+separator+ Crypto.getDeviceESN(ctx);
                        iUserId = iUserId.trim().equals("")?WebAPIAsync.USERID:iUserId;
                        // Operation token is user id, cursor and two trailing separators; an empty
                        // LastOID asks for the first page.
                        String operationToken = iUserId+separator+LastOID+separator+separator;
                        postOperationsQuery(userToken,operationToken);
                    }
                });
            }
        });
        t.start();
    }

    private void Continue(){
        // The main-thread handler re-checks the cursor and the end flag when the message arrives.
        // A request is therefore only made when a previous page set LastOID and the server has not
        // reported the end.
        final Handler reloader = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(!LastOID.equals("") && !isFinished){
                    iUserId = iUserId.trim().equals("")?WebAPIAsync.USERID:iUserId;
                    startOperationsQuery();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                reloader.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Parses a server date text with the lenient Date.parse and formats it as "HH:mm dd-MM-yyyy".
     * Any parse or format error is swallowed, so the row shows an empty date instead of failing.
     */
    private String stringToDate(String aDate) {
        String aDateTime="";
        long millis;
        try {
                millis= Date.parse(aDate);
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                aDateTime = dateFormat.format(millis);
                // The formatter can emit locale digits; the Arabic-Indic digits it may produce are
                // mapped one by one to ASCII digits.
                aDateTime = aDateTime.replace("٠", "0");
                aDateTime = aDateTime.replace("١", "1");
                aDateTime = aDateTime.replace("٢", "2");
                aDateTime = aDateTime.replace("٣", "3");
                aDateTime = aDateTime.replace("٤", "4");
                aDateTime = aDateTime.replace("٥", "5");
                aDateTime = aDateTime.replace("٦", "6");
                aDateTime = aDateTime.replace("٧", "7");
                aDateTime = aDateTime.replace("٨", "8");
                aDateTime = aDateTime.replace("٩", "9");
        }catch(Exception ex){}
        return aDateTime;
    }

    private void loadDetails(String[] optDetails){
        // Record fields reach the details screen through a static field rather than intent extras;
        // NEW_TASK is added because the start goes through ctx.
        OperDetailsActivity.OPERDATA = optDetails;
        Intent iDetial=new Intent(ctx, OperDetailsActivity.class);
        iDetial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(iDetial);
    }
    /**
     * Renders every record in OPRS as a row appended to the table, so later pages add to the rows
     * already shown. Any exception, such as a record with fewer than twelve fields, is shown as a
     * toast. Rows of that batch after the failing one are not added.
     */
    private final Handler handlerLoader = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(OPRS!=null) {
                try {
                    if (OPRS.length > 0) {
                        // i counts rows within this batch only and picks the alternating
                        // background, so the stripe pattern restarts with each page.
                        int i = 0;
                        for (String[] row : OPRS) {
                            logData = new String[row.length];
                            int j = 0;
                            for (String s : row) {
                                logData[j] = s;
                                j += 1;
                            }
                            int iStatus=1;
                            // The status text in field 4 is matched against fixed keywords in
                            // order to choose a code: 1 success, 0 failed, 3 restored, otherwise 2
                            // hanging. The second keyword test below forces 3 even when an earlier
                            // match chose another code.
                            if (row[4].contains("نجاح")) {
                                iStatus = 1;
                            } else if (row[4].contains("فشل")) {
                                iStatus = 0;
                            } else if (row[4].contains("استعادتها")) {
                                iStatus = 3;
                            } else {
                                iStatus = 2;
                            }
                            if(row[4].contains("مسترجعة")){
                                iStatus=3;
                            }
                            // inflate the row layout from the xml
                            View view = View.inflate(ctx, R.layout.item_opr_hanging, null);
                            TextView lbl = view.findViewById(R.id.txt_opr_status);
                            if (i % 2 == 0) {
                                view.setBackground(ctx.getResources().getDrawable(R.drawable.buttonstyle_card));
                            } else {
                                view.setBackground(ctx.getResources().getDrawable(R.drawable.border_row_operation));
                            }
                            i++;
                            int id=0;
                            switch (iStatus){
                                case 0:// Failed
                                    // Icons are looked up by name at run time; every status code 0
                                    // to 3 has a case, so id is always set here.
                                    id = ctx.getResources().getIdentifier("ic_faild_icon","drawable", ctx.getPackageName());
                                    lbl.setTextColor(ctx.getResources().getColor(R.color.Red));
                                    break;
                                case 1:// Success
                                    id = ctx.getResources().getIdentifier("ic_success_icon","drawable", ctx.getPackageName());
                                    lbl.setTextColor(ctx.getResources().getColor(R.color.DarkGreen));
                                    break;
                                case 2:// Hanging
                                    id = ctx.getResources().getIdentifier("ic_hang_icon","drawable", ctx.getPackageName());
                                    lbl.setTextColor(ctx.getResources().getColor(R.color.colorOrang1));
                                    break;
                                case 3:// Restored
                                    id = ctx.getResources().getIdentifier("ic_menu_notify","drawable", ctx.getPackageName());
                                    lbl.setTextColor(ctx.getResources().getColor(R.color.MidtYCB));
                                    break;
                            }
                            ImageView iv=view.findViewById(R.id.iv_result);
                            iv.setImageResource(id);
                            // Field use: 0 operation number, 1 type, 3 subscriber line (empty
                            // shows the nothing text), 4 status, 5 amount, 6 date, 11 note.
                            TextView lblOrderNo = view.findViewById(R.id.txt_opr_no);
                            lblOrderNo.setText(ctx.getResources().getString(R.string.lyt_opr_no)+" "+row[0]);
                            TextView lblOrderType = view.findViewById(R.id.txt_opr_type);
                            lblOrderType.setText(row[1]);
                            TextView lblOrderDate = view.findViewById(R.id.txt_opr_date);
                            lblOrderDate.setText(ctx.getResources().getString(R.string.lyt_opr_date)+" "+stringToDate(row[6]));
                            TextView lblOrderAmount = view.findViewById(R.id.txt_opr_amount);
                            lblOrderAmount.setText(ctx.getResources().getString(R.string.act_is_amount) + " " + row[5]+" "+ctx.getResources().getString(R.string.act_rial));
                            TextView OperNo = view.findViewById(R.id.txt_opr_subscriber_no);
                            String lines = row[3].equals("") ? ctx.getResources().getString(R.string.lyt_nothing) : row[3];
                            OperNo.setText(ctx.getResources().getString(R.string.lyt_opr_no_title) +" "+ lines);
                            lbl.setText(ctx.getResources().getString(R.string.act_status) + " " + row[4]);
                            TextView lblOrderNote = view.findViewById(R.id.txt_opr_note);
                            lblOrderNote.setText(ctx.getResources().getString(R.string.lyt_note_label) + ": " + row[11]);
                            // The tag carries this record's own field copy, which the click
                            // listener reads back; logData is replaced on every loop.
                            view.setTag(logData);
                            WebAPIAsync.setAppFont(OperationAppActivity.ctx, lblOrderNo, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(OperationAppActivity.ctx, lblOrderType, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(OperationAppActivity.ctx, lblOrderDate, "a1.ttf", 15);
                            WebAPIAsync.setAppFont(OperationAppActivity.ctx, lblOrderAmount, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(OperationAppActivity.ctx, OperNo, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(OperationAppActivity.ctx, lbl, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(OperationAppActivity.ctx, lblOrderNote, "a1.ttf", 16);
                            view.setVerticalScrollBarEnabled(true);
                            view.setClickable(true);
                            view.setOnClickListener(tablerowOnClickListener);
                            tableLayout.addView(view);
                            tableLayout.refreshDrawableState();
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                tableLayout.refreshDrawableState();
            }
            WebAPIAsync.HideSoftKeyboard((Activity) ctx);
        }
    };

    private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the tapped row's fields from its tag and builds the display copy. The record
            // needs at least nine fields, and none of this is guarded.
            logData =(String[]) v.getTag();
            OPRID = logData[0];
            OptDetails = new String[logData.length];
            OptDetails[0]=logData[0];
            OptDetails[1]=logData[1];//Opertype
            OptDetails[2]=logData[3].trim().equals("")?ctx.getResources().getString(R.string.lyt_nothing):logData[3];//mobile
            OptDetails[3]=logData[4];//Status
            OptDetails[4]=logData[5]+" "+ctx.getResources().getString(R.string.act_rial);//amount
            // A failed status or a zero amount shows the nothing text instead of field 2. Commas
            // are removed before parsing, so "1,500" becomes 1500.0 and field 2 is shown; a
            // non-numeric amount throws NumberFormatException.
            OptDetails[5]=logData[4].contains("فشل") || Double.parseDouble(logData[5].replace(",",""))==0 ? ctx.getResources().getString(R.string.lyt_nothing) : logData[2];
            OptDetails[6]=stringToDate(logData[6]);
            OptDetails[7]=stringToDate(logData[7]);
            OptDetails[8]=logData[8]+" "+ctx.getResources().getString(R.string.act_rial);
            // Print is offered only when the status contains the success keyword, so sheet index 1
            // exists only for those rows.
            showActionSheet(getSheetItems(logData[4].contains("نجاح")));
        }
    };

    private void deleteOperation(final String id, final View row){
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String data=logData[2];
        return super.onOptionsItemSelected(item);
    }

    private void GetHistoryDeleted(){
    }

    private void DoView(){
        final Handler viewer = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                viewer.sendEmptyMessage(0);
            }
        }.start();
    }

    private void ConfirmAlert(final String data, final int flag, final View row) {
        // The listener is registered before the dialog is shown so the answer is routed here; only
        // a positive answer with flag 1 goes on to delete.
        iDialog.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean isOk) {
                if (isOk) {
                    // WebAPIAsync.CONTEXT is set to this screen before any follow-up request can
                    // be made.
                    WebAPIAsync.CONTEXT = ctx;
                    switch (flag) {
                        case 1:
                            deleteOperation(data, row);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        iDialog.showQuestionDialog(ctx, ctx.getResources().getString(R.string.act_delete_rec_alert), ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
    }

    private boolean Contains(String keyword) {
        return false;
    }

    private void DoInquiry(String oprId){
    }
    private void DoRebuild(String oprId){
    }
    private void DoAction(Object data, int action, View view) {
        // data is a row tag, so iTag[0] is the operation id; a null tag does nothing, and codes
        // other than 1 to 3 are ignored.
        String[] iTag = (String[]) data;
        if (iTag != null) {
            switch (action) {
                case 1:
                    ConfirmAlert(iTag[0], 1, view);
                    break;
                case 2:
                    DoRebuild("");
                    break;
                case 3:
                    DoInquiry("");
                    break;
            }
        }
    }

    /**
     * Returns false only when iUserId is null, after showing an error alert. Empty, blank or "0"
     * ids are replaced by the signed-in id, and any other value is kept.
     */
    private boolean isCorrectUserId(){
        WebAPIAsync.HideSoftKeyboard(this);
        if(iUserId!=null){
            if(iUserId.isEmpty() || iUserId.trim().equals("") || iUserId.equals("0")){
                iUserId=WebAPIAsync.USERID;
                return true;
            }else{
                return true;
            }
        }else{
            WebAPIAsync.showAlertDialog(OperationAppActivity.ctx,
                    OperationAppActivity.ctx.getResources().getString(R.string.act_incorrect_userid),
                    OperationAppActivity.ctx.getResources().getString(R.string.act_error));
        }
        return false;
    }

    /**
     * Sends the query as four entries: the service method name, then "Name;value" pairs for the
     * plain user id and the two tokens, each encrypted with WebAPIAsync.ENCKEY. Encryption or
     * setup errors are shown as a warning alert and nothing is sent.
     */
    public void postOperationsQuery(String userToken,String operationToken) {
        String[] iNs = new String[4];
        RequestId="APPLQUERY";
        iNs[0] = App.iService;
        iNs[1] = "UserID;" + WebAPIAsync.USERID;
        // A new sequence number is taken for every request, including each page load.
        userToken = userToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            iNs[2] = "UserToken;" + Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);
            iNs[3] = "OperationToken;" + Crypto.Encrypt(operationToken, WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostSent(String sent) {

                }
                @Override
                public void OnWebPostResult(String response, String resp) {
                    WebAPIAsync.HideSoftKeyboard((Activity) OperationAppActivity.ctx);
                    String rID="APPLQUERY";
                    // The reply is split on the same separator used to build the tokens: part 0 is
                    // the status, part 1 the request id, part 2 the record list.
                    String[] iRet = resp.split(ctx.getResources().getString(R.string.smstext_parser));
                    swipeContainer.setRefreshing(false);
                    String res= (App.iService + "Response").toUpperCase();
                    isRefreshing=false;
                    // Only replies named after the service's Response are handled; any other reply
                    // only stops the spinner and clears the scroll guard.
                    if (response.toUpperCase().equals(res)) {
                        if (iRet[0].toUpperCase().equals(ctx.getResources().getString(R.string.act_status_success))) {
                            // APPLQUERY and TRQUERY replies are both accepted as operation lists.
                            if (iRet[1].toUpperCase().equals(rID) || iRet[1].toUpperCase().equals("TRQuery".toUpperCase())) {
                                SplitAndLoadOperations(iRet[2]);
                                btnRefresh.setEnabled(true);
                            }
                        } else {
                            // A non-success status is taken as the end of the list and stops
                            // further paging.
                            isFinished=true;
                        }
                    }
                }

                @Override
                public void OnWebPostFail() {
                    swipeContainer.setRefreshing(false);
                    isRefreshing=false;
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.act_fail), Toast.LENGTH_LONG).show();
                }
            });
            postAsync.PostMethod = iNs[0];
            postAsync.execute(iNs);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Same parsing as the loader in SplitAndLoadOperations, run directly on the calling thread.
     */
    private void SplitAndLoadOperations1(String strOprs){
        OPRS =null;
        if(!strOprs.equals("")) {
            String[] tmp = strOprs.split("::");
            if (tmp.length > 0) {
                OPRS = new String[tmp.length][8];
                int j = 0;
                for (String opr : tmp) {
                    // Records are split on "::" and fields on "!!". Appending "!!0" keeps trailing
                    // empty fields, which split would otherwise drop: "12!!Topup!!x!!!!ok" gives
                    // 12, Topup, x, empty, ok, 0. Each row becomes the split array, so its length
                    // follows the record.
                    String[] oprSplit = (opr+"!!0").split("!!");
                    OPRS[j] = oprSplit;
                    // After the loop the cursor holds the id of the batch's last record, which the
                    // next page request starts from.
                    LastOID = oprSplit[0];
                    j++;
                }
                handlerLoader.sendEmptyMessage(0);
            }
        }
    }
    /**
     * Parsing runs on the main-thread handler after a 1 ms hop through a worker. OPRS and LastOID
     * are therefore changed on the same thread that renders rows and reads the cursor. An empty
     * list leaves OPRS null and renders nothing.
     */
    private void SplitAndLoadOperations(final String strOprs) {
        final Handler loader = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                OPRS =null;
                if(!strOprs.equals("")) {
                    String[] tmp = strOprs.split("::");
                    if (tmp.length > 0) {
                        OPRS = new String[tmp.length][8];
                        int j = 0;
                        for (String opr : tmp) {
                            String[] oprSplit = (opr+"!!0").split("!!");
                            OPRS[j] = oprSplit;
                            LastOID = oprSplit[0];
                            j++;
                        }
                        handlerLoader.sendEmptyMessage(0);
                    }
                }
            }
        };
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loader.sendEmptyMessage(0);
            }
        };
        t.start();
    }

    public void showActionSheet(String[] items){
        // The sheet reports back to this activity through onOtherButtonClick and onDismiss, which
        // clear isShownSheet.
        isShownSheet=true;
        ActionSheet iActSheet = new ActionSheet();
        iActionSheet = ActionSheet.createBuilder((Activity)ctx, getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(items)
                .setCancelableOnTouchOutside(true)
                .setCancelableOnTouchOutside(true)
                .setListener(this)
                .show();
    }

    /**
     * Index 0 is always details; index 1, print, is added only when canPrint is true, matching the
     * switch in onOtherButtonClick.
     */
    private String[] getSheetItems(boolean canPrint){
        if(canPrint){
            return new String[]{ctx.getResources().getString(R.string.act_oper_details), ctx.getResources().getString(R.string.act_oper_print)};
        }else{
            return new String[]{ctx.getResources().getString(R.string.act_oper_details)};
        }
    }
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        isShownSheet=false;
        switch (index) {
            case 0: // Details
                if(OptDetails!=null){
                    loadDetails(OptDetails);
                }
                break;
            case 1:// Print
                // OptDetails[0] is the tapped operation's number, used as the receipt request's
                // operation token.
                DoPrint(OptDetails[0]);
                break;
            case 2:
                break;
            default:
                break;
        }
    }
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        iActionSheet = null;
        isShownSheet=false;
    }

    private void StartWatingProgress() {
        // The dialog theme id comes from a string resource parsed as an integer; a non-numeric
        // value throws NumberFormatException.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }
    /**
     * Asks the service for a receipt, passing only the encrypted operation number as the operation
     * token, and opens the returned HTML in RepViewerActivity. Errors while preparing the request
     * are shown as a warning alert.
     */
    private void DoPrint(final String OPRID){
        String separator = ctx.getResources().getString(R.string.smstext_parser);
        String userToken = WebAPIAsync.USERPWD+separator+WebAPIAsync.SEQ()+separator+"GetReciet"+separator+Crypto.getDeviceESN(ctx);
        String[] iNs = new String[4];
        iNs[0] = App.iService;
        iNs[1] = "UserID;" + WebAPIAsync.USERID;
        try {
            iNs[2] = "UserToken;"+Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);
            iNs[3] = "OperationToken;"+Crypto.Encrypt(OPRID, WebAPIAsync.ENCKEY);
            WebAPIAsync web = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostSent(String action) {

                }

                @Override
                public void OnWebPostResult(String response, String resp) {
                    dismiss();
                    // The reply starts with a three-character header and the HTML follows. The
                    // reply must be at least three characters long, or substring throws; any
                    // header other than OK# shows the whole reply as a failure.
                    String header = resp.substring(0,3);
                    String html = resp.substring(3,resp.length());
                    if(header.toUpperCase().equals("OK#")){
                        // Without the system WebView package the raw HTML is passed on; with it,
                        // the HTML is saved to a file and the value returned by
                        // saveStringToHtmlFile is passed instead, with isAppInstalled telling the
                        // viewer which it got.
                        if(!DataHelper.isAppInstalled(OperationAppActivity.ctx, "com.google.android.webview")){
                            RepViewerActivity.isAppInstalled=false;
                            RepViewerActivity.HTMLTEXT = html;
                        }else{
                            RepViewerActivity.isAppInstalled=true;
                            RepViewerActivity.HTMLTEXT = DataHelper.saveStringToHtmlFile(OperationAppActivity.ctx,"bond",html);
                        }
                        RepViewerActivity.TITLE= OperationAppActivity.ctx.getResources().getString(R.string.act_oper_print);
                        Intent iDetial=new Intent(OperationAppActivity.ctx, RepViewerActivity.class);
                        OperationAppActivity.ctx.startActivity(iDetial);
                    }else{
                        WebAPIAsync.showAlertDialog(OperationAppActivity.ctx, resp, OperationAppActivity.ctx.getResources().getString(R.string.act_fail));
                    }
                }
                @Override
                public void OnWebPostFail() {
                    dismiss();
                }
            });
            web.PostMethod = iNs[0];
            web.execute(iNs);
        }catch (Exception ex){
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * progress is null until StartWatingProgress has run, so the null check lets the web callbacks
     * call this in any case.
     */
    private void dismiss() {
        if (progress != null) {
            progress.dismiss();
        }
    }
}
