/*
 * Fills a detail screen from the static OPERDATA array. onCreate stops early on the EXIT extra or
 * a null array, then calls setText once for each TextView with its label and array index, and the
 * close button only finishes. onResume checks the same EXIT extra.
 */
package com.fenrirel.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

/**
 * Shows one operation from the history lists. OPERDATA is set by the caller before the start:
 * [0] operation no, [1] type, [2] subscriber no, [3] status, [4] amount, [5] reference,
 * [6] date, [7] second date, [8] second amount.
 */
public class OperDetailsActivity extends AppCompatActivity {

    /**
     * Static and never cleared here, so every instance shares it and it keeps the last array until
     * a caller replaces it.
     */
    public static String[] OPERDATA;
    Context ctx;

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oper_details);
        ctx = this;

        // Checked before any setText, because setText reads OPERDATA.length and would throw on
        // null.
        if (getIntent().getBooleanExtra("EXIT", false) || OPERDATA == null) {
            finish();
            return;
        }

        // The empty label makes the type line show only its value, in the largest size.
        setText(R.id.txt_opr_type, "", 1, 18);
        setText(R.id.txt_opr_no, ctx.getResources().getString(R.string.lyt_opr_no), 0, 16);
        setText(R.id.txt_opr_subscriber_no, ctx.getResources().getString(R.string.lyt_opr_no_title), 2, 16);
        setText(R.id.txt_opr_status, ctx.getResources().getString(R.string.act_status), 3, 16);
        setText(R.id.txt_opr_amount, ctx.getResources().getString(R.string.act_is_amount), 4, 16);
        setText(R.id.txt_opr_ref, ctx.getResources().getString(R.string.lyt_opr_ref), 5, 16);
        setText(R.id.txt_opr_date, ctx.getResources().getString(R.string.lyt_opr_date), 6, 15);
        setText(R.id.txt_opr_date2, ctx.getResources().getString(R.string.lyt_opr_date2), 7, 15);
        setText(R.id.txt_opr_amount2, ctx.getResources().getString(R.string.lyt_opr_amount2), 8, 16);

        Button btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Writes "label value" for one OPERDATA entry; a missing entry shows lyt_nothing.
     */
    private void setText(int id, String label, int index, float size) {
        TextView txt = (TextView) findViewById(id);
        // An entry counts as missing when its index is past the end, it is null, or it is blank
        // after trim. With a 5-entry array, index 6 gives lyt_nothing, and "  " at index 3 does
        // too; an entry that is present is shown untrimmed.
        String value = index < OPERDATA.length && OPERDATA[index] != null && !OPERDATA[index].trim().equals("")
                ? OPERDATA[index] : ctx.getResources().getString(R.string.lyt_nothing);
        // A label "Status" and the value "Done" give "Status Done".
        txt.setText(label.equals("") ? value : label + " " + value);
        WebAPIAsync.setAppFont(ctx, txt, "a1.ttf", size);
    }
}
