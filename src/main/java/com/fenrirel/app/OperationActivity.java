/*
 * Shows the signed-in user's operation history as a paged table of rows, fetched from the web
 * service and filtered by status, type, service number, operation id and user.
 * startOperationsQuery builds and encrypts a TRQuery request, and postOperationsQuery sends it.
 * The reply goes through SplitAndLoadOperations into the shared OPRS array, and handlerLoader then
 * appends one row view per entry. LastOID and isFinished drive paging: each reply records the last
 * id, and Continue asks for the next page until a non-success reply arrives. Tapping a row fills
 * OptDetails and opens an action sheet that either launches the details screen or requests a
 * printable receipt.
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
import com.valvino.lib.DBHelper;
import com.valvino.lib.DialogListener;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

//  operation history
public class OperationActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener {

    /**
     * Holds one inflated row per operation; rows are only appended, so each new query that
     * restarts paging clears it first.
     */
    private TableLayout tableLayout;

    private SwipeRefreshLayout swipeContainer;

    private Toolbar toolbar;
    private TextView txtTitle;
    private TextView txtUserName;
    private ImageButton btnRefresh;

    /**
     * Static reference to the running instance, set in onCreate, which the handlers and listeners
     * use for resources, dialogs and starting activities.
     */
    public static Context ctx;

    /**
     * Cleared in onStop so code outside this class can tell the screen is no longer in the
     * foreground.
     */
    public static boolean isActive;

    /**
     * Toolbar title, read once in onCreate, so it must be assigned before the activity is started.
     */
    public static String TITLE;

    public static DBHelper.Operation_Status STATUS = DBHelper.Operation_Status.none;

    /**
     * User whose history is queried; a blank value is replaced by WebAPIAsync.USERID just before a
     * request is built.
     */
    private String iUserId = "";

    private FloatingActionButton fabRefresh;


    private ProgressDialog progress;

    private ActionSheet iActionSheet;
    private WebAPIAsync postAsync;
    private String[] DELOPR,logData;
    private String RequestId = "";
    /**
     * Parsed rows of the latest reply, one String[] per operation split on "!!"; written by
     * SplitAndLoadOperations and read by handlerLoader.
     */
    private String[][] OPRS;
    public String TRSTATUS,TRTYPE,SERVICENO,TROID,OPRID;
    /**
     * Id of the last operation in the latest page, sent as the paging cursor; an empty value means
     * "start from the first page".
     */
    private String LastOID = "";
    /**
     * Display values for the tapped row, kept until an action sheet button picks details or print.
     */
    private String[] OptDetails = null;
    /**
     * isRefreshing blocks duplicate scroll-triggered loads until a reply or failure arrives;
     * isFinished stops paging once the server stops answering with success.
     */
    private boolean isRefreshing = false,isShownSheet = false, isFinished = false;
    /**
     * Runs on the main thread after OPRS is filled and appends rows for that page below any rows
     * already shown, so earlier pages stay visible.
     */
    private final Handler handlerLoader = new Handler() {


        public void handleMessage(Message msg) {
            if (OPRS != null) {
                try {
                    if (OPRS.length > 0) {
                        int c = 0;
                        int status;
                        // Each row uses fields 0 to 9: number, type, reference, subscriber, status
                        // text, amount, two dates, a second amount and a user name.
                        for (String vals[] : OPRS) {

                            // A fresh copy per row is needed because the copy becomes the row's
                            // tag; reusing one array would make every row report the last row's
                            // data when tapped.
                            logData = new String[vals.length];
                            int i = 0;
                            for (String s : vals) {
                                logData[i] = s;
                                i++;
                            }


                            // Matching order sets the status: the first marker gives 1 (success
                            // icon, green), otherwise the second gives 0 (failed icon, red),
                            // otherwise the third gives 3, and anything else gives 2 (hang icon,
                            // orange).
                            if (vals[4].contains("نجاح")) {
                                status = 1;
                            } else {
                                if (vals[4].contains("فشل")) {
                                    status = 0;
                                } else {
                                    if (vals[4].contains("استعادتها")) {
                                        status = 3;
                                    } else {
                                        status = 2;
                                    }
                                }
                            }
                            // This marker forces status 3 even when an earlier check already
                            // matched, so it takes precedence over success and failure.
                            if (vals[4].contains("مسترجعة")) status = 3;
                            //----------------------------------------
                            final View rowView = View.inflate(ctx, R.layout.item_opr_success, null);

                            final TextView txtStatus = (TextView) rowView.findViewById(R.id.txt_opr_status);

                            // Backgrounds alternate by position within this page; c starts at 0
                            // for each reply, so the pattern restarts with each appended page.
                            if (c % 2 == 0) {
                                rowView.setBackground(ctx.getResources().getDrawable(R.drawable.buttonstyle_card));
                            } else {
                                rowView.setBackground(ctx.getResources().getDrawable(R.drawable.border_row_operation));
                            }
                            c++;
                            // Stays 0 only if status falls outside 0 to 3, which the chain above
                            // never produces.
                            int imgResID = 0;
                            switch (status) {
                                case 0:
                                    imgResID = ctx.getResources().getIdentifier("ic_faild_icon", "drawable", ctx.getPackageName());
                                    txtStatus.setTextColor(ctx.getResources().getColor(R.color.Red));
                                    break;
                                case 1:
                                    imgResID = ctx.getResources().getIdentifier("ic_success_icon", "drawable", ctx.getPackageName());
                                    txtStatus.setTextColor(ctx.getResources().getColor(R.color.DarkGreen));
                                    break;
                                case 2:
                                    imgResID = ctx.getResources().getIdentifier("ic_hang_icon", "drawable", ctx.getPackageName());
                                    txtStatus.setTextColor(ctx.getResources().getColor(R.color.colorOrang1));
                                    break;
                                case 3:
                                    imgResID = ctx.getResources().getIdentifier("ic_menu_notify", "drawable", ctx.getPackageName());
                                    txtStatus.setTextColor(ctx.getResources().getColor(R.color.MidtYCB));
                                    break;
                            }

                            ((ImageView) rowView.findViewById(R.id.iv_result)).setImageResource(imgResID);

                            TextView itemOperNo = (TextView) rowView.findViewById(R.id.txt_opr_no);
                            itemOperNo.setText(ctx.getResources().getString(R.string.lyt_opr_no) + " " + vals[0]);

                            TextView itemOperTitle = (TextView) rowView.findViewById(R.id.txt_opr_type);
                            itemOperTitle.setText(vals[1]);

                            TextView itemOperDate = (TextView) rowView.findViewById(R.id.txt_opr_date);
                            itemOperDate.setText(ctx.getResources().getString(R.string.lyt_opr_date) + " " + stringToDate(vals[6]));

                            TextView itemOperAmount = (TextView) rowView.findViewById(R.id.txt_opr_amount);
                            itemOperAmount.setText(ctx.getResources().getString(R.string.act_is_amount) + " " + vals[5] + " " + ctx.getResources().getString(R.string.act_rial));

                            TextView itemSubscriberNo = (TextView) rowView.findViewById(R.id.txt_opr_subscriber_no);
                            // Subscriber line falls back in two steps: field 3 if present,
                            // otherwise the user name in field 9, otherwise the "nothing" text; a
                            // row with fewer than ten fields throws here and lands in the catch
                            // below.
                            if (!vals[3].equals("")) {
                                itemSubscriberNo.setText(ctx.getResources().getString(R.string.lyt_opr_no_title) + " " + vals[3]);
                            } else {
                                if (!vals[9].equals("")) {
                                    itemSubscriberNo.setText(ctx.getResources().getString(R.string.act_user_label) + ": " + vals[9]);
                                } else {
                                    itemSubscriberNo.setText(ctx.getResources().getString(R.string.lyt_opr_no_title) + " " + ctx.getResources().getString(R.string.lyt_nothing));
                                }
                            }
                            txtStatus.setText(ctx.getResources().getString(R.string.act_status) + " " + vals[4]);
                            // The tag carries the raw row fields to tablerowOnClickListener, which
                            // rebuilds the detail values from them.
                            rowView.setTag(logData);
                            WebAPIAsync.setAppFont(ctx, itemOperNo, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(ctx, itemOperTitle, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(ctx, itemOperDate, "a1.ttf", 15);
                            WebAPIAsync.setAppFont(ctx, itemOperAmount, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(ctx, itemSubscriberNo, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(ctx, txtStatus, "a1.ttf", 16);

                            rowView.setVerticalScrollBarEnabled(true);
                            rowView.setClickable(true);
                            rowView.setOnClickListener(tablerowOnClickListener);
                            tableLayout.addView(rowView);
                            tableLayout.refreshDrawableState();
                        }

                    }
                }catch (Exception e){
                    // Any parsing or rendering error stops the page at the failing row and shows
                    // the exception message; rows added before it remain in the table.
                    Toast.makeText(ctx,e.getMessage(),Toast.LENGTH_LONG).show();
                }
                tableLayout.refreshDrawableState();
            }
            // Runs whether or not OPRS was null, so the keyboard is hidden after every load.
            WebAPIAsync.HideSoftKeyboard((Activity) ctx);
        }
    };


    /**
     * Turns a tapped row's tag into OptDetails and opens the action sheet; the print option is
     * offered only for rows whose status contains the success marker.
     */
    private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            logData = (String[]) v.getTag();

            OPRID = logData[0];

            // The array is sized to the row's field count, but only indices 0 to 8 are filled, in
            // the order the details screen expects.
            OptDetails = new String[logData.length];
            OptDetails[0] = logData[0];
            OptDetails[1] = logData[1];
            // A blank subscriber number becomes the "nothing" text.
            OptDetails[2] = logData[3].trim().equals("") ? ctx.getResources().getString(R.string.lyt_nothing) : logData[3];
            OptDetails[3] = logData[4];
            OptDetails[4] = logData[5] + " " + ctx.getResources().getString(R.string.act_rial);
            // The reference in field 2 is shown only for non-failed rows with a nonzero amount
            // after removing commas. For example, "1,500" parses to 1500 and shows the reference,
            // while "0" shows the "nothing" text.
            OptDetails[5] = logData[4].contains("فشل") ? ctx.getResources().getString(R.string.lyt_nothing) : (Double.parseDouble(logData[5].replace(",", "")) != 0 ? logData[2] : ctx.getResources().getString(R.string.lyt_nothing));
            OptDetails[6] = stringToDate(logData[6]);
            OptDetails[7] = stringToDate(logData[7]);
            OptDetails[8] = logData[8] + " " + ctx.getResources().getString(R.string.act_rial);

            // OPRID and OptDetails must be set before the sheet opens, because onOtherButtonClick
            // reads them when a button is chosen.
            showActionSheet(getSheetItems(logData[4].contains("نجاح")));
        }

    };

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // An intent carrying EXIT=true closes this screen on resume as well as on create.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);

        // WebAPIAsync.CONTEXT is pointed at this activity so the library's dialogs and requests
        // use the current screen.
        ctx = this;
        WebAPIAsync.CONTEXT = ctx;
        GetHistoryDeleted();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
        // Filters start empty, so the first query asks for all operations of the logged-in user.
        TRSTATUS = "";
        TRTYPE = "";
        SERVICENO = "";
        TROID = "";
        iUserId = "";

        tableLayout = (TableLayout) findViewById(R.id.tableView);

        txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
        txtUserName = (TextView) findViewById(R.id.lbl_user_name);

        txtUserName.setText(WebAPIAsync.USER_NAME);
        txtTitle.setText(TITLE);

        ((ImageButton) toolbar.findViewById(R.id.action_bar_home)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRefresh = (ImageButton) toolbar.findViewById(R.id.action_bar_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iUserId = "";
                ResetFilter();
            }
        });

        btnRefresh.setEnabled(true);

        // Registers a static callback with the filter picker. A selection restarts paging with the
        // chosen filters and user, and a cancel resets every filter to the logged-in user's full
        // history.
        PickerOperActivity.DateSelected(new PickerOperLstener() {

            @Override
            public void DateSelected(boolean didSelect, String service, String oprID, String oprStatus, String oprType, String userId, String fullName) {
                if (didSelect) {
                    // The check looks at the user id held before this selection; the new userId is
                    // assigned only after it passes.
                    if (isCorrectUserId()) {
                        tableLayout.removeAllViews();
                        LastOID = "";
                        TROID = oprID;
                        TRSTATUS = oprStatus;
                        TRTYPE = oprType;
                        SERVICENO = service;
                        iUserId = userId;
                        isFinished = false;
                        txtUserName.setText(fullName);
                        startOperationsQuery(TRSTATUS, TRTYPE, SERVICENO, TROID);
                    }
                }

            }


            @Override
            public void DidCancel() {
                iUserId = "";
                ResetFilter();
            }
        });

        ((Button) findViewById(R.id.btn_filter)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadFilterPicker();
            }
        });

        fabRefresh = (FloatingActionButton) findViewById(R.id.fab_action_refresh);

        fabRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Continue();

            }
        });

        // On API 23 and later, pages load automatically when scrolling reaches the bottom, so the
        // floating button is hidden; older versions need the button to call Continue by hand.
        if (Build.VERSION.SDK_INT >= 23) {
            fabRefresh.setVisibility(View.INVISIBLE);
            final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {

                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // With the scroll view at top 0 and 800 px tall, diff is 800 + scrollY. For a
                    // 2000 px table, diff minus the table height is 0 only at scrollY 1200, which
                    // is the bottom of the content.
                    int diff = scrollView.getHeight() * 2 + scrollView.getScrollY() - v.getBottom();

                    // load the next page once the end of the list is reached
                    if (diff - tableLayout.getHeight() == 0) {
                        // isRefreshing blocks repeated triggers at the bottom until a response
                        // arrives or the request fails.
                        if (!isRefreshing) {
                            isRefreshing = true;
                            Continue();
                        }

                    }
                }
            });

        } else {
            fabRefresh.setVisibility(View.VISIBLE);
        }

        // Pull-to-refresh drops all rows and the cursor but keeps the current filters.
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LastOID = "";
                isFinished = false;
                tableLayout.removeAllViews();
                startOperationsQuery(TRSTATUS, TRTYPE, SERVICENO, TROID);
            }
        });

        // The first load runs with the filters cleared above, so it returns the first page for the
        // logged-in user.
        startOperationsQuery(TRSTATUS, TRTYPE, SERVICENO, TROID);
    }


    /**
     * Clears all filters and rows and reloads from the first page; nothing happens when
     * isCorrectUserId returns false.
     */
    private void ResetFilter() {
        if (isCorrectUserId()) {
            tableLayout.removeAllViews();
            LastOID = "";
            TRSTATUS = "";
            TRTYPE = "";
            SERVICENO = "";
            TROID = "";
            iUserId = "";
            isFinished = false;
            txtUserName.setText(WebAPIAsync.USER_NAME);
            startOperationsQuery(TRSTATUS, TRTYPE, SERVICENO, TROID);
        }

    }

    /**
     * The picker reports back through the listener registered in onCreate, not through an activity
     * result.
     */
    private void loadFilterPicker() {
        Intent intent = new Intent(ctx, PickerOperActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * Sends one page request using the current LastOID as the cursor. The work is posted back
     * through a Handler created on the calling thread, so the request is built on the main thread
     * a moment later.
     */
    private void startOperationsQuery(final String oprStatus, final String oType, final String recNo, final String oprId) {
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Runs on the thread that created handler, which for every caller here is the main
                // thread, so ctx resources and UI fields are read safely.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        String smsSeperator = ctx.getResources().getString(R.string.smstext_parser), s;

                        // "*SEQUNCE*" is a placeholder that postOperationsQuery replaces with the
                        // next WebAPIAsync.SEQ() value just before encryption.
                        String userData = WebAPIAsync.USERPWD + smsSeperator + "*SEQUNCE*" + smsSeperator + "TRQuery" + smsSeperator + Crypto.getDeviceESN(ctx);

                        iUserId = iUserId.trim().equals("") ? WebAPIAsync.USERID : iUserId;

                        // Field order is fixed: user, cursor, status, type, service number,
                        // operation id, joined by the separator resource; empty filters are sent
                        // as empty fields.
                        s = iUserId + smsSeperator + LastOID + smsSeperator + oprStatus + smsSeperator + oType + smsSeperator + recNo + smsSeperator + oprId ;

                        postOperationsQuery(userData, s);


                    }
                });
            }
        });
        thread.start();
    }


    /**
     * Loads the next page, but only after at least one page has set LastOID and the server has not
     * yet ended the list; otherwise the call does nothing.
     */
    private void Continue() {
        final Handler continueHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!LastOID.equals("") && !isFinished) {
                    iUserId = iUserId.trim().equals("") ? WebAPIAsync.USERID : iUserId;
                    startOperationsQuery(TRSTATUS, TRTYPE, SERVICENO, TROID);
                }
            }
        };


        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continueHandler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }


    /**
     * Reformats a date string that Date.parse understands into "HH:mm dd-MM-yyyy"; any parse
     * failure returns an empty string instead of throwing.
     */
    private String stringToDate(String time) {
        String result = "";
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd-MM-yyyy");


        try {
            long milliseconds = Date.parse(time);
            result = sdf.format(milliseconds);

            // SimpleDateFormat uses the default locale, which may produce Arabic-Indic digits;
            // these replacements map each one to its ASCII digit.
            result = result.replace("٠", "0");
            result = result.replace("١", "1");
            result = result.replace("٢", "2");
            result = result.replace("٣", "3");
            result = result.replace("٤", "4");
            result = result.replace("٥", "5");
            result = result.replace("٦", "6");
            result = result.replace("٧", "7");
            result = result.replace("٨", "8");
            result = result.replace("٩", "9");
        } catch (Exception e) {

        }
        return result;
    }



    /**
     * The details screen receives the values through a static field, which must be set before the
     * activity starts.
     */
    private void loadDetails(String[] vals) {
        OperDetailsActivity.OPERDATA = vals;
        Intent intent = new Intent(ctx, OperDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }


    private void GetHistoryDeleted() {

    }

    private void DoView(){

        final Handler viewHandler = new Handler() {
            public void handleMessage(Message msg) {


            }
        };

        Thread viewTheard = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                viewHandler.sendEmptyMessage(0);

            }
        };
        viewTheard.start();
    }

    /**
     * Routes a sheet action by flag: 1 asks to confirm deleting the operation whose number is in
     * data[0], while 2 and 3 call the rebuild and inquiry routines; a null payload is ignored.
     */
    private void DoAction(Object x, int flag, View v) {
        final String[] data = (String[]) x;

        if (data != null) {
            final String[] logData = data;
            switch (flag) {
                case 1:
                    ConfirmAlert(logData[0], 1, v);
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



    private void deleteOperation(String addr, final View v) {

    }


    /**
     * Asks for confirmation before deleting an operation.
     *
     * @param data
     * @param flag
     * @param v
     */
    private void ConfirmAlert(final String data, final int flag, final View v) {
        // The answer listener is registered before the question dialog is shown; on "yes" with
        // flag 1 the record is passed to deleteOperation.
        iDialog.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean action) {
                if (action) {
                    WebAPIAsync.CONTEXT = ctx;
                    switch (flag) {
                        case 1:
                            deleteOperation(data, v);
                            break;
                        case 2:
                            break;
                    }
                }

            }
        });
        iDialog.showQuestionDialog(ctx, ctx.getResources().getString(R.string.act_delete_rec_alert), ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String refValue = logData[2];

        return super.onOptionsItemSelected(item);
    }



    /**
     * Returns false and shows an error only for a null id; a blank or "0" id is replaced by the
     * logged-in user's id, and any other value is accepted as is.
     */
    private boolean isCorrectUserId() {

        WebAPIAsync.HideSoftKeyboard(this);

        if (iUserId != null) {
            if (iUserId.isEmpty() || iUserId.trim().equals("") || iUserId.equals("0")) {
                iUserId = WebAPIAsync.USERID;
                return true;
            }
        } else {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrect_userid), ctx.getResources().getString(R.string.act_error));
            return false;
        }


        return true;
    }

    /**
     * Sends four fields: the service name, which is also used as the post method, the plain user
     * id, and the two encrypted tokens. The reply is handled on the listener callbacks.
     */
    public void postOperationsQuery(String userData, String oprToken) {
        String[] iDataToSend = new String[4];
        RequestId = "TRQUERY";

        iDataToSend[0] = App.iService;
        iDataToSend[1] = "UserID;" + WebAPIAsync.USERID;
        // Each request gets a fresh sequence number at send time, so the encrypted user token
        // differs between requests.
        userData = userData.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));


        try {
            iDataToSend[2] = "UserToken;" + Crypto.Encrypt(userData, WebAPIAsync.ENCKEY);

            iDataToSend[3] = "OperationToken;" + Crypto.Encrypt(oprToken, WebAPIAsync.ENCKEY);


            postAsync = new WebAPIAsync(new WebListener() {


                @Override
                public void OnWebPostSent(String result) {
                }

                @Override
                public void OnWebPostResult(String requestID, String data) {

                    WebAPIAsync.HideSoftKeyboard((Activity) ctx);
                    String reqType = "TRQuery".toUpperCase();

                    // The reply is split on the same separator used to build the request: status,
                    // request type, then the row payload.
                    String[] vals = data.split(ctx.getResources().getString(R.string.smstext_parser));

                    // The spinner and the scroll guard are reset before the reply is checked, so a
                    // rejected or non-matching reply still allows the next scroll to retry.
                    swipeContainer.setRefreshing(false);
                    isRefreshing = false;

                    // Only replies tagged as this service's response are handled. A non-success
                    // status marks the list finished, so Continue stops requesting pages;
                    // pull-to-refresh, a filter change or a reset clears that flag.
                    if (requestID.toUpperCase().equals((App.iService + "Response").toUpperCase())) {
                        if (vals[0].toUpperCase().equals(ctx.getResources().getString(R.string.act_status_success))) {
                            if (vals[1].toUpperCase().equals(reqType)) {
                                SplitAndLoadOperations(vals[2]);
                                btnRefresh.setEnabled(true);
                            }
                        }else{
                            isFinished = true;
                        }
                    }
                }

                @Override
                public void OnWebPostFail() {
                    swipeContainer.setRefreshing(false);
                    isRefreshing = false;
                }
            });
            postAsync.PostMethod = iDataToSend[0];
            postAsync.execute(iDataToSend);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }



    }


    /**
     * Parses a payload into OPRS and updates LastOID on the calling thread, then queues rendering
     * through handlerLoader.
     */
    private void SplitAndLoadOperations1(String str){
        OPRS = null;
        if (!str.equals("")) {
            String rows[] = str.split("::");
            if (rows.length > 0) {
                OPRS = new String[rows.length][8];
                int x = 0;
                for (String row : rows) {
                    // String.split drops trailing empty strings, so a trailing "!!0" keeps empty
                    // last fields. For example, "12!!x!!" splits into 2 fields, but "12!!x!!!!0"
                    // splits into 4.
                    row += "!!0";
                    String vals[] = row.split("!!");
                    OPRS[x] = vals;
                    // The cursor becomes the id of the final row, so the next request continues
                    // after it.
                    this.LastOID = vals[0];
                    x++;
                }
                handlerLoader.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Does the same parsing as SplitAndLoadOperations1, but defers it through a handler created on
     * the calling thread, here the main thread of the web callback. OPRS and LastOID are therefore
     * updated only after the current callback returns.
     */
    private void SplitAndLoadOperations(final String str){
        final Handler loadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                OPRS = null;
                if (!str.equals("")) {

                    String rows[] = str.split("::");
                    if (rows.length > 0) {
                        OPRS = new String[rows.length][8];
                        int x = 0;
                        for (String row : rows) {
                            row += "!!0";
                            String vals[] = row.split("!!");
                            OPRS[x] = vals;
                            LastOID = vals[0];
                            x++;
                        }
                        handlerLoader.sendEmptyMessage(0);
                    }
                }

            }
        };
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loadHandler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }


//    -------------- action sheet -----------------------------
    public void showActionSheet(String[] oNames) {
        // Marks the sheet as open; onDismiss and onOtherButtonClick clear the flag again.
        isShownSheet = true;

        new ActionSheet();
        // Button order matches onOtherButtonClick: index 0 opens details and index 1 prints.
        // Touching outside cancels.
        iActionSheet = ActionSheet.createBuilder((Activity) ctx, getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(oNames)
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }

    /**
     * Returns details only, or details plus print, so index 1 exists only for successful
     * operations.
     */
    private String[] getSheetItems(boolean showPrint){
        if (showPrint) {
            return new String[]{ctx.getResources().getString(R.string.act_oper_details), ctx.getResources().getString(R.string.act_oper_print)};

        }
        return new String[]{ctx.getResources().getString(R.string.act_oper_details)};

    }

    /**
     * Dropping the sheet reference on dismiss lets a later tap build a new one.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        iActionSheet = null;
        isShownSheet = false;
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        isShownSheet = false;
        switch (index) {
            case 0:
                if (OptDetails != null) {
                    loadDetails(OptDetails);
                }
                break;
            case 1:
                // Prints by the operation number stored in OptDetails[0], which the row tap filled
                // before the sheet opened.
                DoPrint(OptDetails[0]);
                break;
        }
    }

    /**
     * The dialog theme comes from an integer stored as a string resource; the dialog can't be
     * cancelled, so it stays until dismiss() is called.
     */
    private void StartWatingProgress(){
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
    }



    /**
     * Requests the receipt for one operation with a "GetReciet" user token and shows the returned
     * HTML in RepViewerActivity.
     */
    private void DoPrint(String OPRID){
        String smsSeperator = ctx.getResources().getString(R.string.smstext_parser);
        String userToken = WebAPIAsync.USERPWD + smsSeperator + WebAPIAsync.SEQ() + smsSeperator + "GetReciet" + smsSeperator + Crypto.getDeviceESN(ctx);

        String[] data = new String[4];
        data[0] = App.iService;
        data[1] = "UserID;" + WebAPIAsync.USERID;
        try {
            data[2] = "UserToken;" + Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);
            data[3] = "OperationToken;" + Crypto.Encrypt(OPRID, WebAPIAsync.ENCKEY);

            WebAPIAsync postAsync = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostResult(String requestID, String result) {
                    dismiss();
                    // A success reply starts with the three characters "OK#" in any case, and the
                    // rest is the receipt HTML; any other reply is shown whole as a failure
                    // message.
                    String MSG_ERROR = result.substring(0, 3);
                    String content = result.substring(3, result.length());
                    if (MSG_ERROR.toUpperCase().equals("OK#")){
                        // Without the WebView package the viewer receives the raw HTML. Otherwise
                        // the HTML is saved to a file named "bond", and whatever that save returns
                        // is passed instead.
                        if (!DataHelper.isAppInstalled(ctx, "com.google.android.webview")) {
                            RepViewerActivity.isAppInstalled = false;
                            RepViewerActivity.HTMLTEXT = content;
                        }else{
                            RepViewerActivity.isAppInstalled = true;
                            RepViewerActivity.HTMLTEXT = DataHelper.saveStringToHtmlFile(ctx, "bond", content);
                        }
                        RepViewerActivity.TITLE = ctx.getResources().getString(R.string.act_oper_print);
                        Intent intent = new Intent(ctx, RepViewerActivity.class);
                        ctx.startActivity(intent);

                    }else{
                        WebAPIAsync.showAlertDialog(ctx, result, ctx.getResources().getString(R.string.act_fail));
                    }



                }

                @Override
                public void OnWebPostSent(String result) {

                }

                @Override
                public void OnWebPostFail() {
                    dismiss();
                }
            });
            postAsync.PostMethod = data[0];
            postAsync.execute(data);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Null-guarded because progress is created only by StartWatingProgress, so a reply can arrive
     * while no dialog exists.
     */
    private void dismiss(){
        if(progress != null)
            progress.dismiss();
    }


    private void DoInquiry(String recNo){

    }

    private void DoRebuild(String recNo) {

    }

    private boolean Contains(String oprNo){
        boolean isContains = false;

        return isContains;
    }

}
