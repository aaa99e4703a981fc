/*
 * Screen for entering and confirming a new client password, which reports the outcome to a
 * listener registered through the static DoChangePassword. The change button runs isCorrect and,
 * when it passes, finishes with the entered text; cancel and back finish with false and an empty
 * password. Finish closes the activity first and delivers the result 10 ms later through a
 * main-thread Handler.
 */
package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valvino.lib.WebAPIAsync;

public class ClientPassActivity extends AppCompatActivity {
    /**
     * True from onStart until onStop, so other classes can tell whether this screen is showing.
     */
    public static boolean isActive = false;

    Context ctx;

    private EditText txtNewPass, txtConfPass;

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent.getBooleanExtra("EXIT", false)) finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        ClientPassActivity.isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        ClientPassActivity.isActive = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientpass);
        ctx = this;
        WebAPIAsync.loadLocale(ctx);

        Intent intent = getIntent();
        // An EXIT extra closes the screen before any views or listeners are wired up.
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        txtNewPass = (EditText) findViewById(R.id.txt_client_new_pass);
        txtConfPass = (EditText) findViewById(R.id.txt_client_conf_pass);

        Button cmd_dochange = (Button) findViewById(R.id.btn_dochange);
        cmd_dochange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCorrect()) {
                    Finish(true, txtNewPass.getText().toString());
                }
            }
        });

        Button cmd_docancel = (Button) findViewById(R.id.btn_docancel);
        cmd_docancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Finish(false, "");
            }
        });
    }

    private boolean isCorrect() {
        String newPass = txtNewPass.getText().toString();
        String confPass = txtConfPass.getText().toString();

        // Checks run in order, length 8 to 50 first and then the match, so a seven-character pair
        // such as abcdefg and abcdefh reports the short-password error, not the mismatch.
        if (newPass.length() < 8) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_small_password), ctx.getResources().getString(R.string.act_error));
            return false;
        }
        if (newPass.length() > 50) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_large_password), ctx.getResources().getString(R.string.act_error));
            return false;
        }

        if (!newPass.equals(confPass)) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_passworderror), ctx.getResources().getString(R.string.act_error));
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        Finish(false, "");
    }

    private void Finish(final boolean isOk, final String cPassword){
        try{
            finish();
            // The listener is called 10 ms after finish, so a listener must be registered by then;
            // the try block covers only the scheduling, not the delayed call.
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    clientPassListener.DoChangePassword(isOk,cPassword);
                }
            }, 10L);
        } catch (Exception e){
        }
    }

    /**
     * Single static slot: a newer DoChangePassword registration replaces the previous listener.
     */
    private static ClientPassListener clientPassListener;

    public static void DoChangePassword(ClientPassListener mClientPassListener){
        clientPassListener = mClientPassListener;
    }
}
