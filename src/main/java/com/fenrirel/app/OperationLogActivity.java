/*
 * Shows a locally stored log of operations as a list of inflated rows in a table, and lets the
 * user delete one of them. On create, on the refresh button and on a swipe-to-refresh,
 * startOperationsQuery hops back onto the main thread and calls postOperationsQuery. That method
 * reads a single delimited string from DBHelper, which SplitAndLoadOperations splits into OPRS;
 * handlerLoader then turns each row into a view. Tapping a row stores its columns in logData and
 * OPRID and opens an action sheet whose only item, after a yes/no dialog, deletes that operation
 * and reloads. The static ctx is shared by every callback and is checked for null before any
 * rendering.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.DialogListener;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.iDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements ActionSheetListener so the row menu reports the chosen item and its dismissal back to
 * this activity.
 */
public class OperationLogActivity extends AppCompatActivity implements ActionSheet.ActionSheetListener  {

    private String iUserId = "";
    private WebAPIAsync postAsync;

    /**
     * Read once in onCreate to fill the toolbar title.
     */
    public static String TITLE;
    /**
     * Static handle to the live instance, used by handlers, dialogs and DBHelper calls; the casts
     * to Activity in showActionSheet and handlerLoader need it to be this activity.
     */
    public static Context ctx;
    /**
     * Id (column 0) of the row last tapped; onOtherButtonClick deletes exactly this id.
     */
    public String OPRID;

    public static com.valvino.lib.DBHelper.Operation_Status STATUS = com.valvino.lib.DBHelper.Operation_Status.none;
    private String RequestId = "";
    /**
     * Column 0 of the last parsed row; Continue only re-queries while this is non-empty and
     * isFinished is false, and refresh paths reset it to "".
     */
    private String LastOID = "";
    /**
     * Parsed rows, each a column array; the 8-wide allocation is replaced row by row by the split
     * result, so the real width follows the data.
     */
    private String[][] OPRS;
    private String[] OptDetails = null;
    private String[] DELOPR;
    /**
     * Column array of the last rendered row, then of the last tapped row, since row clicks read it
     * back from the view tag.
     */
    private String[] logData;
    private ProgressDialog progress;

    private boolean isRefreshing = false;

    private Toolbar toolbar;
    private TableLayout tableLayout;
    private ImageButton btnRefresh;
    private FloatingActionButton fabRefresh;

    private SwipeRefreshLayout swipeContainer;
    private TextView txtTitle;

    private ActionSheet iActionSheet;
    private boolean isShownSheet = false;
    /**
     * Set to true by every postOperationsQuery call, because one read returns the whole table.
     */
    private boolean isFinished = false;

    @Override
    public void onStop() {
        super.onStop();
        // Static flag cleared whenever the activity stops; it is declared at the end of the class.
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        // Only clears ctx if it still points here, so a newer instance that already replaced it
        // keeps its reference.
        if (ctx == this) {
            ctx = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on resume as well as in onCreate, so an instance brought back with the EXIT
        // extra also closes.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_log);

        ctx = this;
        GetHistoryDeleted();
        toolbar =  findViewById(R.id.toolbar);
        // finish() does not end onCreate; the rest of the setup and the first query still run.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        tableLayout = findViewById(R.id.tableView);

        txtTitle = toolbar.findViewById(R.id.title_text);
        txtTitle.setText(TITLE);

        ImageButton btnBack = toolbar.findViewById(R.id.action_bar_home);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });

