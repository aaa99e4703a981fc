/*
 * Shows one date picker and, on OK, reports the chosen date as a yyyy-MM-dd string together with
 * the static Tag to a statically registered DatePickeristener. Cancel and Back report DidCancel
 * instead. Every listener call is guarded by a null check, so the screen still closes when no
 * listener is registered. getDate builds a yyyy/MM/dd string, stringToDate parses and reformats
 * it, and translateNum maps Arabic-Indic digits to ASCII digits before parsing and after
 * formatting.
 */
package com.fenrirel.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.valvino.lib.WebAPIAsync;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PickerOprationActivity extends AppCompatActivity {
    private static DatePickeristener datePickeristener;
    public static boolean isActive = false;

    private Context ctx;
    /**
     * Set by the caller and passed back unchanged with the selected date.
     */
    public static String Tag;
    private DatePicker datePickerFrom;

    @Override
    protected void onResume() {
        super.onResume();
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
        setContentView(R.layout.activity_pickeruser);
        ctx = this;
        WebAPIAsync.loadLocale(ctx);
        // The EXIT flag is checked only here, so it closes the screen only when the activity is
        // created with it.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        datePickerFrom = findViewById(R.id.picker_date);

        Button btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              Finish(true );
            }
        });
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (datePickeristener != null)
                    datePickeristener.DidCancel();
                finish();
            }
        });
    }

    /**
     * The Calendar starts at the current moment, so the result keeps the current time of day and
     * only year, month and day come from the picker.
     */
    public static Date getDate(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }

public String getDate(){
    // Month is zero-based in DatePicker, so 1 is added; a month index of 0 becomes 01.
    String fdate= "" + String.format("%04d", datePickerFrom.getYear()) + "/"
            + String.format("%02d", datePickerFrom.getMonth() + 1) + "/"
            + String.format("%02d", datePickerFrom.getDayOfMonth());

    return stringToDate("" + fdate);
}
    private String stringToDate(String sDate) {
        String s = "";
        long milliseconds = 0L;
        try {
            // Date.parse reads the slash-separated text in local time; any parse failure leaves an
            // empty result instead of throwing.
            milliseconds = Date.parse(translateNum(sDate));
            s = new SimpleDateFormat("yyyy-MM-dd").format(milliseconds);

        } catch (Exception e) {
            s = "";
        }
        return translateNum(s);
    }
    private long printDifference(Date startDate, Date endDate){
        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        // Integer division truncates toward zero, so a difference of 36 hours gives 1 day and an
        // end 36 hours before the start gives -1.
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;
        return elapsedDays;
    }
    private String translateNum(String num) {
        num = num.replace("٠", "0");
        num = num.replace("١", "1");
        num = num.replace("٢", "2");
        num = num.replace("٣", "3");
        num = num.replace("٤", "4");
        num = num.replace("٥", "5");
        num = num.replace("٦", "6");
        num = num.replace("٧", "7");
        num = num.replace("٨", "8");
        num = num.replace("٩", "9");
        return num;
    }

    @Override
    public void onBackPressed() {
        Finish(false);
    }

    /**
     * OK passes true and reports the date; Back passes false and reports DidCancel, so a false
     * result never reaches DateSelected.
     */
    private void Finish(boolean Sel){
        if (datePickeristener != null) {
        if(Sel)
        datePickeristener.DateSelected(Sel, getDate(),Tag);
        else
            datePickeristener.DidCancel();
        }
        finish();
    }

    public static void DateSelected(DatePickeristener datePickeristener) {
        PickerOprationActivity.datePickeristener =datePickeristener;
    }

}
