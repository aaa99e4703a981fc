/*
 * Shows about text read from the local database with the app font applied, and closes when its
 * button or the back key is pressed. When started with the boolean extra EXIT set to true, it
 * finishes at once; this is checked in both onCreate and onResume. The static isActive flag
 * records whether the activity is between onStart and onStop.
 */
package com.fenrirel.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

public class AboutActivity extends AppCompatActivity {

    Context ctx;
    DBHelper DB;

    @Override
    protected void onResume() {
        super.onResume();
        boolean isExit = getIntent().getBooleanExtra("EXIT",false);
        if (isExit) {
            finish(); //finishes your current activity
        }
    }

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ctx = this;
        DB = new DBHelper(ctx);
        WebAPIAsync.loadLocale(ctx);
        boolean isExit = getIntent().getBooleanExtra("EXIT",false);
        if (isExit) {
            finish(); //finishes your current activity
            // Returns before the database read and view setup, so an activity that is already
            // finishing skips that work.
            return;
        }
        String msg = DB.GetAbout("1");
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtAbout = (TextView) findViewById(R.id.txt_about);
        txtAbout.setText(msg);
        WebAPIAsync.setAppFont(ctx, txtAbout, "a1.ttf", 18);
        WebAPIAsync.setAppFont(ctx, txtTitle, "a1.ttf", 20);
        final Button btnOk = (Button)findViewById(R.id.btn_dotransfer);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Disabled first, so a second tap before the activity closes does nothing.
                btnOk.setEnabled(false);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private TextView txtAbout;
    /**
     * Static and shared by all instances: true from onStart until onStop.
     */
    public static boolean isActive = false;
}
