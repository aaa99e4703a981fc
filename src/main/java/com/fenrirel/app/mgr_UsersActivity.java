/*
 * Shows a manager's users as rows in a table and lets the manager act on one selected user:
 * transfer balance, call, change password, switch active status, release the device, or reload
 * that row. Each server call sends a plain user ID and two encrypted tokens to WebAPIAsync. One
 * token is built from the stored password, a sequence number, a service name and the device ESN;
 * the other carries the operation's data. Most replies come back to OnWebPostResult, which picks a
 * branch by the service name in the reply's second field, while the device release has its own
 * listener. Selecting a row fills SelectedRow and the User* fields through getSelectedUser, and
 * the action and reply handlers read them, so a row must be selected before an action runs.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;

import java.lang.reflect.Array;

/**
 * Serves as the WebListener for every post except the device release, and as the listener of the
 * action sheet built in showActionSheet.
 */
public class mgr_UsersActivity extends BaseActivity implements WebListener, ActionSheet.ActionSheetListener {
    /**
     * Set to this in onCreate and used as the Context for resources, dialogs and intents
     * throughout.
     */
    private Context ctx;
    /**
     * Holds the most recent task; each post method replaces it with a new WebAPIAsync.
     */
    private WebAPIAsync postAsync;

    //############ Process Type ##########################//
    //# 0 : NoProcess                                    #//
    //# 1 : Transfer Money                               #//
    //# 2 : Release Device                               #//
    //# 3 : Refresh user Data                            #//
    //# 4 : Change User Pass                             #//
    //# 5 : Change User Status                           #//
    //# 6 : Call User                                    #//
    //####################################################//
    private int processType = 0;
    /**
     * Tag of the last request sent. OnWebPostResult reads it only in its failure branch, where
     * "SEARCH" makes the table clear even if the reply has no service field. postRelease leaves it
     * unchanged.
     */
    private String RequestId = "";
    /**
     * Set true when the action sheet opens and false on a button click or on dismiss.
     */
    private boolean isShownSheet = false;
    
    /**
     * Replaced by each StartWatingProgress call, so dismiss() and the handler close only the
     * newest dialog.
     */
    private ProgressDialog progress;
    
    private ActionSheet iActionSheet;
//# User info Vars
    private String UserId,UserName,UserMobo,UserStatus,UserBal;
    /**
     * Set from the TransferActivity callback, then checked by isDataCorrect, sent by
     * ConfirmPostAlert and added to the row by ChangeUserBal.
     */
    private String TransferAmount,TransferNotes;
//############ Controls Definitions
    private TableLayout tableLayout;
//# TabLayout Item Vars
    private View SelectedRow; //# refrence to selected row Control
    /**
     * Reassigned for each record while rows are built and again when a row is selected, so it
     * holds the last record touched.
     */
    private String[] userData ;
//# Action Button Click
    ImageButton btnUsersQuery;
    Button btnUsersFind;
    /**
     * Parsed records from the last Search reply: built in SplitAndLoadUsers and read by handler
     * message 0.
     */
    private String[][] USERS;

//# Global Static Definitions
    public static String TITLE = "";


    /**
     * While true, row taps and the options button do nothing. OnWebPostResult, OnWebPostFail and
     * the No answers of the transfer flow set it back to false.
     */
    boolean isBusy = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_tab);

        ctx=this;
//# Set Local Language
        WebAPIAsync.loadLocale(ctx);
