/*
 * Screen where an agent enters a 9-digit subscriber number, queries that line's type and the
 * agent's balance from a web service, lists matching offers from the local database, and submits a
 * chosen offer. Typing 9 digits (or pressing the query button) runs startQuery, which validates
 * the number and calls postQueryBalance; its reply updates the balance and hands the line type to
 * showLineType, which either loads offers for that type or leaves the radios for the user to pick.
 * loadLocalOffers fills DBHelper.DataOffers on a worker thread and signals handler, which builds
 * one tagged row per record. Tapping a row fills offerData and opens an action sheet; choosing its
 * item checks cost against balance and, after a yes/no dialog, postAddNew sends the request. The
 * static ctx, WebAPIAsync.USERBAL, CUSTOFFER and the offerData and MobileType fields carry state
 * between these steps.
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
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.SpelNumber;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;

/**
 * Implements the action sheet listener so onOtherButtonClick and onDismiss receive the offer
 * sheet's events.
 */
public class OffersSBAActivity extends BaseActivity implements ActionSheet.ActionSheetListener{


  /**
   * Set by the caller before launch; shown in the toolbar and passed on to the contact search
   * screen.
   */
  public static String TITLE;
  /**
   * Cleared in onStop.
   */
  public static boolean isActive;

  private EditText txtPhoneNo;
  private TableLayout tableLayout;
  LinearLayout linearLayout;
  private RadioGroup radioGroup;
  private RadioButton rdoPrePaid;
  private RadioButton rdoPostPaid;
  private RadioButton rdoSabaNet;
  private TextView txtData2;
  private ImageButton loadButton;
  private ImageButton btnCopy;
  private TextView txtTitle;

  private WebAPIAsync postAsync;
  /**
   * NEW_OFFERID, NEW_OFFERNAME, NEW_OFFERCOST and NEW_OFFERTYPE hold the selected offer, copied
   * from offerData by the row click and sheet callbacks and joined into the operation token by
   * btnAddNew_OnClick.
   */
  public String NEW_OFFERID;
  public String NEW_OFFERNAME;
  public String NEW_OFFERCOST;
  public String NEW_OFFERTYPE;
  private ProgressDialog progress;
  /**
   * Line type code: "1" postpaid, "2" prepaid, "3" the rdoSabaNet radio, "0" unknown; it replaces
   * XXX in the offer SQL and is sent with the add request.
   */
  private String MobileType;
  private ActionSheet iActionSheet;
  /**
   * Static context set to this activity in onCreate; the handler, worker threads and listeners all
   * reach the UI through it.
   */
  public static Context ctx;

  /**
   * Column values of a row: rebuilt for each record while rows are built, then replaced by the
   * tapped row's tag.
   */
  private String[] offerData;
  private boolean isShownSheet = false;

  /**
   * Offer IDs compared case-insensitively by isInCustOffers; null means no offers are listed
   * there, and reset sets it back to null.
   */
  public static String[] CUSTOFFER;

  private Button btnReset;
  private Button btnQuery;
  private TextView txtSubcriberName;

