package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;

/**
 * Offers menu screen. Each of its four buttons stores its text in the target offers screen's
 * static TITLE and then opens that screen (numbers 77, 73, 71 and the Aden variant of 71).
 */
public class OfferActivity extends BaseActivity {
    public static boolean isActive = false;
    public static String TITLE;
    /**
     * Static reference to the most recently created instance; the handler and mainMenue use it as
     * their context.
     */
    public static Context ctx;

    private TableLayout tableLayout;

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        isActive = true;
        // An intent carrying EXIT closes the screen when it comes back to the front too.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        ctx = this;

        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        TextView tvTitle = (TextView) toolbar.findViewById(R.id.title_text);
        tvTitle.setText(TITLE);
        ImageButton btnBack = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tableLayout = (TableLayout) findViewById(R.id.tableView1);
        tableLayout.setTag("1");
        // The background thread only posts a message. The table is filled on the main thread after
        // onCreate returns.
        StartLoadData();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        TextView txtSite = (TextView) findViewById(R.id.txt_site);
        TextView txtOpenURL = (TextView) findViewById(R.id.txt_openurl);
        txtOpenURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Crypto.getAppUrl()));
                startActivity(intent);
            }
        });
        WebAPIAsync.setFontSize(txtOpenURL, 14);
        // Uses size 17 on displays wider than 540 pixels, otherwise 14.
        WebAPIAsync.setFont(ctx, txtSite, "amine_mod.ttf", width > 540 ? 17 : 14);
    }

    protected void StartLoadData() {
        new Thread() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Bound to the main looper. Every message clears the table and rebuilds it with one
     * item_offers_menu view.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                tableLayout.removeAllViews();

                View v = View.inflate(OfferActivity.ctx, R.layout.item_offers_menu, null);
                v.setTag(1);
                v.setVerticalScrollBarEnabled(true);
                v.setClickable(true);

                // Tags 1 to 4 select the offers screen in mainMenue.
                MakeButton(1, (Button) v.findViewById(R.id.btn_offers_ymb));
                MakeButton(2, (Button) v.findViewById(R.id.btn_offers_mtn));
                MakeButton(3, (Button) v.findViewById(R.id.btn_offers_sbf));
                MakeButton(4, (Button) v.findViewById(R.id.btn_offers_sba));

                tableLayout.addView(v);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    private Button MakeButton(int MID, final Button btnItem) {
        // The tag carries the menu id. It must stay an Integer, because mainMenue casts it.
        btnItem.setTag(MID);
        btnItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainMenue(btnItem.getTag(), btnItem.getText().toString());
            }
        });
        return btnItem;
    }

    /**
     * TITLE goes through each screen's static field, so it is set before startActivity. Each
     * offers screen checks its own service availability when it is used.
     */
    private void mainMenue(Object tag, String title) {
        switch ((Integer) tag) {
            case 1:
                OffersYMBActivity.TITLE = title;
                startActivity(new Intent(ctx, OffersYMBActivity.class));
                break;
            case 2:
                OffersMTNActivity.TITLE = title;
                startActivity(new Intent(ctx, OffersMTNActivity.class));
                break;
            case 3:
                OffersSBFActivity.TITLE = title;
                startActivity(new Intent(ctx, OffersSBFActivity.class));
                break;
            case 4:
                OffersSBAActivity.TITLE = title;
                startActivity(new Intent(ctx, OffersSBAActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly.
        finish();
    }
}