        btnRefresh =  toolbar.findViewById(R.id.action_bar_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null id shows an error and stops here; otherwise the table and paging state
                // are reset before the reload.
                if(isCorrectUserId()){
                    tableLayout.removeAllViews();
                    LastOID="";
                    isFinished = false;
                    startOperationsQuery();
                }
            }
        });
        btnRefresh.setEnabled(true);

        // Registers a selection callback with UserListActivity; a different account clears the
        // table but starts no query, so rows appear on the next refresh.
        UserListActivity.OnSelectedItem(new ListListener() {
            @Override
            public void OnSelectedItem(UserItem item) {
                if(item != null){
                    if(!iUserId.equals(item.getUserAccount())){
                        tableLayout.removeAllViews();
                    }
                    iUserId = item.getUserAccount();
                }
            }
        });

        fabRefresh =  findViewById(R.id.fab_action_refresh);
        fabRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Continue();
            }
        });

        // From API 23 the floating refresh button is hidden, so Continue is reachable only on
        // older platforms.
        if(Build.VERSION.SDK_INT >= 23)
        {
            fabRefresh.setVisibility(View.INVISIBLE);
            ScrollView scrollView = findViewById(R.id.scrollView);

        }
        else
        {
            fabRefresh.setVisibility(View.VISIBLE);
        }

        swipeContainer =  findViewById(R.id.pullToRefresh);
        // Pull-to-refresh resets LastOID and the rows; the spinner is stopped at the end of
        // postOperationsQuery.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                LastOID = "";
                tableLayout.removeAllViews();
                startOperationsQuery();
            }
        });

        startOperationsQuery();
    }


    /**
     * The Handler is bound to the calling (main) thread, so the background thread only waits 1 ms
     * and posts back; postOperationsQuery, including its database read, runs on the main thread
     * after the current callbacks finish.
     */
    private void startOperationsQuery() {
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
                    @Override
                    public void run() {
                        postOperationsQuery();
                    }
                });
            }
        }).start();
    }

    /**
     * Same thread hop as startOperationsQuery, but the query runs only when a last id exists and
     * loading is not finished. Because postOperationsQuery always sets isFinished, this check
     * fails after any completed load until the flag is reset.
     */
    private void Continue() {
        final Handler continueHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (!LastOID.equals("") && !isFinished) {
                    // A blank account falls back to the global WebAPIAsync.USERID before querying.
                    iUserId = iUserId.trim().equals("") ? WebAPIAsync.USERID : iUserId;
                    startOperationsQuery();
                }
            }
        };

        Thread checkUpdate = new Thread() {
            public void run() {
                try { Thread.sleep(1);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                continueHandler.sendEmptyMessage(0);
            }
        };
        checkUpdate.start();
    }

    /**
     * Sheet items are indexed from 0, and index 0 is the delete entry that onOtherButtonClick
     * handles.
     */
    private String[] getSheetItems()
    {
        String[] optDetails = new String[] {
                ctx.getResources().getString(R.string.act_delete_operation)
        };

        return optDetails;
    }

    public void showActionSheet(String[] strings){
        isShownSheet = true;
        iActionSheet = new ActionSheet();
        // The sheet reports clicks and dismissal to this activity through setListener(this);
        // isShownSheet is cleared again in both callbacks.
        iActionSheet = ActionSheet.createBuilder((Activity) ctx, getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(strings)
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }
    /*
   ActionSheet interface implementation ===========================================
    */
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        isShownSheet = false;
        final int id = index;

        // Only index 0 exists; the listener is registered before the dialog is shown so the answer
        // reaches it.
        if (id == 0) {
            iDialog.OnSelect(new DialogListener() {
                @Override
                public void OnSelected(boolean isSelected) {
                    if (isSelected) {
                        // On yes, the row is deleted by OPRID; only a successful delete clears the
                        // table and reloads it directly on the current thread.
                        DBHelper iDb = new DBHelper(ctx);
                        boolean success = iDb.DeleteOper(OPRID);
                        if (success) {
                            tableLayout.removeAllViews();
                            postOperationsQuery();
                        }
                    }
                }
            });
            iDialog.showQuestionDialog(ctx, ctx.getResources().getString(R.string.act_delete_operation_alert) + ctx.getResources().getString(R.string.act_qMark), ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
        }
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        // Dropping the sheet reference on dismissal means a later tap builds a fresh sheet.
        iActionSheet = null;
        isShownSheet = false;
    }

    /**
     * Parses the text with the legacy Date.parse, then formats it as hour:minute day-month-year in
     * the default locale. Some locales format digits as Arabic-Indic characters, so each one is
     * mapped to its ASCII digit. Any parse or format exception leaves the result as "", so the row
     * shows only the date label.
     */
    private String stringToDate(String dateFormat)
    {
        String date = "";
        try {
            long ld = Date.parse(dateFormat);
            date = new SimpleDateFormat("HH:mm dd-MM-yyyy").format(ld);
            // Normalise Arabic-Indic digits to ASCII digits
            date = date.replace("٠", "0");
            date = date.replace("١", "1");
            date = date.replace("٢", "2");
            date = date.replace("٣", "3");
            date = date.replace("٤", "4");
            date = date.replace("٥", "5");
            date = date.replace("٦", "6");
            date = date.replace("٧", "7");
            date = date.replace("٨", "8");
            date = date.replace("٩", "9");

        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Only flag 1 acts on a yes answer; WebAPIAsync.CONTEXT is set to this activity first so any
     * follow-up web call has a context.
     */
    private void ConfirmAlert(final String data, final int flag, final View row) {
        iDialog.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean isSelected) {
                if (isSelected) {
                    WebAPIAsync.CONTEXT = ctx;
                    if (flag == 1) {
                        deleteOperation(data, row);
                    }
                }
            }
        });
        iDialog.showQuestionDialog(ctx, ctx.getResources().getString(R.string.act_delete_rec_alert), ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
    }

    /**
     * Hides the keyboard, then validates the account. Null shows an error and returns false.
     * Empty, blank or "0" is replaced by WebAPIAsync.USERID and returns true. Any other value is
     * kept and returns true.
     */
    private boolean isCorrectUserId(){
        WebAPIAsync.HideSoftKeyboard(this);
        if(iUserId != null) {
            if (iUserId.isEmpty() || iUserId.trim().equals("") || iUserId.equals("0")){
                iUserId = WebAPIAsync.USERID;
                return true;
            }
        }else{
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrect_userid),ctx.getResources().getString(R.string.act_error));
            return false;
        }
        return true;
    }

    private void DoInquiry(String data) {
    }

    private void DoRebuild(String data) {
    }

    private void deleteOperation(String data, View row) {
    }

    private boolean Contains(String data) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Reads column 2 of logData, so a row must have been rendered or tapped before any menu
        // item is handled.
        String deviceId = logData[2];
        return super.onOptionsItemSelected(item);

    }

    public void postOperationsQuery()
    {
        // A destroyed activity has set ctx to null, so a late reload does nothing.
        if (ctx == null) return;
        DBHelper iDb = new DBHelper(ctx);
        // The result is one string: rows separated by "::", columns by "!!", parsed by
        // SplitAndLoadOperations.
        String oprIds = iDb.GetLocatOperation();
        // The whole table is read at once: there is no further page for Continue to append.
        isFinished = true;
        SplitAndLoadOperations(oprIds);
        swipeContainer.setRefreshing(false);
    }

    private void SplitAndLoadOperations1(String result)
    {
        OPRS = null;
        if(!result.equals("")){
            String[] rows = result.split("::");
            if(rows.length > 0) {
                OPRS = new String[rows.length][8];
                int i = 0;
                for (String row : rows) {
                    row+="!!0";
                    String[] col=row.split("!!");
                    OPRS[i] = col;
                    LastOID = col[0];
                    i++;
                }
                handlerLoader.sendEmptyMessage(0);
            }}
    }
    /**
     * Parsing runs in a main-thread Handler reached after a 1 ms background wait, then
     * handlerLoader is messaged to build the rows. An empty string leaves OPRS null and renders
     * nothing.
     */
    private void SplitAndLoadOperations(final String result)
    {
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                OPRS = null;
                if(!result.equals("")){
                    String[] rows = result.split("::");
                    // Needed because split drops trailing empty strings: "::".split("::") is an
                    // empty array, so a non-empty result can still yield no rows.
                    if(rows.length > 0) {
                        OPRS = new String[rows.length][8];
                        int i = 0;
                        for (String row : rows) {
                            // Appending "!!0" keeps a trailing empty column; "7!!a!!" alone splits
                            // to [7, a], but "7!!a!!!!0" splits to [7, a, "", 0], so empty fields
                            // keep their positions.
                            row+="!!0";
                            String[] col=row.split("!!");
                            OPRS[i] = col;
                            LastOID = col[0];
                            i++;
                        }
                        handlerLoader.sendEmptyMessage(0);
                    }}
            }
        };

        Thread checkUpdate = new Thread() {
            public void run() {
                try { Thread.sleep(1);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            }
        };
        checkUpdate.start();
    }

    /**
     * Builds one view per OPRS row, in order. The columns are: 0 id, 1 type, 2 date text, 3
     * amount, 4 subscriber number and 5 status code. A missing column or a non-numeric status
     * throws; the exception is shown as a toast, and the rows already added stay.
     */
    private final android.os.Handler handlerLoader = new android.os.Handler() {
        public void handleMessage(Message msg) {
            if (ctx == null) return;
            if (OPRS != null)
            {
                try {
                    if (OPRS.length > 0)
                    {
                        int i = 0;
                        for (String[] opr : OPRS)
                        {
                            // A fresh copy per row, stored as that row's tag, so each row keeps
                            // its own columns even though logData is overwritten on the next
                            // iteration.
                            logData = new String[opr.length];
                            int h = 0;
                            for (String x : opr) {
                                logData[h] = x;
                                h++;
                            }
                            int is7ran = Integer.parseInt(opr[5]);
                            View row = (View) View.inflate(ctx, R.layout.item_opr_hanging, null);
                            TextView txt = (TextView) row.findViewById(R.id.txt_opr_status);
                            // Alternates two backgrounds by row position: even rows 0, 2, … use
                            // the card style.
                            if(i %2==0)
                                row.setBackground(ctx.getResources().getDrawable(R.drawable.buttonstyle_card));
                            else
                                row.setBackground(ctx.getResources().getDrawable(R.drawable.border_row_operation));
                            i++;
                            String c = ctx.getResources().getString(R.string.act_hold);
                            int ir = 0;
                            // Status 0 is failed and shown in red, 1 is done in green. Codes 2 and
                            // 3 change only the icon and colour and keep the "hold" text. Any
                            // other code keeps "hold" with no icon id (0).
                            switch (is7ran) {
                                case 0:
                                    c = ctx.getResources().getString(R.string.act_faild);
                                    ir = ctx.getResources().getIdentifier("ic_faild_icon", "drawable", ctx.getPackageName());
                                    txt.setTextColor(ctx.getResources().getColor(R.color.Red));
                                    break;
                                case 1:
                                    c = ctx.getResources().getString(R.string.act_done);
                                    ir = ctx.getResources().getIdentifier("ic_success_icon", "drawable", ctx.getPackageName());
                                    txt.setTextColor(ctx.getResources().getColor(R.color.DarkGreen));
                                    break;
                                case 2:
                                    ir = ctx.getResources().getIdentifier("ic_hang_icon", "drawable", ctx.getPackageName());
                                    txt.setTextColor(ctx.getResources().getColor(R.color.colorOrang1));
                                    break;
                                case 3:
                                    ir = ctx.getResources().getIdentifier("ic_menu_notify", "drawable", ctx.getPackageName());
                                    txt.setTextColor(ctx.getResources().getColor(R.color.MidtYCB));
                                    break;
                            }
                            ImageView img = (ImageView) row.findViewById(R.id.iv_result);
                            img.setImageResource(ir);
                            TextView txtNo = (TextView) row.findViewById(R.id.txt_opr_no);
                            txtNo.setText(ctx.getResources().getString(R.string.lyt_opr_no) + " " + opr[0]);
                            TextView txtType = (TextView) row.findViewById(R.id.txt_opr_type);
                            txtType.setText(opr[1]);
                            TextView txtDate = (TextView) row.findViewById(R.id.txt_opr_date);
                            txtDate.setText(ctx.getResources().getString(R.string.lyt_opr_date) + " " + stringToDate(opr[2]));
                            TextView txtAmount = (TextView) row.findViewById(R.id.txt_opr_amount);
                            txtAmount.setText( ctx.getResources().getString(R.string.act_is_amount) + " " + opr[3] + " " + ctx.getResources().getString(R.string.act_rial));
                            TextView txtScbNo = (TextView) row.findViewById(R.id.txt_opr_subscriber_no);
                            // An empty subscriber column is shown as the "nothing" string instead
                            // of a blank.
                            String no = "" + ctx.getResources().getString(R.string.lyt_opr_no_title) + " " + (opr[4].equals("") ? ctx.getResources().getString(R.string.lyt_nothing) : opr[4]);
                            txtScbNo.setText(no);
                            txt.setText(ctx.getResources().getString(R.string.act_status) + " " + c);
                            TextView txtNote = (TextView) row.findViewById(R.id.txt_opr_note);
                            String nm = ctx.getResources().getString(R.string.lyt_note_label) + ": " + ctx.getResources().getString(R.string.act_review_sms);
                            txtNote.setText(nm);
                            txtNote.setTextColor(ctx.getResources().getColor(R.color.red1_yem));

                            // The click listener reads this tag back to learn which operation was
                            // tapped.
                            row.setTag(logData);
                            WebAPIAsync.setAppFont(ctx, txtNo, "a1.ttf", 16);

                            WebAPIAsync.setAppFont(ctx, txtType, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(ctx, txtDate, "a1.ttf", 15);
                            WebAPIAsync.setAppFont(ctx, txtAmount, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(ctx, txtScbNo, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(ctx, txt, "a1.ttf", 16);
                            WebAPIAsync.setAppFont(ctx, txtNote, "a1.ttf", 16);
                            row.setVerticalScrollBarEnabled(true);
                            row.setClickable(true);
                            row.setOnClickListener(tablerowOnClickListener);
                            tableLayout.addView(row);
                            tableLayout.refreshDrawableState();
                        }
                    }
                }catch (Exception e){
                    Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                tableLayout.refreshDrawableState();
            }
            WebAPIAsync.HideSoftKeyboard((Activity)ctx);
        }

    };

    /**
     * Taking the tapped row's columns from its tag sets OPRID to column 0 before the sheet is
     * shown, which the delete path depends on.
     */
    private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            logData = (String[]) v.getTag();
            OPRID = logData[0];
            showActionSheet(getSheetItems());
        }
    };

    private void DoView() {
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
            }
        };
        Thread checkUpdate = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            }
        };
        checkUpdate.start();
    }

    private void StartWatingProgress() {
        // The dialog theme id comes from a string resource, so that string must parse as an
        // integer or this throws NumberFormatException.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    private void GetHistoryDeleted() {
    }

    /**
     * Static, so the value is shared across instances of the activity.
     */
    public static boolean isActive = false;
}