  /**
   * Created during field initialisation on the UI thread, so handleMessage runs there;
   * loadLocalOffers' worker sends it an empty message once DBHelper.DataOffers has been filled.
   */
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Shared static cursor; it is closed at the end of this method, so each message needs a
      // freshly loaded cursor.
      Cursor cursor = DBHelper.DataOffers;
      if (cursor != null) {
        try {
          WebAPIAsync.HideSoftKeyboard((Activity)ctx);
          if (cursor.getCount() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            tableLayout.removeAllViews();
            while (cursor.moveToNext()) {
              // A new array per record is needed because each row keeps its array as its tag;
              // reusing one array would make every row report the last record.
              offerData = new String[cursor.getColumnCount()];
              for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Blob columns are turned into text with the platform default charset so every
                // value can go into the String array.
                if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                  byte[] offerId = cursor.getBlob(i);
                  offerData[i] = new String(offerId);
                } else {
                  // String.valueOf turns a null column into the text "null", which showOfferCost
                  // treats as no cost.
                  offerData[i] = String.valueOf(cursor.getString(i));
                }
              }

              View v = View.inflate(ctx, R.layout.item_offer_sba, null);
              TextView txtOfferName = (TextView) v.findViewById(R.id.txt_offer_Name);
              TextView txtOfferCost = (TextView) v.findViewById(R.id.txt_offer_cost);

              // Read back by tablerowOnClickListener and removeFromOffers: index 0 is the offer
              // ID, 1 the name, 2 the cost and, when present, 3 the offer type.
              v.setTag(offerData);
              txtOfferName.setText(cursor.getString(cursor.getColumnIndex("OfferName")));

             // Overwritten for each record, so after the loop the table's tag holds the last
             // record's OfferId.
             tableLayout.setTag(String.valueOf(cursor.getInt(cursor.getColumnIndex("OfferId"))));
              txtOfferCost.setText(ctx.getResources().getString(R.string.act_offer_cost) +" "+ cursor.getString(cursor.getColumnIndex("OfferCost")) +" " +ctx.getResources().getString(R.string.act_rial));
              WebAPIAsync.setAppFont(ctx, txtOfferName, "a1.ttf", 20);
              v.setVerticalScrollBarEnabled(true);
              v.setClickable(true);
              v.setOnClickListener(tablerowOnClickListener);
              tableLayout.addView(v);

            }
          }
        }catch (Exception ex)
        {
          // An exception stops building the remaining rows, but the cursor is still closed below.
          Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        cursor.close();
        tableLayout.refreshDrawableState();
      } else {
        Toast.makeText(ctx, ctx.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
      }
    }
  };

  @Override
  public void onStop()
  {
    super.onStop();
    // Cleared whenever the screen leaves the foreground.
    isActive=false;
  }



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_offers_sba);
    OffersSBAActivity.ctx = this;
    // finish() only schedules the close; the rest of onCreate still runs.
    if (getIntent().getBooleanExtra("EXIT", false)) {
      finish();
    }
    tableLayout = (TableLayout)findViewById(R.id.tableOffers);
    // toolbar comes from BaseActivity, as does txtBalance below.
    txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
    linearLayout = (LinearLayout) this.findViewById(R.id.lyt_offers);

    this.toolbar.setBackgroundColor(OffersSBAActivity.ctx.getResources().getColor(R.color.blue1));
    txtData2 = (TextView) this.findViewById(R.id.lbl_data2);
    btnReset = (Button)this.findViewById(R.id.btn_reset);
    btnReset.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { btnReset_OnClick(); }
    });

    btnQuery = (Button)this.findViewById(R.id.btn_query);
    btnQuery.setOnClickListener(new View.OnClickListener()  {
      public void onClick(View v) {
        btnQuery_OnClick();
      }
    });

    this.loadButton = (ImageButton)this.findViewById(R.id.btn_load_contacts);
    loadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadContactActivity(txtTitle.getText().toString());
      }
    });

    this.txtPhoneNo = (EditText)this.findViewById(R.id.txt_phoneno);
    this.txtPhoneNo.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s) {}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      // setLogo runs first and may rewrite the text, which triggers this callback again with the
      // corrected value.
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(s==null || s.equals("") || s.length() == 0){
          setLogo("");
        }else{
          setLogo(s.toString());
          // Exactly 9 characters starts the lookup automatically, filling the contact name first.
          if(s.length() == 9){
            txtSubcriberName.setText(DataHelper.getContactName(ctx, s.toString()));

            // USERBAL carries grouping commas, e.g. "1,250" parses as 1250.0; an automatic query
            // needs at least 10, while the query button skips this check.
            double balance = Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""));
            if(balance >= 10) {
              startQuery();
            }else
            {
              WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance),ctx.getResources().getString(R.string.act_fail));
            }

          }
        }
      }
    });

    this.btnCopy = (ImageButton)this.findViewById(R.id.btn_copy);
    btnCopy.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        // Copying works only once the number is locked, which happens after a successful balance
        // query via setControlStatus(false, true).
        if (!txtPhoneNo.isEnabled()) {
          // The button is disabled after a successful copy.
          btnCopy.setEnabled(!WebAPIAsync.CopyText(ctx, txtPhoneNo));
        }

      }
    });


    radioGroup = (RadioGroup)this.findViewById(R.id.radio_Group);
    this.rdoPrePaid = (RadioButton) this.findViewById(R.id.rdo_prepid);
    // Each radio stores its type code, reloads offers through Radio_OnClick and shows the offer
    // list.
    this.rdoPrePaid.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { MobileType = "2"; Radio_OnClick("2"); rdoPrePaid.setChecked(true); linearLayout.setVisibility(View.VISIBLE);
      }
    });

    this.rdoPostPaid = (RadioButton) this.findViewById(R.id.rdo_pstpid);
    this.rdoPostPaid.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { MobileType = "1"; Radio_OnClick("1"); rdoPostPaid.setChecked(true); linearLayout.setVisibility(View.VISIBLE);
      }
    });

    this.rdoSabaNet = (RadioButton) this.findViewById(R.id.rdo_sabanet);
    this.rdoSabaNet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { MobileType = "3"; Radio_OnClick("3"); rdoSabaNet.setChecked(true); linearLayout.setVisibility(View.VISIBLE);
      }
    });


    txtTitle.setText(TITLE);
    ImageButton backButton = (ImageButton)  this.toolbar.findViewById(R.id.btn_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    this.txtSubcriberName = (TextView) this.findViewById(R.id.txt_contact_name);

    // Registers a static callback on the contact search screen that fills the number and name when
    // a contact is picked.
    SearchSBFActivity.OnSelectedItem(new SelectSBFItemListener() {
      @Override
      public void OnSelectedItem(ContactItem item) {
        item.getContactName();
        // Formatting characters are stripped, e.g. "(71) 234-5678" becomes "712345678".
        String No = item.getDefaultPhone().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
        // keep only the local 9-digit number when an international prefix is present
        if (No.startsWith("00967") || No.startsWith("967") || No.startsWith("+967")) {
          No = No.substring(No.length() - 9, No.length());
        }
        txtSubcriberName.setText(item.getContactName());
        // Setting the text fires onTextChanged, so a 9-digit number starts the query.
        txtPhoneNo.setText(No);
     }
    });
    // Initial state: number entry and contact button enabled, offer table and copy button
    // disabled, radio group hidden.
    setControlStatus(true, false);

    // Shows the cached balance until a query reply or an add reply replaces it.
    this.txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
    WebAPIAsync.setAppFont(OffersSBAActivity.ctx, this.txtData2, "a1.ttf", 20);
    WebAPIAsync.setAppFont(OffersSBAActivity.ctx, this.txtSubcriberName , "a1.ttf", 20);
    WebAPIAsync.setAppFont(OffersSBAActivity.ctx, this.txtBalance , "a1.ttf", 24);

    WebAPIAsync.setRidoFont(OffersSBAActivity.ctx, this.rdoPostPaid, "a1.ttf", 20);
    WebAPIAsync.setRidoFont(OffersSBAActivity.ctx, this.rdoPrePaid, "a1.ttf", 20);

  }


  /**
   * Shows a non-cancelable progress dialog, then a worker thread polls SearchSBFActivity.ISDONE
   * every 10 ms before configuring and starting that screen.
   */
  private void loadContactActivity(final String Titeel)
  {
    StartWatingProgress(ctx.getResources().getString(R.string.act_loadin_id));
    Thread thread = new Thread(new Runnable() {
      public void run() {

        // wait until the contact list has been loaded
        while (!SearchSBFActivity.ISDONE) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        progress.dismiss();
        // Type, title and filter patterns are static fields that the search screen reads after it
        // starts.
        SearchSBFActivity.TYPE = 2;
        SearchSBFActivity.TITLE = TITLE;
        SearchSBFActivity.FILTERVALUES = new String[]{"", "71%", "+96771%", "0096771%"};
        Intent i = new Intent();
        i = new Intent(ctx, SearchSBFActivity.class);
        // NEW_TASK is added because the activity is started from the static context on a worker
        // thread.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
      }
    });
    thread.start();
  }




  /**
   * Returns silently when the service flag is off; otherwise the query runs on a worker and
   * handler builds the rows.
   */
  protected void loadLocalOffers(String sql) {

    final DBHelper db = new DBHelper(ctx);
    if (!db.GetServiceAvailability("AddSabafonOfferAdenServiceAvailable", false)) {
      return;
    }

    // This check runs the query once on the calling thread; if it returns null, the default offer
    // query for the current MobileType replaces the given SQL, and the worker runs the final query
    // again.
    if(db.getLocalOffers(sql)==null )
    {
      // XXX becomes the line type code and YYYY the quoted value '1'.
      sql=  ctx.getResources().getString(R.string.sql_offer_sbf).replace("XXX", MobileType).replace("YYYY", "'1'");
    }

    final String Sql = sql;

    final Thread t = new Thread() {
      public void run() {
        db.getLocalOffers(Sql);
        handler.sendEmptyMessage(0);
      }
    };
    t.start();
  }


  /**
   * Stores the tapped row's column values, shows its cost and opens a one-item sheet.
   */
  private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      offerData = (String[]) v.getTag();
      NEW_OFFERID = offerData[0];
      showOfferCost();
      showActionSheet(getSheetItems(NEW_OFFERID));
    }
  };

  /**
   * Copies the name, cost and type from offerData; records with three columns get type "0".
   */
  private void showOfferCost() {
    NEW_OFFERNAME = offerData[1];
    NEW_OFFERCOST = offerData[2];
    if (offerData.length > 3) {
      NEW_OFFERTYPE = offerData[3];
    } else {
      NEW_OFFERTYPE = "0";
    }
    // Empty, null or "null" cost clears the label; otherwise the raw cost is shown in brackets
    // followed by SpelNumber's text for it, e.g. "1,500" gives "(1,500)" then NumToStr(1500.0).
    if (NEW_OFFERCOST == null || NEW_OFFERCOST.equals("") || NEW_OFFERCOST.length() == 0 || NEW_OFFERCOST.equals("null")) {
      txtData2.setText("");
    } else {
      // Grouping commas are removed from the cost before it is parsed.
      txtData2.setText("("+NEW_OFFERCOST+")" + " "+SpelNumber.NumToStr(Double.parseDouble(NEW_OFFERCOST.replace(",", ""))));
    }
  }

  /**
   * Linear, case-insensitive scan; a null CUSTOFFER always gives false.
   */
  private boolean isInCustOffers(String OfferId) {
    boolean inCust = false;
    if (CUSTOFFER != null) {
      for (String custOffer : CUSTOFFER) {
        if (custOffer.toUpperCase().equals(OfferId.toUpperCase())) {
          inCust = true;
          break;
        }
      }
    }
    return inCust;
  }



  /**
   * isShownSheet stays true until a sheet button is chosen or the sheet is dismissed.
   */
  public void showActionSheet(String[] sheetItems) {
    isShownSheet = true;
    ActionSheet actionSheet = new ActionSheet();
    // The sheet reports back to this activity through the listener methods below.
    iActionSheet = ActionSheet.createBuilder((Activity) ctx, getSupportFragmentManager())
            .setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel))
            .setOtherButtonTitles(sheetItems)
            .setCancelableOnTouchOutside(true).setCancelableOnTouchOutside(true).setListener(this).show();
  }

  /**
   * Label is the change text for offers already in CUSTOFFER, otherwise the new text; the array
   * always has one item.
   */
  private String[] getSheetItems(String OfferId) {
    String lblName = (isInCustOffers(OfferId) ? ctx.getResources().getString(R.string.lyt_change_label) : ctx.getResources().getString(R.string.lyt_new_label));
    return new String[]{lblName};

  }

  /**
   * index is not read because the sheet has a single item; offers already in CUSTOFFER are
   * ignored.
   */
  @Override
  public void onOtherButtonClick(final ActionSheet actionSheet, int index) {
    isShownSheet = false;

    if (!isInCustOffers(offerData[0])) {
      NEW_OFFERID = offerData[0];
      NEW_OFFERNAME = offerData[1];
      NEW_OFFERCOST = offerData[2];

      // Both values lose their commas before comparing, e.g. cost "2,000" against balance "1,500"
      // gives 2000 > 1500 and the alert.
      double offercost = Double.parseDouble(NEW_OFFERCOST.replace(",", ""));
      double balance = Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""));
      if (offercost > balance) {
        WebAPIAsync.showAlertDialog(OffersSBAActivity.ctx, OffersSBAActivity.ctx.getResources().getString(R.string.act_wrong_balance), OffersSBAActivity.ctx.getResources().getString(R.string.act_fail));
      } else {
        btnAddNew_OnClick();
      }
    }
  }

  @Override
  public void onDismiss(final ActionSheet actionSheet, boolean isCancel) {
    iActionSheet = null;
    isShownSheet = false;
  }


  /**
   * Every menu item falls to the empty default; the cost words are then redrawn from offerData[2],
   * so a row must have been tapped first.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      default:
    }
    if (offerData[2] == null || offerData[2].equals("") || offerData[2].length() == 0) {
      txtData2.setText("");
    } else {
      txtData2.setText(SpelNumber.NumToStr(Double.parseDouble(offerData[2])));
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Registers the yes handler on iDialog before showing the question; on yes, controls are locked
   * and a progress dialog shown, and only flag 1 sends a request.
   */
  private void ConfirmPostAlert(final String userToken, final String OperationToken, final int flag, final String msg) {
    iDialog.OnSelect(new DialogListener() {
      @Override
      public void OnSelected(boolean isYes) {
        if (isYes) {
          WebAPIAsync.CONTEXT = ctx;
          setControlStatus(false, false);
          StartWatingProgress();
          if (flag == 1) {
            postAddNew(WebAPIAsync.USERID, userToken, OperationToken);
          }

        }
      }
    });
    iDialog.showQuestionDialog(ctx, msg + ctx.getResources().getString(R.string.act_qMark), ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
  }


  /**
   * For each CUSTOFFER entry, removes the first row whose tagged ID matches case-insensitively; it
   * acts only when the first entry is an empty string.
   */
  private void removeFromOffers() {
    if (CUSTOFFER != null && CUSTOFFER.length > 0 && CUSTOFFER[0].equals("")) {
      for (String offerId : CUSTOFFER) {
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
          View item = tableLayout.getChildAt(i);
          String[] offerData = (String[]) item.getTag();
          if (offerId.toUpperCase().equals(offerData[0].toUpperCase())) {
            tableLayout.removeView(item);
            break;
          }
        }
      }
    }
  }

  /**
   * Clears the table first; offers reload only when the number has exactly 9 characters.
   */
  private void Radio_OnClick(String MobileType) {

    tableLayout.removeAllViews();

    if (txtPhoneNo.getText().toString().length() != 9) {
      return;
    }

    if (!this.MobileType.equals(MobileType)) {
      this.MobileType = MobileType;
    }

    // The type code is substituted into the offer SQL, as in loadLocalOffers' fallback.
    loadLocalOffers(ctx.getResources().getString(R.string.sql_offer_sbf).replace("XXX", this.MobileType).replace("YYYY", "'1'"));
  }

  /**
   * The dialog theme comes from a string resource parsed as an int; an empty message falls back to
   * the sending title. The dialog can't be cancelled, so dismiss() or the loader thread must close
   * it.
   */
  private void StartWatingProgress(String msg) {
    progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
    if (msg.equals("")){
      msg = ctx.getResources().getString(R.string.act_sending_id);
    }
    progress.setTitle(msg);
    progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
    progress.setCancelable(false);
    progress.show();
  }

  private void StartWatingProgress() {
    progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
    progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
    progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
    progress.setCancelable(false);
    progress.show();
  }

  /**
   * Returns the screen to its initial state with no selection, type "0" and no listed offers.
   */
  private void btnReset_OnClick() {
    setControlStatus(true, false);
    txtPhoneNo.setText("");
    txtData2.setText("");
    txtSubcriberName.setText("");
    CUSTOFFER = null;
    NEW_OFFERID = "";
    NEW_OFFERNAME = "";
    NEW_OFFERCOST = "";
    MobileType = "0";
    NEW_OFFERTYPE = "0";
    linearLayout.setVisibility(View.INVISIBLE);
    rdoPrePaid.setChecked(false);
    rdoPostPaid.setChecked(false);
    rdoSabaNet.setChecked(false);
    offerData = null;

    // Radios stay disabled until a query reply sets them.
    rdoPostPaid.setEnabled(false);
    rdoPrePaid.setEnabled(false);
    rdoSabaNet.setEnabled(false);


    tableLayout.removeAllViews();
    // Opens the keyboard on the number field so a new number can be typed at once.
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(txtPhoneNo, 0);
    txtPhoneNo.requestFocus();

  }


  /**
   * The radio group shows only when isInList is true, which also enables the radios.
   */
  private void setControlStatus(boolean isEnable, boolean isInList) {

    // Number entry and contact button follow isEnable; the offer table and copy button follow
    // isInList.
    this.txtPhoneNo.setEnabled(isEnable);
    tableLayout.setEnabled(isInList);
    this.loadButton.setEnabled(isEnable);
    btnCopy.setEnabled(isInList);
    if (isInList) {
      // Only these two radios change here; rdoSabaNet's enabled state is set through setRadio.
      rdoPostPaid.setEnabled(isInList);
      rdoPrePaid.setEnabled(isInList);
      radioGroup.setVisibility(View.VISIBLE);

    } else {
      radioGroup.setVisibility(View.INVISIBLE);
    }
    if (CUSTOFFER != null) {
      if (!CUSTOFFER[0].equals("0")) {

      }
    }

  }

  private void btnQuery_OnClick() {
    startQuery();
  }

  /**
   * A worker thread posts back to a Handler made on the calling thread, so validation, dialogs and
   * the request run on the UI thread.
   */
  private void startQuery() {
    final Handler handler = new Handler();

    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          Thread.sleep(0);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        handler.post(new Runnable() {
          public void run() {
            if (isCorrectPhone()) {
              try {
                DBHelper db = new DBHelper(OffersSBAActivity.ctx);
                if (!db.GetServiceAvailability("AddSabafonOfferAdenServiceAvailable", false)) {
                  // Stops without any message when the service flag is off.
                  return;
                }
                String No = OffersSBAActivity.this.txtPhoneNo.getText().toString();
                String Dot = ctx.getResources().getString(R.string.smstext_parser);
                // Fields are joined by the parser separator; *SEQUNCE* is a placeholder that
                // postQueryBalance replaces with the next sequence value.
                String Msg = WebAPIAsync.USERPWD + Dot + "*SEQUNCE*" + Dot + No + Dot + "027" + Dot + "0" + Dot + Crypto.getDeviceESN(OffersSBAActivity.ctx);
                postQueryBalance(WebAPIAsync.USERID, Msg);
              } catch (Exception e) {
                WebAPIAsync.showAlertDialog(OffersSBAActivity.ctx, OffersSBAActivity.ctx.getResources().getString(R.string.act_sendsmsfail), OffersSBAActivity.ctx.getResources().getString(R.string.act_fail));
                e.printStackTrace();
              }
            }
          }
        });
      }
    });
    thread.start();
  }

  /**
   * Enables or disables all three radios together.
   */
  private void setRadio(boolean Enabled)
  {
    rdoPostPaid.setEnabled(Enabled);
    rdoPrePaid.setEnabled(Enabled);
    rdoSabaNet.setEnabled(Enabled);

  }

  /**
   * Posts QueryBalance as OffersSBFActivity does. On OK or HOLD, field 8 is the line type and
   * field 9 the balance; offers load for that type with the radios disabled. A type "0" or a reply
   * without it leaves the radios for the user. Other replies change nothing.
   */
  public void postQueryBalance(String UID, String UToken) {
    // Returns silently when permission check 1 fails.
    if (!WebAPIAsync.isPermitted(ctx, 1)) {
      return;
    }
    // The first element is the method name; the others are "key;value" pairs, with the token
    // filled in below.
    String[] param = new String[]{"QueryBalance", "UserID;" + UID, ""};
    try {
      // The sequence value is substituted before the whole token is encrypted with ENCKEY.
      param[2] = "UserToken;" + Crypto.Encrypt(UToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ())), WebAPIAsync.ENCKEY);
      postAsync = new WebAPIAsync(new WebListener() {
        @Override
        public void OnWebPostSent(String Url) {}

        @Override
        public void OnWebPostFail() {
          dismiss();
        }

        @Override
        public void OnWebPostResult(String Url, String Result) {
          dismiss();
          // The reply is split on the same separator the token uses.
          String[] d = Result.split(ctx.getResources().getString(R.string.smstext_parser));
          if (d[0].toUpperCase().equals("OK") || d[0].toUpperCase().equals("HOLD")) {
            // The balance is updated only when the reply has at least 10 fields.
            if (d.length > 9) {
              WebAPIAsync.USERBAL = d[9];
              txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
            }
            // Locks number entry and shows the radio group before the line type is applied.
            setControlStatus(false, true);
            // A reply with fewer than 9 fields is treated as type "0", leaving the choice to the
            // user.
            showLineType(d.length > 8 ? d[8] : "0");
          }
        }
      });
      postAsync.PostMethod = param[0];
      postAsync.execute(param);
    } catch (Exception e) {
      e.printStackTrace();
      WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
    }
  }

  /**
   * Checks the radio matching the code; other codes leave the checks as they are.
   */
  private void showLineType(String type) {
    MobileType = type;

    switch (MobileType) {
      case "1":
        rdoPostPaid.setChecked(true);
        rdoSabaNet.setChecked(false);
        rdoPrePaid.setChecked(false);
        break;
      case "2":
        rdoPostPaid.setChecked(false);
        rdoSabaNet.setChecked(false);
        rdoPrePaid.setChecked(true);
        break;
      case "3":
        rdoPostPaid.setChecked(false);
        rdoSabaNet.setChecked(true);
        rdoPrePaid.setChecked(false);
        break;
      default:
        break;
    }


    // Type "0" enables the radios and loads nothing until the user picks one.
    if (MobileType.equals("0")) {
      setRadio(true);
      return;
    }
    // Any other code locks the radios and loads offers for that code.
    setRadio(false);
    loadLocalOffers(ctx.getResources().getString(R.string.sql_offer_sbf).replace("XXX", this.MobileType).replace("YYYY", "'1'"));

  }

  /**
   * Exceptions from dismissing are swallowed so reply handling continues.
   */
  private void dismiss() {
    try {
      if (progress != null) {
        progress.dismiss();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Keeps only input starting with "71": "72" becomes "7" with the cursor after it, while any
   * input whose first digit is not 7 (e.g. "5") is cleared.
   */
  private void setLogo(String value) {
    if (value.length() >= 2) {
      if (!value.substring(0, 2).equals("71")) {
        if (txtPhoneNo.getText().toString().startsWith("7")) {
          txtPhoneNo.setText(value.substring(0, 1));
          txtPhoneNo.setSelection(1);
        } else {
          txtPhoneNo.setText("");
        }
      }
    } else {
      if (value.length() >= 1) {
        if (!value.substring(0, 1).equals("7")) {
          txtPhoneNo.setText("");
        }
      }
    }
  }

  /**
   * Hides the keyboard, then rejects empty input, fewer than 9 characters, a prefix other than
   * "71", a length other than 9 and one fixed excluded number, each with the same alert.
   */
  private boolean isCorrectPhone() {
    WebAPIAsync.HideSoftKeyboard((Activity) ctx);
    String No = txtPhoneNo.getText().toString();
    if (No.isEmpty() || No.trim().equals("")) {
      WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
      return false;
    } else if (No.length() < 9) {
      WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
      return false;
    } else if (!No.substring(0, 2).equals("71") || No.length() != 9 || No.equals("711111111")) {
      WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
      return false;
    }
    return true;
  }




  /**
   * Uses App.iService as the method; both tokens are encrypted separately with ENCKEY after the
   * sequence placeholder is filled.
   */
  public void postAddNew(String uid, String userToken, String operationToken) {
    String[] param = new String[4];
    param[0] = App.iService;
    param[1] = "UserID;" + uid;
    userToken = userToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
    try {
      param[2] = "UserToken;" + Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);
      param[3] = "OperationToken;" + Crypto.Encrypt(operationToken, WebAPIAsync.ENCKEY);
      postAsync = new WebAPIAsync(new WebListener() {
        @Override
        public void OnWebPostSent(String Url) {}

        @Override
        public void OnWebPostResult(String Url, String Result) {
          dismiss();
          String res = Result;
          String[] temp = res.split(ctx.getResources().getString(R.string.smstext_parser));
          // Any first field other than OK or HOLD is a failure, shown as "(field 1): field 2" when
          // there are at least 3 fields, otherwise as the raw reply.
          if (!temp[0].toUpperCase().equals("OK") && !temp[0].toUpperCase().equals("HOLD")){
            if (temp.length >= 3) {
              WebAPIAsync.showAlertDialog(ctx, "(" +temp[1] +"): "+ temp[2], ctx.getResources().getString(R.string.act_fail));
            } else {
              WebAPIAsync.showAlertDialog(ctx, res, ctx.getResources().getString(R.string.act_fail));
            }
            // An ECONNRESET message also calls WebAPIAsync.DESEQ().
            if (temp.length >= 3 && temp[2].toUpperCase().contains("ECONNRESET")) {
              WebAPIAsync.DESEQ();
            }

            // Unlocks number entry so the user can retry.
            setControlStatus(true, false);
          } else {
            // On success field 1 is the new balance: shown without commas here, stored with them
            // in USERBAL.
            OffersSBAActivity.this.txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + temp[1].replace(",", "") + ")");
            WebAPIAsync.USERBAL =temp[1];

            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc),ctx.getResources().getString(R.string.act_succes));

            // Tells the main and base screens to refresh their balance display.
            MainActivity.setUserbal(); BaseActivity.setUserbal();

          }
        }

        @Override
        public void OnWebPostFail() {
          dismiss();
          WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail),ctx.getResources().getString(R.string.act_fail));
        }
      });
      postAsync.PostMethod = param[0];
      postAsync.execute(param);
    } catch (Exception e) {
      dismiss();
      e.printStackTrace();
      WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
    }
  }




  /**
   * Validates the ID, then builds the user token (password, sequence placeholder, operation name,
   * device ESN) and the operation token (number, line type, ID, cost, offer type) and asks for
   * confirmation with flag 1.
   */
  private void btnAddNew_OnClick() {
    if (!isCorrectOfferId(NEW_OFFERID)) {
      return;
    }
    try {
      String Dot = ctx.getResources().getString(R.string.smstext_parser);
      ConfirmPostAlert(WebAPIAsync.USERPWD + Dot + "*SEQUNCE*" + Dot + "AddSFADOffer" + Dot + Crypto.getDeviceESN(OffersSBAActivity.ctx)
              , txtPhoneNo.getText().toString() + Dot + MobileType + Dot + NEW_OFFERID + Dot + NEW_OFFERCOST+ Dot + NEW_OFFERTYPE
              , 1, ctx.getResources().getString(R.string.act_addoffer_alert));
    } catch (Exception ex) {
      WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
      ex.printStackTrace();
    }
  }

  private void doSuccess(int flag){
  }

  /**
   * Hides the keyboard; rejects a null, blank or "0" ID with an alert.
   */
  private boolean isCorrectOfferId(String OfferId) {
    WebAPIAsync.HideSoftKeyboard((Activity) ctx);
    if (OfferId == null) {
      WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_offer), ctx.getResources().getString(R.string.act_warning));
      return false;
    } else if (OfferId.isEmpty() || OfferId.trim().equals("") || OfferId.equals("0")) {
      WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_offer), ctx.getResources().getString(R.string.act_warning));
      return false;
    }
    return true;
  }
}
