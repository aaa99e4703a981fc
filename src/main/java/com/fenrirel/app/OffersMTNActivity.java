/*
 * Lets the user top up a nine-digit line that starts with 73 with an offer from the local
 * database, charged to the app user's balance. Typing or picking a contact fills the phone field,
 * and the text watcher filters the prefix. At nine digits it looks up the contact name and, if the
 * balance is at least 10, calls startQuery, which sends a QueryBalance request. Picking prepaid or
 * postpaid loads offers on a background thread and passes them through the static
 * DBHelper.DataOffers cursor to the UI handler, which builds one row per offer. Tapping a row
 * opens an action sheet; confirming checks the cost against WebAPIAsync.USERBAL, asks for
 * confirmation, then posts the add request and refreshes the stored balance.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.SpelNumber;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * State is shared with other screens through static fields (ctx, TITLE, CUSTOFFER) and through
 * WebAPIAsync statics (USERID, USERPWD, USERBAL, ENCKEY). ActionSheet callbacks land in
 * onOtherButtonClick and onDismiss.
 */
public class OffersMTNActivity extends BaseActivity implements ActionSheet.ActionSheetListener{
    //region Define variable
    private static final String ALPHA_FONT = "a1.ttf";

    LinearLayout linearLayout;
    /**
     * onStop sets this to false; no code in this class sets it to true.
     */
    public static boolean isActive;
    private WebAPIAsync postAsync;
    private ProgressDialog progress;
    private ImageButton loadButton;
    private ImageButton btnCopy;
    private Button btnReset;
    private EditText txtPhoneNo;
    private RadioButton rdoPrePaid;
    private RadioButton rdoPostPaid;
    private TextView txtSubcriberName;
    private TextView txtData2;
    private TextView txtTitle;
    private TableLayout tableLayout;
    private SegmentedGroup radioGroup;
    /**
     * Line type: "2" when prepaid is tapped, "1" for postpaid and "0" after reset. It replaces XXX
     * in the offer SQL and is the second field of the operation token.
     */
    private String MobileType;
    /**
     * Static reference to this activity, used as the Context by worker threads, the handler and
     * every listener.
     */
    public static Context ctx;


    /**
     * The three NEW_OFFER fields hold the selected offer's id, name and cost. They come from
     * columns 0, 1 and 2 of the row tag that the handler stores.
     */
    public String NEW_OFFERNAME ;
    public String NEW_OFFERCOST ;
    public String NEW_OFFERID ;
    /**
     * Offer ids that getSheetItems and onOtherButtonClick test case-insensitively. A match shows
     * the change label and makes the sheet button do nothing. Null means no ids; reset sets it to
     * null.
     */
    public static String[] CUSTOFFER ;
    /**
     * Shown as the toolbar title in onCreate and copied to SearchMTNActivity.TITLE before the
     * contact search opens.
     */
    public static String TITLE ;

    /**
     * String copy of every cursor column of the last row built or tapped. Index 0 is used as the
     * offer id, 1 as the name and 2 as the cost.
     */
    private String[] offerData;
    private boolean isShownSheet=false;
    //endregion

