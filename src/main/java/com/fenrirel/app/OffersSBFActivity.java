/*
 * Lets the user pick a 9-digit subscriber number starting with "71", either typed or chosen from a
 * contact search screen. It asks the server for that line's type and the user's balance, then
 * loads matching offers from the local database into a table. Tapping an offer row opens a
 * one-item action sheet, then a yes/no dialog, and on yes sends an encrypted add-offer request.
 * The static ctx, WebAPIAsync.USERBAL and the fields offerData, MobileType and NEW_OFFER* carry
 * state between these steps. The query must set MobileType before offers load, and a background
 * database read must fill DBHelper.DataOffers before the UI handler reads it.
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

public class OffersSBFActivity extends BaseActivity implements ActionSheet.ActionSheetListener {
	/**
	 * Read in onCreate for the toolbar title and copied into SearchSBFActivity.TITLE before the
	 * contact search opens.
	 */
	public static String TITLE;
	/**
	 * NEW_OFFERID, NEW_OFFERNAME, NEW_OFFERCOST and NEW_OFFERTYPE are filled from the tapped row's
	 * offerData; the id, cost and type go into the add-offer operation token.
	 */
	public String NEW_OFFERID;
	public String NEW_OFFERNAME;
	public String NEW_OFFERCOST;
	public String NEW_OFFERTYPE;
	LinearLayout linearLayout;
	/**
	 * Offer ids compared case-insensitively by isInCustOffers; null means nothing matches, and
	 * btnReset_OnClick sets it back to null. A matching id makes the sheet show the change label
	 * and makes onOtherButtonClick do nothing.
	 */
	public static String[] CUSTOFFER;
	/**
	 * Cleared in onStop; nothing in this class sets it to true.
	 */
	public static boolean isActive = false;

	private RadioGroup radioGroup;
	private RadioButton rdoPostPaid;
	private RadioButton rdoPrePaid;
	private RadioButton rdoSabaNet;
	private TableLayout tableLayout;
	private EditText txtPhoneNo;
	/**
	 * Line-type code substituted for "XXX" in the offer SQL and sent in the add-offer token: "1",
	 * "2" or "3" from the radios or the server reply, "0" when unknown or after reset.
	 */
	private String MobileType;
	private ImageButton btnCopy;
	private TextView txtData2;
	/**
	 * Column values of the offer currently in use. While the table fills, it is replaced for every
	 * row, so until a row is tapped it holds the last row's values.
	 */
	private String[] offerData;
	private TextView txtTitle;
	private TextView txtSubcriberName;
	private ImageButton loadButton;
	private Button btnReset;
	private Button btnQuery;
	private ProgressDialog progress;
	private WebAPIAsync postAsync;
	private ActionSheet iActionSheet;
	/**
	 * Static reference to this activity, set in onCreate; listeners, handlers and background
	 * threads all reach the UI and resources through it.
	 */
	public static Context ctx;
	private boolean isShownSheet = false;

	@Override
	public void onStop() {
		super.onStop();
		// Clearing the flag on stop is the only place this class changes isActive.
		isActive = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offers_sbf);
		ctx = this;
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		}

		tableLayout = (TableLayout) findViewById(R.id.tableOffers);
		txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
		linearLayout = (LinearLayout) findViewById(R.id.lyt_offers);
		toolbar.setBackgroundColor(ctx.getResources().getColor(R.color.blue1));

		txtData2 = (TextView) findViewById(R.id.lbl_data2);
		btnReset = (Button) findViewById(R.id.btn_reset);
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnReset_OnClick();
			}
		});

		btnQuery = (Button) findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnQuery_OnClick();
			}
		});

		loadButton = (ImageButton) findViewById(R.id.btn_load_contacts);
		loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadContactActivity(txtTitle.getText().toString());
			}
		});

		txtPhoneNo = (EditText) findViewById(R.id.txt_phoneno);
		// Every edit runs setLogo to keep the "71" prefix. When the length reaches 9, the contact
		// name is looked up and a query starts automatically if the balance allows it.
		txtPhoneNo.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				if (s == null || s.equals("") || s.length() == 0) {
					setLogo("");
				} else {
					setLogo(s.toString());
					if (s.length() == 9) {
						txtSubcriberName.setText(DataHelper.getContactName(ctx, s.toString()));
						// Grouping commas are removed before parsing, so "1,250" becomes 1250.0,
						// which is at least 10 and starts the query. A non-numeric balance string
						// would throw from inside the watcher.
						Double bal = Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""));
						if (bal >= 10) {
							startQuery();
						} else {
							WebAPIAsync.showAlertDialog(ctx,
									ctx.getResources().getString(R.string.act_wrong_balance),
									ctx.getResources().getString(R.string.act_fail));
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btnCopy = (ImageButton) findViewById(R.id.btn_copy);
		btnCopy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copying works only once the number field is locked after a query. The button is
				// disabled whenever CopyText returns true.
				if (!txtPhoneNo.isEnabled()) {
					btnCopy.setEnabled(!WebAPIAsync.CopyText(ctx, txtPhoneNo));
				}
			}
		});
		radioGroup = (RadioGroup) findViewById(R.id.radio_Group);
		rdoPrePaid = (RadioButton) findViewById(R.id.rdo_prepid);
		// Each line-type radio sets MobileType, then Radio_OnClick clears the table and reloads
		// offers for that type if the number has 9 digits.
		rdoPrePaid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobileType = "2";
				Radio_OnClick(MobileType);
				rdoPrePaid.setChecked(true);
				linearLayout.setVisibility(View.VISIBLE);
			}
		});
		rdoPostPaid = (RadioButton) findViewById(R.id.rdo_pstpid);
		rdoPostPaid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobileType = "1";
				Radio_OnClick(MobileType);
				rdoPostPaid.setChecked(true);
				linearLayout.setVisibility(View.VISIBLE);
			}
		});

		rdoSabaNet = (RadioButton) findViewById(R.id.rdo_sabanet);
		rdoSabaNet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobileType = "3";
				Radio_OnClick(MobileType);
				rdoSabaNet.setChecked(true);
				linearLayout.setVisibility(View.VISIBLE);
			}
		});
		txtTitle.setText(TITLE);
		ImageButton bt = (ImageButton) toolbar.findViewById(R.id.btn_back);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txtSubcriberName = (TextView) findViewById(R.id.txt_contact_name);
		// Registers a static callback on SearchSBFActivity. The chosen contact's number has
		// spaces, dashes and parentheses removed before it is placed in the field.
		SearchSBFActivity.OnSelectedItem(new SelectSBFItemListener() {
			@Override
			public void OnSelectedItem(ContactItem item) {
				String subcName = item.getContactName();
				String number = item.getDefaultPhone().replace(" ", "").replace("-", "").replace("(", "").replace(")",
						"");
				// Strip the country prefix, keeping the 9-digit local number
				if (number.startsWith("00967") || number.startsWith("967") || number.startsWith("+967")) {
					// Keeps the last 9 characters. For example, "+967 71-234-5678" is cleaned to
					// "+967712345678", which has length 13, so substring(4, 13) gives "712345678".
					// Numbers without one of these prefixes are kept whole.
					number = number.substring(number.length() - 9, number.length());
				}
				txtSubcriberName.setText(item.getContactName());
				// Setting the text fires the TextWatcher, so a 9-digit number here can start the
				// query at once.
				txtPhoneNo.setText(number);
			}
		});
		// Starts in entry mode: number field and contact button enabled, radio group hidden, copy
		// button disabled.
		setControlStatus(true, false);
		txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL
				+ ")");
		WebAPIAsync.setAppFont(ctx, txtData2, "a1.ttf", 20);
		WebAPIAsync.setAppFont(ctx, txtSubcriberName, "a1.ttf", 20);
		WebAPIAsync.setAppFont(ctx, txtBalance, "a1.ttf", 24);
		WebAPIAsync.setRidoFont(ctx, rdoPostPaid, "a1.ttf", 20);
		WebAPIAsync.setRidoFont(ctx, rdoPrePaid, "a1.ttf", 20);
	}

	/**
	 * Shows a non-cancelable progress dialog, then a background thread checks
	 * SearchSBFActivity.ISDONE every 10 ms until the contact list is ready. It then dismisses the
	 * dialog, sets the search screen's type, title and filters, and starts that screen.
	 */
	private void loadContactActivity(String title) {
		StartWatingProgress(ctx.getResources().getString(R.string.act_loadin_id));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Wait until the contact list has finished loading
				while (SearchSBFActivity.ISDONE == false) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				progress.dismiss();
				SearchSBFActivity.TYPE = 2;
				SearchSBFActivity.TITLE = TITLE;
				// Filter values with the "71" prefix in local, "+967" and "00967" forms, plus an
				// empty first entry.
				SearchSBFActivity.FILTERVALUES = new String[] { "", "71%", "+96771%", "0096771%" };
				Intent i = new Intent();
				i = new Intent(ctx, SearchSBFActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);
			}
		});
		t.start();
	}

	/**
	 * Returns without loading anything when the stored availability flag for this service is
	 * false. Otherwise it runs the query off the UI thread and signals the handler when it is
	 * done.
	 */
	protected void loadLocalOffers(String sql) {
		final DBHelper db = new DBHelper(ctx);
		if (!db.GetServiceAvailability("SABAFONCollectServiceAvailable", false)) {
			return;
		}

		// getLocalOffers is called once here with the given SQL. If it returns null, the default
		// offer SQL is built with "XXX" set to MobileType and "YYYY" set to '0', for example type
		// "2" gives XXX=2 and YYYY='0'. The chosen SQL is then run again on the thread below.
		final String Sql = db.getLocalOffers(sql) == null
				? ctx.getResources().getString(R.string.sql_offer_sbf).replace("XXX", MobileType).replace("YYYY",
						"'" + "0" + "'")
				: sql;
		Thread td = new Thread() {
			public void run() {
				db.getLocalOffers(Sql);
				// The message carries no data; the handler reads the result from the static
				// DBHelper.DataOffers.
				handler.sendEmptyMessage(0);
			}
		};
		td.start();
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs on
	 * the UI thread and may touch views.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Cursor c = DBHelper.DataOffers;
			// A null cursor is reported as a missing database, and the table is left as it was.
			if (c == null) {
				Toast.makeText(ctx, ctx.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
			} else {
				try {
					WebAPIAsync.HideSoftKeyboard((Activity) ctx);
					// An empty result leaves both the table and the layout's visibility unchanged.
					if (c.getCount() > 0) {
						linearLayout.setVisibility(View.VISIBLE);
						tableLayout.removeAllViews();
						while (c.moveToNext()) {
							// Each row gets a new array holding every column, with blobs decoded
							// using the platform charset. showOfferCost expects indexes 0 to 3 to
							// be id, name, cost and type, so the SQL column order must match.
							offerData = new String[c.getColumnCount()];
							for (int i = 0; i < c.getColumnCount(); i++) {
								if (c.getType(i) == Cursor.FIELD_TYPE_BLOB) {
									byte[] test = c.getBlob(i);
									offerData[i] = new String(test);
								} else {
									// A null column becomes the text "null", which showOfferCost
									// treats as having no cost.
									offerData[i] = String.valueOf(c.getString(i));
								}
							}
							View tableRow = View.inflate(ctx, R.layout.item_offer_sbf, null);
							TextView offerName = (TextView) tableRow.findViewById(R.id.txt_offer_Name);
							TextView txtCost = (TextView) tableRow.findViewById(R.id.txt_offer_cost);
							// The row's tag is its own array, and the click listener reads the
							// tapped row's data back from it.
							tableRow.setTag(offerData);
							offerName.setText(c.getString(c.getColumnIndex("OfferName")));
							// The table's tag is overwritten for each row, so after the loop it
							// holds the last row's OfferId.
							tableLayout.setTag(String.valueOf(c.getInt(c.getColumnIndex("OfferId"))));
							txtCost.setText(ctx.getResources().getString(R.string.act_offer_cost) + " "
									+ c.getString(c.getColumnIndex("OfferCost")) + " "
									+ ctx.getResources().getString(R.string.act_rial));
							WebAPIAsync.setAppFont(ctx, offerName, "a1.ttf", 20);
							tableRow.setVerticalScrollBarEnabled(true);
							tableRow.setClickable(true);
							 tableRow.setOnClickListener(tablerowOnClickListener);
							tableLayout.addView(tableRow);
						}
					}

				} catch (Exception ex) {
					Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
				// The cursor is closed whether or not building the rows threw an error, because
				// that exception is caught above.
				c.close();
				tableLayout.refreshDrawableState();
			}
		}
	};
	private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Takes the tapped row's data from its tag, then shows the spelled-out cost and the
			// action sheet for that offer id.
			offerData = (String[]) v.getTag();
			NEW_OFFERID = offerData[0];
			showOfferCost();
			showActionSheet(getSheetItems(NEW_OFFERID));
		}
	};

	/**
	 * Reads name and cost from indexes 1 and 2. Rows with only 3 columns get type "0". For
	 * example, cost "1,500" shows "(1,500) " followed by NumToStr(1500.0).
	 */
	private void showOfferCost() {
		NEW_OFFERNAME = offerData[1];
		NEW_OFFERCOST = offerData[2];
		if (offerData.length > 3) {
			NEW_OFFERTYPE = offerData[3];
		} else {
			NEW_OFFERTYPE = "0";
		}
		if (NEW_OFFERCOST != null && !NEW_OFFERCOST.equals("") && NEW_OFFERCOST.length() != 0 && !NEW_OFFERCOST.equals("null")) {
			// Shows the cost as "(cost) words" via SpelNumber; grouping commas are removed before
			// parsing.
			txtData2.setText(
					"(" + NEW_OFFERCOST + ") " + SpelNumber.NumToStr(Double.parseDouble(NEW_OFFERCOST.replace(",", ""))));
		} else {
			txtData2.setText("");
		}
	}

	/**
	 * Compares ids ignoring case. A null CUSTOFFER always gives false.
	 */
	private boolean isInCustOffers(String Offerid) {
		if (CUSTOFFER != null) {
			for (String errItem : CUSTOFFER) {
				if (errItem.toUpperCase().equals(Offerid.toUpperCase()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Opens a sheet with one item that can be cancelled by touching outside it; this activity
	 * receives both dismiss and item clicks.
	 */
	public void showActionSheet(String[] items) {
		isShownSheet = true;
		ActionSheet a = new ActionSheet();
		iActionSheet = a.createBuilder((Activity) ctx, getSupportFragmentManager())
				.setCancelButtonTitle(ctx.getResources().getString(R.string.lyt_cancel)).setOtherButtonTitles(items)
				.setCancelableOnTouchOutside(true).setCancelableOnTouchOutside(true).setListener(this).show();
	}

	/**
	 * Shows the new label unless the id is already in CUSTOFFER, in which case it shows the change
	 * label.
	 */
	private String[] getSheetItems(String Offerid) {
		String[] items = new String[1];
		items[0] = (!isInCustOffers(Offerid))
				? ctx.getResources().getString(R.string.lyt_new_label)
				: ctx.getResources().getString(R.string.lyt_change_label);
		return items;
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
		iActionSheet = null;
		isShownSheet = false;
	}

	/**
	 * The index is ignored because the sheet has only one item. Offers already in CUSTOFFER are
	 * not handled here. A cost equal to the balance is allowed, while cost "3,000" against balance
	 * "2,500" compares 3000 > 2500 and shows the balance alert.
	 */
	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		isShownSheet = false;
		if (!isInCustOffers(offerData[0])) {
			NEW_OFFERID = offerData[0];
			NEW_OFFERNAME = offerData[1];
			NEW_OFFERCOST = offerData[2];
			Double cost = Double.parseDouble(NEW_OFFERCOST.replace(",", ""));
			Double bal = Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""));
			if (cost > bal) {
				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance),
						ctx.getResources().getString(R.string.act_fail));
			} else {
				btnAddNew_OnClick();
			}
		}
	}

	/**
	 * Spells out the current offer's cost whatever menu item was chosen, then defers to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		String cost = offerData[2];
		if (cost != null && !cost.equals("") && cost.length() != 0) {
			txtData2.setText(SpelNumber.NumToStr(Double.parseDouble(cost)));
		} else {
			txtData2.setText("");
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Registers a one-shot listener on the static iDialog before showing the question. On yes it
	 * points WebAPIAsync.CONTEXT at this screen, locks the controls and shows progress. Flag 1
	 * sends postAddNew with both tokens.
	 */
	private void ConfirmPostAlert(final String sms, final String sms2, final int flag, String header) {
		iDialog.OnSelect(new DialogListener() {
			@Override
			public void OnSelected(boolean _isOK) {
				if (_isOK) {
					WebAPIAsync.CONTEXT = ctx;
					setControlStatus(false, false);
					StartWatingProgress();
					switch (flag) {
					case 1:
						postAddNew(WebAPIAsync.USERID, sms, sms2);
						break;
					}
				}
			}
		});
		iDialog.showQuestionDialog(ctx, header + ctx.getResources().getString(R.string.act_qMark),
				ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes),
				ctx.getResources().getString(R.string.act_no));
	}

	/**
	 * Works only when CUSTOFFER's first entry is empty. For each entry it removes the first table
	 * row whose tagged id matches, ignoring case.
	 */
	private void removeFromOffers() {
		if (CUSTOFFER != null) {
			if (CUSTOFFER.length > 0) {
				if (CUSTOFFER[0].equals("")) {
					for (String str : CUSTOFFER) {
						for (int i = 0; i < tableLayout.getChildCount(); i++) {
							View r = tableLayout.getChildAt(i);
							String[] values = (String[]) r.getTag();
							if (str.toUpperCase().equals(values[0].toUpperCase())) {
								tableLayout.removeView(r);
								break;
							}
						}
					}
				}
			}
		}
	}

	private void Radio_OnClick(String type) {
		tableLayout.removeAllViews();
		// The table is cleared first, so choosing a type before the number has 9 digits leaves it
		// empty.
		if (txtPhoneNo.getText().toString().length() != 9) {
			return;
		}
		if (!MobileType.equals(type)) {
			MobileType = type;
		}

		String sql = ctx.getResources().getString(R.string.sql_offer_sbf).replace("XXX", MobileType).replace("YYYY",
				"'" + "0" + "'");
		loadLocalOffers(sql);
	}

	private void StartWatingProgress(String title) {
		// The dialog theme is an integer read from a string resource. The dialog cannot be
		// cancelled, so every network path must call dismiss().
		progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
		// An empty title falls back to the default sending title.
		progress.setTitle(title.equals("") ? ctx.getResources().getString(R.string.act_sending_id) : title);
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
	 * Returns to entry mode: clears the number, cost text, offer fields and CUSTOFFER, hides and
	 * empties the offer list, disables the radios, and puts the keyboard on the number field.
	 */
	private void btnReset_OnClick() {
		setControlStatus(true, false);
		txtPhoneNo.setText("");
		txtData2.setText("");
		txtSubcriberName.setText("");
		NEW_OFFERID = "";
		NEW_OFFERNAME = "";
		NEW_OFFERCOST = "";
		MobileType = "0";
		NEW_OFFERTYPE = "0";
		CUSTOFFER = null;
		linearLayout.setVisibility(View.INVISIBLE);
		rdoPrePaid.setChecked(false);
		rdoPostPaid.setChecked(false);
		offerData = null;
		rdoPostPaid.setEnabled(false);
		rdoPrePaid.setEnabled(false);
		rdoSabaNet.setEnabled(false);
		tableLayout.removeAllViews();
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(txtPhoneNo, 0);
		txtPhoneNo.requestFocus();
	}

	/**
	 * Used in two modes. (true, false) is entry mode: number field and contact button on, radio
	 * group hidden. (false, true) follows a good query: number locked, copy on, radio group shown.
	 * Only the first two radios are enabled here; setRadio covers all three.
	 */
	private void setControlStatus(boolean isActive, boolean isTabButtonActive) {
		txtPhoneNo.setEnabled(isActive);
		tableLayout.setEnabled(isTabButtonActive);
		loadButton.setEnabled(isActive);
		btnCopy.setEnabled(isTabButtonActive);
		if (isTabButtonActive) {
			rdoPostPaid.setEnabled(isTabButtonActive);
			rdoPrePaid.setEnabled(isTabButtonActive);
			radioGroup.setVisibility(View.VISIBLE);
		} else {
			radioGroup.setVisibility(View.INVISIBLE);
		}
		if (CUSTOFFER != null) {
			CUSTOFFER[0].equals("0");
		}
	}

	private void btnQuery_OnClick() {
		startQuery();
	}

	/**
	 * The worker thread only posts back to a Handler made on the calling UI thread, so the
	 * validation and request below run on the UI thread.
	 */
	private void startQuery() {
		final Handler handler = new Handler();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isCorrectPhone()) {
							try {
								DBHelper db = new DBHelper(ctx);
								if (!db.GetServiceAvailability("SABAFONCollectServiceAvailable", false)) {
									return;
								}
								String phoneNo = txtPhoneNo.getText().toString();
								String parser = ctx.getResources().getString(R.string.smstext_parser);
								// The user token joins these fields with the parser string:
								// password, a sequence placeholder, the phone number, "027", "0"
								// and the device ESN. postQueryBalance replaces the placeholder.
								String sms = WebAPIAsync.USERPWD + parser + "*SEQUNCE*" + parser + phoneNo + parser
										+ "027" + parser + "0" + parser + Crypto.getDeviceESN(ctx);
								StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
								postQueryBalance(WebAPIAsync.USERID, sms);
							} catch (Exception ex) {
								WebAPIAsync.showAlertDialog(ctx,
										ctx.getResources().getString(R.string.act_sendsmsfail),
										ctx.getResources().getString(R.string.act_fail));
								ex.printStackTrace();
							}
						}
					}
				});
			}
		});
		t.start();

	}

	private void setRadio(boolean b) {
		rdoPostPaid.setEnabled(b);
		rdoPrePaid.setEnabled(b);
		rdoSabaNet.setEnabled(b);
	}

	/**
	 * If WebAPIAsync.isPermitted refuses, the progress dialog is dismissed and nothing is sent.
	 * Otherwise the placeholder is replaced with the next WebAPIAsync.SEQ() value, the token is
	 * encrypted with ENCKEY, and three fields are posted: the service name, "UserID;..." and
	 * "UserToken;...".
	 */
	public void postQueryBalance(final String USERID, String usertoken) {
		if (WebAPIAsync.isPermitted(ctx, 1)) {
			String iService = "QueryBalance";
			String uid = "UserID;" + USERID, utoken;
			String post[] = new String[3];
			post[0] = iService;
			post[1] = uid;
			usertoken = usertoken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
			try {
				utoken = "UserToken;" + Crypto.Encrypt(usertoken, WebAPIAsync.ENCKEY);
				post[2] = utoken;
				postAsync = new WebAPIAsync(new WebListener() {
					public void OnWebPostResult(String iService, String data) {
						dismiss();
						// Only replies starting with OK or HOLD, ignoring case, are used; any
						// other reply only dismisses the progress dialog. The balance is read from
						// index 9 when there are at least 10 fields, and the line type from index
						// 8.
						String[] d = data.split(ctx.getResources().getString(R.string.smstext_parser));
						if (d[0].toUpperCase().equals("OK") || d[0].toUpperCase().equals("HOLD")) {
							if (d.length > 9) {
								WebAPIAsync.USERBAL = d[9].toString();
								txtBalance.setText(
										ctx.getResources().getString(R.string.lyt_balance_title) + ": ("
												+ WebAPIAsync.USERBAL + ")");
							}
							setControlStatus(false, true);
							MobileType = "0";
							// With fewer than 9 fields there is no line type, so all radios are
							// enabled for the user to choose one.
							if (d.length < 9) {
								setRadio(true);
								return;
							}
							MobileType = d[8];
							// Known types check the matching radio. Any value other than "0" still
							// disables the radios and loads offers below.
							switch (MobileType) {
							case "0":
								break;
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
							}
							// Type "0" lets the user choose a radio, and that click then loads
							// offers through Radio_OnClick.
							if (MobileType.equals("0")) {
								setRadio(true);
								return;
							} else {
								setRadio(false);
							}
							final String sql = ctx.getResources().getString(R.string.sql_offer_sbf).replace("XXX",
									MobileType).replace("YYYY", "'" + "0" + "'");
							loadLocalOffers(sql);
						}
					}

					public void OnWebPostFail() {
						dismiss();
					}

					@Override
					public void OnWebPostSent(String Service) {
					}

				});
				postAsync.PostMethod = post[0];
				postAsync.execute(post);
			} catch (Exception ex) {
				dismiss();
				ex.printStackTrace();
				WebAPIAsync.showAlertDialog(ctx, ex.getMessage(),
						ctx.getResources().getString(R.string.act_warning));
			}
		} else {
			dismiss();
		}

	}

	/**
	 * Closes the progress dialog if one exists and ignores any error while closing it.
	 */
	private void dismiss() {
		try {
			if (progress != null) {
				progress.dismiss();
			}
		} catch (Exception E) {

		}
	}

	/**
	 * Keeps the field on the "71" prefix. For example, "72" is cut back to "7" with the cursor
	 * after it, and "5" is cleared. Each setText fires the watcher again, and the shorter text
	 * then passes these checks. Empty text is left alone.
	 */
	private void setLogo(String NO) {
		int len = NO.length();
		if (len >= 2) {
			if (!NO.substring(0, 2).equals("71")) {
				if (txtPhoneNo.getText().toString().startsWith("7")) {
					txtPhoneNo.setText(NO.substring(0, 1));
					txtPhoneNo.setSelection(1);
				} else {
					txtPhoneNo.setText("");
				}
			}
		} else {
			if (len >= 1) {
				if (!NO.substring(0, 1).equals("7")) {
					txtPhoneNo.setText("");
				}
			}
		}
	}

	/**
	 * Hides the keyboard and accepts only exactly 9 characters starting with "71", other than
	 * "711111111". Every other input shows the wrong-phone alert and returns false; for example,
	 * "712345678" returns true.
	 */
	private boolean isCorrectPhone() {
		WebAPIAsync.HideSoftKeyboard((Activity) ctx);
		String phoneNumber = txtPhoneNo.getText().toString();
		if (!(phoneNumber.isEmpty()) && !(phoneNumber.trim().equals(""))) {
			if (phoneNumber.length() < 9) {
				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone),
						ctx.getResources().getString(R.string.act_warning));
				return false;
			}
			if (phoneNumber.substring(0, 2).equals("71")) {
				if (phoneNumber.length() == 9) {
					if (!phoneNumber.equals("711111111")) {
						return true;
					}
				}
			}
		} else {
			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone),
					ctx.getResources().getString(R.string.act_warning));
			return false;
		}
		WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone),
				ctx.getResources().getString(R.string.act_warning));
		return false;
	}

	/**
	 * Posts four fields: the App.iService name, the user id, the encrypted user token with its
	 * sequence placeholder replaced, and a separately encrypted operation token.
	 */
	public void postAddNew(final String USERID, String usercode, String operationToken) {
		String iService = App.iService;
		String uid = "UserID;" + USERID, utoken, optoken;
		String post[] = new String[4];
		post[0] = iService;
		post[1] = uid;
		usercode = usercode.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
		try {
			utoken = "UserToken;" + Crypto.Encrypt(usercode, WebAPIAsync.ENCKEY);
			optoken = "OperationToken;" + Crypto.Encrypt(operationToken, WebAPIAsync.ENCKEY);
			post[2] = utoken;
			post[3] = optoken;
			postAsync = new WebAPIAsync(new WebListener() {
				public void OnWebPostResult(String iService, String data) {
					dismiss();
					String[] d = data.split(ctx.getResources().getString(R.string.smstext_parser));
					// On OK or HOLD, index 1 is the new balance. It is stored, shown without
					// commas, and pushed to MainActivity and BaseActivity. The controls stay in
					// query mode.
					if (d[0].toUpperCase().equals("OK") || d[0].toUpperCase().equals("HOLD")) {
						WebAPIAsync.USERBAL = d[1].toString();
						txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": ("
								+ d[1].replace(",", "") + ")");
						WebAPIAsync.showAlertDialog(ctx,
								ctx.getResources().getString(R.string.success_proc),
								ctx.getResources().getString(R.string.act_succes));
						MainActivity.setUserbal();
						BaseActivity.setUserbal();
					} else {
						// An error reply with at least 3 fields is shown as "(code): message"; a
						// shorter one is shown as the raw text.
						if (d.length >= 3) {
							WebAPIAsync.showAlertDialog(ctx, "(" + d[1] + "): " + d[2],
									ctx.getResources().getString(R.string.act_fail));
						} else {
							WebAPIAsync.showAlertDialog(ctx, data, ctx.getResources().getString(R.string.act_fail));
						}
						// An ECONNRESET message calls WebAPIAsync.DESEQ() before the screen
						// returns to entry mode.
						if (d.length >= 3 && d[2].toUpperCase().contains("ECONNRESET")) {
							WebAPIAsync.DESEQ();
						}
						setControlStatus(true, false);
					}
				}

				public void OnWebPostFail() {
					dismiss();
					WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail),
							ctx.getResources().getString(R.string.act_fail));
				}

				@Override
				public void OnWebPostSent(String Service) {
				}

			});
			postAsync.PostMethod = post[0];
			postAsync.execute(post);
		} catch (Exception ex) {
			dismiss();
			ex.printStackTrace();
			WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
		}
	}

	private void doSuccess(int flag) {
	}

	/**
	 * Stops if the offer id is invalid. Otherwise it builds the user token (password, sequence
	 * placeholder, "AddSFOffer", device ESN) and the operation token (phone, MobileType, offer id,
	 * cost, type), each joined by the parser string, and asks for confirmation.
	 */
	private void btnAddNew_OnClick() {
		if (!isCorrectOfferId(NEW_OFFERID)) {
			return;
		}
		try {
			String parser = ctx.getResources().getString(R.string.smstext_parser);
			String SMS = WebAPIAsync.USERPWD + parser + "*SEQUNCE*" + parser + "AddSFOffer" + parser
					+ Crypto.getDeviceESN(ctx);

			String sms2 = txtPhoneNo.getText().toString() + parser + MobileType + parser + NEW_OFFERID + parser
					+ NEW_OFFERCOST + parser + NEW_OFFERTYPE;
			ConfirmPostAlert(SMS, sms2, 1, ctx.getResources().getString(R.string.act_addoffer_alert));
		} catch (Exception ex) {
			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail),
					ctx.getResources().getString(R.string.act_fail));
			ex.printStackTrace();
		}
	}

	/**
	 * Rejects a null, empty, blank or "0" offer id with the wrong-offer alert; any other id
	 * passes.
	 */
	private boolean isCorrectOfferId(String offerid) {
		WebAPIAsync.HideSoftKeyboard((Activity) ctx);
		if (offerid == null) {
			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_offer),
					ctx.getResources().getString(R.string.act_warning));
			return false;
		} else if (!(offerid.isEmpty()) && !(offerid.trim().equals("")) && !offerid.equals("0")) {
			return true;
		} else {
			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_offer),
					ctx.getResources().getString(R.string.act_warning));
			return false;
		}
	}

}
