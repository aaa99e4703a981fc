/*
 * Lets the user pick one of five SIM types, shows the pay services stored for that type as a table
 * of checkable rows, and saves one number and password to every checked service. A type is picked
 * either by the spinner or from the active SIM read at start. Both paths go through initData,
 * which sets default field values and SIM_ID and then triggers loadSettingss. The table is built
 * later, on the UI thread, by the handler. DoSave validates the shared fields, deactivates every
 * setting, reactivates the checked rows and closes the screen on success.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.DialogListener;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.iDialog;

import java.util.ArrayList;
import java.util.List;

public class mgr_PaySettingActivity extends  BaseActivity {
    /**
     * Static reference to the current instance, set in onCreate and used as the context for every
     * helper call here.
     */
    public static Context ctx;
    public static boolean isActive;

    private EditText txtNumber;
    private EditText txtPass;
    private EditSpinner spnrMySimType;
    private TableLayout tableLayout;
    private TextView txtTitle;
    private WebAPIAsync postAsync;
    private Object Me;

    private Button btnSave;
    /**
     * Selected SIM type id as a string. It is set by initData and the spinner listener, reread
     * from the spinner tag in DoSave, and used as the query key when loading.
     */
    private String SIM_ID;

    private LinearLayout linearLayout;
    private DBHelper DB;
    /**
     * Scratch array holding one row's column values. The handler, a row click and DoSave each
     * overwrite it, while every cell keeps its own array in its tag.
     */
    private String[] Items;

    /**
     * Read once in onCreate as the toolbar title.
     */
    public static String TITLE;
    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_setting);
        ctx = this;

        DB = new DBHelper(ctx);
        // finish() does not return early, so the rest of onCreate still runs and the views are
        // still set up.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        spnrMySimType = findViewById(R.id.spnr_my_sim_type);
        txtNumber = findViewById(R.id.txt_number);
        txtPass = findViewById(R.id.txt_pass);
        tableLayout = findViewById(R.id.tableOffers);
        txtTitle = toolbar.findViewById(R.id.title_text);

        linearLayout = findViewById(R.id.lyt_offers);

        txtTitle.setText(TITLE);
        ((ImageButton) toolbar.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnSave = findViewById(R.id.btn_dosave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DoSave();
            }
        });

        TextView txt_title = findViewById(R.id.txt_title);
        TextView txt_label = findViewById(R.id.txt_label);

        WebAPIAsync.setAppFont(ctx, txt_title, "a1.ttf", 18);
        WebAPIAsync.setAppFont(ctx, txt_label, "a1.ttf", 18);
        // The spinner must be set up before getActive, which sets its tag and text for the active
        // SIM.
        InitSpnner();
        getActive();
    }

    protected void loadSettingss() {
        // The thread only posts message 0; the handler below does the real work.
        Thread t = new Thread() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        t.start();    //start a new thread to process job
    }

    /**
     * The handler is created with the activity, so it is bound to the UI thread. The query and all
     * view building in handleMessage run there, after the current UI callback has returned.
     */
    private final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            View cell;
            Cursor c = DB.getPaySettings(SIM_ID);
            if (c != null) {
                try {
                    WebAPIAsync.HideSoftKeyboard((Activity) ctx);
                    if (c.getCount() > 0) {
                        // The table is cleared here only when rows exist, so an empty result
                        // leaves whatever is already shown.
                        tableLayout.removeAllViews();
                        while (c.moveToNext()) {
                            Items = new String[c.getColumnCount()];
                            for (int i = 0; i < c.getColumnCount(); i++) {
                                // Blobs are decoded with the platform default charset. Other
                                // columns go through String.valueOf, so a null column becomes the
                                // text "null".
                                if (c.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                                    byte[] b = c.getBlob(i);
                                    Items[i] = new String(b);
                                } else
                                    Items[i] = String.valueOf(c.getString(i));
                            }
                            cell = View.inflate(ctx, R.layout.item_pay_settongs, null);
                            String itemId = c.getString(c.getColumnIndex("ServiceCode"));
                            TextView item_name = cell.findViewById(R.id.txt_name);
                            ImageButton item_logo = cell.findViewById(R.id.img_item_logo);
                            CheckBox chk_select = cell.findViewById(R.id.chk_select);
                            chk_select.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    boolean state = ((CheckBox) view).isChecked();
                                }
                            });
                            // The cell keeps this row's values. Index 0 is the key passed to
                            // updatePaySettings, index 2 is the text used in validation messages,
                            // and index 8 is the value tested by the row click.
                            cell.setTag(Items);

                            // The ItemLogo column holds a drawable name that is resolved at run
                            // time; an unknown name gives 0.
                            int icon_id = ctx.getResources().getIdentifier(c.getString(c.getColumnIndex("ItemLogo")), "drawable", ctx.getPackageName());
                            int isActive = c.getInt(c.getColumnIndex("isActive"));
                            // An active row fills both fields, and with several active rows the
                            // last one wins. Inactive rows fill only the number, and only when it
                            // is empty. For example, for SIM type 4 initData leaves the number
                            // blank, so the first row's ServiceNum appears.
                            if (isActive == 1) {
                                txtPass.setText(c.getString(c.getColumnIndex("ServicePass")));
                                txtNumber.setText(c.getString(c.getColumnIndex("ServiceNum")));
                                chk_select.setChecked(true);
                            } else {
                                chk_select.setChecked(false);
                                if (txtNumber.getText().toString().equals(""))
                                    txtNumber.setText(c.getString(c.getColumnIndex("ServiceNum")));
                            }

                            item_name.setText(c.getString(c.getColumnIndex("ItemText")));

                            WebAPIAsync.setAppFont(ctx, item_name, "a1.ttf", 17);
                            item_logo.setImageResource(icon_id);
                            cell.setVerticalScrollBarEnabled(true);
                            cell.setClickable(true);
                            cell.setOnClickListener(tablerowOnClickListener);
                            tableLayout.addView(cell);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while building rows is shown as a toast, and the cursor is still
                    // closed below.
                    Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                c.close();
                tableLayout.refreshDrawableState();
            } else {
                Toast.makeText(ctx, ctx.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
            }
            Me = this.getClass();
        }
    };

    private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Items = (String[]) v.getTag();
            // Clicking the row, not the checkbox, acts only when its box is already checked;
            // clicking an unchecked row does nothing.
            boolean state = ((CheckBox) v.findViewById(R.id.chk_select)).isChecked();
            if(state) {
                txtNumber.setEnabled(true);
                txtPass.setEnabled(true);
                // Services reached by phone number start the number with a leading zero
                if(Items[8].toUpperCase().startsWith("TEL:"))
                {
                    txtNumber.setText("0");
                    txtPass.requestFocus();
                }
                else
                    txtNumber.requestFocus();
            }
        }
    };


    private void DoSave() {
        boolean Success = true;
        // The spinner tag, not a field, supplies the SIM id here. It is "0" until a type is picked
        // or found active.
        SIM_ID = spnrMySimType.getTag().toString();
        String Message = "";
        // All checked rows share the single number and password fields, so the first checked row
        // decides; it is checked before anything is written, so a refused save changes nothing.
        for (int i = 0; i < tableLayout.getChildCount() && Message.equals(""); i++) {
            View v = tableLayout.getChildAt(i);
            if (((CheckBox) v.findViewById(R.id.chk_select)).isChecked())
                Message = isCorrect(txtNumber.getText().toString(), txtPass.getText().toString(), ((String[]) v.getTag())[2], txtNumber.getHint().toString(), txtPass.getHint().toString());
        }
        // Every setting is made inactive, then only the checked rows are reactivated. If nothing
        // is checked, the save succeeds with nothing active.
        if (Message.equals("")) DB.updateToAnactiveAll();
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            View v = tableLayout.getChildAt(i);
            Items = (String[]) v.getTag();
            boolean state = ((CheckBox) v.findViewById(R.id.chk_select)).isChecked();
            if(state) {
                // Each checked row is saved with the same number and password.
                if(Message.equals(""))
                {
                    // The row is written as active ("1") under its key and the current SIM id. If
                    // a write fails, the loop stops. Rows written before it stay active and later
                    // rows stay inactive, since all were deactivated first.
                    if(DB.updatePaySettings(Items[0],SIM_ID, "1", txtNumber.getText().toString(),txtPass.getText().toString()))
                    {

                    }
                    else {
                        Success = false;
                        break;
                    }
                }
                else {
                    // With a validation message set, the first checked row ends the loop here, so
                    // neither the deactivation nor any write has happened.
                    Success = false;
                    break;
                }
            }

        }
        if (Success == true) {
            // The listener is registered before the dialog is shown. It ignores the answer and
            // closes the activity either way.
            iDialog.OnSelect(new DialogListener() {

                @Override
                public void OnSelected(boolean isOk) {
                    finish();
                }
            });
            iDialog.showQuestionDialog(ctx, ctx.getResources().getString(R.string.success_proc),
                    ctx.getResources().getString(R.string.act_succes), "",
                    ctx.getResources().getString(R.string.act_ok));
        } else {

            // Shows the validation message, or an empty one when a database write failed.
            WebAPIAsync.showAlertDialog(ctx, Message,ctx.getResources().getString(R.string.act_fail));
        }
    }

    /**
     * Returns "" when both values are present. Otherwise it returns the text of the first missing
     * field, which DoSave shows.
     */
    private String isCorrect(String number,String pass, String ItemText, String HintNumber, String HintPass)
    {
        // Only empty strings fail, so a value made of spaces counts as present. When both are
        // empty, only the number is reported.
        if(number.isEmpty())
        {
            return ItemText+"\n"+ HintNumber+" "+ctx.getResources().getString(R.string.act_not_correct);
        }
        else if(pass.isEmpty())
            return ItemText+"\n"+ HintPass+" "+ctx.getResources().getString(R.string.act_not_correct);
        return "";
    }

    private void InitSpnner() {
        List<NameValue> arrayLst = new ArrayList<>();

        // These are five fixed SIM types; getActive maps the same ids "1" to "5" back to these
        // labels.
        arrayLst.add(new NameValue("1", ctx.getResources().getString(R.string.lyt_my_sim_type_1),""));
        arrayLst.add(new NameValue("2", ctx.getResources().getString(R.string.lyt_my_sim_type_2),""));
        arrayLst.add(new NameValue("3", ctx.getResources().getString(R.string.lyt_my_sim_type_3),""));
        arrayLst.add(new NameValue("4", ctx.getResources().getString(R.string.lyt_my_sim_type_4),""));
        arrayLst.add(new NameValue("5", ctx.getResources().getString(R.string.lyt_my_sim_type_5),""));
        DBHelper DB = new DBHelper(ctx);
        DB.InitSpnner(spnrMySimType, arrayLst);
        // "0" marks that no type has been chosen yet; DoSave reads this tag as the SIM id.
        spnrMySimType.setTag("0");
        spnrMySimType.SelectedItemListener(new SelectedItemListener() {
            @Override
            public void OnSelectedItem(Object obj) {
                // The table is cleared before every reload, including for a null selection, which
                // also empties both fields.
                tableLayout.removeAllViews();
                if (obj != null) {
                    String sim_id = ((NameValue) obj).getValue();
                    spnrMySimType.setTag(sim_id);
                    SIM_ID = sim_id;
                    initData(sim_id);
                    // The password is cleared before the posted load runs, so an active row still
                    // refills it.
                    txtPass.setText("");
                } else {
                    spnrMySimType.setTag("");
                    txtPass.setText("");
                    txtNumber.setText("");
                }

            }
        });

    }
    private void InitControl()
    {

    }
    private void getActive()
    {
        Cursor c = DB.getActiveSim();
        // Each active row re-selects its type and starts a load, so with several rows the last one
        // decides the spinner and fields. An id outside 1 to 5 sets the tag but leaves the label
        // unchanged.
        if(c != null && c.getCount() > 0 )
        {
            while (c.moveToNext()) {
                String sim_id = c.getString(c.getColumnIndex("ItemId"));
                spnrMySimType.setTag(sim_id);
                switch (sim_id)
                {
                    case "1":
                        spnrMySimType.setText(ctx.getResources().getString(R.string.lyt_my_sim_type_1));
                        break;
                    case "2":
                        spnrMySimType.setText(ctx.getResources().getString(R.string.lyt_my_sim_type_2));
                        break;
                    case "3":
                        spnrMySimType.setText(ctx.getResources().getString(R.string.lyt_my_sim_type_3));
                        break;
                    case "4":
                        spnrMySimType.setText(ctx.getResources().getString(R.string.lyt_my_sim_type_4));
                        break;
                    case "5":
                        spnrMySimType.setText(ctx.getResources().getString(R.string.lyt_my_sim_type_5));
                        break;
                }
                initData(sim_id);
            }
        }
        if (c != null) c.close();
    }
    private void initData(String sim_id)
    {
        // Types 1 and 2 use the second password hint, and all other types use the first. The
        // number field's tag and text get a fixed default: 6005 for 1, 6000 for 2, 4000 for 3, and
        // empty otherwise.
        if(sim_id.equals("1") || sim_id.equals("2"))
        {
            txtPass.setHint(ctx.getResources().getString(R.string.lyt_service_pass2));
            if(sim_id.equals("1"))
            {
                txtNumber.setTag("6005");
                txtNumber.setText("6005");
            }
            else {
                txtNumber.setTag("6000");
                txtNumber.setText("6000");
            }
        }
        else {
            txtPass.setHint(ctx.getResources().getString(R.string.lyt_service_pass1));
            if(sim_id.equals("3"))
            {
                txtNumber.setTag("4000");
                txtNumber.setText("4000");
            }
            else {
                txtNumber.setTag("");
                txtNumber.setText("");
            }
        }
        SIM_ID = sim_id;
        // SIM_ID must be set first, because the handler queries with it.
        loadSettingss();

    }
}