    //region Override methods
    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers_mtn);
        ctx = this;
        // finish() does not return, so the rest of onCreate still runs when the EXIT extra is set.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        tableLayout = (TableLayout) findViewById(R.id.tableOffers);
        //-- Toolbar
        txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
        txtTitle.setTextColor(ctx.getResources().getColor(R.color.black));
        toolbar.setBackgroundColor(ctx.getResources().getColor(R.color.GoldenBar));
        //--
        txtData2=  (TextView)  findViewById(R.id.lbl_data2);
        linearLayout =  (LinearLayout)  findViewById(R.id.lyt_offers);
        //--
        btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });
        btnCopy=(ImageButton) findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy acts only once the phone field is disabled, that is after a query started.
                // The button stays enabled only if CopyText returns false.
                if(!txtPhoneNo.isEnabled())
                {
                    btnCopy.setEnabled(!WebAPIAsync.CopyText(ctx, txtPhoneNo));
                }
            }
        });
        loadButton=(ImageButton) findViewById(R.id.btn_load_contacts);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContactActivity(txtTitle.getText().toString());
            }
        });

        //--
        txtPhoneNo =  (EditText)  findViewById(R.id.txt_phoneno);
        txtPhoneNo.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Runs on every edit, including setText calls made by setLogo, reset and the
                // contact picker, so those re-enter this watcher.
                if (s != null && !s.equals("") && s.length() != 0) {
                    setLogo(s.toString());
                    // A query starts only at exactly nine characters. For example, balance "1,250"
                    // becomes 1250 after the comma is stripped, which is at least 10, so
                    // startQuery runs; below 10 only the wrong-balance alert appears.
                    if(s.length()==9) {
                        txtSubcriberName.setText(DataHelper.getContactName(ctx,s.toString()));
                        if(Double.parseDouble(WebAPIAsync.USERBAL.replace(",",""))>=10) {
                            startQuery();
                        }else{
                            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
                        }
                    }
                } else {
                    setLogo("");
                }
            }
        });

        radioGroup = (SegmentedGroup) findViewById(R.id.radio_Group);

        rdoPrePaid =  (RadioButton)  findViewById(R.id.rdo_prepid);
        rdoPrePaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both radio handlers store the type, reload offers through Radio_OnClick and show
                // the offer layout that reset hides.
                MobileType  = "2";
                Radio_OnClick(MobileType);
                linearLayout.setVisibility(View.VISIBLE);
            }
        });
        rdoPostPaid =  (RadioButton)  findViewById(R.id.rdo_pstpid);
        rdoPostPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileType  = "1";
                Radio_OnClick(MobileType);
                linearLayout.setVisibility(View.VISIBLE);
            }
        });
        txtTitle.setText(TITLE);
        ImageButton btnBack = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish();
            }
        });
        txtSubcriberName = (TextView) findViewById(R.id.txt_contact_name);

        // Registers a static callback on SearchMTNActivity. When a contact is chosen there, its
        // number fills the phone field.
        SearchMTNActivity.OnSelectedItem(new SelectMTNItemListener() {
            @Override
            public void OnSelectedItem(ContactItem contactItem) {
                contactItem.getContactName();
                String phoneNo = contactItem.getDefaultPhone();
                // Spaces, dashes and parentheses are removed before the prefix test. For example,
                // "+967 73-123-4567" becomes "+967731234567", and its last 9 characters give
                // "731234567".
                phoneNo = phoneNo.replace(" ","").replace("-","").replace("(","").replace(")","");
                String tempPhone = "";
                // Strip the country prefix and keep the last 9 digits
                if(phoneNo.startsWith("00967")||phoneNo.startsWith("967")||phoneNo.startsWith("+967")){
                    tempPhone = phoneNo.substring(phoneNo.length() - 9, phoneNo.length());
                }else{
                    // Numbers without one of the three prefixes are kept whole. setLogo, run from
                    // the watcher, then clears any that do not start with 7.
                    tempPhone =phoneNo;
                }
                txtSubcriberName.setText(contactItem.getContactName());
                // Setting the text fires the watcher. A nine-digit result then triggers the name
                // lookup and startQuery on its own.
                txtPhoneNo.setText(tempPhone);
            }
        });
        // Starts in entry mode: phone field and contact button enabled, copy disabled, radio group
        // hidden.
        setControlStatus(true,false);
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
        WebAPIAsync.setAppFont(ctx, txtData2, ALPHA_FONT, 20.0F);
        WebAPIAsync.setAppFont(ctx, txtSubcriberName, ALPHA_FONT, 20.0F);
        WebAPIAsync.setAppFont(ctx, txtBalance, ALPHA_FONT, 24.0F);
        WebAPIAsync.setRidoFont(ctx, rdoPostPaid, ALPHA_FONT, 20.0F);
        WebAPIAsync.setRidoFont(ctx, rdoPrePaid, ALPHA_FONT, 20.0F);
        txtPhoneNo.requestFocus();
    }

    /**
     * Shows a non-cancelable progress dialog, then waits on a worker thread, polling
     * SearchMTNActivity.ISDONE every 10 ms, before opening the search screen.
     */
    private void  loadContactActivity(final String title){
        StartWatingProgress(ctx.getResources().getString(R.string.act_loadin_id));
        Thread td = new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait until the contacts are loaded
                while (SearchMTNActivity.ISDONE == false) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Dismisses the dialog and starts the activity from the worker thread, not through
                // a handler.
                progress.dismiss();
                SearchMTNActivity.TYPE = 3;
                SearchMTNActivity.TITLE =TITLE;
                // Static search settings are written before the start call, because
                // SearchMTNActivity is configured only through these statics. The filters are
                // LIKE-style patterns with % wildcards for the 73 prefix with and without a
                // country code.
                SearchMTNActivity.FILTERVALUES = new String[]{"","73%","+96773%","0096773%"};
                Intent i = new Intent();
                i = new Intent(ctx, SearchMTNActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            }});
        td.start();
    }
    //endregion

    //region Load Offers
    protected void loadLocalOffers(final String sql){
        final DBHelper db = new DBHelper(ctx);
        // Returns silently when the stored service flag is off, so no rows load and no message
        // appears.
        if(!db.GetServiceAvailability("MTNCollectServiceAvailable",false)){return;}
        // Calls getLocalOffers once on the calling thread just to test for null. If it returns
        // null, the resource query with XXX replaced by MobileType is used instead.
        final String Sql = db.getLocalOffers(sql)==null
                ? ctx.getResources().getString(R.string.sql_offer_mtn).replace("XXX", MobileType) : sql;
        Thread th = new Thread() {
            @Override
            public void run() {
                // The query runs again on a worker thread. The empty message then makes the
                // handler read DBHelper.DataOffers, the only input the handler uses.
                db.getLocalOffers(Sql);
                handler.sendEmptyMessage(0);
            }
        };
        th.start();
    }

    /**
     * Created on the UI thread, so handleMessage runs there. It turns the cursor into table rows
     * and always closes a non-null cursor afterwards.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Cursor cursor = DBHelper.DataOffers;
            if(cursor!=null){
                try {
                    WebAPIAsync.HideSoftKeyboard((Activity) ctx);
                    // Old rows are removed only when the cursor has rows, so an empty result
                    // leaves the table as it was. Radio_OnClick has already cleared it in that
                    // path.
                    if(cursor.getCount()>0) {
                        tableLayout.removeAllViews();
                        while (cursor.moveToNext()) {
                            offerData = new String[cursor.getColumnCount()];
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                                    byte[] blob = cursor.getBlob(i);
                                    // Blob columns are decoded with the platform default charset.
                                    // Other columns go through String.valueOf, so a SQL NULL
                                    // becomes the text "null", which showOfferCost treats as
                                    // empty.
                                    offerData[i] = new String(blob);
                                } else {
                                    offerData[i] = String.valueOf(cursor.getString(i));
                                }
                            }
                            View tableRow=View.inflate(ctx, R.layout.item_offer_mtn, null);
                            TextView txtOfferName =  (TextView)  tableRow.findViewById(R.id.txt_offer_Name);
                            TextView txtOfferCost =  (TextView)  tableRow.findViewById(R.id.txt_offer_cost);
                            // The row keeps its own copy of the column values, and the click
                            // listener reads the selection back from this tag.
                            tableRow.setTag(offerData);
                            txtOfferName.setText(cursor.getString(cursor.getColumnIndex("OfferName")));
                            txtOfferCost.setText(ctx.getResources().getString(R.string.act_offer_cost) + " " + cursor.getString(cursor.getColumnIndex("OfferCost")) + " " + ctx.getResources().getString(R.string.act_rial));
                            // Overwritten for every row, so after the loop the table tag holds the
                            // last offer's id.
                            tableLayout.setTag(String.valueOf(cursor.getInt(cursor.getColumnIndex("OfferId"))));
                            WebAPIAsync.setAppFont(ctx, txtOfferName, ALPHA_FONT,  20.0F);
                            tableRow.setVerticalScrollBarEnabled(true);
                            tableRow.setClickable(true);
                            tableRow.setOnClickListener(tablerowOnClickListener);
                            tableLayout.addView(tableRow);
                        }
                    }
                }
                catch (Exception ex){
                    Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                cursor.close();
                tableLayout.refreshDrawableState();
            }else{
                Toast.makeText(ctx,ctx.getResources().getString(R.string.db_misseddb),Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Makes the tapped row's tag the current offerData, shows its cost in words and opens the
     * sheet. Column 0 decides whether the sheet shows the new or the change label.
     */
    private View.OnClickListener tablerowOnClickListener = new View.OnClickListener(){
        public void onClick(View view){
            String[] tag = (String[])view.getTag();
            offerData = tag;
            //--
            NEW_OFFERID = tag[0];
            showOfferCost();
            showActionSheet(getSheetItems(NEW_OFFERID));
        }
    };
    //-- Show cost
    private void showOfferCost(){
        NEW_OFFERNAME = offerData[1];
        NEW_OFFERCOST = offerData[2];
        // An empty or null cost clears the label. Otherwise the label shows "(cost) " followed by the
        // amount in words from SpelNumber.
        if(NEW_OFFERCOST==null || NEW_OFFERCOST.equals("") || NEW_OFFERCOST.length()==0 || NEW_OFFERCOST.equals("null")) {
            txtData2.setText("");
        }
        else {
            // For example, cost "1,500" shows "(1,500) " followed by the words for 1500. The comma
            // is stripped only for parsing.
            txtData2.setText("("+NEW_OFFERCOST+") "+SpelNumber.NumToStr(Double.parseDouble(NEW_OFFERCOST.replace(",",""))));
        }
    }
    /**
     * Null CUSTOFFER gives false. The compare ignores case, so "ab12" matches "AB12"; the loop
     * stops at the first match.
     */
    private boolean isInCustOffers(String id){
        boolean result =false;
        if(CUSTOFFER != null) {
            for (String s : CUSTOFFER) {
                if (s.toUpperCase().equals(id.toUpperCase())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private ActionSheet iActionSheet;
    public void showActionSheet(String[] menus){
        isShownSheet =true;
        iActionSheet = new ActionSheet();
        // The second setCancelableOnTouchOutside call wins, so touching outside dismisses the
        // sheet. Button taps come back to onOtherButtonClick, and closing comes back to onDismiss.
        iActionSheet = ActionSheet.createBuilder((Activity)ctx,getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(menus)
                .setCancelableOnTouchOutside(false)
                .setCancelableOnTouchOutside(true)
                .setListener(this)
                .show();
    }
    //-- Set MenuItems
    private String[] getSheetItems(String OfferID){
        // Always one entry, so the only index onOtherButtonClick receives is 0.
        String[] result = new String[1];
        if(!isInCustOffers(OfferID)){
            result[0] = ctx.getResources().getString(R.string.lyt_new_label);
        }else {
            result[0] = ctx.getResources().getString(R.string.lyt_change_label);
        }
        return result;
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        isShownSheet =false;
        // Acts only for offers not in CUSTOFFER. The NEW_OFFER fields are reloaded from offerData
        // because the sheet could have been opened for another row.
        if(!isInCustOffers(offerData[0])){
            NEW_OFFERID = offerData[0];NEW_OFFERNAME = offerData[1];NEW_OFFERCOST = offerData[2];
            // Both values are parsed after removing commas. For example, cost "1,500" against
            // balance "1,200" fails (1500 > 1200), while equal amounts go on to btnAddNew_OnClick.
            if(Double.parseDouble(NEW_OFFERCOST.replace(",","")) > Double.parseDouble(WebAPIAsync.USERBAL.replace(",",""))){
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
            }else {
                btnAddNew_OnClick();
            }
        }
    }
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        this.iActionSheet = null;
        isShownSheet=false;
    }
    //endregion

    //region Help functions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Rewrites the cost label from the selected row's column 2 in words only, without the
        // "(cost)" prefix that showOfferCost adds, then defers to the base class.
        int id = item.getItemId();
        String offerCost = offerData[2];
        if(offerCost==null || offerCost.equals("") || offerCost.length()==0) {
            txtData2.setText("");
        }
        else {
            txtData2.setText(SpelNumber.NumToStr(Double.parseDouble(offerCost)));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The listener must be registered through the static iDialog.OnSelect before the dialog is
     * shown. On yes, it disables both control modes, shows progress and posts. Only flag 1 leads
     * to a post.
     */
    private void ConfirmPostAlert(final String USERTOKEN, final String OPERATIONTOKEN, final int flag, final  String confirm) {
        DialogListener iDialogListener = new DialogListener() {
            @Override
            public void OnSelected(boolean answer) {
                if(answer) {
                    WebAPIAsync.CONTEXT=ctx;
                    setControlStatus(false, false);
                    StartWatingProgress();
                    if(flag==1){postAddNew(WebAPIAsync.USERID,USERTOKEN,OPERATIONTOKEN);}
                }
            }
        };
        iDialog.OnSelect(iDialogListener);
        iDialog.showQuestionDialog(ctx,
                confirm + ctx.getResources().getString(R.string.act_qMark),
                ctx.getResources().getString(R.string.act_warning),
                ctx.getResources().getString(R.string.act_yes),
                ctx.getResources().getString(R.string.act_no));
    }

    private void removeFromOffers(){
        // Runs only when CUSTOFFER is non-empty and its first entry is the empty string. Each
        // entry removes at most the first row whose tag id matches it, ignoring case.
        if(CUSTOFFER != null && CUSTOFFER.length > 0 && CUSTOFFER[0].equals("")) {
            for (String userOffer : CUSTOFFER) {
                for (int i = 0; i < tableLayout.getChildCount(); i++) {
                    View v = tableLayout.getChildAt(i);
                    String[] tag = (String[]) v.getTag();
                    if (userOffer.toUpperCase().equals(tag[0].toUpperCase())) {
                        tableLayout.removeView(v);
                        break;
                    }
                }
            }
        }
    }
    private void Radio_OnClick(String  rdo){
        // The table is cleared on every radio tap. Offers reload only when the phone field holds
        // nine characters.
        tableLayout.removeAllViews();
        if(txtPhoneNo.getText().toString().length()==9) {
            if (!MobileType.equals(rdo)) {
                MobileType = rdo;
            }
            loadLocalOffers(ctx.getResources().getString(R.string.sql_offer_mtn).replace("XXX", MobileType));
        }
    }

    private void StartWatingProgress(String title){
        // The dialog theme id is parsed from a string resource. An empty title falls back to the
        // sending title. The dialog cannot be cancelled, so it stays until dismiss() runs.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        title = title.equals("") ? ctx.getResources().getString(R.string.act_sending_id):title;
        progress.setTitle(title);
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    private void StartWatingProgress(){
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Returns the screen to entry mode and clears the offer selection, CUSTOFFER and the line
     * type. Clearing the phone text fires the watcher, which does nothing for an empty string.
     */
    private void btnReset_OnClick(){
        setControlStatus(true,false);
        txtPhoneNo.setText("");txtData2.setText("");txtSubcriberName.setText("");
        CUSTOFFER = null; NEW_OFFERID =""; NEW_OFFERNAME="";
        NEW_OFFERCOST=""; MobileType="0";linearLayout.setVisibility(View.INVISIBLE);
        rdoPrePaid.setChecked(false);rdoPostPaid.setChecked(false);
        offerData=null;
        tableLayout.removeAllViews();
        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(txtPhoneNo, 0);
        txtPhoneNo.requestFocus();
    }

    /**
     * isReq enables phone entry and the contact button. isRespo enables the offer table and copy
     * and shows the radio group. Calls use (true,false) for entry, (false,true) once a query
     * starts and (false,false) while an add request is sent. When isRespo is false, the radios are
     * hidden but their enabled state is left unchanged.
     */
    private void setControlStatus(boolean isReq, boolean isRespo){
        txtPhoneNo.setEnabled(isReq);
        tableLayout.setEnabled(isRespo);
        loadButton.setEnabled(isReq);
        btnCopy.setEnabled(isRespo);
        if(isRespo) {
            rdoPostPaid.setEnabled(isRespo);rdoPrePaid.setEnabled(isRespo);
            radioGroup.setVisibility(View.VISIBLE);
        }else{ radioGroup.setVisibility(View.INVISIBLE); }

        if(CUSTOFFER!=null){
            if(CUSTOFFER[0].equals("0")){

            }
        }
    }
    private void btnQuery_OnClick(){
        startQuery();
    }
    private void  startQuery(){
        // The Handler is bound to the calling thread, the UI thread when called from the watcher.
        // The worker thread only posts back, so validation, progress and the request all run on
        // the UI thread.
        final Handler mHandler = new Handler();
        Thread td = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isCorrectPhone()) {
                            try {
                                // Switches to response mode before sending, so the radios and copy
                                // button appear even if the request later fails.
                                setControlStatus(false, true);
                                // Asks the 73 line's balance (service 006), as the payment screen does.
                                String sep = ctx.getResources().getString(R.string.smstext_parser);
                                StartWatingProgress();
                                // The user token joins, with the separator, the password, a
                                // *SEQUNCE* placeholder that postQuery fills, the phone, "006",
                                // "0" and the device ESN. The first argument carries the user id,
                                // not a URL.
                                postQuery(WebAPIAsync.USERID, WebAPIAsync.USERPWD + sep + "*SEQUNCE*" + sep + txtPhoneNo.getText().toString()
                                        + sep + "006" + sep + "0" + sep + Crypto.getDeviceESN(ctx));
                            } catch (Exception ex) {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }});
        td.start();
    }
    // Allow only numbers beginning with "73"
    private void setLogo(String phoneno){
        boolean result = false;
        if (phoneno.length() >= 2) {
            if(phoneno.substring(0, 2).equals("73")){ result=true; }
            //--
            if(!result) {
                if (txtPhoneNo.getText().toString().startsWith("7")) {
                    txtPhoneNo.setText(phoneno.substring(0, 1));
                    txtPhoneNo.setSelection(1);
                }
                else{
                    txtPhoneNo.setText("");
                }
            }
        } else if(phoneno.length() >= 1) {
            if(phoneno.substring(0, 1).equals("7")){ result=true; }
            //--
            if(!result) {
                txtPhoneNo.setText("");
            }
        }
    }
    /**
     * Hides the keyboard first. Valid only when the field is exactly nine characters starting with
     * 73 and is not the one excluded number. Every other case shows the same wrong-phone alert and
     * returns false.
     */
    private boolean isCorrectPhone(){
        WebAPIAsync.HideSoftKeyboard((Activity) ctx);
        String phoneNo=txtPhoneNo.getText().toString();
        boolean result=false;
        if(phoneNo.isEmpty() || phoneNo.trim().equals("")){
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
        }
        else if(phoneNo.length()<9){
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
        }
        else if(phoneNo.substring(0,2).equals("73") && phoneNo.length()==9 && !phoneNo.equals("733333333")){
            result = true;
        }
        else {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
        }
        return result;
    }
    //endregion

    //region Web service
    //-- Query Web Service
    public void postQuery(String URL, String USERPRE){
        // Without permission 2, only the progress dialog is dismissed and nothing is sent.
        if(WebAPIAsync.isPermitted(ctx,2)) {
            String[] data = new String[3];
            data[0] = "QueryBalance";
            data[1] = "UserID;" + URL;
            // The placeholder gets the current WebAPIAsync.SEQ() value just before encryption, so
            // the value sent is the one at call time.
            USERPRE = USERPRE.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
             try {
                data[2] = "UserToken;" + Crypto.Encrypt(USERPRE,WebAPIAsync.ENCKEY);
                postAsync = new WebAPIAsync(new WebListener() {
                    public void OnWebPostResult(String URL, String result) {
                        dismiss();
                        // The reply is split on the same separator as the request. An "OK" first
                        // part only closes the progress, leaving the screen in response mode.
                        String[] response = result.split(ctx.getResources().getString(R.string.smstext_parser));
                        if(!response[0].toUpperCase().equals("OK")) {
                            // Non-OK replies with at least three parts show "(code): message".
                            // Shorter ones show a generic failure.
                            if (response.length >= 3) {
                                WebAPIAsync.showAlertDialog(ctx, "(" + response[1] + "): " + response[2], ctx.getResources().getString(R.string.act_fail));

                            }else{
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                            }
                            // A message containing ECONNRESET, in any case, calls
                            // WebAPIAsync.DESEQ(). Any non-OK reply then returns the screen to
                            // entry mode.
                            if(response.length >= 3 && response[2].toUpperCase().contains("ECONNRESET".toUpperCase())){WebAPIAsync.DESEQ();}
                            setControlStatus(true, false);
                        }
                    }
                    // Transport failure only alerts. The controls stay disabled in response mode
                    // until the user resets.
                    public void OnWebPostFail() {
                        dismiss();
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                    }
                    public void OnWebPostSent(String URL) {
                    }
                });
                postAsync.PostMethod = data[0];postAsync.execute(data);
            } catch (Exception e) {
                dismiss();
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }else{dismiss();}
    }
    /**
     * Sends App.iService with the user id and two encrypted tokens. The sequence placeholder is
     * filled the same way as in postQuery.
     */
    public void postAddNew(String URL, String USERPRE,String OPERATIONTOKEN){
        String[] data = new String[4];
        data[0] = App.iService;
        data[1] = "UserID;" + URL;
        USERPRE = USERPRE.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            data[2] = "UserToken;" + Crypto.Encrypt(USERPRE,WebAPIAsync.ENCKEY);
            data[3] = "OperationToken;" + Crypto.Encrypt(OPERATIONTOKEN,WebAPIAsync.ENCKEY);
            String temp="OK#8350";
            Crypto.Encrypt(temp, WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(new WebListener() {
                public void OnWebPostResult(String URL, String result) {
                    dismiss();
                    String[] response = result.split(ctx.getResources().getString(R.string.smstext_parser));
                    // On "OK", part 1 becomes the stored balance and is shown with commas removed.
                    // For example, "12,000" is stored as is and displayed as 12000. Then the main
                    // and base screens are told to refresh their balances.
                    if(response[0].toUpperCase().equals("OK")) {
                        WebAPIAsync.USERBAL = response[1];
                        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)+": ("+response[1].replace(",","")+")");
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                        //-- Notify main balance
                        MainActivity.setUserbal();
                        BaseActivity.setUserbal();
                    }
                    else{
                        if(response.length>=3) {
                            WebAPIAsync.showAlertDialog(ctx, "(" + response[1] + "): " + response[2], ctx.getResources().getString(R.string.act_fail));
                        }else{
                            // Replies with fewer than three parts show the whole raw reply text.
                            WebAPIAsync.showAlertDialog(ctx,result, ctx.getResources().getString(R.string.act_fail));
                        }
                        if(response.length >= 3 && response[2].toUpperCase().contains("ECONNRESET".toUpperCase())){WebAPIAsync.DESEQ();}
                        setControlStatus(true, false);
                    }
                }
                public void OnWebPostFail() {
                    dismiss();
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                }
                public void OnWebPostSent(String URL) {

                }
            });
            postAsync.PostMethod = data[0];
            postAsync.execute(data);
        } catch (Exception e) {
            dismiss();
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }
    /**
     * Null-safe and swallows any error from dismiss. Every request outcome calls it.
     */
    private void dismiss(){
        try{if(progress !=null) { progress.dismiss(); }}catch (Exception exx){}
    }
    //-- Add New Offer Event
    private void btnAddNew_OnClick() {
        // An invalid id stops here after isCorrectOfferId shows its alert, so no confirmation
        // dialog appears.
        if(!isCorrectOfferId(NEW_OFFERID)){return;}
        try {
            String AddOffer = ctx.getResources().getString(R.string.smstext_parser);
            // The user token holds the password, the sequence placeholder, the operation name and
            // the device ESN. The operation token holds phone, line type, offer id and cost, with
            // the cost's commas kept, joined by the same separator.
            String USERTOKEN = WebAPIAsync.USERPWD + AddOffer + "*SEQUNCE*" +
                    AddOffer + "AddMTNOffer" + AddOffer +
                    Crypto.getDeviceESN(ctx);
            String OPERATIONTOKEN=txtPhoneNo.getText().toString() +AddOffer
                    +MobileType+AddOffer
                    +NEW_OFFERID+AddOffer
                    +NEW_OFFERCOST;
            ConfirmPostAlert(USERTOKEN,OPERATIONTOKEN,1, ctx.getResources().getString(R.string.act_addoffer_alert));
        }catch (Exception ex){
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
            ex.printStackTrace();
        }
    }

    /**
     * Hides the keyboard, then rejects null, blank and "0" ids, each with the same wrong-offer
     * alert. Any other id returns true.
     */
    private boolean isCorrectOfferId(String offerId){
        WebAPIAsync.HideSoftKeyboard((Activity) ctx);
        boolean result=false;
        if(offerId==null){
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_offer), ctx.getResources().getString(R.string.act_warning));
        }
        else if(offerId.isEmpty() || offerId.trim().equals("")){
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_offer), ctx.getResources().getString(R.string.act_warning));
        }
        else if(offerId.equals("0")){
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_offer), ctx.getResources().getString(R.string.act_warning));
        }
        else {
            result = true;
        }
        return result;
    }
    private void doSuccess(int flag){
    }
    //endregion
}
