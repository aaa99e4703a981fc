/*
 * Shows a full-screen confirmation dialog whose body is a table of labelled rows built from a
 * string array, and reports the Yes/No choice to a shared static DialogListener. Each
 * showQuestionDialog overload stores the context, values, units and loan label in static fields,
 * builds the dialog, wires its buttons, shows it and calls loadview. loadview starts a thread that
 * only posts a message to the static handler, and handleMessage then reads those fields to add one
 * inflated row per value. Because the fields are shared, a second call overwrites the first call's
 * data, and the fields must stay set until the message is handled.
 */
package com.valvino.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

public class iDialogView {

    /**
     * Latest dialog created; dismiss() and the buttons of the second overload act on whatever this
     * references when they run.
     */
    static Dialog dialog;

    private static Context ctx;

    private static  TableLayout tableLayout;

    /**
     * Row values read later by the handler. More than five values select the six-row layout, one
     * to five the shorter one, and null or empty adds no rows.
     */
    private static String[] MSG;

    /**
     * UNIT[0] labels the amount row and UNIT[1] the later money rows, so two entries are needed
     * once MSG has four or more values.
     */
    private static String[] UNIT;

    /**
     * Label of the loan row. The first overload takes it from R.string.act_cost_key and the second
     * from its labelLoan argument.
     */
    private static String LoanLabel;

    public static DialogListener dialogListener;

