/*
 * Shows a help screen with buttons that place phone calls to support numbers. onCreate takes the
 * title from the static TITLE, reads the vendor number from the local database and the agent
 * number from WebAPIAsync.AGENT_PHONE, and wires each call button to an ACTION_CALL intent. The
 * static ctx points at the live instance, and onDestroy clears it only while it still refers to
 * that instance.
 */
package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

public class ForgetPwdActivity extends AppCompatActivity {

    /**
     * Central Declaration
     */
    public static String TITLE;
    public static boolean isActive;
    public static Context ctx;
    /**
     * Help numbers from DB.GetHelp; only index 0 is dialed, and the vendor button checks for a
     * null array and a null or empty first entry before using it.
     */
    private String[] Nums = null;
    private DBHelper DB;

    /**
     * Forms Visual Declarations
     */
    private Toolbar toolbar;
    private TextView txtTitle;

    protected void onResume() {
        super.onResume();
    }

    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        // Clears the shared context only if no newer instance has replaced it, so destroying an
        // old screen after a new one has started leaves the new reference in place.
        if (ctx == this) {
            ctx = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forget_pwd);

        /**
         * Linking Class form Layout
         */
        ctx = this;
        WebAPIAsync.loadLocale(ctx);
        DB = new DBHelper(ctx);

        //Custom toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);

        //Close This form if main form exited
        Intent intent = getIntent();
        // finish() only schedules the close; there is no return, so the rest of onCreate still
        // runs and binds the views.
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
        }


        //Update Screen Title
        txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
        // TITLE is a static that the opener sets before starting this screen; if it is unset, the
        // TextView shows an empty title.
        txtTitle.setText(TITLE);
        ImageButton btnRefresh = (ImageButton) toolbar.findViewById(R.id.action_bar_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        //------------------------------------------------------------------------------
         /*getting help support numbers*/
        Nums = DB.GetHelp("3");

        ImageButton btnMainPage = (ImageButton)toolbar.findViewById(R.id.action_bar_home);
        btnMainPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Make the Vendor call Button applicable
        Button btnVendorCall = (Button) findViewById(R.id.btn_vendor_call);
        btnVendorCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Nums != null && Nums[0] != null && !Nums[0].equals("")) {
                    // ACTION_CALL dials at once, without the dialer's confirmation step, and
                    // Android requires the CALL_PHONE permission for it.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Nums[0]));
                    startActivity(callIntent);
                }
            }
        });

        // Make the Agent call Button applicable
        Button btnAgentCall = (Button) findViewById(R.id.btn_agent_call);
        btnAgentCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WebAPIAsync.AGENT_PHONE != null) {
                    if (!WebAPIAsync.AGENT_PHONE.equals("")) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + WebAPIAsync.AGENT_PHONE));
                        startActivity(callIntent);
                    }
                }
            }
        });
        // INVISIBLE rather than GONE keeps the button's space in the layout when there is no agent
        // number.
        if (WebAPIAsync.AGENT_PHONE != null) {
            if (!WebAPIAsync.AGENT_PHONE.equals(""))
                btnAgentCall.setVisibility(View.VISIBLE);
            else
                btnAgentCall.setVisibility(View.INVISIBLE);
        } else {
            btnAgentCall.setVisibility(View.INVISIBLE);
        }
        /*set textbox font*/
        TextView txtDesc1 = (TextView) findViewById(R.id.txt_desc1);
        // All five description texts get the same font file at size 17.
        WebAPIAsync.setFont(ctx, txtDesc1, "ge_medium.ttf", 17);

        TextView txtDesc2 = (TextView) findViewById(R.id.txt_desc2);
        WebAPIAsync.setFont(ctx, txtDesc2, "ge_medium.ttf", 17);

        TextView txtDesc3 = (TextView) findViewById(R.id.txt_desc3);
        WebAPIAsync.setFont(ctx, txtDesc3, "ge_medium.ttf", 17);

        TextView txtDesc4 = (TextView) findViewById(R.id.txt_desc4);
        WebAPIAsync.setFont(ctx, txtDesc4, "ge_medium.ttf", 17);

        TextView txtDesc5 = (TextView) findViewById(R.id.txt_desc5);
        WebAPIAsync.setFont(ctx, txtDesc5, "ge_medium.ttf", 17);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
