package com.fenrirel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;
import com.valvino.lib.iDialogView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OffersYMBActivity extends BaseActivity  implements WebListener,ActionSheet.ActionSheetListener  {
    /**
     * Loan amount added to the offer cost on the loan paths (PostProcessType 12 and 22) and shown
     * in the loan text of ConfirmPostAlert. It starts at 122 and onCreate replaces it with the
     * "PrepaidLoanAmount" setting from the database. Because it is static, every instance of the
     * activity shares the last value read.
     */
    private static  double LoanAmount=122;
    public static boolean isActive;
    private DBHelper DB;
    private String strUIMType;
    private TableLayout tableLayout;
    private ImageButton btnCopy;
    private Button btnQuery,btnPayment;
    public static String TITLE;
    private ProgressDialog progress;
    private Button btnReset,btnChkLoan ;
    private boolean isShownSheet =false,isRemove;
    private WebAPIAsync postAsync;
    private EditText txtPhoneNo ;
    /**
     * Subscriber balance from field 1 of the QueryOffer1 reply, with commas removed (for example
     * "1,250" gives 1250). getSheetItems compares it with the offer price, the loan button is
     * enabled only when it is below 104 on a prepaid line, and the QueryBalance reply is compared
     * against it.
     */
    private double SubcriberBal = 0;
    /**
     * processType is the row action in progress: 1 add (row tap, and also reset by every row the
     * handler draws), 2 renew, 3 remove. PostProcessType is the payment route picked from the
     * sheet: 10-14 for add, 20-24 for renew, 30 for remove, 40 for a free offer. MenuCount is the
     * number of sheet items, which onOtherButtonClick uses to decide whether the tapped index must
     * be remapped.
     */
    private int processType =0,PostProcessType =0,MenuCount =0;
    private boolean isAddNew=false;
    private RadioButton rdo1XOffer,rdo3GOffer;
    private String MobileType,BundleType;
    /**
     * isCheckLoan is true while a loan-check payment from CheckLoan is in flight. isCheckedLoan is
     * true once the loan state is known. isPressed drops further sheet taps until getSheetItems
     * builds the next sheet.
     */
    private boolean isCheckLoan=false,isCheckedLoan =false,isPressed =false;
    private String RUIMType ="";
    /**
     * True when the subscriber is treated as owing a loan. It is set by LoanProc("1"), by an
     * unchanged balance in the QueryBalance reply, and by getSheetItems when a low prepaid balance
     * has no known loan state.
     */
    private boolean isDebit =false;
    /**
     * Offer ids treated as base offers. If the customer holds one, getSql excludes all of them and
     * switches to the RUIMType query variants, and onOtherButtonClick refuses to add a second one.
     */
    String[] basedOffers = {"A300007", "A300008", "A300009", "A300067", "A300068", "A300069", "A300022", "A96004",
            "P300015"};
    /**
     * Holds the bundle type returned by DB.GetBundelType after a query. getSql writes it into the
     * SQL as a literal comparison against BundleType, so the excluding query variants return rows
     * only when the two are equal.
     */
    private String BundelService ="0";
    private TextView txtData2,txtData3,txtTitle,txtTitle2,txtDataM,txtTitleM;
    private CheckBox chkPayDefault;
    private ImageView btnBack;
    /**
     * NEW_ values describe the available offer being added and are filled from a tapped row's tag.
     * CUR_ values describe the installed offer being renewed or removed and are filled by that
     * row's buttons. postAddNew sends NEW_OFFERID; postRenewal and the remove token send
     * CUR_OFFERID.
     */
    public String NEW_OFFERID,NEW_OFFERCOST,NEW_OFFERPRICE,CUR_OFFERID,CUR_OFFERCOST,CUR_OFFERPRICE,NEW_OFFERNAME;
    /**
     * Customer offers built by SplitOffer: each row holds [0] offer id, [1] and [2] date-like
     * fields, and [3] a cost slot that the handler overwrites. A reply with no offers yields the
     * single row {"0","0","0","0"}. btnReset_OnClick sets it to null.
     */
    public static String[][] CUSTOFFER;
    /**
     * Only btnReset_OnClick assigns it (to 0), so every cancel branch restores CUR_OFFERID from
     * the first customer offer.
     */
    private int OfferIndex=0;
    /**
     * Settings cursor replaced by isLocalPay and getChannel, each of which closes the previous one
     * first. After a true isLocalPay it stays on the matched row, which DoLocalPaySettings reads,
     * so no other isLocalPay or getChannel call may run in between.
     */
    private Cursor PaySet;
    /**
     * Amount paid by the loan check. The "UserLoanTestCost" setting replaces it in
     * ConfirmLoanAlert, and this default is used only when that setting is absent.
     */
    private String CHECK_LOAN_AMOUNT ="0.02";
    /**
     * Field 6 of the QueryOffer1 reply. The value "1" makes ConfirmPostAlert show the duplicate
     * warning before continuing.
     */
    private String isPaidToday ="0";
    private ImageButton loadButton ;
    private TextView txtSubcriberName;
    private ActionSheet iActionSheet ;
    /**
     * Row view the user last acted on. changeOfferRowToRemoved and changeOfferRowToInstalled
     * restyle and move this view after a server reply, so it must still point at the row that was
     * sent.
     */
    private View SelectedRow;
  /**
   * Column values of a row, taken from the view's tag. The handler reuses it while drawing, and
   * the row listeners replace it, so after a redraw it holds the last row drawn until the next
   * tap.
   */
  private   String[] offerData ;

    @Override
    public void onStop() {
        super.onStop();
        isActive =false;

    }
    @Override
    public void onResume() {
        super.onResume();
    }

    public static Context ctx ;
    /**
     * "54" while the pay-default checkbox is ticked, otherwise "0". Conf passes it to
     * CostMan.GetCost; the same checkbox picks the "Default" method names in postAddNew and
     * postRenewal.
     */
    String TransId = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers_ymb);
        // Static so that the listeners, the background thread in loadContactActivity and the reply
        // handlers reach this instance through OffersYMBActivity.ctx.
        ctx=this;
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
        DB =new DBHelper(ctx);
        tableLayout =(TableLayout)findViewById(R.id.tableOffers);
        txtTitle =(TextView)findViewById(R.id.title_text);
        txtData2 =(TextView)findViewById(R.id.lbl_data2);
         txtData3 =(TextView)findViewById(R.id.lbl_data3);
        txtTitle2 =(TextView)findViewById(R.id.lbl_title2);
        txtDataM =(TextView)findViewById(R.id.lbl_datam);
        txtTitleM =(TextView)findViewById(R.id.lbl_titlem);
        chkPayDefault =(CheckBox)findViewById(R.id.chk_pay_default);

        chkPayDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chkPayDefault.isChecked()) {
                    TransId="54";
                }
                else{
                    TransId="0";
                }
            }
        });

        btnReset =(Button)findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });

        btnQuery =(Button)findViewById(R.id.btn_query);
        btnQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commas are stripped from the shared user balance before parsing, so "1,250"
                // reads as 1250. Any value under 10 shows the wrong-balance alert instead of
                // sending a query.
                double useramt = Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""));
                if(useramt >=10.0) {
                    startQuery();
                } else{
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
                }

            }
        });

        btnChkLoan =(Button)findViewById(R.id.btn_checkloan);
        btnChkLoan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmLoanAlert();
            }
        });

        txtPhoneNo =(EditText)findViewById(R.id.txt_phoneno);

        rdo3GOffer = (RadioButton) findViewById(R.id.rdo3g);
        rdo3GOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Radio_OnClick("1");
            }
        });

        rdo1XOffer = (RadioButton) findViewById(R.id.rdo1x);
        rdo1XOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Radio_OnClick("2");
            }
        });

