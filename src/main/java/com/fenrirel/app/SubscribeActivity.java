/*
 * Shows a help page: the toolbar title comes from the static TITLE, and the body is the first text
 * of help entry "2" from the local database, with carriage returns turned into line breaks. The
 * home button closes the screen.
 */
package com.fenrirel.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

public class SubscribeActivity extends AppCompatActivity {

    public static String TITLE;
    /**
     * True only between onResume and onStop of this screen.
     */
    public static boolean isActive;
    public static Context ctx;
    private Toolbar toolbar;
    private TextView txtTitle;
    private DBHelper DB;
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        // Clears the shared ctx only while it still points at this instance, so the context of a
        // newer instance is kept.
        if (ctx == this) {
            ctx = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        ctx = this;
        WebAPIAsync.loadLocale(ctx);
        DB=new DBHelper(ctx);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // An EXIT extra finishes the screen, but onCreate still runs to the end, so the views
        // below are set up anyway.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
        txtTitle.setText(TITLE);
        ImageButton btnRefresh = (ImageButton) toolbar.findViewById(R.id.action_bar_refresh);
        btnRefresh.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ImageButton btnHome = (ImageButton) toolbar.findViewById(R.id.action_bar_home);
        btnHome.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView txtDesc1 = (TextView) findViewById(R.id.txt_desc1);
        String Help[] = DB.GetHelp("2");
        // GetHelp may return null, which leaves the layout's own text; otherwise only element 0 is
        // shown.
        if (Help!=null ) {
            txtDesc1.setText(Help[0].replace("\r","\n"));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