//# Set Custom Title
        TextView customTitle =(TextView)toolbar.findViewById(R.id.title_text);
        // toolbar and txtBalance are not declared here, so they come from BaseActivity.
        customTitle.setText(TITLE);

        tableLayout = (TableLayout) findViewById(R.id.tableUsers);
        btnUsersQuery = (ImageButton)findViewById(R.id.btn_startquery);
        btnUsersQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled while a query runs; OnWebPostResult re-enables it when the search
                // reply arrives, and OnWebPostFail when the post cannot be sent.
                btnUsersQuery.setEnabled(false);
                startUsersQuery();
            }
        });
        btnUsersFind= (Button)findViewById(R.id.btn_startfind);
        btnUsersFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnUsersFind.setEnabled(false);
                Intent intent = new Intent(ctx,FilterActivity.class);
                ctx.startActivity(intent);
            }
        });
        // The find button stays disabled until SplitAndLoadUsers receives a non-empty list.
        btnUsersFind.setEnabled(false);
        // Shows the manager's balance from the static WebAPIAsync.USERBAL, which the TransBal
        // reply updates.
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
        setControlStatus(true,false);

        // Callback for TransferActivity. On a positive result the amount and notes are stored,
        // validated by isDataCorrect, then confirmed in ConfirmPostAlert. isBusy stays true until
        // a reply, a failure or the No answer resets it.
        TransferActivity.DoTransfer(new TransferListener() {
            @Override
            public void DoTransfer(boolean result, String Amount, String Notes) {
                if(result){
                    isBusy = true;
                    TransferAmount  = Amount;
                    TransferNotes   = Notes;
                    if(isDataCorrect()) {
                        ConfirmPostAlert(TITLE);
                    }
                    else
                    {
                        isBusy = false;
                    }
                }
                else{
                    isBusy = false;
                }
            }
        });

        // Callback for ClientPassActivity. A positive result asks for confirmation with action 2,
        // which leads to ChangeUserPwd; a negative result does nothing.
        ClientPassActivity.DoChangePassword(new ClientPassListener() {
            @Override
            public void DoChangePassword(boolean result, String password) {
                if(result){
                    ConfirmUpdateAlert(ctx.getResources().getString(R.string.act_change_user_pwd) + ":" + UserName, 2 ,password);
                }
            }
        });

        // Callback for FilterActivity. It sends a Search whose operation token is the manager ID
        // followed by company, device and model, joined by the parser string. The reply goes
        // through the same Search branch as the full list, so it replaces the table.
        FilterActivity.DoFind(new FilterListener() {
            @Override
            public void DoFind(boolean result, String Company, String Device, String Model) {
                if(result) {
                    StartWatingProgress();
                    String PARSER = ctx.getResources().getString(R.string.smstext_parser);
                    String PlainTxt = WebAPIAsync.USERPWD + PARSER + "*SEQUNCE*" + PARSER + "Search" + PARSER + Crypto.getDeviceESN(ctx);
                    String OptrTxt = WebAPIAsync.USERID +PARSER + Company + PARSER + Device + PARSER + Model;
                    // Re-enabled before the post, so the button is usable again while the filtered
                    // search is still pending.
                    btnUsersFind.setEnabled(true);
                    postFind(WebAPIAsync.USERID , PlainTxt , OptrTxt);
                }
                else
                {
                    btnUsersFind.setEnabled(true);
                }
            }});

        ImageButton btnBack =(ImageButton)toolbar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // A pull empties the table at once. OnWebPostResult or OnWebPostFail stops the refresh
        // indicator.
        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.pullToRefresh);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                tableLayout.removeAllViews();
                startUsersQuery();
            }
        });
        // Initial load of the full user list when the screen opens.
        startUsersQuery();
    }
    private SwipeRefreshLayout swipeContainer;
    /**
     * Sends the Search request for all users. The user token is password, sequence placeholder,
     * "Search" and device ESN joined by the parser string; the operation token is only the manager
     * ID. The worker thread only sleeps 1 ms and then posts back, so the request itself is built
     * on the UI thread.
     */
    private void startUsersQuery()
    {
        // The no-argument Handler binds to the looper of the calling thread. Here that is the UI
        // thread, because callers are onCreate and the refresh and click listeners.
        Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                     Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String PARSER = ctx.getResources().getString(R.string.smstext_parser);
                        String PlainTxt = WebAPIAsync.USERPWD + PARSER + "*SEQUNCE*" + PARSER + "Search" + PARSER + Crypto.getDeviceESN(ctx);
                        String OptrTxt = WebAPIAsync.USERID;
                        postQueryUsers(WebAPIAsync.USERID, PlainTxt , OptrTxt);
                    }
                });
            }
        });
        thread.start();
    }
    /**
     * Same pattern as startUsersQuery, but for the QueryUser service with the selected UserId as
     * the operation token. RefreshUserData applies the reply to SelectedRow.
     */
    private void startUserQuery()
    {
        Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String PARSER = ctx.getResources().getString(R.string.smstext_parser);
                        String PlainTxt = WebAPIAsync.USERPWD + PARSER + "*SEQUNCE*" + PARSER + "QueryUser" + PARSER + Crypto.getDeviceESN(ctx);
                        String OptrTxt = UserId;
                        postQueryUser(WebAPIAsync.USERID, PlainTxt , OptrTxt);
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void OnWebPostSent(String request) {

    }

    /**
     * Shared failure path for every post that uses this activity as listener. It closes the
     * dialog, stops the swipe indicator, re-enables the query button and clears isBusy.
     */
    @Override
    public void OnWebPostFail() {
        Toast.makeText(ctx,ctx.getResources().getString(R.string.act_smssendfail),Toast.LENGTH_LONG).show();
        dismiss();
        swipeContainer.setRefreshing(false);
        btnUsersQuery.setEnabled(true);
        isBusy = false;
    }

    /**
     * Replies are split by the parser string into result, service and data. Only a sender equal to
     * App.iService plus "Response", upper-cased, is acted on. With the parser written as P, "OK P
     * TransBal P 5000" without spaces lands in the TransBal branch with 5000 as the new balance.
     */
    @Override
    public void OnWebPostResult(String sender, String response) {
//#ResponseTxt = iResult + PARSER + iService + PARSER + iData;
        String PARSER = ctx.getResources().getString(R.string.smstext_parser);
        String rslt[] = response.split(PARSER);
//# Response
        final String iRESPONSE = (App.iService + "Response").toUpperCase();
        final String QueryUserResponse      = "QueryUser".toUpperCase();
        final String SeargResponse = "Search".toUpperCase();
        final String TransActResponse = "TransBal".toUpperCase();
        final String StatusActResponse = "ChgClientStatus".toUpperCase();
        final String PassActResponse = "ChgClienPass".toUpperCase();
//# Result
        final String Succes = "OK";

        isBusy = false;
        // The dialog stays open for a Search reply because handler message 1 closes it after the
        // table is built; other replies close it here.
        if(rslt.length > 1){
            if(!rslt[1].toUpperCase().equals(SeargResponse))
                if(progress != null) progress.dismiss();
        }else
        {
            progress.dismiss();
        }
//# Check Sender and Resultcode
        if(sender.toUpperCase().equals(iRESPONSE))
        {
            // Only the left side is upper-cased, which works because the constants are already
            // upper case; "ok" and "OK" both match.
            if(rslt[0].toUpperCase().equals(Succes))
            {
                if(rslt[1].toUpperCase().equals(SeargResponse))
                {
                swipeContainer.setRefreshing(false);
                    btnUsersQuery.setEnabled(true);
                    clearUserVar();
                    // Clearing the selected user first keeps no stale id from before the reload.
                    // An empty list ("OK#Search#") splits into two fields.
                    SplitAndLoadUsers(rslt.length > 2 ? rslt[2] : "");
                }
                else if(rslt[1].toUpperCase().equals(QueryUserResponse))
                {
                    RefreshUserData(rslt);
                }
                else if(rslt[1].toUpperCase().equals(TransActResponse))
                {
                    // The third field becomes the manager's new balance. isDataCorrect uses it for
                    // the next transfer limit, and both the local and MainActivity balance labels
                    // are refreshed.
                    WebAPIAsync.USERBAL = rslt[2];
                    txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                    MainActivity.setUserbal();
                    setUserbal();

                    // Adds the transferred amount to the selected row's shown balance instead of
                    // querying the user again.
                    ChangeUserBal();
                }
                else if(rslt[1].toUpperCase().equals(StatusActResponse))
                {
                    // Flips the row's status locally; the reply carries no new status that is read
                    // here.
                    UpdateUserStatus();
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                }
                else if(rslt[1].toUpperCase().equals(PassActResponse))
                {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                }
            }
            else
            {
                // Search is recognised either by the service field or by RequestId. A one-field
                // error reply to a search still clears the table and stops the refresh indicator.
                if((rslt.length > 1 && rslt[1].toUpperCase().equals(SeargResponse)) || RequestId.equals("SEARCH"))
                {
                    btnUsersQuery.setEnabled(true);
                    tableLayout.removeAllViews();
                    swipeContainer.setRefreshing(false);
                    dismiss();
                }
                // With three or more fields the alert shows "(service): message"; otherwise the
                // raw reply is shown.
                if(rslt.length >= 3)
                    WebAPIAsync.showAlertDialog(ctx, "(" + rslt[1] + "): " + rslt[2], ctx.getResources().getString(R.string.act_fail));
                else
                WebAPIAsync.showAlertDialog(ctx, response, ctx.getResources().getString(R.string.act_fail));
                setControlStatus(false,true);
            }
        }
    }

    /**
     * Field 2 replaces the row's name and, if present, field 3 replaces its balance with labels.
     * Any exception, such as a null SelectedRow or a missing field, is swallowed and the row stays
     * unchanged.
     */
    private void RefreshUserData(String[] rslt) {
        try
        {
            TextView ttl = ((TextView) SelectedRow.findViewById(R.id.txt_user_Name));
            ttl.setText(rslt[2]);
            if(rslt.length > 3)
            {
                ttl = ((TextView) SelectedRow.findViewById(R.id.txt_user_bal));
                ttl.setText(ctx.getResources().getString(R.string.lyt_balance) + " " + rslt[3] + " " + ctx.getResources().getString(R.string.act_rial));
            }
        }catch(Exception ex){}

    }
//#Set UserStatus
    private void UpdateUserStatus() {
        try
        {
            // Toggles between "1" and "2". Any other value, such as "3", becomes "1", which
            // matches DoStatus sending "1" to reactivate a status 3 user.
            UserStatus = (UserStatus.equals("1"))? "2" : "1";
            TextView ttl = ((TextView) SelectedRow.findViewById(R.id.txt_user_status));
            // The row's tag is updated so the next action sheet shows the stop or activate label
            // for the new status at index 4.
            userData    = (String[])SelectedRow.getTag();
            userData[4] = UserStatus;
            SelectedRow.setTag(userData);
            if(UserStatus.equals("1"))
            {
                ttl.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_active_status));
                ttl.setTextColor(Color.BLUE);
                ctx.getResources().getIdentifier("ic_block", "drawable", ctx.getPackageName());
            }
            else
            {
                ttl.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_inactive_status));
                ttl.setTextColor(Color.RED);
                ctx.getResources().getIdentifier("ic_unblock", "drawable", ctx.getPackageName());
            }
        }catch(Exception ex){}
    }

    private void ChangeUserBal() {
        try
        {
            TextView ttl = ((TextView) SelectedRow.findViewById(R.id.txt_user_bal));
            // Adds the sent amount to the shown balance after removing the labels and commas. For
            // example, "12,000 YER" plus "3,000" gives 15000.0. Any parse error is swallowed, and
            // the row and the transfer fields stay as they were.
            String shown = ttl.getText().toString().replace(ctx.getResources().getString(R.string.lyt_balance), "").replace(ctx.getResources().getString(R.string.act_rial), "");
            double bal = Double.parseDouble(shown.replace(",","").trim()) + Double.parseDouble(TransferAmount.replace(",",""));
            ttl.setText(ctx.getResources().getString(R.string.lyt_balance) + " " + String.valueOf(bal) + " " + ctx.getResources().getString(R.string.act_rial));
            // Resetting the amount to "0" means a later call adds nothing to the row.
            TransferAmount = "0"; TransferNotes ="";
        }catch(Exception ex){}

    }

    /**
     * Registers the answer listener on iDialog before showing the question. Yes sends TransBal
     * with the operation token UserId, amount and notes; No clears isBusy without sending.
     */
    private void ConfirmPostAlert(String sender)
    {
        iDialog.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean status) {
                if(status) {
                    isBusy = true;
                    WebAPIAsync.CONTEXT = ctx;
                    setControlStatus(false,false);
                    StartWatingProgress();
                    String PARSER = ctx.getResources().getString(R.string.smstext_parser);
                    String service = "TransBal";
                    String PlainTxt = WebAPIAsync.USERPWD + PARSER + "*SEQUNCE*" + PARSER + service + PARSER + Crypto.getDeviceESN(ctx);
                    String OptrTxt = UserId +
                            PARSER + TransferAmount +
                            PARSER + TransferNotes;
                    postTransfer(WebAPIAsync.USERID , PlainTxt , OptrTxt);
                }
                else
                {
                    setControlStatus(false,true);
                    isBusy = false;
                }
            }
        });
        iDialog.showQuestionDialog(ctx, ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + ctx.getResources().getString(R.string.act_trasfer_money) + ctx.getResources().getString(R.string.act_qMark) , ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
    }
