/*
 * Lists the messages held in the static MESSAGES array and lets the user pick ones to hide.
 * loadLocalMessages posts from a background thread to the handler, which builds one row per
 * message on the main thread. Each row's checkbox adds or removes its message id in the
 * comma-separated HideOids string. Closing by button or by back passes that string to the listener
 * registered through the static HideSelected, so registration must happen before the screen
 * closes.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.WebAPIAsync;

public class NotificationActivity extends AppCompatActivity {
    private TableLayout tblLayout;
    /**
     * Reused for each row, but every row gets a new array, so row tags never share one instance. A
     * row click loads the clicked row's array back here.
     */
    private String[] MsgData;
    Context ctx;
    public static boolean isActive;
    private static Notificationistener nListener;
    /**
     * Comma-terminated list of ids to hide, such as "5,7,". An empty string means none are
     * selected.
     */
    private String HideOids="";

    /**
     * Id of the last clicked row, taken from column 0 of its message.
     */
    private String curMsgOid="";

    @Override
    protected void onResume() {
        super.onResume();
        // When WebAPIAsync.USERBAL is null, LogInMonitor.Action runs with this activity on every
        // resume.
        if(WebAPIAsync.USERBAL==null) LogInMonitor.Action(ctx);
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }
    @Override
    public void onStart(){
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        ctx = this;

        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        tblLayout = (TableLayout) findViewById(R.id.tableMessage);

        final ImageButton btnClose= (ImageButton) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Finish();
            }
        });

        loadLocalMessages();

    }

    @Override
    public void onBackPressed() {

        Finish();
    }

    /**
     * Hands the hide list to the listener before finishing. The list is sent even when it is
     * empty.
     */
    private void Finish(){
        nListener.HideSelected(HideOids);
        finish();
    }


    private final Handler handler = new Handler() {
        @Override
            public void handleMessage(final Message msg) {
                // A null array shows the missing-data toast. An empty one leaves the table
                // untouched.
                if (MESSAGES != null) {
                    try {
                        WebAPIAsync.HideSoftKeyboard((Activity) ctx);
                        if (MESSAGES.length > 0) {

                            tblLayout.removeAllViews();

                            for (int i = 0; i< MESSAGES.length; i++) {
                                // Copies the row's cells as strings, and the copy becomes the row
                                // view's tag.
                                MsgData = new String[MESSAGES[i].length];
                                for (int j = 0; j < MESSAGES[i].length; j++) {
                                    MsgData[j] = (String) MESSAGES[i][j];
                                }

                                final View view = View.inflate(ctx, R.layout.item_notify, null);
                                TextView txtMsgTitle = (TextView) view.findViewById(R.id.txtMsgTitle);
                                TextView txtMsgDate = (TextView) view.findViewById(R.id.txtMsgDate);
                                TextView txtMsgSender = (TextView) view.findViewById(R.id.txtMsgSender);
                                TextView txtMsgText = (TextView) view.findViewById(R.id.txtMsgText);
                                final CheckBox chkHideMessage = (CheckBox) view.findViewById(R.id.chk_hide);
                                view.setTag(MsgData);
                                // Columns are read by position: 0 id, 1 sender, 2 title, 3 text, 4
                                // date. Each row therefore needs at least five entries.
                                txtMsgSender.setText(ctx.getResources().getString(R.string.lyt_msg_sender_title) + " " + MESSAGES[i][1]);
                                txtMsgTitle.setText(MESSAGES[i][2]);
                                txtMsgText.setText(MESSAGES[i][3]);
                                txtMsgDate.setText(ctx.getResources().getString(R.string.lyt_msg_date_title) + " " + MESSAGES[i][4]);
                                chkHideMessage.setTag(MESSAGES[i][0]);
                                chkHideMessage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Unchecking removes the id. For example, unchecking 5 in
                                        // "5,7," turns ",5,7," into ",7," and then "7,".
                                        if(((CheckBox) v).isChecked())
                                        {
                                            // Removing before appending avoids duplicates. With
                                            // "5,7," and id 7 checked, ",5,7," becomes ",5," and
                                            // then "5,", and appending "7," gives "5,7," again.
                                            // The leading comma lets the first id match too.
                                            HideOids=(","+HideOids).replace(","+chkHideMessage.getTag().toString()+",",",").substring(1);
                                            HideOids=HideOids+chkHideMessage.getTag().toString()+",";
                                        }
                                        else HideOids=(","+HideOids).replace(","+chkHideMessage.getTag().toString()+",",",").substring(1);
                                    }
                                });

                                view.setVerticalScrollBarEnabled(true);
                                view.setClickable(true);
                                view.setOnClickListener(tablerowOnClickListener);
                                tblLayout.addView(view);
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        // A failure while building rows is shown as a toast.
                        Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    tblLayout.refreshDrawableState();
                }
                else
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
            }
    };

    /*
 *   TableRow click listener
 * */
    private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            MsgData=(String[]) v.getTag();
            curMsgOid=MsgData[0];
        }
    };
    /**
     * Must be filled before loading. Only the handler reads it.
     */
    public static String[][]  MESSAGES;

    /*
    *   Register the listener that receives the hidden message ids
    * */
    public static  void HideSelected(Notificationistener Listener)
    {
        // Stored statically, so it outlives any one instance, and Finish uses it.
        nListener = Listener;
    }

    protected void loadLocalMessages()
    {
        new Thread() {
            public void run() {
                // The message carries no data; the handler reads MESSAGES directly on the main
                // thread.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

}