//titlebar
        txtTitle.setText(TITLE);
        btnBack = (ImageView) toolbar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();

            }
        });
        // A view keeps only one click listener, so this one, which clears iDialog.isShow and
        // finishes, is the one that runs when the back button is tapped.
        ImageButton btnBack = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iDialog.isShow = false;
                finish();
            }
        });


        btnPayment =(Button)findViewById(R.id.btn_payment);
        btnPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens PaymentActivity only for a non-empty number of exactly nine characters;
                // any other input makes the tap do nothing.
                if(txtPhoneNo.getText().toString().equals("")== false) {
                    if(txtPhoneNo.getText().toString().length() == 9) {
                        LoadPayment();
                    }
                }
            }
        });

        btnCopy =(ImageButton)findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying is allowed only while the number field is disabled, which
                // setControlStatus(false, true) sets after a successful query. The button is
                // disabled once CopyText reports true.
                if(txtPhoneNo.isEnabled()==false) {
                    btnCopy.setEnabled(!WebAPIAsync.CopyText(ctx, txtPhoneNo));
                }
            }
        });

        txtSubcriberName = (TextView) findViewById(R.id.txt_subscriber_name);
        loadButton = (ImageButton) findViewById(R.id.btn_load_contacts);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContactActivity(txtTitle.getText().toString());
            }
        });

        // Initial state: the number field and contact picker are enabled, while payment, copy, the
        // offer table, the radios and the loan button stay disabled until a query succeeds.
        setControlStatus(true, false);

        SearchActivity.OnSelectedItem(new SelectItemListener() {
            @Override
            public void OnSelectedItem(ContactItem cItem) {
                String ContactName = cItem.getContactName();
                // Spaces, dashes and parentheses are removed first. Numbers with the 00967, 967 or
                // +967 prefix then keep only their last nine characters, so "+967 77-1(23)" style
                // input reduces to its trailing nine digits. Setting the field text fires the
                // TextWatcher, which may start a query.
                String Phone= cItem.getDefaultPhone().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                if(Phone.startsWith("00967") || Phone.startsWith("967")|| Phone.startsWith("+967")){
                    Phone = Phone.substring(Phone.length()-9, Phone.length());
                }

                txtSubcriberName.setText(ContactName);
                txtPhoneNo.setText(Phone);
            }
        });

        // The loan amount is read from settings on every create, with "122" as the fallback
        // string.
        LoanAmount=Double.parseDouble(DB.GetServiceMinmums("PrepaidLoanAmount","122"));
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
        WebAPIAsync.setAppFont(ctx,txtData2,"a1.ttf",20);
        WebAPIAsync.setAppFont(ctx,txtSubcriberName,"a1.ttf",20);
        WebAPIAsync.setAppFont(ctx,txtBalance,"a1.ttf",24);
        WebAPIAsync.setButtonFont(ctx,btnChkLoan,"a1.ttf",18);
        WebAPIAsync.setButtonFont(ctx,btnPayment,"a1.ttf",18);

        txtPhoneNo.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Every change first goes through setLogo, which may rewrite the field and
                // re-enter this watcher. At exactly nine characters the contact name is filled in
                // and, with a user balance of at least 10, a query starts.
                if(s !=null) {
                    if(!s.equals("") && s.length() != 0) {
                        setLogo(s.toString());
                        if(s.length() == 9) {
                            txtSubcriberName.setText(DataHelper.getContactName(ctx, s.toString()));
                            double useramt = Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""));
                            if(useramt >=10.0) {
                                // The query is queued on the field's message loop, so it runs
                                // after this text-change callback has returned.
                                txtPhoneNo.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startQuery();
                                    }
                                });
                            }else {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
                            }
                    }
                    }else {
                        setLogo("");
                    }
                }
            }
        });
    }

    /**
     * Shows a progress dialog, then polls SearchActivity.ISDONE every 10 ms on a new thread. Once
     * the flag is set it dismisses the dialog and starts SearchActivity from that same thread. The
     * chosen contact comes back through the OnSelectedItem callback registered in onCreate.
     */
    private void loadContactActivity(String ctxTitle) {
        StartWatingProgress(ctx.getResources().getString(R.string.act_loadin_id));
        new Thread(new Runnable() {
            public void run() {
                // wait until the contacts search is ready
                while (!SearchActivity.ISDONE){
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                dismiss();
                // SearchActivity reads these static fields, so they are set before the start; TYPE
                // ends as 2 because that is the last assignment.
                SearchActivity.TYPE = 1;
                SearchActivity.TITLE = TITLE;
                SearchActivity.TYPE = 2;

                // Filter patterns using % wildcards, with an empty first entry.
                SearchActivity.FILTERVALUES = new String[]{"", "77%", "+96777%", "0096777%"};

                Intent inte = new Intent();
                inte = new Intent(ctx, SearchActivity.class);
                inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                OffersYMBActivity.ctx.startActivity(inte);
            }
        }).start();
    }

    /**
     * The yes/no listener is registered before the question dialog is shown. Yes starts the loan
     * check only for a prepaid line (MobileType "2"); No clears both loan flags.
     */
    private void ConfirmLoanAlert() {
        iDialog.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean isYes) {
                if (isYes) {
                    if (MobileType.equals("2")) {
                        StartCheckingProgress();
                        btnChkLoan.setEnabled(false);
                        CheckLoan();
                    }
                } else {
                    isCheckLoan =false;
                    isCheckedLoan=false;
                }
            }
        });
        // Re-reads the test cost from settings, keeping the current value as the fallback.
        CHECK_LOAN_AMOUNT =DB.GetServiceMinmums("UserLoanTestCost",CHECK_LOAN_AMOUNT);
        String amtText =CHECK_LOAN_AMOUNT;
        String txtType ="";

        try{
            // A cost below 1 (for example "0.02") takes the decimal unit label, and a larger one
            // takes the rial label. An unparsable amount leaves the label empty.
            if(Double.parseDouble(amtText) < 1){
                txtType=ctx.getResources().getString(R.string.act_amt_deciaml);
            }else{
                txtType=ctx.getResources().getString(R.string.act_rial);
            }
        }catch (Exception e){
            //do nothing;
        }

        String ConfirmAlerText =ctx.getResources().getString(R.string.act_loan_price_Alert).replace("XXXX",CHECK_LOAN_AMOUNT).replace("YYYY",txtType);
        // While either local payment setting is active, the message template is shown without its
        // XXXX and YYYY placeholders filled in.
        if(isLocalPay("7AAAAAAAA")||isLocalPay("7RRRRRRRR")) {
            ConfirmAlerText = ctx.getResources().getString(R.string.act_loan_price_Alert);
        }
        String DailogMsg =ConfirmAlerText +ctx.getResources().getString(R.string.act_qMark);
        iDialog.showQuestionDialog(ctx ,DailogMsg ,ctx.getResources().getString(R.string.act_warning),ctx.getResources().getString(R.string.act_yes),ctx.getResources().getString(R.string.act_no));

    }

    /**
     * Registers the PaymentActivity callback first, then opens PaymentActivity with the current
     * number. The callback ignores empty or "0" amounts and requires the amount to be strictly
     * below the user balance: "500" against "1,000" proceeds, while "1000" against "1,000" shows
     * the wrong-balance alert. Any parse failure shows the wrong-amount alert.
     */
    private void LoadPayment() {
          PaymentActivity.DoPayment(new PayListener() {
              @Override
              public void DoPayment(boolean isPay, final String amt ,final boolean IsPayDefault ) {
                  if (isPay) {
                      if(amt.equals("") || amt.equals("0") ){
                          return;
                      }
                      double useramt = 0;
                      try {
                          useramt = Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""));
                          if (Double.parseDouble(amt) < useramt) {
                              // A non-empty result means today's records already hold a type "1"
                              // payment for this number, so the agent must confirm before paying
                              // again.
                              if (!DB.isFoundInDaily(txtPhoneNo.getText().toString(), "1", true).equals("")) {
                                  AlertDialog.Builder builder = new AlertDialog.Builder(
                                          new ContextThemeWrapper(OffersYMBActivity.ctx, R.style.AlertDialogPrivate), 0);
                                  builder.setTitle(ctx.getResources().getString(R.string.act_important_warning));
                                  builder.setMessage(ctx.getResources().getString(R.string.lyt_doublcate_alert) + ctx.getResources().getString(R.string.act_qMark));
                                  builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          StartWatingProgress("");
                                          doPayment(amt, IsPayDefault);
                                      }
                                  });

                                  builder.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {

                                      }
                                  });

                                  builder.create();
                                  builder.setCancelable(false);
                                  builder.show();

                              } else {
                                  StartWatingProgress("");
                                  doPayment(amt, IsPayDefault);
                              }
                          } else {
                              WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
                          }
                      } catch (Exception e) {
                          WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_amount), ctx.getResources().getString(R.string.act_fail));
                      }
                  }
              }
          });
            // PhoneNo is a static field read by PaymentActivity, so it must be set before the
            // activity starts.
            PaymentActivity.PhoneNo =txtPhoneNo.getText().toString();
            Intent inte = new Intent();
            inte = new Intent(ctx, PaymentActivity.class);
            ctx.startActivity(inte);
    }

    /**
     * Exact, case-sensitive linear match against basedOffers.
     */
    private boolean isInBasedOffer(String nOfferID){
        for (String s : basedOffers){
            if (s.equals(nOfferID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the offer-list SQL. OffersCount stays 1 when no customer offer is a base offer, and a
     * simple query without exclusions is used. Otherwise RUIMType comes from DB.GetUIMType of the
     * base offer found (the last one, if several), every customer offer plus every base offer is
     * excluded with NOT IN, and RUIMType picks the variant. A MobileType other than "1" or "2"
     * returns "".
     */
    private String getSql (String Mobiletype, String[][] CUSTOFFER ,String BundleType,boolean NewOffer){
        String RetSql ="";
        String strSql ="";
        // stays 1 unless the customer already has one of the based offers
        int OffersCount =1;
        boolean CustOffersIsFailed =false;
        String OFFERNAME =ctx.getResources().getString(R.string.offer_name);
        if (CUSTOFFER[0][0].equals("0"))
            CustOffersIsFailed =true;
        if (CUSTOFFER != null) {
            for (String[] row : CUSTOFFER) {
                String cst_offer = row[0];
                if (isInBasedOffer(cst_offer)) {
                    RUIMType = DB.GetUIMType(cst_offer);
                    OffersCount = 0;
                }
                // sqlEscapeString wraps each id in single quotes and doubles any quote inside it,
                // so ids such as A1 and B2 become 'A1','B2', after the comma trim below.
                strSql = strSql + DatabaseUtils.sqlEscapeString(cst_offer) + ",";
                if (!CustOffersIsFailed) {
                    boolean is3GOffer = isInBasedOffer(cst_offer);
                    CustOffersIsFailed = (is3GOffer) ? is3GOffer : CustOffersIsFailed;
                }
            }
            // With a base offer installed, all base offers join the exclusion list. Duplicates
            // with the customer's own ids are harmless inside NOT IN.
            if(OffersCount == 0) {
                for (String s : basedOffers) {
                    strSql = strSql + DatabaseUtils.sqlEscapeString(s) + ",";
                }
            }
            if (strSql.endsWith(",")) {
                strSql = strSql.substring(0, strSql.length() - 1);
            }
        }

        switch (Mobiletype){
            case "1"://Post Paid
                // No base offer installed: lists main offers and non-main offers with UIMType 3 of
                // the selected bundle type, with no exclusions.
                if(OffersCount!=0) {
                    RetSql =  "SELECT OfferId,"+OFFERNAME+" as OfferName,OfferCost,OfferPrice,OfferPeriod,BundleType FROM iOffer WHERE (MobileType=0 OR MobileType= "+Mobiletype+")  AND BundleType="+BundleType+" AND ((IsMainOffer=1 ) OR (IsMainOffer=0 AND UIMType=3 ))  ORDER BY DesplayOrder";
                }else{
                    switch (RUIMType) {
                        case "1":
                            // BundleType and BundelService go into the SQL as a literal
                            // comparison. With BundleType "2" and BundelService "1" the clause
                            // reads 2=1 and the query returns no rows, so these variants list
                            // offers only when the radio choice matches the bundle type from the
                            // database.
                            RetSql = "SELECT OfferId," + OFFERNAME + " as OfferName,OfferCost,OfferPrice,OfferPeriod,BundleType FROM iOffer WHERE (MobileType=0 OR MobileType="+Mobiletype+")  AND BundleType="+BundleType+" AND ((IsMainOffer=0 AND (UIMType=1 OR UIMType=3)) OR (IsMainOffer=1 AND (UIMType=1 OR UIMType=3)))  AND OfferId NOT IN("+strSql+")  and "+BundleType+"="+BundelService+" ORDER BY DesplayOrder";
                            break;
                        case "2":
                            RetSql = "SELECT OfferId," + OFFERNAME + " as OfferName,OfferCost,OfferPrice,OfferPeriod,BundleType FROM iOffer WHERE (MobileType=0 OR MobileType="+Mobiletype+") AND BundleType="+BundleType+" AND (((IsMainOffer=0 AND UIMType=3 ) OR (IsMainOffer=1 )) OR (IsMainOffer=0 AND  UIMType=2) ) AND OfferId NOT IN("+strSql+") and "+BundleType+"="+BundelService+"  ORDER BY DesplayOrder ";
                            break;
                        default:
                            RetSql = "SELECT OfferId," + OFFERNAME + " as OfferName,OfferCost,OfferPrice,OfferPeriod,BundleType,UIMType FROM iOffer WHERE (MobileType=0 OR MobileType="+Mobiletype+") AND BundleType="+BundleType+" AND ((IsMainOffer=0 AND  UIMType=0 ) OR (IsMainOffer=1  and UIMType=0)) AND OfferId NOT IN("+strSql+") and "+BundleType+"="+BundelService+"  ORDER BY DesplayOrder";
                            break;
                    }
                }
                break;//End Post Paid
            case "2"://Prepaid
                if(OffersCount!=0) {
                    RetSql =  "SELECT OfferId,"+OFFERNAME+" as OfferName,OfferCost,OfferPrice,OfferPeriod,BundleType FROM iOffer WHERE (MobileType=0 OR MobileType= "+Mobiletype+")  AND BundleType="+BundleType+" AND ((IsMainOffer=1 ) OR (IsMainOffer=0 AND UIMType=3 ))  ORDER BY DesplayOrder";
                }else{
                    switch (RUIMType) {
                        case "1":
                            RetSql = "SELECT OfferId," + OFFERNAME + " as OfferName,OfferCost,OfferPrice,OfferPeriod,BundleType FROM iOffer WHERE (MobileType=0 OR MobileType="+Mobiletype+")  AND BundleType="+BundleType+" AND ((IsMainOffer=0 AND (UIMType=1 OR UIMType=3)) OR (IsMainOffer=1 AND (UIMType=1 OR UIMType=3)))  AND OfferId NOT IN("+strSql+")  and "+BundleType+"="+BundelService+" ORDER BY DesplayOrder";
                            break;
                        case "2":
                            RetSql = "SELECT OfferId," + OFFERNAME + " as OfferName,OfferCost,OfferPrice,OfferPeriod,BundleType FROM iOffer WHERE (MobileType=0 OR MobileType="+Mobiletype+") AND BundleType="+BundleType+" AND ((IsMainOffer=0 AND  UIMType=2) OR (IsMainOffer=0 AND UIMType=3)) AND OfferId NOT IN("+strSql+") and "+BundleType+"="+BundelService+"  ORDER BY DesplayOrder ";
                            break;
                        case "0":
                            // Prepaid line with RUIMType "0": bundle type 2 also admits non-main
                            // UIMType 3 offers of any bundle type, while other bundle types
                            // require the bundle type to match.
                            if(BundleType.equals("2")) {
                                RetSql = "SELECT OfferId," + OFFERNAME + " as OfferName,OfferCost,OfferPrice,OfferPeriod,BundleType FROM iOffer WHERE (MobileType=0 OR MobileType="+Mobiletype+")  AND ((IsMainOffer=0 AND (UIMType=3)) or BundleType="+BundleType+")   AND OfferId NOT IN("+strSql+") and "+BundleType+"="+BundelService+"  ORDER BY DesplayOrder ";
                            }else {
                                RetSql = "SELECT OfferId," + OFFERNAME + " as OfferName,OfferCost,OfferPrice,OfferPeriod,BundleType FROM iOffer WHERE (MobileType=0 OR MobileType="+Mobiletype+")  AND (((IsMainOffer=0 AND (UIMType=3 OR UIMType=0) ) )   AND BundleType="+BundleType+")   AND OfferId NOT IN("+strSql+") and "+BundleType+"="+BundelService+" ORDER BY DesplayOrder ";
                            }
                            break;
                        default:
                            // The default variants also select UIMType, so their rows carry one
                            // extra column at index 6.
                            RetSql = "SELECT OfferId," + OFFERNAME + " as OfferName,OfferCost,OfferPrice,OfferPeriod,BundleType,UIMType FROM iOffer WHERE (MobileType=0 OR MobileType="+Mobiletype+") AND BundleType="+BundleType+" AND ((IsMainOffer=0 AND  UIMType=0 ) OR (IsMainOffer=1  and UIMType=0)) AND OfferId NOT IN("+strSql+") and "+BundleType+"="+BundelService+"  ORDER BY DesplayOrder";
                            break;
                    }
                }
                break;//End prepaid
        }
        return RetSql;

    }

    /**
     * Runs the given SQL once on the UI thread only to see whether it returns rows. A null or
     * empty cursor switches to a query rebuilt by getSql. The probe cursor is closed, and a
     * background thread then loads customer and local offers before message 0 tells the handler to
     * draw.
     */
    protected void loadLocalOffers(String nSql) {
        Cursor cOffers = DB.getLocalOffers(nSql);
        String Sql = nSql;
        if (cOffers== null) {
            Sql = getSql(MobileType, CUSTOFFER, BundleType, true);
        } else if (cOffers.getCount() <= 0) {
            Sql = getSql(MobileType, CUSTOFFER, BundleType, true);
        }
        if (cOffers != null) cOffers.close();
        final String finalSql = Sql;
        Thread thread = new Thread() {
            @Override
            public void run() {
                DB.GetCustOffers(CUSTOFFER);
                DB.getLocalOffers(finalSql);
                // Drawing is handed to the handler because views may only be changed on the UI
                // thread.
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    /**
     * Rebuilds the table in two passes: pass 1 uses DBHelper.CustOffers (installed offers) and
     * pass 2 uses DBHelper.DataOffers (available offers). Each non-empty pass gets a header whose
     * String tag is "1" or "2", followed by one row per record tagged with its String[] of
     * columns. removeFromOffers and the changeOfferRow methods find the sections through these two
     * kinds of tags.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            tableLayout.removeAllViews();
            View tableRow;
            TextView txtOfferName,txtOfferCost,txtInstallDate ;
            Cursor c ;

            for(int i = 1; i<3; i++) {
                if (i ==1) {
                    c = DBHelper.CustOffers;
                    if(c != null && c.getCount() > 0){
                        tableRow = View.inflate(OffersYMBActivity.ctx, R.layout.item_offer_row_title, null);
                        TextView RowTitle =(TextView)tableRow.findViewById(R.id.txt_RowTitle);
                        RowTitle.setText(ctx.getResources().getString(R.string.lyt_active_offer_row_title));
                        tableRow.setVerticalScrollBarEnabled(false);
                        tableRow.setClickable(false);
                        tableRow.setOnClickListener(null);
                        tableRow.setTag("1");
                        tableLayout.addView(tableRow);
                    }
                }else{
                    c = DBHelper.DataOffers;
                    if(c != null && c.getCount() > 0){
                        tableRow = View.inflate(ctx, R.layout.item_offer_row_title, null);
                        TextView RowTitle =(TextView)tableRow.findViewById(R.id.txt_RowTitle);
                        RowTitle.setText(ctx.getResources().getString(R.string.lyt_anactive_offer_row_title));
                        tableRow.setVerticalScrollBarEnabled(false);
                        tableRow.setClickable(false);
                        tableRow.setOnClickListener(null);
                        tableRow.setTag("2");
                        tableLayout.addView(tableRow);
                    }
                }

               if (c != null) {
                 try {
                     WebAPIAsync.HideSoftKeyboard((Activity) ctx);
                     if (c.getCount() > 0) {
                         while (c.moveToNext()) {
                             // For rows from getSql the indexes follow the SELECT: 0 OfferId, 1
                             // OfferName, 2 OfferCost, 3 OfferPrice, 4 OfferPeriod, 5 BundleType.
                             // Later code reads [0], [2], [3] and [5] by position, so the column
                             // order must not change.
                             offerData = new String[c.getColumnCount()];
                             for (int j = 0; j < c.getColumnCount(); j++) {
                                 if (c.getType(j) == Cursor.FIELD_TYPE_BLOB) {
                                     byte[] bb = c.getBlob(j);
                                     offerData[j] = new String(bb);
                                 } else {
                                     // String.valueOf on a null column gives the text "null", so
                                     // NULL values reach the row tag as that word.
                                     offerData[j] = String.valueOf(c.getString(j));
                                 }
                             }
                             tableRow = View.inflate(ctx, R.layout.item_offers, null);
                             if (i == 1) {
                                 tableRow.setBackground(getResources().getDrawable(R.drawable.border_installed_offers));
                           } else {
                                 tableRow.setBackground(getResources().getDrawable(R.drawable.border_offer_row));
                           }

                             tableRow.setTag(offerData);
                             // Drawing any row resets the action to 1 (add), so a redraw ends any
                             // renew or remove mode.
                             processType = 1;

                             txtOfferName = (TextView) tableRow.findViewById(R.id.txt_offer_Name);
                             WebAPIAsync.setAppFont(ctx, txtOfferName, "a1.ttf", 18);
                             txtOfferCost = (TextView) tableRow.findViewById(R.id.txt_offer_cost);
                             WebAPIAsync.setAppFont(ctx, txtOfferCost, "a1.ttf", 18);
                             txtInstallDate = (TextView) tableRow.findViewById(R.id.txt_offer_date);

                             final ImageButton btnRenewal = (ImageButton) tableRow.findViewById(R.id.btn_renewal);
                             final ImageButton btnRemove = (ImageButton) tableRow.findViewById(R.id.btn_remove);
                             if (i == 1) {
                                 // Installed base offer: the matching CUSTOFFER row (ids compared
                                 // case-insensitively) gets cost slot "0", and the date shown is
                                 // the activation date from field 1.
                                 if ( isInBasedOffer(offerData[0])) {
                                     int idx = 0;
                                     for (String[] row : CUSTOFFER) {
                                         if (row[0].toUpperCase().equals(offerData[0].toUpperCase())) {
                                             CUSTOFFER[idx][3] = "0";
                                             String sCreateNewCus =OffersYMBActivity.ctx.getResources().getString(R.string.lyt_active_date)+" "+buildExpireDate(row[1], 0,0);
                                             txtInstallDate.setText(sCreateNewCus);
                                             break;
                                         }
                                         idx++;
                                     }
                                     txtInstallDate.setTextColor(ctx.getResources().getColor(R.color.MidtYCB));
                                 } else {
                                     // Other installed offers get their cost, without commas and
                                     // ".0", written to slot 3 (for example "1,500.0" gives
                                     // "1500"), and show the expiry date from field 2.
                                     int idx = 0;
                                     for (String[] row : CUSTOFFER) {
                                         if (row[0].toUpperCase().equals(offerData[0].toUpperCase())) {
                                             CUSTOFFER[idx][3] = offerData[2].replace(",", "").replace(".0", "");
                                             txtInstallDate.setText(OffersYMBActivity.ctx.getResources().getString(R.string.lyt_expire_date)+" "+buildExpireDate(row[2], 0,0));
                                             break;
                                         }
                                         idx++;
                                     }
                                     txtInstallDate.setTextColor(ctx.getResources().getColor(R.color.red1_yem));
                                 }
                                 btnRemove.setVisibility(ImageButton.VISIBLE);
                                 btnRemove.setTag(tableRow);
                                 btnRenewal.setTag(tableRow);
                                 // The renew button is shown only for offers with a cost above
                                 // zero; free offers can only be removed.
                                 if (Double.parseDouble(offerData[2].replace(",", "")) > 0) {
                                     btnRenewal.setVisibility(ImageButton.VISIBLE);
                                 } else {
                                     btnRenewal.setVisibility(ImageButton.INVISIBLE);
                                 }
                                 // Renew records the row and the CUR_ values from the row tag,
                                 // then opens the sheet only if the offer is still among the
                                 // customer's offers.
                                 btnRenewal.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         processType =2;
                                         SelectedRow = (View) btnRenewal.getTag();
                                         offerData = (String[]) ((View) btnRenewal.getTag()).getTag();
                                         CUR_OFFERID =offerData[0];
                                         CUR_OFFERCOST = offerData[2];
                                         CUR_OFFERPRICE =offerData[3];
                                         if (isInCustOffers(CUR_OFFERID)) {
                                             showActionSheet(getSheetItems(CUR_OFFERCOST, CUR_OFFERPRICE));
                                         }
                                     }
                                 });
                                 // Remove records the same values and goes straight to
                                 // btnRemove_OnClick, which asks for confirmation; it never opens
                                 // a sheet.
                                 btnRemove.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         processType = 3;
                                         SelectedRow = (View) btnRemove.getTag();
                                         offerData = (String[]) ((View) btnRemove.getTag()).getTag();
                                         CUR_OFFERID = offerData[0];
                                         CUR_OFFERCOST = offerData[2];
                                         CUR_OFFERPRICE = offerData[3];
                                         btnRemove_OnClick();
                                     }
                                 });
                             } else {
                                 // Available rows hide both buttons and collapse the date label.
                                 // INVISIBLE keeps its space, so the height is also set to 1;
                                 // changeOfferRowToInstalled sets it back to 58.
                                 btnRenewal.setVisibility(ImageButton.INVISIBLE);
                                 btnRenewal.setTag(tableRow);
                                 btnRemove.setVisibility(ImageButton.INVISIBLE);
                                 btnRemove.setTag(tableRow);
                                 txtInstallDate.setVisibility(ImageButton.INVISIBLE);
                                 txtInstallDate.setText("");
                                 LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txtInstallDate.getLayoutParams();
                                 params.height = 1;
                                 txtInstallDate.setLayoutParams(params);
                             }

                             txtOfferName.setText(c.getString(c.getColumnIndex("OfferName")));
                             // A cost of zero or less shows the free label instead of a number.
                             if (Double.parseDouble(offerData[2].replace(",", "")) > 0) {
                                 txtOfferCost.setText(OffersYMBActivity.ctx.getResources().getString(R.string.act_offer_cost) + " " + offerData[2].replace(",", "").replace(".0", ""));
                             } else {
                                 txtOfferCost.setText(OffersYMBActivity.ctx.getResources().getString(R.string.act_offer_free));
                             }
                             tableLayout.setTag(String.valueOf(c.getInt(c.getColumnIndex("OfferId"))));
                             tableRow.setVerticalScrollBarEnabled(true);
                             tableRow.setClickable(true);
                             // Tapping a row goes to tablerowOnClickListener, which acts only on
                             // offers the customer does not yet have.
                             tableRow.setOnClickListener(tablerowOnClickListener);
                             tableLayout.addView(tableRow);
                         }
                     }
                 }
                    catch (Exception ed){
                     // Any exception (a non-numeric cost, for example) shows its message and stops
                     // the rest of that section, but the cursor below is still closed.
                     Toast.makeText(OffersYMBActivity.ctx, ed.getMessage(), Toast.LENGTH_LONG).show();
                 }
                    c.close();
                    tableLayout.refreshDrawableState();
               }
                else{
                   // A null cursor means that pass has no data, and a missing-database message is
                   // shown for it.
                   Toast.makeText(ctx,ctx.getResources().getString(R.string.db_misseddb),Toast.LENGTH_LONG).show();
               }

            }

        }
    };

    /**
     * Parses a yyyy-MM-dd string, adds ndays and formats the result as "EEE, dd-MM-yyyy" in the
     * default locale. Input that does not parse returns "", so the label shows only its prefix.
     */
    private  String buildExpireDate (String sDate,int npro,int ndays){

        SimpleDateFormat sdftime = new SimpleDateFormat("yyyy-MM-dd");

        Date dTime = null;
        try {
            dTime = sdftime.parse(sDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(dTime);
        cal.add(Calendar.DATE, ndays);
        Date datetime2 = cal.getTime();

        sdftime = new SimpleDateFormat("EEE, dd-MM-yyyy");
        return sdftime.format(datetime2);
    }

    /**
     * Case-insensitive match on offer ids. A null CUSTOFFER, as after a reset, returns false.
     */
    private boolean isInCustOffers(String nOfferID){
        if(CUSTOFFER != null) {
            for (String[] row : CUSTOFFER) {
                if (row[0].toUpperCase().equals(nOfferID.toUpperCase())) {
                    return true;
                }
            }
        }
        return false;
    }
    private  void getContactList() {
        ContentResolver cr = getContentResolver();
        String PhoneNo="";
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        int rows =0;
        if (cur != null) rows = cur.getCount();
        if (rows > 0) {
                String id = "";
                String name = "";
                while (cur != null &&  cur.moveToNext()) {
                    id = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));

                    if (cur.getInt(cur.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        while (pCur.moveToNext()) {
                             PhoneNo = pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                        pCur.close();
                    }
                }
        }
        if (cur != null) {
            cur.close();
        }
    }
    /**
     * Fills the NEW_ values from the tapped row, with commas and ".0" stripped from cost and
     * price. The sheet opens only while the table is enabled (after a successful query) and only
     * for offers not already installed.
     */
    private View.OnClickListener tablerowOnClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedRow = v;
            offerData = (String[]) v.getTag();
            NEW_OFFERID =offerData[0];
            NEW_OFFERNAME =offerData[1];
            NEW_OFFERCOST = offerData[2].replace(",","").replace(".0","");
            NEW_OFFERPRICE =offerData[3].replace(",","").replace(".0","");
            processType = 1;
            if(tableLayout.isEnabled()) {
                if (!isInCustOffers(NEW_OFFERID)) {
                    showActionSheet(getSheetItems(NEW_OFFERCOST, NEW_OFFERPRICE));
                }
            }
        }
    };

    /**
     * This activity is the sheet listener, so the chosen item arrives in onOtherButtonClick and
     * closing arrives in onDismiss.
     */
    public void showActionSheet(String [] lstItems ){
         isShownSheet =true;
        WebAPIAsync.HideSoftKeyboard((Activity)ctx);
         iActionSheet = ActionSheet.createBuilder(ctx, OffersYMBActivity.this.getSupportFragmentManager())
                .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
                .setOtherButtonTitles(lstItems)
                .setCancelableOnTouchOutside(false)
                .setCancelableOnTouchOutside(true)
                .setListener(OffersYMBActivity.this)
                .show();
    }

    /**
     * Builds the action-sheet labels and a default PostProcessType. Counts ends as 1 or 2. It is 2
     * when SubcriberBal covers the price and 1 otherwise. A prepaid subscriber below 104 whose
     * loan was not checked is switched to isDebit and gets two options, the second being the loan
     * payment. For example, price 500 with SubcriberBal 80 (prepaid, loan unchecked) gives point
     * balance and "with loan". Price 500 with SubcriberBal 600 gives point balance and customer
     * balance. A known loan (isDebit and isCheckedLoan) with SubcriberBal 600 gives "with loan" and
     * customer balance.
     */
    private  String[] getSheetItems(String cost , String price){
        // Clearing isPressed lets the next sheet choice through; isAddNew is set again only on the
        // add path and is read later by the DoPaymentResponse branch.
        isPressed =false;
        isAddNew =false;
        String [] lstItems;
        int Counts=0;
        if(isDebit) {
            if (isCheckedLoan){
               Counts =1;
            }
        }

        if(SubcriberBal >= Double.parseDouble(price.replace(",",""))){
              Counts =2;
        }
        else{
            if(!(Counts ==1)) {
                Counts =1;
            }
        }

        // This step also leaves isDebit true on the activity until LoanProc or a reset changes it,
        // so later sheets and onOtherButtonClick treat the subscriber as owing a loan.
        if((Counts ==1) && (!isCheckedLoan )&& (SubcriberBal < 104 && MobileType.equals("2"))) {
            isDebit = true;
            Counts=2;
        }
        MenuCount =Counts;
        lstItems  =new String[Counts];
        // An offer with cost zero or less skips the balance menu and gets one free item with
        // PostProcessType 40.
        if(Double.parseDouble(cost.replace(",","")) > 0) {
            String addFromPointBalance;
            String addFrombalance;
            String addWithLoan;
            switch (processType){
                case 1:
                    isAddNew =true;
                    addFromPointBalance =OffersYMBActivity.ctx.getResources().getString(R.string.lyt_new_from_point_bal_label);
                    addFrombalance =OffersYMBActivity.ctx.getResources().getString(R.string.lyt_new_from_cust_bal_label);
                    addWithLoan =OffersYMBActivity.ctx.getResources().getString(R.string.lyt_new_with_pay_loan_label);
                    switch (Counts){
                        case 1://only Point Balance or Loan Payment
                            if(isDebit) {
                                lstItems[0] =addWithLoan;
                                PostProcessType =12 ;//With Loan Payment
                            }else {
                                lstItems[0] =addFromPointBalance;
                                PostProcessType =11 ;//From  Point Balance
                            }
                            break;
                        case 2://Point Balance and Customer Balance
                            // Labels follow onOtherButtonClick: a known loan puts the loan payment
                            // first, an unchecked one second.
                            lstItems[0] =(isDebit && isCheckedLoan)?addWithLoan:addFromPointBalance;
                            lstItems[1] =(isDebit && !isCheckedLoan)?addWithLoan:addFrombalance;
                            PostProcessType =10;
                            break;
                        default:
                            return null;
                    }
                    break;
                case 2:
                    addFromPointBalance =OffersYMBActivity.ctx.getResources().getString(R.string.lyt_renew_from_point_bal_label);
                    addFrombalance =OffersYMBActivity.ctx.getResources().getString(R.string.lyt_renew_from_cust_bal_label);
                    addWithLoan =OffersYMBActivity.ctx.getResources().getString(R.string.lyt_renew_with_pay_loan_label);
                    switch (Counts)
                    {
                        case 1://only Point Balance or Loan Payment
                            if(isDebit) {
                                lstItems[0] =addWithLoan;
                                PostProcessType =22 ;//With Loan Payment
                            }else {
                                lstItems[0] =addFromPointBalance;
                                PostProcessType =21 ;//From  Point Balance
                            }
                            break;
                        case 2://Point Balance and Customer Balance
                            lstItems[0] =(isDebit && isCheckedLoan)?addWithLoan:addFromPointBalance;
                              lstItems[1] =(isDebit && !isCheckedLoan)?addWithLoan:addFrombalance;
                                        PostProcessType =20;
                            break;
                        default:
                            return null;
                    }
                    break;
                case 3:
                    // The remove action gets no labels, so the array keeps its empty slots;
                    // btnRemove_OnClick handles removal without a sheet.
                    PostProcessType =30;
                    break;
                default:
                    break;
            }
        }else
        {   MenuCount =1;
            lstItems  =new String[]{ctx.getResources().getString(R.string.lyt_new_from_free_label)};
            PostProcessType =40;
        }

        return lstItems;
    }

    /**
     * The sheet is dismissed first, and isPressed then drops repeated taps. With two items, the
     * tapped index picks the route. Add: index 0 gives 12 for a known loan, otherwise 13; index 1
     * gives 12 for an unchecked debit, otherwise 14. Renew uses 22, 23 and 24 the same way. With
     * one item, the value set by getSheetItems stays.
     */
    @Override
    public void onOtherButtonClick(final ActionSheet actionSheet, final int index) {
        actionSheet.dismiss();
        if(isPressed){
            return;
        }
        isPressed = true;
        isShownSheet =false;
        if(MenuCount >1) {
            if (processType == 1) {
                if (index == 0) {
                    PostProcessType = ((isCheckedLoan&isDebit))? 12 :13;
               }else {
                    PostProcessType = ((!isCheckedLoan&&isDebit))? 12 :14;
                }
            }else {
                if (index == 0) {
                    PostProcessType = ((isCheckedLoan&isDebit))? 22 :23;
                }else {
                    PostProcessType = ((!isCheckedLoan&&isDebit))? 22 :24;
                }
            }
        }

        // When adding, a base offer cannot join another installed base offer; the loop stops at
        // the first base offer found among the customer's offers.
        if(CUSTOFFER.length >= 1 && processType==1){
            boolean is3GOffer =false;
            if (Double.parseDouble(NEW_OFFERCOST) > SubcriberBal) {
                if (!isCheckCurrentOffersOk(NEW_OFFERID,NEW_OFFERCOST) ){
                    return;
                }
            }
            for(String[] s : CUSTOFFER){
                is3GOffer = isInBasedOffer(s[0]);
                if(is3GOffer){
                    break;
                }
            }

            if (isInBasedOffer(NEW_OFFERID) && is3GOffer) {
                WebAPIAsync.showAlertDialog(ctx , ctx.getResources().getString(R.string.act_multi_based_offer_Alert) ,ctx.getResources().getString(R.string.act_warning));
                return;
            }
        }

        String ConfirePost="";
        String smsSeq ="";
        String smsTxt=OffersYMBActivity.ctx.getResources().getString(R.string.smstext_parser);
        // Routes 12 and 22 add LoanAmount to the cost; 11, 13, 21 and 23 pay the cost alone; 14,
        // 24 and 40 send no payment. The amount is checked against the user balance unless the
        // local payment setting for add ("7A") or renew ("7R") is active. Any other value, 30
        // included, does nothing here.
        switch (PostProcessType) {
            case 14:
                // The token joins the placeholder sequence, the number, the new offer id and the
                // device ESN with the parser separator, and is prefixed with the user password.
                // The placeholder is replaced with a real sequence number just before sending.
                ConfirePost ="*SEQUNCE*" +smsTxt+txtPhoneNo.getText().toString()+smsTxt+NEW_OFFERID+smsTxt+Crypto.getDeviceESN(OffersYMBActivity.ctx);
                ConfirmPostAlert(WebAPIAsync.USERPWD +smsTxt+ConfirePost, 1,OffersYMBActivity.ctx.getResources().getString(R.string.act_addoffer_alert),"0",0);
                break;
            case 12://Add New
                // Example: LoanAmount 122 and cost 500 give 622; a user balance of "600" shows the
                // wrong-balance alert. The total goes on as the cost string and 500 as lCost, so
                // ConfirmPostAlert sees the loan part.
                double NewCost = LoanAmount + Double.parseDouble(NEW_OFFERCOST);
                if(NewCost > Double.parseDouble((WebAPIAsync.USERBAL.replace(",","")))) {
                    if(!isLocalPay("7AAAAAAAA")) {
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_warning));
                        return;
                    }
                }
                ConfirePost ="";
                ConfirmPostAlert(ConfirePost, 3,OffersYMBActivity.ctx.getResources().getString(R.string.act_add_offer_with_pay_loan_alert),String.valueOf(NewCost),Double.parseDouble(NEW_OFFERCOST));
                break;
            case 11:
            case 13://Add New
                // The cost alone must not exceed the user balance; it is passed as both the cost
                // string and lCost, so no loan text is added.
                if(Double.parseDouble(NEW_OFFERCOST) > Double.parseDouble((WebAPIAsync.USERBAL.replace(",","")))) {
                    if(!isLocalPay("7AAAAAAAA")) {
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_warning));
                        return;
                    }
                }
                ConfirePost ="";
                ConfirmPostAlert(ConfirePost, 3,OffersYMBActivity.ctx.getResources().getString(R.string.act_add_offer_with_pay_alert),NEW_OFFERCOST,Double.parseDouble(NEW_OFFERCOST));
                break;
            // Renewal without payment, sent as process 2 with cost "0".
            case 24:
                smsSeq ="*SEQUNCE*" +smsTxt+txtPhoneNo.getText().toString()+smsTxt+CUR_OFFERID+smsTxt+Crypto.getDeviceESN(OffersYMBActivity.ctx);
                ConfirePost =WebAPIAsync.USERPWD +smsTxt+smsSeq;
                ConfirmPostAlert(ConfirePost, 2,OffersYMBActivity.ctx.getResources().getString(R.string.act_renewoffer_alert),"0",0);
                break;
            case 22://renew
                // Same arithmetic as 12 for the current offer, sent as process 5.
                double Cost = LoanAmount + Double.parseDouble(CUR_OFFERCOST);
                if(Cost > Double.parseDouble((WebAPIAsync.USERBAL.replace(",","")))) {
                    if(!isLocalPay("7RRRRRRRR")) {
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_warning));
                        return;
                    }
                }
                ConfirePost ="";
                ConfirmPostAlert(ConfirePost, 5,OffersYMBActivity.ctx.getResources().getString(R.string.act_renew_offer_with_pay_loan_alert),String.valueOf(Cost),Double.parseDouble(CUR_OFFERCOST));
                break;
            case 21:
            case 23://renew
                // Renewal paid from the cost alone, sent as process 7.
                if(Double.parseDouble(CUR_OFFERCOST) > Double.parseDouble((WebAPIAsync.USERBAL.replace(",","")))) {
                    if(!isLocalPay("7RRRRRRRR")) {
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_warning));
                        return;
                    }
                }
                ConfirePost ="";
                ConfirmPostAlert(ConfirePost, 7,OffersYMBActivity.ctx.getResources().getString(R.string.act_renew_offer_with_pay_alert),CUR_OFFERCOST,Double.parseDouble(CUR_OFFERCOST));
                break;
            // A free offer goes through as add process 1 with cost "0"; any exception here is
            // swallowed without a message.
            case 40:
                try {
                    smsSeq = "*SEQUNCE*" + smsTxt + txtPhoneNo.getText().toString() + smsTxt + NEW_OFFERID + smsTxt + Crypto.getDeviceESN(OffersYMBActivity.ctx);
                    ConfirePost = WebAPIAsync.USERPWD + smsTxt + smsSeq;
                    ConfirmPostAlert(ConfirePost, 1, OffersYMBActivity.ctx.getResources().getString(R.string.act_add_Active_offer_alert), "0", 0);
                }
                catch (Exception ed){
                }
                break;

        }
    }

    private void doPay (final  String CUR_OFFERCOST){
        String smsTxt =OffersYMBActivity.ctx.getResources().getString(R.string.smstext_parser);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (Double.parseDouble(CUR_OFFERCOST) > 0) {
                    postPayment(CUR_OFFERCOST);
                }
            }
        }, 100);

    }

    /**
     * Cancelling or closing the sheet only drops the reference; isPressed stays as it was until
     * getSheetItems runs again.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancle) {

        iActionSheet =null;
        isShownSheet =false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Works out the loan part and the extra text, then routes. Every type except 4 goes to Conf,
     * behind a duplicate warning when isPaidToday is "1" or today's records hold a type "5" entry
     * for the number. Type 4 (remove) asks a yes/no question and then calls postRemove.
     */
    private  void ConfirmPostAlert(final String String1,final int ProcessType, String sMessage, final String CUR_OFFERCOST ,double lCost ) {
        final String ConfirePost =String1 ;
        String  sPaidto ="";
        final String sLoanCost;

        // A loan is assumed for renewal type 5, or when the cost string exceeds lCost. Example:
        // "622.0" against 500 gives sLoanCost "122.0" from LoanAmount 122, and the text lists the
        // loan amount and offerData[2] as the offer cost.
        if(ProcessType == 5 || Double.parseDouble(CUR_OFFERCOST) > lCost ) {
            sLoanCost = String.valueOf(LoanAmount);
            sPaidto ="\nسوف يتم تسديد مبلغ " + LoanAmount+" "+ ctx.getResources().getString(R.string.act_rial)+" قيمة السلفة"
                         +"\nومبلغ "+ offerData[2]+ctx.getResources().getString(R.string.act_rial)+" قيمة الباقة" ;
            sPaidto = sPaidto+"\nهل تريد المتابعة.";
        }else if(ProcessType ==7) {
            sPaidto ="\nسوف يتم تسديد مبلغ "+ offerData[2]+" " + ctx.getResources().getString(R.string.act_rial)+" قيمة الباقة"
            + "\nهل تريد المتابعة.";
            sLoanCost ="0.00";
        }else{
            sLoanCost ="0";
        }

        if(ProcessType !=4) {
            if (isPaidToday.equals("1")||!DB.isFoundInDaily(txtPhoneNo.getText().toString(),"5",true).equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(ctx, R.style.AlertDialogPrivate), 0);
                builder.setTitle(ctx.getResources().getString(R.string.act_important_warning));
                builder.setMessage(ctx.getResources().getString(R.string.lyt_doublcate_offer_alert) + ctx.getResources().getString(R.string.act_qMark));
                builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Conf(ConfirePost, ProcessType, CUR_OFFERCOST, sLoanCost);
                    }
                });

                builder.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining restores CUR_OFFERID from the first customer offer, since
                        // OfferIndex stays 0.
                        CUR_OFFERID = CUSTOFFER[OfferIndex][0];
                    }
                });
                builder.create();
                builder.setCancelable(false);
                builder.show();
            }else{
              Conf(ConfirePost, ProcessType, CUR_OFFERCOST,sLoanCost);
            }
        }else {
            // Removal locks the controls and shows progress before the request, and the reply
            // unlocks them through the RemoveOffer branch of OnWebPostResult.
            iDialog.OnSelect(new DialogListener() {
                @Override
                public void OnSelected(boolean isYes) {
                    if (isYes) {
                        WebAPIAsync.CONTEXT = ctx;
                        setControlStatus(false, false);
                        StartWatingProgress("");
                        if (ProcessType== 4)
                            postRemove(WebAPIAsync.USERID, ConfirePost);
                    } else {
                        CUR_OFFERID = CUSTOFFER[OfferIndex][0];
                    }
                }
            });
            iDialog.showQuestionDialog(ctx,sMessage +sPaidto+ctx.getResources().getString(R.string.act_qMark) ,ctx.getResources().getString(R.string.act_warning),ctx.getResources().getString(R.string.act_yes),ctx.getResources().getString(R.string.act_no));
        }
    }

    /**
     * Shows the cost breakdown and, on yes, sends the request: types 1 and 3 call postAddNew, and
     * types 2, 5 and 7 call postRenewal. Types 5 and 7 clear a pending loan-check flag first, and
     * both branches then send the same request.
     */
    private  void Conf(final String ConfirePost,final int ProcessType,final String CUR_OFFERCOST ,final String sLoanCost ){

        String [] dCost = CostMan.GetCost(ctx,CUR_OFFERCOST,TransId,true);

        // CostMan.GetCost returns at least two amounts. When they differ, the dialog shows six
        // rows: title, number, dCost[1], the absolute difference, dCost[0] and the channel.
        // {"500","510"} gives a difference of "10.0". When they are equal, a five-row form repeats
        // the offer cost.
        String[] str = (dCost[1].equals(dCost[0]) == false )?
                new String[]{TITLE,txtPhoneNo.getText().toString(),dCost[1],String.valueOf(Math.abs(Double.parseDouble( dCost[1])-Double.parseDouble(dCost[0]))),dCost[0],getChannel(txtPhoneNo.getText().toString())}:
                new String[]{OffersYMBActivity.ctx.getResources().getString(R.string.ac_oper_ymof_type),txtPhoneNo.getText().toString(),CUR_OFFERCOST,CUR_OFFERCOST,getChannel(txtPhoneNo.getText().toString())};

        String units[] = new String[]{OffersYMBActivity.ctx.getResources().getString(R.string.act_rial),OffersYMBActivity.ctx.getResources().getString(R.string.act_rial)};

        iDialogView.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean isYes) {
                if(isYes){

                    WebAPIAsync.CONTEXT = ctx;
                    setControlStatus(false,false);
                    StartWatingProgress("");
                    switch (ProcessType) {
                        case 1:

                            postAddNew(WebAPIAsync.USERID, ConfirePost,CUR_OFFERCOST);
                            break;
                        case 2:
                            postRenewal(WebAPIAsync.USERID,ConfirePost,CUR_OFFERCOST);
                            break;
                        case 7:
                            if(isCheckLoan) {
                                isCheckLoan = false;
                                postRenewal(WebAPIAsync.USERID, ConfirePost, CUR_OFFERCOST);
                            }else{
                                postRenewal(WebAPIAsync.USERID,ConfirePost,CUR_OFFERCOST);
                            }
                            break;
                        case 3:
                            postAddNew(WebAPIAsync.USERID, ConfirePost, CUR_OFFERCOST);
                            break;
                        case 5:
                            if(isCheckLoan) {
                                isCheckLoan = false;
                                postRenewal(WebAPIAsync.USERID, ConfirePost, CUR_OFFERCOST);
                            }else{
                                postRenewal(WebAPIAsync.USERID,ConfirePost,CUR_OFFERCOST);
                            }
                            break;

                    }
                }else
                {
                    // Cancelling here also restores CUR_OFFERID from the first customer offer.
                    CUR_OFFERID =CUSTOFFER[OfferIndex][0];
                }
            }
        });
        iDialogView.showQuestionDialog(ctx,str,units,ctx.getResources().getString(R.string.act_warning),OffersYMBActivity.ctx.getResources().getString(R.string.act_continue),OffersYMBActivity.ctx.getResources().getString(R.string.act_cancel),OffersYMBActivity.ctx.getResources().getString(R.string.lyt_loan_amount));

    }

    /**
     * Replies are split on the parser separator, and field 0 "OK" means success. Method names are
     * compared uppercased; App.iService + "Response" serves both add and renew. For QueryOffer1
     * the fields are: 1 subscriber balance, 2 line type, 3 offer list, 5 postpaid extra value, 6
     * paid-today flag, 7 name, 8 loan state, 9 user balance.
     */
    @Override
    public void OnWebPostResult(String methodname,String res) {
        String smsTxt = OffersYMBActivity.ctx.getResources().getString(R.string.smstext_parser);
        String str_srv_pstpid =OffersYMBActivity.ctx.getResources().getString(R.string.act_serv_pstpid);
        String str_srv_prepid =OffersYMBActivity.ctx.getResources().getString(R.string.act_serv_prepid);
        String[] strCmd = res.split(smsTxt);
        methodname=methodname.toUpperCase();
        String compMethodname1 = ("QueryOffer1Response").toUpperCase();
        String compMethodname = (App.iService +"Response").toUpperCase();
        String compMethodname2=(App.iService +"Response").toUpperCase();
        String compMethodname3 = ("RemoveOfferResponse").toUpperCase();
        String compMethodname4 = ("DoPaymentResponse").toUpperCase();
        String compMethodname5 = ("QueryBalanceResponse").toUpperCase();
        if (strCmd[0].toUpperCase().equals("OK")) {
            if (methodname.equals(compMethodname1)) {
                   dismiss();
                    // Field 9 is optional; when present it replaces the shared user balance.
                    if(strCmd.length > 9) {
                        WebAPIAsync.USERBAL =strCmd[9];
                        txtBalance.setText(OffersYMBActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                    }
                    MobileType =  strCmd[2];
                    if(strCmd.length >= 4) {
                        // After a successful remove, that offer id and its "!" fields are stripped
                        // from the list before parsing. The three patterns handle a middle or last
                        // item, a first item, and a sole item: "A1!x!y,B2!p" with id A1 leaves
                        // "B2!p". Pattern.quote makes the id match literally.
                        if(isRemove) {
                            strCmd[3] = strCmd[3].replaceAll("," + Pattern.quote(CUR_OFFERID) + "(![^,]*)?(?=,|$)", "");
                            strCmd[3] = strCmd[3].replaceAll("^" + Pattern.quote(CUR_OFFERID) + "(![^,]*)?,", "");
                            strCmd[3] = strCmd[3].replaceAll("^" + Pattern.quote(CUR_OFFERID) + "(![^,]*)?$", "");
                        }
                        // An empty list becomes the placeholder "0!0!0", which SplitOffer turns
                        // into the single row {"0","0","0","0"}.
                        if(!strCmd[3].equals("")) {
                            SplitOffer(strCmd[3]);
                        }else {
                            SplitOffer("0!0!0");
                            CallWizardActivity();
                        }
                        removeFromOffers();
                    } else {
                        SplitOffer("0!0!0");
                        CallWizardActivity();
                    }
                     isRemove =false;
                    txtData2.setText(strCmd[1]);
                    // Commas are removed before parsing, so "1,250" is stored as 1250. A
                    // non-numeric field throws here.
                    SubcriberBal = Double.parseDouble(strCmd[1].replace(",",""));
                    MobileType =  strCmd[2];
                    txtDataM.setText("0");
                    // Only postpaid lines ("1") show field 5 in txtDataM; prepaid lines keep "0",
                    // which postAddNew, postRenewal and the payments send on.
                    if(MobileType.equals("1")){
                        txtData3.setText(str_srv_pstpid);
                        if(strCmd.length >5)  {
                            txtDataM.setText(strCmd[5]);
                        }
                    }else{
                        txtData3.setText(str_srv_prepid);
                    }
                    strUIMType =DB.GetMainOfferId(CUSTOFFER);
                    // BundelService is taken before BundleType may be replaced by the radio
                    // choice, so getSql later compares the two.
                    BundleType =DB.GetBundelType(CUSTOFFER,basedOffers);
                    BundelService =BundleType;
                    // BundelService keeps the bundle type from DB.GetBundelType. "0" leaves the
                    // choice to the radio buttons (rdo1x is "2", as in Radio_OnClick).
                    if (BundelService.equals("0")) {
                        BundleType = (rdo1XOffer.isChecked() )? "2":"1";
                        BundleType = (BundleType.equals("0"))?"1":BundleType;
                        setServiceType();
                    }else{
                        setServiceType();
                    }
                    // The list is rebuilt from the new state, and setControlStatus(false, true)
                    // then locks the number and enables the table, radios, payment, copy and loan
                    // button.
                    loadLocalOffers(getSql(MobileType, CUSTOFFER, BundleType,false));
                    setControlStatus(false, true);
                    if(strCmd.length > 6 )  {
                        isPaidToday = strCmd[6];
                    }
                   // The server name is used only when no contact name was found for the number.
                   if(strCmd.length > 7 )  {
                      if(txtSubcriberName.getText().toString().equals(""))
                        txtSubcriberName.setText(strCmd[7]);
                      }

              // Field 8 decides the loan state through LoanProc. Without it, the loan button is
              // enabled only for a prepaid line below 104.
              if(strCmd.length > 8) {
                LoanProc(strCmd[8]);
                }else {
                    if(SubcriberBal < 104 && MobileType.equals("2")) {
                                            btnChkLoan.setEnabled(true);
                                        } else {
                                            btnChkLoan.setEnabled(false);
                                        }
                                 }


            }else if (methodname.equals(compMethodname5)) {
                // Reply to the balance query that follows the loan-check payment. A balance equal
                // to the stored SubcriberBal (80 and 80) is read as a loan, while any change (80
                // and 79.98) is read as no loan.
                dismiss();
                double balance  = SubcriberBal ;
                if((Double.parseDouble(strCmd[1].replace(",","")) - balance) == 0){
                    isDebit =true;
                    txtPhoneNo.setTextColor(getResources().getColor(R.color.red1_yem11));
                    WebAPIAsync.showAlertDialog(ctx ,ctx.getResources().getString(R.string.act_loan_warning) ,ctx.getResources().getString(R.string.act_warning));
                }else{
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.act_no_loan_alert), Toast.LENGTH_LONG).show();
                    isDebit =false;
                    txtPhoneNo.setTextColor(getResources().getColor(R.color.DarkGreen));
                }
            }else if (methodname.equals(compMethodname) && processType != 2) {
                // Add and renew replies share the method name; processType 2 (renew) takes the
                // branch below.
                dismiss();
                // Add succeeded: the shared balance is updated everywhere, a daily record of type
                // "5" is written through doSuccess, and the selected row moves to the installed
                // section.
                WebAPIAsync.USERBAL =strCmd[1];
                MainActivity.setUserbal();
                BaseActivity.setUserbal();
                txtBalance.setText(OffersYMBActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                doSuccess(1,NEW_OFFERCOST,"5");
                if(offerData != null) {
                    changeOfferRowToInstalled();
                }
            }else if (methodname.equals(compMethodname2)) {
                // Renewal succeeded; the row stays where it is and the daily record uses the
                // current offer cost.
                dismiss();
                WebAPIAsync.USERBAL =strCmd[1];
                MainActivity.setUserbal();
                BaseActivity.setUserbal();
                txtBalance.setText(OffersYMBActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                doSuccess(1,CUR_OFFERCOST,"5");
            } else if (methodname.equals(compMethodname3)) {
                // Remove succeeded: the row moves to the available section, and isRemove makes the
                // next QueryOffer1 reply drop the removed id.
                dismiss();
                changeOfferRowToRemoved();
               isRemove =true;
                doSuccess(1,CUR_OFFERCOST,"-5");
            }else if (methodname.equals(compMethodname4)) {
               // When a payment reply arrives outside a loan check, the offer request follows
               // through ConfirmOfferAlert: add if isAddNew is set, otherwise renew, each with
               // cost "0". During a loan check the balance is queried instead.
               WebAPIAsync.USERBAL =strCmd[1];
               MainActivity.setUserbal();
               BaseActivity.setUserbal();
                if(!isCheckLoan) {
                    smsTxt = OffersYMBActivity.ctx.getResources().getString(R.string.smstext_parser);
                    if (isAddNew) {
                        ConfirmOfferAlert(WebAPIAsync.USERPWD+smsTxt +"*SEQUNCE*" +smsTxt + txtPhoneNo.getText().toString() + smsTxt + NEW_OFFERID + smsTxt + Crypto.getDeviceESN(OffersYMBActivity.ctx), 1);
                         isAddNew =false;
                    } else {
                        ConfirmOfferAlert(WebAPIAsync.USERPWD+smsTxt +"*SEQUNCE*" +smsTxt + txtPhoneNo.getText().toString() + smsTxt + CUR_OFFERID + smsTxt + Crypto.getDeviceESN(OffersYMBActivity.ctx), 2);
                    }
                }else {
                    isCheckLoan =false;
                    postQueryBalance();
                }
                txtBalance.setText(OffersYMBActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
            }

        }else {
            // Failure replies with three or more fields show "(code): message". For QueryOffer1, a
            // code containing 820845 gets its own message. Shorter replies show the raw text for
            // QueryOffer1 and the loan alert for other methods.
            dismiss();
            if(strCmd.length >= 3){
                 if(!methodname.equals(compMethodname1)) {
                     WebAPIAsync.showAlertDialog(ctx, "(" + strCmd[1] + "): " + strCmd[2], ctx.getResources().getString(R.string.act_fail));
                 }
                else{
                     if(strCmd[1].contains("820845")){
                         WebAPIAsync.showAlertDialog(ctx ,ctx.getResources().getString(R.string.act_active_faild1) ,ctx.getResources().getString(R.string.act_fail));
                     }else{
                         WebAPIAsync.showAlertDialog(ctx, "(" + strCmd[1] + "): " + strCmd[2], ctx.getResources().getString(R.string.act_fail));
                     }
                 }
            }else{
                if(methodname.equals(compMethodname1)){
                    WebAPIAsync.showAlertDialog(ctx ,res ,ctx.getResources().getString(R.string.act_fail));
                }else{
                    ShowFailedAlert();
                }
            }
            // ECONNRESET in the message makes WebAPIAsync.DESEQ() run.
            if(strCmd.length > 2 && strCmd[2].toUpperCase().contains("ECONNRESET")){
                WebAPIAsync.DESEQ();
            }
            // Any failure re-opens the number field and locks the post-query controls.
            setControlStatus(true, false);
        }
    }

    /**
     * Maps the loan field: "0" not checked, "1" loan, "2" no loan; anything else, such as the ""
     * passed by a reset, restores the unchecked state without the balance test.
     */
    private void LoanProc(String nProc){
        switch (nProc)
        {
            case "0":
                //Loan not checked yet
                isCheckedLoan =false;
                isDebit =false;
                txtPhoneNo.setTextColor(getResources().getColor(R.color.DarkGreen));
                btnChkLoan.setEnabled(true);
                btnChkLoan.setBackground(OffersYMBActivity.ctx.getResources().getDrawable(R.drawable.buttonstyle_width));
                btnChkLoan.setText(ctx.getResources().getString(R.string.lyt_chk_check_loan_title));
                // The unconditional enable above is overridden here: only a prepaid line below 104
                // keeps the check button enabled.
                if(SubcriberBal < 104 && MobileType.equals("2")) {
                    btnChkLoan.setEnabled(true);
                } else {
                    btnChkLoan.setEnabled(false);
                }
                break;
            case "1":
                //has Loan
                isDebit =true;
                isCheckedLoan =true;
                txtPhoneNo.setTextColor(getResources().getColor(R.color.red1_yem11));
                WebAPIAsync.showAlertDialog(ctx ,ctx.getResources().getString(R.string.act_loan_warning) ,ctx.getResources().getString(R.string.act_warning));
                btnChkLoan.setText(ctx.getResources().getString(R.string.act_loan_warning));
                btnChkLoan.setBackground(OffersYMBActivity.ctx.getResources().getDrawable(R.drawable.border_row_title_transparent));
                btnChkLoan.setEnabled(false);
                break;
            case "2":
                //no Loan
                isDebit =false;
                isCheckedLoan =true;
                txtPhoneNo.setTextColor(getResources().getColor(R.color.DarkGreen));
                btnChkLoan.setText(ctx.getResources().getString(R.string.act_no_loan_alert));
                btnChkLoan.setBackground(OffersYMBActivity.ctx.getResources().getDrawable(R.drawable.border_row_title_transparent));
                btnChkLoan.setEnabled(false);
                break;
            default:
                isCheckedLoan =false;
                isDebit =false;
                txtPhoneNo.setTextColor(getResources().getColor(R.color.DarkGreen));
                btnChkLoan.setEnabled(true);
                btnChkLoan.setBackground(OffersYMBActivity.ctx.getResources().getDrawable(R.drawable.buttonstyle_width));
                btnChkLoan.setText(OffersYMBActivity.ctx.getResources().getString(R.string.lyt_chk_check_loan_title));
                break;
        }
    }

    /**
     * Splits "id!f1!f2!f3,id!..." into CUSTOFFER rows. Fields 1 to 3 are prefilled with "", "" and
     * "0", so missing parts keep those values, and more than four "!" parts overflow the row. An
     * empty string leaves CUSTOFFER unchanged.
     */
    private void SplitOffer(String CustOffer){
        if(!CustOffer.equals("")) {
            String[] offers = CustOffer.split(",");
            int i = 0;
            CUSTOFFER = new String[offers.length][4];
            for (String offer : offers) {
                String[] tmpOfferStr = offer.split("!");
                CUSTOFFER[i][1] ="";
                CUSTOFFER[i][2] ="";
                CUSTOFFER[i][3] ="0";
                for (int j = 0; j < tmpOfferStr.length; j++) {
                    // After the id, any field longer than eight characters becomes its first eight
                    // characters as XXXX-XX-XX, so "abcdefghij" gives "abcd-ef-gh". Shorter
                    // fields, including exactly eight characters, are copied as they are.
                    if (j > 0 && tmpOfferStr[j].length()> 8 ){
                        if (tmpOfferStr[j].length()> 8) {
                            CUSTOFFER[i][j] = tmpOfferStr[j].substring(0,4)+"-"+tmpOfferStr[j].substring(4,6)+"-"+tmpOfferStr[j].substring(6,8);
                        }else{
                            CUSTOFFER[i][j] =(tmpOfferStr[j] != null)?tmpOfferStr[j]:"";
                        }
                    }else{
                        CUSTOFFER[i][j] = tmpOfferStr[j];
                    }

                }
                i++;
            }
        }
    }

    /**
     * Sends the offer request that follows a payment, with cost "0" and the controls locked. Any
     * type other than 1 or 2 only locks the controls.
     */
    private  void ConfirmOfferAlert(final String String1,int ProcessType ) {
        WebAPIAsync.CONTEXT = ctx;
        setControlStatus(false,false);
        switch (ProcessType){
            case 1:
                postAddNew(WebAPIAsync.USERID, String1,"0");
                break;
            case 2:
                postRenewal(WebAPIAsync.USERID, String1,"0");
                break;

        }
    }

    private  void ShowFailedAlert(){
        WebAPIAsync.showAlertDialog(ctx ,ctx.getResources().getString(R.string.act_loan_alert) ,ctx.getResources().getString(R.string.act_fail));

    }
    /**
     * Acts only when the first customer offer id is "". For each customer offer it removes the
     * first offer row with the same id, skipping header views, whose String tags are not arrays.
     */
    private void removeFromOffers(){

        if(CUSTOFFER !=null ){
            if(CUSTOFFER.length >0 && CUSTOFFER[0][0].equals("")) {
                for(String[] row : CUSTOFFER){
                    for (int i = 0; i < tableLayout.getChildCount(); i++) {
                        View v = tableLayout.getChildAt(i);
                        // Section headers carry a String tag, offer rows their String[].
                        if (!(v.getTag() instanceof String[])) continue;
                        String[] values = (String[]) v.getTag();
                            if (row[0].toUpperCase().equals(values[0].toUpperCase())) {
                              tableLayout.removeView(v);
                          // Stopping after one removal avoids reading shifted child indexes during
                          // the same scan.
                          break;
                      }
                    }
                }
            }
        }
    }
        /**
         * "1" comes from the 3G radio and "2" from the 1x radio. The list reloads only when the
         * value changes. The radios are enabled only after a successful query, once BundleType is
         * set.
         */
        private void Radio_OnClick(String stype){
            if (BundleType.equals(stype)==false){
                BundleType =stype;
                loadLocalOffers(getSql(MobileType, CUSTOFFER, BundleType,false));
        }
    }

    /**
     * Shows a success question whose first button re-queries when messType is 1. The daily record
     * is written right after the dialog appears, before the user answers, so a record exists for
     * every success reply.
     */
    private void doSuccess(int messType, String Cost,String PayType) {
        final int mtype =messType;
        WebAPIAsync.HideSoftKeyboard(OffersYMBActivity.this);
        iDialog.OnSelect(new DialogListener() {
              @Override
              public void OnSelected(boolean isYes) {
                  iDialog.isShow =false;
                  if (isYes) {
                      if (mtype==1) {
                          startQuery();
                      }else if(isAddNew){
                          if(offerData != null) {
                              changeOfferRowToInstalled();
                          }
                      }
                  }else if(isAddNew) {
                      if (offerData != null) {
                          changeOfferRowToInstalled();
                      }
                  }
               }
           });
        iDialog.showQuestionDialog(ctx ,ctx.getResources().getString(R.string.success_proc) ,ctx.getResources().getString(R.string.act_succes),ctx.getResources().getString(R.string.lyt_query_title),ctx.getResources().getString(R.string.act_ok));
        DB.isAddToDaily(txtPhoneNo.getText().toString() , PayType ,Cost);
    }

    /**
     * The dialog theme id is read from a string resource and parsed as an int. An empty title
     * falls back to the sending text, and the dialog cannot be cancelled, so dismiss() must close
     * it.
     */
    private void StartWatingProgress(String DialogMsg){
        progress = new ProgressDialog(ctx,Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle((DialogMsg.equals(""))?ctx.getResources().getString(R.string.act_sending_id) : DialogMsg);
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Uses the device light theme and the checking title. It is stored in the same field, so
     * dismiss() closes it as well.
     */
    private void StartCheckingProgress(){
        progress = new ProgressDialog(ctx,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progress.setTitle(ctx.getResources().getString(R.string.act_checking_alert));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * "1" selects the 3G radio; any other value selects the 1x radio.
     */
    private void setServiceType(){
        if (BundleType.equals("1")) {
            rdo3GOffer.setChecked(true);
            rdo1XOffer.setChecked(false);
        } else {
            rdo1XOffer.setChecked(true);
            rdo3GOffer.setChecked(false);
        }
    }

    /**
     * Returns the screen to the state before any query. LoanProc("") resets the loan button, the
     * number and the offer state are cleared, BundleType becomes "1", CUSTOFFER becomes null, and
     * the keyboard opens on the number field.
     */
    private void btnReset_OnClick()
    {
        LoanProc("");
        isPaidToday="0";
        setControlStatus(true,false);
        txtPhoneNo.setText("");
        txtData2.setText("");
        txtData3.setText("");
        txtDataM.setText("");
        txtSubcriberName.setText("");
        CUSTOFFER =null;
        CUR_OFFERID ="";
        CUR_OFFERCOST ="";
        CUR_OFFERPRICE = "";
        NEW_OFFERID ="";
        NEW_OFFERNAME="";
        NEW_OFFERCOST = "";
        NEW_OFFERPRICE = "";
        TransId = "0";
        chkPayDefault.setChecked(false);
        MobileType = "0";
        BundleType = "1";
        iDialog.isShow =false;
        RUIMType ="";
        isAddNew =false;
        isCheckLoan =false;
        isCheckedLoan = false;
        isDebit =false;
        rdo3GOffer.setChecked(false);
        rdo1XOffer.setChecked(false);
        OfferIndex =0;
        offerData =null;
        isRemove =false;
        txtPhoneNo.setTextColor(getResources().getColor(R.color.black));
        tableLayout.removeAllViews();
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(txtPhoneNo, 0);
        txtPhoneNo.requestFocus();
   }

    /**
     * val enables the entry controls (number field and contact picker), and valQ enables the
     * controls that need a queried subscriber. The query button stays enabled in both states.
     */
    private void setControlStatus(boolean val,boolean valQ){

        txtPhoneNo.setEnabled(val);
        btnQuery.setEnabled(true);
        btnPayment.setEnabled(valQ);
        loadButton.setEnabled(val);
        btnCopy.setEnabled(valQ);
        tableLayout.setEnabled(valQ);
        rdo1XOffer.setEnabled(valQ);
        rdo3GOffer.setEnabled(valQ);
        btnChkLoan.setEnabled(valQ);
        if(CUSTOFFER != null) {
            CUSTOFFER[0].equals("0");
        }
    }

    private   void btnQuery_OnClick(){
        startQuery();
    }

    /**
     * Runs only for a valid number and while "YMCollectServiceAvailable" is on for the current
     * local-payment state. The token carries the placeholder sequence, the number and the device
     * ESN, and any exception shows the send-failure alert.
     */
    private void startQuery(){
        if(isCorrectPhone()){
            try {
                boolean isLocal = (isLocalPay("7AAAAAAAA")||isLocalPay("7RRRRRRRR")) ;
                if(DB.GetServiceAvailability("YMCollectServiceAvailable",isLocal)) {
                    StartWatingProgress("");
                    String smsTxt = OffersYMBActivity.ctx.getResources().getString(R.string.smstext_parser);//sepecial character for send sms
                    String strPostText = WebAPIAsync.USERPWD + smsTxt + "*SEQUNCE*" + smsTxt + txtPhoneNo.getText().toString() + smsTxt
                            + Crypto.getDeviceESN(OffersYMBActivity.ctx);//Build Sent Text Sting
                    postQueryOffers(WebAPIAsync.USERID, strPostText);
                }
            } catch (Exception e2) {
                WebAPIAsync.showAlertDialog(ctx ,ctx.getResources().getString(R.string.act_sendsmsfail) ,ctx.getResources().getString(R.string.act_fail));
                e2.printStackTrace();
            }
        }
    }

    /**
     * Keeps the field starting with "77". If the first two characters differ, a field that starts
     * with "7" is cut to "7" with the cursor after it, and anything else is cleared; "78" becomes
     * "7" and "5" becomes "". Each change re-enters the TextWatcher with the shorter text.
     */
    private void setLogo(String number){
        if(number.length() >= 2) {
            String Start = number.substring(0, 2);
            if(!Start.equals("77")) {
                String Start2 = txtPhoneNo.getText().toString();
                if(Start2.startsWith("7")) {
                   txtPhoneNo.setText(number.substring(0,1));
                   txtPhoneNo.setSelection(1);
                }else{
                txtPhoneNo.setText("");
                }
            }
        }else {
            if(number.length() >= 1) {
                String Start2 = number.substring(0,1);
                if(!Start2.equals("7")) {
                    txtPhoneNo.setText("");
                }
            }
        }

    }

    /**
     * Accepts exactly nine characters that start with "77", except "777777777". Every rejection
     * shows the same wrong-number alert.
     */
    private boolean isCorrectPhone(){
        WebAPIAsync.HideSoftKeyboard((Activity)ctx);
        String Number = txtPhoneNo.getText().toString();
        String Wrong = "777777777";
              if (Number.isEmpty() || Number.trim().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
            return false;
        }else if (Number.length() < 9) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
            return false;
        }else if(!Number.substring(0,2).equals("77") || (Number.length()!=9) || (Number.equals(Wrong) )) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
            return false;
        }
          return true;
    }

    /**
     * Sends QueryOffer1 only when WebAPIAsync.isPermitted(ctx, 2) allows it; otherwise it just
     * closes the progress dialog. The reply reaches OnWebPostResult because this activity is the
     * listener.
     */
    public void postQueryOffers(String UserID,String UserToken){

       if(WebAPIAsync.isPermitted(ctx,2))
       {
           String methodName = "QueryOffer1";
           String[] postStr = new String[]{methodName, "UserID;" + UserID};
           // A fresh sequence number replaces the placeholder before encryption, so each request
           // carries its own value.
           String userToken = UserToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));//Add new Sequence for Request
           try {
               String enUserToken = "UserToken;" + Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);//Crypto UserToken Text
               postStr = new String[]{methodName, "UserID;" + UserID, enUserToken}; //add enUserToken in Array
               postAsync =new WebAPIAsync(this);
               postAsync.PostMethod = postStr[0];
               postAsync.execute(postStr);
           } catch (Exception e) {
               e.printStackTrace();
               WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
           }
       }else{
           dismiss();
       }
   }

    @Override
    public void OnWebPostFail() {
        dismiss();
        WebAPIAsync.showAlertDialog(ctx ,ctx.getResources().getString(R.string.act_sendsmsfail) ,ctx.getResources().getString(R.string.act_fail));
    }
    //    Add New
    public void postAddNew(String UserID, String UserToken,String sCost){
    //** Check Local Payment ///////////// ** //
        if(!isLocalPay("7AAAAAAAA")) {
            String smsTxt = ctx.getResources().getString(R.string.smstext_parser);//sepecial character for send sms
            // Outside local payment, two encrypted tokens go to App.iService. The user token
            // carries the password, a fresh sequence, the method name and the ESN. The operation
            // token carries the number, NEW_OFFERID, line type, txtDataM, the subscriber balance
            // text and the cost.
            String methodName = (chkPayDefault.isChecked())?"AddYMOfferDefault":"AddYMOffer";
            String userToken = WebAPIAsync.USERPWD + smsTxt + WebAPIAsync.SEQ() + smsTxt + methodName + smsTxt + Crypto.getDeviceESN(ctx);
            String OperToken =txtPhoneNo.getText().toString() + smsTxt + NEW_OFFERID + smsTxt + MobileType + smsTxt + txtDataM.getText().toString() + smsTxt + txtData2.getText().toString()+smsTxt+sCost;
            String[] postStr = new String[]{App.iService, "UserID;" + WebAPIAsync.USERID};
            try {
                String enUserToken = "UserToken;" + Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);//Crypto UserToken Text
                String enOperToken = "OperationToken;" + Crypto.Encrypt(OperToken, WebAPIAsync.ENCKEY);
                postStr = new String[]{App.iService, "UserID;" + WebAPIAsync.USERID, enUserToken, enOperToken}; //add enUserToken in Array
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = postStr[0];
                postAsync.execute(postStr);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));

            }
        }else {
            // On the local path an empty cost is sent as "0", and only a positive cost is marked
            // as charged.
            if (sCost.trim().equals("")){
                sCost="0";
            }

            double operCost = Double.parseDouble(sCost.replace(",", ""));
            DoLocalPaySettings(txtPhoneNo.getText().toString(), sCost, NEW_OFFERID, (operCost > 0), "7AAAAAAAA");
        }
    }

    //renewel service
    public void postRenewal(String UserID, String UserToken,String sCost ){
        //** Check Local Payment ///////////// ** //
        if(!isLocalPay("7RRRRRRRR")) {
            String smsTxt = ctx.getResources().getString(R.string.smstext_parser);//sepecial character for send sms
            // Same structure as postAddNew, but it sends CUR_OFFERID and uses the renew setting
            // "7R".
            String methodName = (chkPayDefault.isChecked())?"RenewYMOfferDefault":"RenewYMOffer";
            String userToken = WebAPIAsync.USERPWD + smsTxt + WebAPIAsync.SEQ() + smsTxt + methodName + smsTxt + Crypto.getDeviceESN(ctx);
            String OperToken = txtPhoneNo.getText().toString() + smsTxt + CUR_OFFERID + smsTxt + MobileType + smsTxt + txtDataM.getText().toString() + smsTxt + txtData2.getText().toString()+smsTxt+sCost;
            String[] postStr = new String[]{App.iService, "UserID;" + WebAPIAsync.USERID};
            try {
                String enUserToken = "UserToken;" + Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);//Crypto UserToken Text
                String enOperToken = "OperationToken;" + Crypto.Encrypt(OperToken, WebAPIAsync.ENCKEY);
                postStr = new String[]{App.iService, "UserID;" + WebAPIAsync.USERID, enUserToken, enOperToken}; //add enUserToken in Array
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = postStr[0];
                postAsync.execute(postStr);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }else {
            if (sCost.trim().equals("")){
                sCost="0";
            }
            double operCost = Double.parseDouble(sCost.replace(",", ""));
            DoLocalPaySettings(txtPhoneNo.getText().toString(), sCost, CUR_OFFERID, (operCost > 0), "7RRRRRRRR");
        }
    }

    //Reomove Offer
    public void postRemove(String UserID, String UserToken){

        // The caller builds the token with the placeholder; this method swaps in a fresh sequence,
        // encrypts the token and sends RemoveOffer with this activity as the listener.
        String methodName = "RemoveOffer";
        String[] postStr = new String[]{methodName, "UserID;" + UserID};
        String userToken = UserToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));//Add new Sequence for Request
        try {
            String enUserToken = "UserToken;" + Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);//Crypto UserToken Text
            postStr = new String[]{methodName, "UserID;" + UserID, enUserToken}; //add enUserToken in Array
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = postStr[0];
            postAsync.execute(postStr);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    public void postHidenRemove(String CUROFFERID){
        String smsTxt =ctx.getResources().getString(R.string.smstext_parser);//sepecial character for send sms
        String strPostText = WebAPIAsync.USERPWD + smsTxt + "*SEQUNCE*" + smsTxt + txtPhoneNo.getText().toString() + smsTxt + CUROFFERID + smsTxt + Crypto.getDeviceESN(ctx);//Build Sent Text Sting
        String methodName = "RemoveOffer";
        String userToken = strPostText;
        String[] postStr = new String[]{methodName, "UserID;" + WebAPIAsync.USERID};
        userToken = userToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));//Add new Sequence for Request
        try {
            String enUserToken = "UserToken;" + Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);//Crypto UserToken Text
            postStr = new String[]{methodName, "UserID;" + WebAPIAsync.USERID, enUserToken}; //add enUserToken in Array
            postAsync =new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostResult(String methodName, String result) {

                }

                @Override
                public void OnWebPostSent(String methodNmae) {

                }

                @Override
                public void OnWebPostFail() {
                    dismiss();
                    WebAPIAsync.showAlertDialog(ctx ,ctx.getResources().getString(R.string.act_sendsmsfail) ,ctx.getResources().getString(R.string.act_fail));
                }
            });
            postAsync.PostMethod = postStr[0];
            postAsync.execute(postStr);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }


    private void btnRemove_OnClick()
    {
        // Base offers get the service-removal text. Other offers get the plain removal text when
        // column 5 (BundleType) is "1", and the plain text plus the 1x note otherwise. A null,
        // blank or "0" id stops here with an alert.
        String TitleMsg=(isInBasedOffer(CUR_OFFERID))?OffersYMBActivity.ctx.getResources().getString(R.string.act_removeservice_alert):
                            offerData[5].equals("1")?OffersYMBActivity.ctx.getResources().getString(R.string.act_removeoffer_alert):
                            OffersYMBActivity.ctx.getResources().getString(R.string.act_removeoffer_alert)+OffersYMBActivity.ctx.getResources().getString(R.string.act_remove_1x_offer_alert);
        if(isCorrectOfferId(CUR_OFFERID)== false){
            return;
        } else{
            try {
                String smsTxt = OffersYMBActivity.ctx.getResources().getString(R.string.smstext_parser);//sepecial character for send sms
                String strPostText = WebAPIAsync.USERPWD + smsTxt + "*SEQUNCE*" + smsTxt + txtPhoneNo.getText().toString() + smsTxt + CUR_OFFERID + smsTxt + Crypto.getDeviceESN(OffersYMBActivity.ctx);//Build Sent Text Sting
                ConfirmPostAlert(strPostText,4,TitleMsg,"0",0);
            } catch (Exception e2) {
                WebAPIAsync.showAlertDialog(OffersYMBActivity.ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                e2.printStackTrace();
            }
        }
    }

    /**
     * Rejects null, blank and "0". The "0" case covers the placeholder row that SplitOffer makes
     * for an empty offer list.
     */
    private boolean isCorrectOfferId(String OfferID){
        WebAPIAsync.HideSoftKeyboard((Activity)OffersYMBActivity.ctx);
        if(OfferID == null){
            WebAPIAsync.showAlertDialog(OffersYMBActivity.ctx
                , OffersYMBActivity.ctx.getResources().getString(R.string.act_wrong_offer),
                OffersYMBActivity.ctx.getResources().getString(R.string.act_warning));
            return false;
        }else if(OfferID.isEmpty() || OfferID.trim().equals("") || OfferID.equals("0")) {
            WebAPIAsync.showAlertDialog(OffersYMBActivity.ctx , OffersYMBActivity.ctx.getResources().getString(R.string.act_wrong_offer), OffersYMBActivity.ctx.getResources().getString(R.string.act_warning));
            return false;
        }
        return true;
    }

    /**
     * Exceptions from closing the dialog are swallowed, so calling this with no dialog or an
     * already closed one is harmless.
     */
    private void dismiss(){
        try {
            if (progress != null)
                progress.dismiss();

        } catch (Exception e) {
        }
    }

    /**
     * Only the first two characters select the setting, so "7AAAAAAAA" looks up "7A". On true the
     * cursor stays on the matched row. With a chain such as isLocalPay("7A") || isLocalPay("7R"),
     * PaySet holds the last setting looked up.
     */
    private boolean isLocalPay (String promtCode){
        if (PaySet != null) PaySet.close();
        PaySet =DB.getActiveSettings(promtCode.substring(0,2));
        return  (PaySet != null && PaySet.getCount()>0 && PaySet.moveToNext());
    }

    /**
     * Both flags are set before paying, so the replies are treated as a loan check. The amount is
     * re-read from settings only when neither local payment setting is active.
     */
    private void CheckLoan() {
        isCheckLoan = true;
        isCheckedLoan = true;
        String amt = CHECK_LOAN_AMOUNT;
        if (!isLocalPay("7AAAAAAAA") &&!isLocalPay("7RRRRRRRR")) {
            amt = DB.GetServiceMinmums("UserLoanTestCost", CHECK_LOAN_AMOUNT);
        }
        postPayment(amt);
    }

    /**
     * Pays the loan-check amount with its own listener. On OK it updates the balance, clears
     * isCheckLoan and queries the balance, whose reply is judged in OnWebPostResult. A server
     * error shows the check error, and a network failure re-enables the loan button.
     */
    public void postPayment (final String Amount){
        final String amt = Amount;
        String smsTxt = ctx.getResources().getString(R.string.smstext_parser);
        String methodName = "DoPayment";
        String userToken = WebAPIAsync.USERPWD + smsTxt + WebAPIAsync.SEQ()+smsTxt+methodName+smsTxt+Crypto.getDeviceESN(ctx);
        String OperToken =txtPhoneNo.getText().toString() + smsTxt + amt + smsTxt + MobileType + smsTxt + txtDataM.getText().toString() + smsTxt + txtData2.getText().toString() ;
        String [] postStr = new String[]{App.iService,"UserID;"+ WebAPIAsync.USERID};
        try {
            String enUserToken = "UserToken;" + Crypto.Encrypt(userToken,WebAPIAsync.ENCKEY);//Crypto UserToken Text
            String enOperToken ="OperationToken;"+Crypto.Encrypt(OperToken,WebAPIAsync.ENCKEY);
            postStr = new String[]{App.iService,"UserID;"+ WebAPIAsync.USERID, enUserToken, enOperToken}; //add enUserToken in Array
            WebAPIAsync async = new WebAPIAsync(new WebListener() {
                    @Override
                    public void OnWebPostSent(String mtdName) {

                        }

                    @Override
                    public void OnWebPostResult(String methodNmae, String res) {
                        String smsTxt =OffersYMBActivity.ctx.getResources().getString(R.string.smstext_parser);
                        OffersYMBActivity.this.dismiss();
                        String[] strCmd = res.split(smsTxt);
                        if(strCmd[0].toUpperCase().equals("OK")){
                            WebAPIAsync.USERBAL = strCmd[1];
                            MainActivity.setUserbal();
                            BaseActivity.setUserbal();
                              isCheckLoan =false;
                              postQueryBalance();
                            txtBalance.setText(OffersYMBActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + strCmd[1].replace(",","") + ")");
                        }else {
                            WebAPIAsync.showAlertDialog(ctx, OffersYMBActivity.ctx.getResources().getString(R.string.act_chk_loan_error), OffersYMBActivity.ctx.getResources().getString(R.string.act_warning));
                        }
                    }

                    @Override
                    public void OnWebPostFail() {
                        OffersYMBActivity.this.dismiss();
                        btnChkLoan.setEnabled(true);
                    }
                });
            async.PostMethod ="DoPayment";
            async.execute(postStr);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Plain payment started from LoadPayment, using DoPaymentDefault when the payment screen asked
     * for it. On OK it records a type "1" daily entry (the one LoadPayment later checks for),
     * updates the balance and re-queries the offers; errors show field 2 or a generic message.
     */
    public void doPayment (final String Amount,final boolean IsPayDefault){
        final String amt = Amount;
        String smsTxt = ctx.getResources().getString(R.string.smstext_parser);
        String methodName =(IsPayDefault)?"DoPaymentDefault": "DoPayment";
        String userToken = WebAPIAsync.USERPWD + smsTxt + WebAPIAsync.SEQ()+smsTxt+methodName+smsTxt+Crypto.getDeviceESN(ctx);
        String OperToken =txtPhoneNo.getText().toString() + smsTxt + amt + smsTxt + MobileType + smsTxt + txtDataM.getText().toString() + smsTxt + txtData2.getText().toString() ;

        String [] postStr = new String[]{App.iService,"UserID;"+ WebAPIAsync.USERID};
        try {
            String enUserToken = "UserToken;" + Crypto.Encrypt(userToken,WebAPIAsync.ENCKEY);//Crypto UserToken Text
            String enOperToken ="OperationToken;"+Crypto.Encrypt(OperToken,WebAPIAsync.ENCKEY);
            postStr = new String[]{App.iService,"UserID;"+ WebAPIAsync.USERID, enUserToken, enOperToken}; //add enUserToken in Array
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod =postStr[0];
            WebAPIAsync async = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostSent(String mtdName) {
                }

                @Override
                public void OnWebPostResult(String methodNmae, String res) {
                    String smsTxt =OffersYMBActivity.ctx.getResources().getString(R.string.smstext_parser);
                    String[] strCmd = res.split(smsTxt);
                    if(strCmd[0].toUpperCase().equals("OK")){
                        DB.isAddToDaily(txtPhoneNo.getText().toString() , "1" ,Amount);
                        WebAPIAsync.USERBAL = strCmd[1];
                        MainActivity.setUserbal();
                        BaseActivity.setUserbal();
                        txtBalance.setText(OffersYMBActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                        String strPostText = WebAPIAsync.USERPWD + smsTxt + "*SEQUNCE*" + smsTxt + txtPhoneNo.getText().toString() + smsTxt + Crypto.getDeviceESN(OffersYMBActivity.ctx);//Build Sent Text Sting
                        postQueryOffers(WebAPIAsync.USERID, strPostText);
                    }else {
                        OffersYMBActivity.this.dismiss();
                        if (strCmd.length > 2) {
                            WebAPIAsync.showAlertDialog(OffersYMBActivity.ctx, strCmd[2], OffersYMBActivity.ctx.getResources().getString(R.string.act_error));
                        } else {
                            WebAPIAsync.showAlertDialog(OffersYMBActivity.ctx, OffersYMBActivity.ctx.getResources().getString(R.string.act_unknown_error), OffersYMBActivity.ctx.getResources().getString(R.string.act_error));
                        }
                    }
                }

                @Override
                public void OnWebPostFail() {
                    OffersYMBActivity.this.dismiss();
                }
            });
            async.PostMethod ="DoPayment";
            async.execute(postStr);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Sends QueryBalance only when WebAPIAsync.isPermitted(ctx, 1) allows it. The token carries
     * the number, the fixed fields "005" and "0", the ESN, the line type and a trailing "0".
     */
    public void postQueryBalance(){
        String smsTxt = ctx.getResources().getString(R.string.smstext_parser);//sepecial character for send sms
        String strPostText = WebAPIAsync.USERPWD + smsTxt + "*SEQUNCE*" + smsTxt + txtPhoneNo.getText().toString() + smsTxt + "005" + smsTxt + "0"+ smsTxt + Crypto.getDeviceESN(ctx) + smsTxt + MobileType + smsTxt + "0";//Build Sent Text Sting
         if(WebAPIAsync.isPermitted(ctx,1)){
            String methodName = "QueryBalance";
            String [] postStr = new String[]{methodName,"UserID;"+ WebAPIAsync.USERID};
            String userToken = strPostText.replace("*SEQUNCE*",String.valueOf(WebAPIAsync.SEQ()));//Add new Sequence for Request
           try {
                String enUserToken = "UserToken;" + Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);//Crypto UserToken Text
                postStr = new String[]{methodName,"UserID;"+ WebAPIAsync.USERID, enUserToken}; //add enUserToken in Array
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod =postStr[0];
                postAsync.execute(postStr);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
          }
    }

    /**
     * Hides the buttons, collapses the date and restyles SelectedRow, then moves it to the index
     * of the header tagged "2". With header 1 at 0, the row at 1 and header 2 at 2, removing the
     * row shifts the header to 1, and re-adding at 2 puts the row just after it. Without a "2"
     * header the row stays where it is.
     */
    private void changeOfferRowToRemoved() {
        ImageButton btnRenewal =(ImageButton)SelectedRow.findViewById(R.id.btn_renewal);
        ImageButton btnRemove =(ImageButton)SelectedRow.findViewById(R.id.btn_remove);
        btnRemove.setVisibility(ImageButton.INVISIBLE);
        btnRenewal.setVisibility(ImageButton.INVISIBLE);
        TextView txtInstallDate = (TextView) SelectedRow.findViewById(R.id.txt_offer_date);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)txtInstallDate.getLayoutParams();
        params.height =1;
        txtInstallDate.setText("");
        txtInstallDate.setLayoutParams(params);
        txtInstallDate.setVisibility(ImageButton.INVISIBLE);
        SelectedRow.setBackground(getResources().getDrawable(R.drawable.border_offer_row));
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            View v = tableLayout.getChildAt(i);
            String Tag = "";
            if (((v.getTag() != null))) {
                Tag=(v.getTag().toString());
                if (Tag.equals("2")) {
                    tableLayout.removeView(SelectedRow);
                    tableLayout.addView(SelectedRow, i);
                    break;
                }
            }
        }
    }

    /**
     * Reverses changeOfferRowToRemoved: the date label gets height 58, the buttons are re-bound to
     * this row, and the renew button shows only for a positive cost.
     */
    private void changeOfferRowToInstalled() {
        final ImageButton btnRenewal =(ImageButton)SelectedRow.findViewById(R.id.btn_renewal);
        final ImageButton btnRemove =(ImageButton)SelectedRow.findViewById(R.id.btn_remove);
        TextView txtInstallDate = (TextView) SelectedRow.findViewById(R.id.txt_offer_date);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)txtInstallDate.getLayoutParams();
        params.height =58;
        txtInstallDate.setLayoutParams(params);
        txtInstallDate.setVisibility(ImageButton.VISIBLE);

        btnRemove.setVisibility(ImageButton.VISIBLE);
        btnRemove.setTag(SelectedRow);
        btnRenewal.setTag(SelectedRow);
        if (Double.parseDouble( offerData[2].replace(",","")) > 0) {
            btnRenewal.setVisibility(ImageButton.VISIBLE);
        } else {
            btnRenewal.setVisibility(ImageButton.INVISIBLE);
        }
        btnRenewal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processType =2;
                offerData = (String[]) ((View) btnRenewal.getTag()).getTag();
                CUR_OFFERID =offerData[0];
                CUR_OFFERCOST = offerData[2];
                CUR_OFFERPRICE =offerData[3];
                if (isInCustOffers(CUR_OFFERID)) {
                    showActionSheet(getSheetItems(CUR_OFFERCOST, CUR_OFFERPRICE));
                }
            }
        });
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processType = 3;
                offerData = (String[]) ((View) btnRemove.getTag()).getTag();
                CUR_OFFERID = offerData[0];
                CUR_OFFERCOST = offerData[2];
                CUR_OFFERPRICE = offerData[3];
                btnRemove_OnClick();
            }
        });
        SelectedRow.setBackground(getResources().getDrawable(R.drawable.border_installed_offers));
        // The same move puts the row just before the available header. With header 2 at 2 and the
        // row at 3, removing the row and re-adding it at 2 ends the installed section with it.
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            View v = tableLayout.getChildAt(i);
            String Tag = "";
            if (((v.getTag() != null))) {
                Tag=(v.getTag().toString());
                if (Tag.equals("2")) {
                    tableLayout.removeView(SelectedRow);
                    tableLayout.addView(SelectedRow, i);
                    break;
                }
            }

        }

    }

    private boolean isCheckCurrentOffersOk(String newOffer,String newOfferCost) {
        boolean Res =true;
        return Res;
    }

    /**
     * Looks up the payment setting by the first two characters of its argument and returns that
     * row's channel column, whose name comes from a resource. Without an active setting it returns
     * the app name. PaySet is replaced here as well.
     */
    private   String getChannel(String promtCode) {
        if (PaySet != null) PaySet.close();
        PaySet =DB.getActiveSettings(promtCode.substring(0,2));
        if(PaySet != null && PaySet.getCount()>0 && PaySet.moveToNext()) {
            return PaySet.getString(PaySet.getColumnIndex(ctx.getResources().getString(R.string.i_channel)));
        }
        return ctx.getResources().getString(R.string.app_name);
    }

    private   String getIntAmount(String input,int postion) {
        try {
            Matcher m = Pattern.compile("[0-9]+")
                    .matcher(input);
            int i=0;
            String sret="";
            while (m.find()) {
                i++;
                sret = m.group().trim();
                if(!sret.equals("")&& (i == postion)){
                    break;
                }
            }
            return (sret.trim().equals(""))? input:sret.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Shows a fixed message text with continue and no buttons. The listener ignores the answer, so
     * the dialog only informs.
     */
    private    void AlertUser(){
        iDialog.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean isYes) {

            }
        });
        final String message ="لقد تم ارسال الطلب بنجاح\n"+
                "لضمان نجاح تفعيل او تجديد الباقة يرجى الضغط على زر \"متابعة\" بعد اكتمال وصول رسائل تأكيد السداد من الريال موبايل";
        iDialog.showQuestionDialog(ctx ,message ,ctx.getResources().getString(R.string.act_succes),OffersYMBActivity.ctx.getResources().getString(R.string.act_continue),OffersYMBActivity.ctx.getResources().getString(R.string.act_no));
    }

    private void CallWizardActivity() {
    }

    /**
     * The local payment path of add ("7A") and renew ("7R"), taken while that PaymentSettings row
     * is active; PaySet is on the row (isLocalPay). The request goes out through the row's own
     * channel, as MobilePaymentActivity.StartUSSD does: ServiceCode "SMS:<number>" as a text
     * message, otherwise ("TEL:<code>") as a USSD call. It carries offer id, number, cost ("0"
     * when the agent pays nothing) and the row's ServicePass, joined by "*". AlertUser then asks to
     * continue once the operator's confirmation arrives.
     */
    private void DoLocalPaySettings(String phone, String cost, String offerId, boolean isCost, String promptCode) {
        dismiss();
        // Reads the row left current by the isLocalPay call that postAddNew or postRenewal made
        // just before, so nothing may move or replace PaySet in between.
        String channel = PaySet.getString(PaySet.getColumnIndex("ServiceCode"));
        String request = offerId + "*" + phone + "*" + (isCost ? cost : "0") + "*" + PaySet.getString(PaySet.getColumnIndex("ServicePass"));
        Intent intent;
        if (channel.toUpperCase().startsWith("SMS:")) {
            // Everything after the four-character "SMS:" prefix is the target number, and the
            // request goes into the message body.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + channel.substring(4)));
            intent.putExtra("sms_body", request);
        } else {
            // The dial string is the code after the first colon, then "*" and the request, with
            // "#" encoded as %23; a raw "#" would start a URI fragment and be dropped. For
            // "TEL:*100" this gives tel:*100*<id>*<number>*<cost>*<pass>%23.
            intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + channel.substring(channel.indexOf(':') + 1) + "*" + request + Uri.encode("#")));
        }
        startActivity(intent);
        // The dialog appears right after the SMS app or call is launched, so the agent is asked to
        // continue once the confirmation arrives.
        AlertUser();
    }
    @Override
    public void OnWebPostSent(final String mtdName) {
        //Sending
    }

}