    /**
     * The Yes and No buttons of this overload close the dialog this call created.
     */
    public static void showQuestionDialog(
            Context context,
            String[] text, String[] units,
            String title, String Yes, String No){


        // These statics are read by handleMessage after this method returns, so they must not be
        // replaced before the posted message is handled.
        ctx=context;
        MSG=text;
        UNIT=units;
        LoanLabel=ctx.getResources().getString(R.string.act_cost_key);
        // ctx must be an Activity here and again in handleMessage, where it is passed to
        // HideSoftKeyboard.
        dialog= new Dialog(((Activity)ctx), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Captured so each button dismisses its own dialog even if a later call replaces the
        // static dialog field.
        final Dialog shown=dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key does not close the dialog, so it closes only through a button or dismiss().
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_view);

        TextView DilTTextView = (TextView)dialog.findViewById(R.id.txt_title);
        DilTTextView.setText(title);

        WebAPIAsync.setAppFont(ctx, DilTTextView, "amine_mod.ttf", 22.0f);

        Button btnYes = (Button)dialog.findViewById(R.id.btn_yes);
        btnYes.setText(Yes);
        WebAPIAsync.setButtonFont(ctx, btnYes, "a1.ttf", 17.0f);

        Button btnNo = (Button)dialog.findViewById(R.id.btn_no);
        btnNo.setText(No);
        WebAPIAsync.setButtonFont(ctx,btnNo, "a1.ttf", 18.0f);

        btnYes.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if(dialogListener!=null)
                    dialogListener.OnSelected(true);
                shown.dismiss();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                if(dialogListener!=null)
                    dialogListener.OnSelected(false);

                shown.dismiss();

            }
        });

        // Only the No button can be hidden; Yes stays visible even with a blank label.
        if(No.trim().equals(""))
            btnNo.setVisibility(View.INVISIBLE);
        else
            btnNo.setVisibility(View.VISIBLE);

        tableLayout=(TableLayout)dialog.findViewById(R.id.tableDialg);
        // Clears the table so it holds only the rows handleMessage adds.
        tableLayout.removeAllViews();

        //Table row views
        loadview();

        // Rows may still be missing at this point; they appear when the handler processes the
        // message posted by loadview.
        dialog.show();

    }

    /**
     * Same as the first overload except that the loan label comes from labelLoan and the buttons
     * dismiss the static dialog current at click time.
     */
    public static void showQuestionDialog(
            Context context,
            String[] text, String[] units,
            String title, String Yes, String No,
            String labelLoan){

        ctx=context;
        MSG=text;
        UNIT=units;
        LoanLabel=labelLoan;

        dialog= new Dialog(((Activity)ctx), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_view);

        TextView DilTTextView = (TextView)dialog.findViewById(R.id.txt_title);
        DilTTextView.setText(title);

        WebAPIAsync.setAppFont(ctx, DilTTextView, "amine_mod.ttf", 22.0f);

        Button btnYes = (Button)dialog.findViewById(R.id.btn_yes);
        btnYes.setText(Yes);
        WebAPIAsync.setButtonFont(ctx, btnYes, "a1.ttf", 17.0f);

        Button btnNo = (Button)dialog.findViewById(R.id.btn_no);
        btnNo.setText(No);
        WebAPIAsync.setButtonFont(ctx,btnNo, "a1.ttf", 18.0f);

        btnYes.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if(dialogListener!=null)
                    dialogListener.OnSelected(true);


                dialog.dismiss();

            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                if(dialogListener!=null)
                    dialogListener.OnSelected(false);

                dialog.dismiss();

            }
        });

        if(No.trim().equals(""))
            btnNo.setVisibility(View.INVISIBLE);
        else
            btnNo.setVisibility(View.VISIBLE);

        tableLayout=(TableLayout)dialog.findViewById(R.id.tableDialg);
        tableLayout.removeAllViews();

        //Table row views
        loadview();

        dialog.show();

    }

    /**
     * Closes the latest dialog. Before any showQuestionDialog call, dialog is null and this throws
     * NullPointerException.
     */
    public static void dismiss(){

        dialog.dismiss();

    }

    /**
     * One listener is shared by both overloads and every dialog, so setting it replaces the
     * previous one.
     */
    public static void OnSelect(DialogListener dialogListener) {
        iDialogView.dialogListener = dialogListener;
    }

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that initializes
     * the class. handleMessage runs there, not on loadview's worker thread, and ignores the
     * message contents, reading only the static fields.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {

                // A null MSG adds no rows and returns before refreshDrawableState.
                if(MSG == null) {
                    return;
                }
                if(MSG.length > 0){

                    // Example: six values build rows 0 to 5 below. Five values take the else
                    // branch, where the row at index 3 is the loan row and index 4 is the channel.
                    if(MSG.length>5){
                        // The cast needs ctx to be an Activity; otherwise the ClassCastException
                        // goes to the outer catch before any row is added.
                        WebAPIAsync.HideSoftKeyboard((Activity)ctx);

                        for(int i=0;i<MSG.length;i++){

                            //inflate
                            View child = View.inflate(ctx, R.layout.item_dialog_view, null);

                            TextView txtKey=(TextView)child.findViewById(R.id.txt_key);
                            TextView txtVal=(TextView)child.findViewById(R.id.txt_value);
                            TextView txtUnit=(TextView)child.findViewById(R.id.txt_unit);
                            TextView txtDes=(TextView)child.findViewById(R.id.txt_details);

                            WebAPIAsync.setAppFont(ctx, txtUnit, "a1.ttf", 13.0f);
                            WebAPIAsync.setAppFont(ctx, txtDes, "a1.ttf", 13.0f);

                            WebAPIAsync.setAppFont(ctx, txtKey, "a1.ttf", 15.0f);
                            WebAPIAsync.setAppFont(ctx, txtVal, "a1.ttf", 17.0f);

                            // Controls whether the detail and unit views are visible. Rows 0, 1
                            // and 5 clear it and show only key and value.
                            boolean GP=true;

                            switch (i){
                                case 0:
                                    WebAPIAsync.setAppFont(ctx, txtKey, "a1.ttf", 15.0f);
                                    WebAPIAsync.setAppFont(ctx, txtVal, "a1.ttf", 17.0f);
                                    WebAPIAsync.setAppFont(ctx, txtUnit, "a1.ttf", 1.0f);
                                    WebAPIAsync.setAppFont(ctx, txtDes, "a1.ttf", 1.0f);
                                    txtKey.setText(ctx.getResources().getString(R.string.act_oper_key));
                                    GP=false;
                                    break;
                                case 1:
                                    WebAPIAsync.setAppFont(ctx, txtKey, "a1.ttf", 15.0f);
                                    WebAPIAsync.setAppFont(ctx, txtVal, "a1.ttf", 17.0f);
                                    WebAPIAsync.setAppFont(ctx, txtUnit, "a1.ttf", 1.0f);
                                    WebAPIAsync.setAppFont(ctx, txtDes, "a1.ttf", 1.0f);
                                    txtKey.setText(ctx.getResources().getString(R.string.act_suscriber_key));
                                    GP=false;
                                    break;
                                case 2:
                                    // UNIT[0] is read outside the inner try, so a missing entry
                                    // ends the loop through the outer catch.
                                    txtUnit.setText(UNIT[0]);
                                    try{

                                        // Grouping commas are stripped before parsing, so
                                        // "1,250.5" becomes 1250.5 and the detail shows the string
                                        // SpelNumber.NumToStr returns for it.
                                        String val=SpelNumber.NumToStr(Double.parseDouble(
                                                MSG[i].replace(",","")));

                                        // The plural is replaced first because the singular word
                                        // is its prefix. Replacing the singular first would leave
                                        // the plural suffix after the unit.
                                        val=val.replace("ريالات", UNIT[0]);
                                        val=val.replace("ريال",UNIT[0]);

                                        txtDes.setText(val);

                                    }catch(Exception e){
                                        // A value that does not parse, such as "12a", is shown
                                        // unchanged in the detail view.
                                        txtDes.setText(MSG[i]);
                                    }
                                    txtKey.setText(ctx.getResources().getString(R.string.act_amount_key));

                                    break;
                                // This row shows MSG[3] in UNIT[1]. Its label comparison parses
                                // MSG[2] and MSG[4] outside the inner try, so a non-numeric value
                                // there ends the loop through the outer catch, leaving rows 0 to 2
                                // in the table.
                                case 3:
                                    txtUnit.setText(UNIT[1]);

                                    try{

                                        String val=SpelNumber.NumToStr(Double.parseDouble(
                                                MSG[i].replace(",","")));

                                        val=val.replace("ريالات", UNIT[1]);
                                        val=val.replace("ريال",UNIT[1]);

                                        txtDes.setText(val);

                                    }catch(Exception e){
                                        txtDes.setText(MSG[i]);
                                    }

                                    // The label depends on MSG[2] < MSG[4]. Grouping commas are
                                    // removed from both before parsing, and
                                    // MSG needs at least five entries.
                                    if(Double.parseDouble(MSG[i-1].replace(",",""))<Double.parseDouble(MSG[i+1].replace(",",""))){
                                        // Example: MSG[2]="1,000" and MSG[4]="1,500" give 1000 <
                                        // 1500, so act_extra_key is used; equal or larger values
                                        // use act_dxtra_key.
                                        txtKey.setText(ctx.getResources().getString(R.string.act_extra_key));
                                    }else{
                                        txtKey.setText(ctx.getResources().getString(R.string.act_dxtra_key));
                                    }
                                    break;
                                case 4:

                                    txtUnit.setText(UNIT[1]);
                                    try{

                                        String val=SpelNumber.NumToStr(Double.parseDouble(
                                                MSG[i].replace(",","")));

                                        val=val.replace("ريالات", UNIT[1]);
                                        val=val.replace("ريال",UNIT[1]);

                                        txtDes.setText(val);

                                    }catch(Exception e){
                                        txtDes.setText(MSG[i]);
                                    }
                                    // The loan row takes its label from LoanLabel, which the
                                    // caller's overload chose.
                                    txtKey.setText(LoanLabel);

                                    break;

                                // Row 5 shows the channel value under R.string.lyt_channel.
                                // GP=false hides its detail and unit views.
                                case 5:

                                    WebAPIAsync.setAppFont(ctx, txtUnit, "a1.ttf", 1.0f);
                                    WebAPIAsync.setAppFont(ctx, txtDes, "a1.ttf", 1.0f);
                                    txtDes.setText(MSG[i]);
                                    txtDes.setTextColor(ctx.getResources().getColor(R.color.colorOrang1));
                                    txtKey.setText(ctx.getResources().getString(R.string.lyt_channel));
                                    GP=false;
                                    break;

                            }

                            // For indices above 5, no case matches, so the row keeps the item
                            // layout's key text and shows the raw value with the detail and unit
                            // views visible.
                            txtVal.setText(MSG[i]);
                            txtDes.setVisibility(GP==true ? View.VISIBLE: View.INVISIBLE);
                            txtUnit.setVisibility(GP==true ? View.VISIBLE: View.INVISIBLE);

                            tableLayout.addView(child);
                        }
                    }else{

                        // One to five values use smaller fonts and a shorter row order: 0
                        // operation, 1 subscriber, 2 amount in UNIT[0], 3 loan label in UNIT[1], 4
                        // channel. With fewer values the later rows are simply not built.
                        WebAPIAsync.HideSoftKeyboard((Activity)ctx);

                        for(int i=0;i<MSG.length;i++){

                            //inflate
                            View child = View.inflate(ctx, R.layout.item_dialog_view, null);

                            TextView txtKey=(TextView)child.findViewById(R.id.txt_key);
                            TextView txtVal=(TextView)child.findViewById(R.id.txt_value);
                            TextView txtUnit=(TextView)child.findViewById(R.id.txt_unit);
                            TextView txtDes=(TextView)child.findViewById(R.id.txt_details);

                            WebAPIAsync.setAppFont(ctx, txtUnit, "a1.ttf", 11.0f);
                            WebAPIAsync.setAppFont(ctx, txtDes, "a1.ttf", 12.0f);

                            WebAPIAsync.setAppFont(ctx, txtKey, "a1.ttf", 15.0f);
                            WebAPIAsync.setAppFont(ctx, txtVal, "a1.ttf", 16.0f);

                            boolean GP=true;

                            switch (i){
                                case 0:
                                    WebAPIAsync.setAppFont(ctx, txtKey, "a1.ttf", 15.0f);
                                    WebAPIAsync.setAppFont(ctx, txtVal, "a1.ttf", 16.0f);
                                    WebAPIAsync.setAppFont(ctx, txtUnit, "a1.ttf", 1.0f);
                                    WebAPIAsync.setAppFont(ctx, txtDes, "a1.ttf", 1.0f);
                                    txtKey.setText(ctx.getResources().getString(R.string.act_oper_key));
                                    GP=false;
                                    break;
                                case 1:
                                    WebAPIAsync.setAppFont(ctx, txtKey, "a1.ttf", 15.0f);
                                    WebAPIAsync.setAppFont(ctx, txtVal, "a1.ttf", 16.0f);
                                    WebAPIAsync.setAppFont(ctx, txtUnit, "a1.ttf", 1.0f);
                                    WebAPIAsync.setAppFont(ctx, txtDes, "a1.ttf", 1.0f);
                                    txtKey.setText(ctx.getResources().getString(R.string.act_suscriber_key));
                                    GP=false;
                                    break;
                                case 2:
                                    String val;
                                    // Three or more values need UNIT[0]; a missing entry throws
                                    // outside the inner try and stops the loop.
                                    txtUnit.setText(UNIT[0]);
                                    try{

                                        val=SpelNumber.NumToStr(Double.parseDouble(
                                                MSG[i].replace(",","")));

                                        val=val.replace("ريالات", UNIT[0]);
                                        val=val.replace("ريال",UNIT[0]);

                                        txtDes.setText(val);

                                    }catch(Exception e){
                                        txtDes.setText(MSG[i]);
                                    }
                                    txtKey.setText(ctx.getResources().getString(R.string.act_amount_key));

                                    break;
                                case 3:
                                    txtUnit.setText(UNIT[1]);

                                    try{

                                        val=SpelNumber.NumToStr(Double.parseDouble(
                                                MSG[i].replace(",","")));

                                        val=val.replace("ريالات", UNIT[1]);
                                        val=val.replace("ريال",UNIT[1]);

                                        txtDes.setText(val);

                                    }catch(Exception e){
                                        txtDes.setText(MSG[i]);
                                    }
                                    // In this layout the row at index 3 is the loan row, and no
                                    // extra/deficit comparison is made.
                                    txtKey.setText(LoanLabel);

                                    break;
                                // Index 4 is the last case here, so in this branch every value
                                // gets a specific row label.
                                case 4:
                                    WebAPIAsync.setAppFont(ctx, txtUnit, "a1.ttf", 1.0f);
                                    WebAPIAsync.setAppFont(ctx, txtDes, "a1.ttf", 1.0f);
                                    txtDes.setText(MSG[i]);
                                    txtDes.setTextColor(ctx.getResources().getColor(R.color.colorOrang1));
                                    txtKey.setText(ctx.getResources().getString(R.string.lyt_channel));
                                    GP=false;
                                    break;

                            }

                            txtVal.setText(MSG[i]);
                            txtDes.setVisibility(GP==true ? View.VISIBLE: View.INVISIBLE);
                            txtUnit.setVisibility(GP==true ? View.VISIBLE: View.INVISIBLE);

                            tableLayout.addView(child);

                        }

                    }
                }
            }catch(Exception ex){
                // Any failure shows its message as a long toast. Rows added before the failure
                // stay in the table.
                Toast.makeText(ctx,ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            tableLayout.refreshDrawableState();

        }
    };

    /**
     * The new thread only posts message 0 to the handler, so row building happens on the handler's
     * thread after the current message on that thread finishes. Each call starts a separate
     * thread.
     */
    protected static void loadview(){

        Thread thread =  new Thread()
        {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
    	thread.start();

    }


}