//#TansFer Posting Method
    public void postTransfer(String sender,String PlainText,String DataText)
    {
        String [] PostData = new String[4];
        PostData[0] = App.iService;
        PostData[1] = "UserID;" + sender;
        String txt =   PlainText.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            RequestId = "TRANSBAL";
            PostData[2] = "UserToken;" + Crypto.Encrypt(txt,WebAPIAsync.ENCKEY);
            PostData[3] = "OperationToken;" + Crypto.Encrypt(DataText,WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = PostData[0];
            postAsync.execute(PostData);
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Same as postTransfer with RequestId "SEARCH". The progress dialog was already opened by the
     * FilterActivity callback.
     */
    private void postFind(String sender,String PlainText,String DataText)
    {
        String [] PostData = new String[4];
        PostData[0] = App.iService;
        PostData[1] = "UserID;" + sender;
        String txt =   PlainText.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            RequestId = "SEARCH";
            PostData[2] = "UserToken;" + Crypto.Encrypt(txt,WebAPIAsync.ENCKEY);
            PostData[3] = "OperationToken;" + Crypto.Encrypt(DataText,WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = PostData[0];
            postAsync.execute(PostData);
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Opens its own progress dialog and sets RequestId before building the tokens, so a failed
     * search reply clears the table.
     */
    private void postQueryUsers(String sender,String PlainText,String DataText)
    {
        StartWatingProgress();
        RequestId = "SEARCH";
        String [] PostData = new String[4];
        PostData[0] = App.iService;
        PostData[1] = "UserID;" + sender;
        String txt =   PlainText.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            PostData[2] = "UserToken;" + Crypto.Encrypt(txt,WebAPIAsync.ENCKEY);
            PostData[3] = "OperationToken;" + Crypto.Encrypt(DataText,WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = PostData[0];
            postAsync.execute(PostData);
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Used only by startUserQuery; RequestId "QUERYUSER" matches the reply branch that calls
     * RefreshUserData.
     */
    private void postQueryUser(String sender,String PlainText,String DataText)
    {
        StartWatingProgress();
        RequestId = "QUERYUSER";
        String [] PostData = new String[4];
        PostData[0] = App.iService;
        PostData[1] = "UserID;" + sender;
        String txt =   PlainText.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {

            PostData[2] = "UserToken;" + Crypto.Encrypt(txt,WebAPIAsync.ENCKEY);
            PostData[3] = "OperationToken;" + Crypto.Encrypt(DataText,WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = PostData[0];
            postAsync.execute(PostData);
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

//# Create And Start WaitingDialog
    private void StartWatingProgress()
    {
        progress= new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }
//# Split Users and Load them into tablelayout
    protected void SplitAndLoadUsers(String RCVString)
    {
//### Users Arrays
        USERS = null;
        if(!RCVString.equals(""))
        {
//# users Array
            String[] records = RCVString.split("::");
//# Loop through all user records
            if(records.length > 0) {
                btnUsersFind.setEnabled(true);
                int[] sizes = new int[]{records.length , 5};
                // Creates a [records][5] array, but each row is then replaced by its split result,
                // so a row has as many entries as its record has fields.
                USERS = (String[][]) Array.newInstance(String.class, sizes);
                int userCounter = 0;
                for (String user : records) {
                    USERS[userCounter++] = user.split("!!");
                }
            }
            else
            {
                btnUsersFind.setEnabled(false);
            }
//#Building users tablelayout
            Thread thread = new Thread()
            {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                    try
                    {
                        Thread.sleep(USERS.length * 5);
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(1);
                }
            };
            thread.start();
        }
        else
        {
            // No user: nothing will send message 1, so the table is emptied and the dialog closed here.
            btnUsersFind.setEnabled(false);
            tableLayout.removeAllViews();
            if(progress != null) progress.dismiss();
        }
    }
    /**
     * Created in a field initializer, so it binds to the main looper. Message 0 rebuilds the table
     * from USERS; any other value closes the progress dialog if it is showing.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0)
            {
                tableLayout.removeAllViews();

                if(USERS != null)
                {
                    try
                    {
                        WebAPIAsync.HideSoftKeyboard((Activity)ctx);
                        // An exception in any row, such as a record with fewer than five fields,
                        // stops the loop with a toast. Rows added before it stay in the table.
                        if(USERS.length > 0) {
                            int line = 0;
                            for (String[] user : USERS) {
                                userData = user;
                                View item = View.inflate(ctx, R.layout.item_users, null);
                                item.setBackground(getResources().getDrawable(R.drawable.buttonstyle_card));
                                item.setTag(userData);
                                // Backgrounds alternate by position: even rows (0, 2, ...) get the
                                // card style and odd rows the bordered style.
                                if(line%2==0)
                                    item.setBackground(ctx.getResources().getDrawable(R.drawable.buttonstyle_card));
                                else
                                    item.setBackground(ctx.getResources().getDrawable(R.drawable.border_row_operation));
                                line ++;
                                final TextView txt_user_id = (TextView)item.findViewById(R.id.txt_user_id);
                                final TextView txt_user_Name = (TextView)item.findViewById(R.id.txt_user_Name);
                                final TextView txt_user_mobile = (TextView)item.findViewById(R.id.txt_user_mobile);
                                final TextView txt_user_bal = (TextView)item.findViewById(R.id.txt_user_bal);
                                final TextView txt_user_status = (TextView)item.findViewById(R.id.txt_user_status);

                                txt_user_id.setText( userData[0] );
                                txt_user_Name.setText( userData[1] );
                                txt_user_mobile.setText( userData[2] );
                                // The balance is shown as received plus the currency label;
                                // ChangeUserBal removes these labels again before adding to the
                                // number.
                                txt_user_bal.setText(userData[3] + " " + ctx.getResources().getString(R.string.act_rial));
                                final ImageButton btnOption = (ImageButton)item.findViewById(R.id.btn_option);
                                // The listener reads the row through the button's tag. That tag is
                                // set after the listener is attached and before any click can
                                // happen, so a click always finds the row view.
                                btnOption.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if(!isBusy) {
                                            processType = 1;
                                            SelectedRow = (View) btnOption.getTag();
                                            userData = (String[]) ((View) btnOption.getTag()).getTag();
                                            getSelectedUser(userData);
                                            WebAPIAsync.HideSoftKeyboard((Activity)ctx);
                                            String[] lst = {
                                                    ctx.getResources().getString(R.string.act_trasfer_money),
                                                    ctx.getResources().getString(R.string.act_call_user),
                                                    ctx.getResources().getString(R.string.act_change_user_pwd),
                                                    (userData[4].equals("1"))?
                                                            ctx.getResources().getString(R.string.act_stop_user_account) :
                                                            ctx.getResources().getString(R.string.act_active_user_account),
                                                    ctx.getResources().getString(R.string.lyt_relase_device),
                                                    ctx.getResources().getString(R.string.act_refresh)

                                            };
                                            showActionSheet(lst);
                                        }
                                    }
                                });
                                btnOption.setTag(item);
//#set Status color
                                if(userData[4].equals("1")) {
                                    txt_user_status.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_active_status));
                                    txt_user_status.setTextColor(Color.BLUE);
                                    ctx.getResources().getIdentifier("ic_block", "drawable", ctx.getPackageName());
                                }
                                else
                                {
                                    txt_user_status.setText(ctx.getResources().getString(R.string.act_status) + " " + ctx.getResources().getString(R.string.act_inactive_status));
                                    txt_user_status.setTextColor(Color.RED);
                                    ctx.getResources().getIdentifier("ic_unblock", "drawable", ctx.getPackageName());
                                }
                                item.setVerticalScrollBarEnabled(true);
                                item.setClickable(true);
                                // The row itself opens the same sheet through the shared
                                // tablerowOnClickListener.
                                item.setOnClickListener(tablerowOnClickListener);
//#Add item to TableLay
                                tableLayout.addView(item);
                                tableLayout.refreshDrawableState();
                            }
                        }

                    }catch (Exception e)
                    {
                        Toast.makeText(ctx,e.getMessage(),Toast.LENGTH_LONG).show();
                    }
                    tableLayout.refreshDrawableState();
                }
                else
                {
                    Toast.makeText(ctx,ctx.getResources().getString(R.string.db_misseddb),Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                if(progress != null && progress.isShowing())
                    progress.dismiss();
            }
        }
    };
//#tableRow Onclick Listener
    private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(!isBusy) {
                SelectedRow = view;
                userData = (String[]) view.getTag();
//# Get User data
                getSelectedUser(userData);
                if (tableLayout.isEnabled()) {
                    String[] lst = {
                            ctx.getResources().getString(R.string.act_trasfer_money),
                            ctx.getResources().getString(R.string.act_call_user),
                            ctx.getResources().getString(R.string.act_change_user_pwd),
                            (userData[4].equals("1")) ?
                                    ctx.getResources().getString(R.string.act_stop_user_account) :
                                    ctx.getResources().getString(R.string.act_active_user_account),
                            ctx.getResources().getString(R.string.lyt_relase_device),
                            ctx.getResources().getString(R.string.act_refresh)
                    };
                    showActionSheet(lst);
                }
            }
        }
    };
//#Show ActionSheet
    public void showActionSheet(final String[] lst)
    {
        isShownSheet = true;
        new ActionSheet();
         iActionSheet = ActionSheet.createBuilder(ctx, getSupportFragmentManager())
                        .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                        .setOtherButtonTitles(lst)
                        .setCancelableOnTouchOutside(true)
                        .setCancelableOnTouchOutside(true)
                        .setListener(this).show();
    }

//# Get selected user data
    private void getSelectedUser(String[] userData) {
        UserId = userData[0];
        UserName = userData[1];
        UserMobo = userData[2];
        UserBal = userData[3].replace(",","").replace(".0","");
        UserStatus = userData[4];

    }
    //#Set Empty values for selected User
    private void clearUserVar() {
        UserId = UserName = UserMobo = "";
        UserBal = "0";
        UserStatus = "";
    }
//# ActionSheet Clicks
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
//# Here's to Dismiss Panne
        isShownSheet = false;
//#here is the index from array strings
        switch (index)
        {
            case 0 :
                processType = 1;
                DoTransfer();
                break;
            case 1 :
                processType = 6;
                // ACTION_CALL starts the call without the dialer's confirmation and needs the
                // CALL_PHONE permission.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + UserMobo)));
                break;
            case 2 ://#Change User Password
                processType = 4;
                DoPassword();
                break;
            case 3 ://Ban or Unban
                processType = 5;
                DoStatus();
                break;
            case 4 :
//# Release device
                processType = 2;
                ReleaseDevice();
                break;
            case 5 :
                processType = 3;
//#post Refresh by user
                startUserQuery();
                break;
            default:
                break;
        }
    }

    /**
     * Dropping the reference and the flag here keeps them right when the sheet is closed without a
     * choice.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean b) {
        iActionSheet = null;
//#Dissmiss shownSheet
        isShownSheet = false;
    }

    //@params msg , action , data
    private void ConfirmUpdateAlert(String msg , final int action,final String data)
    {
        iDialog.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean status) {
                if(status)
                {
                    WebAPIAsync.CONTEXT  = ctx;
                    setControlStatus(false,false);
                    switch (action)
                    {
                        case 1 :
                            ChaneUserStatus(data);
                            break;
                        case 2:
                            ChangeUserPwd(data);
                            break;
                        case 3:
                            postRelease();
                            break;
                    }
                }
                else
                {
                    setControlStatus(false,true);
                }
            }
        });
        iDialog.showQuestionDialog(ctx, ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + msg + ctx.getResources().getString(R.string.act_qMark) , ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
    }

    /**
     * Status "1" asks to deactivate by sending "2". Status "2" or "3" asks to reactivate by
     * sending "1". Any other status opens no dialog.
     */
    private void DoStatus()
    {
//# Sation Status is 1.Active - 2.InActive - 3.Blocked
        int itmIndex = -1;
        switch(UserStatus) {
            case "1" :
                itmIndex = 0;
                break;
            case "2" :
                itmIndex = 1;
                break;
            case "3" :
                itmIndex = 2;
                break;
        }
//# 0: active , 1:inActive , 2:Blocked
        switch (itmIndex)
        {
            case 0:
//#Ban User
                ConfirmUpdateAlert(ctx.getResources().getString(R.string.act_inactive_user) + ":" + UserName, 1, "2");
                break;
            case 1:
            case 2:
//#UnBan
                ConfirmUpdateAlert(ctx.getResources().getString(R.string.act_active_user) + ":" + UserName, 1, "1");
                break;
            default:
                break;
        }
    }

    /**
     * Only opens the password screen; the new password comes back through the callback registered
     * in onCreate.
     */
    private void DoPassword()
    {
        Intent intent = new Intent(ctx,ClientPassActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * The sequence number is built into the token directly, with no placeholder. The
     * ChgClientStatus reply makes UpdateUserStatus flip the row's status.
     */
    private void ChaneUserStatus(String data)
    {
        StartWatingProgress();
        String PARSER = ctx.getResources().getString(R.string.smstext_parser);
        String PlainTxt = WebAPIAsync.USERPWD + PARSER + WebAPIAsync.SEQ() + PARSER + "ChgClientStatus" + PARSER + Crypto.getDeviceESN(ctx);
        String OptrTxt = UserId + PARSER + data;
        RequestId = "CHGCLIENTSTATUS";
        String [] PostData = new String[4];
        PostData[0] = App.iService;
        PostData[1] = "UserID;" + WebAPIAsync.USERID;
        try {
            PostData[2] = "UserToken;" + Crypto.Encrypt(PlainTxt, WebAPIAsync.ENCKEY);
            PostData[3] = "OperationToken;" + Crypto.Encrypt(OptrTxt, WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = PostData[0];
            postAsync.execute(PostData);

        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

//#   ChangeUser Password Posting Method
    private void ChangeUserPwd(String data)
    {
        StartWatingProgress();
        String PARSER = ctx.getResources().getString(R.string.smstext_parser);
        String PlainTxt = WebAPIAsync.USERPWD + PARSER + WebAPIAsync.SEQ() + PARSER + "ChgClienPass" + PARSER + Crypto.getDeviceESN(ctx);
        String OptrTxt = UserId + PARSER + data;
        RequestId = "ChgClienPass".toUpperCase();
        String [] PostData = new String[4];
        PostData[0] = App.iService;
        PostData[1] = "UserID;" + WebAPIAsync.USERID;
        try {
            PostData[2] = "UserToken;" + Crypto.Encrypt(PlainTxt, WebAPIAsync.ENCKEY);
            PostData[3] = "OperationToken;" + Crypto.Encrypt(OptrTxt, WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = PostData[0];
            postAsync.execute(PostData);

        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

//# Do Transfer Process  Open TransferActivity

    private void DoTransfer()
    {
        Intent intent = new Intent(ctx,TransferActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * The minimum comes from DBHelper, with "1000" as the default, and an empty amount counts as
     * "0". With a minimum of 1000, "500" fails the first check. "1500" against a balance of
     * "1,200" fails the second, because commas are stripped from the balance only.
     */
    private boolean isDataCorrect() {
        DBHelper db = new DBHelper(ctx);
//# Get User Minimum Balance Transfer
        String minBalTransfer = db.GetServiceMinmums("MinimumBalanceTransferAmount","1000");
        Double min = Double.parseDouble(minBalTransfer);
//# Check Amount is not empty
        TransferAmount = (TransferAmount.trim().equals(""))? "0" : TransferAmount;


        if(Double.parseDouble(TransferAmount.toString()) < min)
        {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_transfer_alert).replace("XXXX",minBalTransfer), ctx.getResources().getString(R.string.act_error));
            return false;
        }
        if(Double.parseDouble(TransferAmount.toString()) > Double.parseDouble(WebAPIAsync.USERBAL.replace(",","")))
        {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
            return false;
        }
        return true;
    }

    /**
     * On Yes it posts the release directly, without going through ConfirmUpdateAlert; on No
     * nothing happens.
     */
    private void ReleaseDevice()
    {
        String msg = ctx.getResources().getString(R.string.act_uswer_release_alert);
        iDialog.OnSelect(new DialogListener()  {
            @Override
            public void OnSelected(boolean status) {
                if(status) {
                    WebAPIAsync.CONTEXT = ctx;
                    postRelease();
                }
            }
        });
        iDialog.showQuestionDialog(ctx, msg + ctx.getResources().getString(R.string.act_qMark), ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
    }

    /**
     * Sends RstClientDev with the selected UserId. Its own listener handles the reply, so
     * OnWebPostResult and RequestId are not involved. Success means the first field equals the
     * act_status_success string resource, case-insensitive only on the reply side.
     */
    private void postRelease() {
        StartWatingProgress();
        String PARSER = ctx.getResources().getString(R.string.smstext_parser);
        String PlainTxt = WebAPIAsync.USERPWD + PARSER + WebAPIAsync.SEQ() + PARSER + "RstClientDev" + PARSER + Crypto.getDeviceESN(ctx);
        String OptrTxt = UserId;
        String [] PostData = new String[4];
        PostData[0] = App.iService;
        PostData[1] = "UserID;" + WebAPIAsync.USERID;
        try {
            PostData[2] = "UserToken;" + Crypto.Encrypt(PlainTxt, WebAPIAsync.ENCKEY);
            PostData[3] = "OperationToken;" + Crypto.Encrypt(OptrTxt, WebAPIAsync.ENCKEY);
            WebAPIAsync rstAsync = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostResult(String sender, String response) {
                    dismiss();
                    String RCVString = response;

//#ResponseTxt = iResult + PARSER + iService + PARSER + iData;
                    String PARSER = ctx.getResources().getString(R.string.smstext_parser);
                    String TestResp[] = RCVString.split(PARSER);
                    if (TestResp[0].toUpperCase().equals(ctx.getResources().getString(R.string.act_status_success)))
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                    else
                    {
                        if(TestResp.length >= 3)
                            WebAPIAsync.showAlertDialog(ctx, "(" + TestResp[1] + "): " + TestResp[2], ctx.getResources().getString(R.string.act_fail));
                        else
                        WebAPIAsync.showAlertDialog(ctx, response, ctx.getResources().getString(R.string.act_fail));
                    }
                }

                @Override
                public void OnWebPostFail() {
                    // A failed release only closes the dialog; no toast is shown, unlike
                    // OnWebPostFail.
                    dismiss();
                }

                @Override
                public void OnWebPostSent(String response) {

                }
            });
            rstAsync.PostMethod = PostData[0];
            rstAsync.execute(PostData);
        }catch ( Exception ex)
        {
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }


    }
//# Dissmiss Progress
    private void dismiss()
    {
        if(progress != null) progress.dismiss();
    }

    private void setControlStatus(boolean status,boolean table)
    {
    }
}
