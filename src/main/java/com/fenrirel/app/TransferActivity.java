package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvino.lib.SpelNumber;
import com.valvino.lib.WebAPIAsync;

/**
 * Asks for the amount and the notes of a balance transfer. The result goes to the static listener
 * registered through DoTransfer; the caller validates the amount itself.
 */
public class TransferActivity extends AppCompatActivity {
    /**
     * True only between onStart and onStop.
     */
    public static boolean isActive = false;

    Context ctx;

    private EditText txtAmount, txtNotes;
    private TextView txtAmountText;

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent.getBooleanExtra("EXIT", false)) finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        TransferActivity.isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        TransferActivity.isActive = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        ctx = this;
        WebAPIAsync.loadLocale(ctx);

        Intent intent = getIntent();
        // Returns before the buttons are wired, so an exiting instance takes no input.
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        txtAmount = (EditText) findViewById(R.id.txt_amount);
        txtNotes = (EditText) findViewById(R.id.txt_note);
        txtAmountText = (TextView) findViewById(R.id.lbl_amounttext);

        // Shows the typed amount in words; text that does not parse clears the line.
        txtAmount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    txtAmountText.setText(s.length() == 0 ? "" : SpelNumber.NumToStr(Double.parseDouble(s.toString())));
                } catch (Exception ex) {
                    txtAmountText.setText("");
                }
            }
        });

        Button cmd_dotransfer = (Button) findViewById(R.id.btn_dotransfer);
        cmd_dotransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Finish(true, txtAmount.getText().toString().trim(), txtNotes.getText().toString().trim());
            }
        });

        Button cmd_docancel = (Button) findViewById(R.id.btn_docancel);
        cmd_docancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Finish(false, "", "");
            }
        });
    }

    @Override
    public void onBackPressed() {
        Finish(false, "", "");
    }

    /**
     * The activity finishes first, and the listener is called 10 ms later on this thread. Cancel
     * and Back both report false with an empty amount and notes.
     */
    private void Finish(final boolean isOk, final String amount, final String notes) {
        try {
            finish();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (transferListener != null)
                        transferListener.DoTransfer(isOk, amount, notes);
                }
            }, 10L);
        } catch (Exception e) {
        }
    }

    /**
     * Static, so only the most recently registered listener receives results.
     */
    private static TransferListener transferListener;

    public static void DoTransfer(TransferListener mTransferListener) {
        transferListener = mTransferListener;
    }
}
