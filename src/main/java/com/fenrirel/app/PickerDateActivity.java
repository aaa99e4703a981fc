/*
 * Shows a date picker and reports the chosen date, or a cancel, to one statically registered
 * PickDateListener, then closes. The static Tag chosen by the caller sets the output format in
 * getCurrentDate and is passed back with the result. Tag 1 also starts the picker at January 1 of
 * the current year and rejects later years. The listener must be registered through DateSelected
 * before the activity starts, because OK, Cancel and Back call it without a null check.
 */
package com.fenrirel.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PickerDateActivity extends AppCompatActivity {
    /**
     * Shared by every instance and kept after finish, so the last registered listener receives all
     * results.
     */
    private static PickDateListener pickDateListener;
    /**
     * True between onStart and onStop, letting other code see whether this picker is on screen.
     */
    public static boolean isActive = false;

    private Context ctx;
    public static int Tag=0;
    private DatePicker datePicker;

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on each resume, so an EXIT flag on the intent closes the screen whenever
        // it returns to the foreground.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        isActive = true;
    }
    @Override
    public void onStop(){
        super.onStop();
        isActive = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker);
        ctx=this;
        WebAPIAsync.loadLocale(ctx);
        // Returns before any view is wired, and no listener is called when the activity exits this
        // way.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        datePicker = findViewById(R.id.picker_date);
        Button btnOk= findViewById(R.id.btn_setdate);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               String fDt = getCurrentDate();
               // An empty string means getCurrentDate rejected the date and already showed a
               // warning, so the screen stays open.
               if(!fDt.equals(""))
                Finish(true, fDt);
            }
        });
        Button btnCancel= findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDateListener.DidCancel();
                finish();
            }
        });
        WebAPIAsync.setButtonFont(ctx,btnOk,"jzr.ttf",20.5f);
        WebAPIAsync.setButtonFont(ctx,btnCancel,"jzr.ttf",20.5f);
        if(Tag==1){
            // Month 0 is January in DatePicker, so this starts at January 1 of the current year,
            // with no change listener passed.
            datePicker.init(Integer.parseInt(getCurrentYear()) - 0, 0, 1, null);

        }
        final TextView lblDate = findViewById(R.id.lbl_date);
        // The label follows picker changes only on API 26 and later; on older versions it keeps
        // the value set below at creation.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//26
            datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                   lblDate.setText(getCurrentDate());
                }
            });
        }
        lblDate.setText(getCurrentDate());
    }
    public String getCurrentYear(){
        java.util.Calendar calendar=java.util.Calendar.getInstance();
        SimpleDateFormat simpleDateformat=new SimpleDateFormat("yyyy");
        return  DBHelper.TranslateNumber(simpleDateformat.format(calendar.getTime()));
    }
    public String getTodayDate(){
        java.util.Calendar calendar=java.util.Calendar.getInstance();
        SimpleDateFormat simpleDateformat=new SimpleDateFormat("yyyyMMdd");
        return  DBHelper.TranslateNumber(simpleDateformat.format(calendar.getTime()));
    }
    public String getCurrentDate(){
        StringBuilder builder;
        String FDate =  String.format("%04d", datePicker.getYear()) + String.format("%02d", datePicker.getMonth() + 1)
                + String.format("%02d", datePicker.getDayOfMonth());
        DBHelper.TranslateNumber(FDate);
        // Tags 1 and 4 produce yyyy/MM/dd and any other Tag produces MM/dd; the picker month is
        // zero-based, so 1 is added.
        switch(Tag){
            case 1:
                builder = new StringBuilder().append((datePicker.getYear()) + "/");

                // If the picked year is one above the current year the difference is -1, so a
                // warning is shown and an empty string is returned; the current year itself is
                // allowed.
                if((Integer.parseInt(getCurrentYear())-datePicker.getYear())<0){
                    WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_date_wrong),ctx.getResources().getString(R.string.Warning));
                    return "";
                }
                break;
            case 4:
                builder = new StringBuilder().append((datePicker.getYear()) + "/");
                break;
            default:
                builder = new StringBuilder();
                break;
        }
        builder.append(String.format("%02d", datePicker.getMonth() + 1) + "/").append(String.format("%02d", datePicker.getDayOfMonth()));
        return DBHelper.TranslateNumber(builder.toString());
    }

    @Override
    public void onBackPressed() {
        // Back reports success false with an empty date instead of calling DidCancel.
        Finish(false,"");
    }
    private void Finish(boolean Sel,String Date){
        pickDateListener.DateSelected(Sel,Date,Tag);
        finish();
    }

    public static void DateSelected(PickDateListener pickDateListener) {
        PickerDateActivity.pickDateListener=pickDateListener;
    }

}
