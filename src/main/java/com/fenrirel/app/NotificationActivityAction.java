package com.fenrirel.app;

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

import java.util.ArrayList;

/**
 * Lists the local notifications in iLIST, rows [id, sender, title, text, date, "0"]. On close the
 * registered listener gets OnClosed and iLIST is cleared, so the next opening reads the table again.
 */
public class NotificationActivityAction extends AppCompatActivity {
    private TableLayout tblLayout;
    Context ctx;
    /**
     * Filled by the caller before the screen starts; null when opened from a push.
     */
    public static ArrayList<String[]> iLIST;
    /**
     * May be null when the screen is opened from a push before the home screen registered it.
     */
    private static NotificationActionistener nListener;

    @Override
    protected void onResume() {
        super.onResume();
        if (WebAPIAsync.USERBAL == null) LogInMonitor.Action(ctx);
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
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

        final ImageButton btnClose = (ImageButton) findViewById(R.id.btn_close);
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

    private void Finish() {
        iLIST = null;
        if (nListener != null)
            nListener.OnClosed();
        finish();
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Opened from a push, the list was not filled: read the table as the callers do.
            if (iLIST == null) {
                String res = new DBHelper(ctx).GetNotification();
                if (!res.equals("")) {
                    iLIST = new ArrayList<String[]>();
                    String[][] t = WebAPIAsync.NotificationParser(res);
                    for (int i = 0; i < t.length; i++) {
                        iLIST.add(t[i]);
                    }
                }
            }
            ArrayList<String[]> list = iLIST;
            if (list == null || list.size() == 0) {
                Toast.makeText(ctx, "لا توجد اي اشعارات جديدة", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                tblLayout.removeAllViews();
                for (String[] row : list) {
                    final View view = View.inflate(ctx, R.layout.item_notify, null);
                    TextView txtMsgTitle = (TextView) view.findViewById(R.id.txtMsgTitle);
                    TextView txtMsgDate = (TextView) view.findViewById(R.id.txtMsgDate);
                    TextView txtMsgSender = (TextView) view.findViewById(R.id.txtMsgSender);
                    TextView txtMsgText = (TextView) view.findViewById(R.id.txtMsgText);
                    // Local notifications have nothing to hide on the server.
                    CheckBox chkHideMessage = (CheckBox) view.findViewById(R.id.chk_hide);
                    chkHideMessage.setVisibility(View.GONE);
                    view.setTag(row);
                    txtMsgSender.setText(ctx.getResources().getString(R.string.lyt_msg_sender_title) + " " + row[1]);
                    txtMsgTitle.setText(row[2]);
                    txtMsgText.setText(row[3]);
                    txtMsgDate.setText(ctx.getResources().getString(R.string.lyt_msg_date_title) + " " + row[4]);
                    tblLayout.addView(view);
                }
            } catch (Exception ex) {
                Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            tblLayout.refreshDrawableState();
        }
    };

    /*
     *   Register the listener told when the screen closes
     * */
    public static void HideSelected(NotificationActionistener Listener) {
        nListener = Listener;
    }

    protected void loadLocalMessages() {
        new Thread() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }.start();
    }
}
