/*
 * Collects transaction search filters and hands them to a statically registered PickerOperLstener
 * when the user confirms or goes back. Radio buttons set the transaction type code, and two
 * read-only spinners keep their chosen value in their view tag. A user is picked by opening
 * UserListActivity, whose static callback fills the name field and the user id. Finish reads all
 * of this state at once, so every field holds an empty-string default from onCreate onward.
 */
package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

import java.util.ArrayList;
import java.util.List;

public class PickerOperActivity extends AppCompatActivity {
    /**
     * Static and never cleared, so it must be registered through DateSelected before this screen
     * opens; OK, Cancel and Back call it without a null check.
     */
    private static PickerOperLstener PickListener;
    public static boolean isActive = false;

    private Context ctx;
    private EditText txtServNo;
    private EditSpinner spnTransOid, spnTransStatus;
    private int selectedIndex = 0;
    private RadioButton rdoDeposit, rdoDeduction, rdoAll;
    /**
     * Transaction type code: "1" for deposit, "2" for deduction, empty for all; stays empty until
     * a radio button is clicked.
     */
    private String TrType = "";
    /**
     * Account of the user chosen in UserListActivity, empty when none is chosen or after Reset.
     */
    private String iUserId = "";
    private TextView txtUserName;
    private Button btnSearch;

    @Override
    protected void onResume() {
        super.onResume();
        if (WebAPIAsync.USERBAL == null)
            LogInMonitor.Action(ctx);
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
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
        setContentView(R.layout.activity_picker_oper);
        ctx = this;
        WebAPIAsync.loadLocale(ctx);
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        rdoDeposit = findViewById(R.id.rdo_deposit);
        rdoDeduction = findViewById(R.id.rdo_deduction);
        rdoAll = findViewById(R.id.rdo_all);
        txtServNo = findViewById(R.id.txt_servno);
        rdoDeposit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrType = "1";

            }

        });
        rdoDeduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrType = "2";

            }

        });
        rdoAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrType = "";

            }

        });
        Button btnOk = findViewById(R.id.btn_setdate);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // Spinner tags are set to empty strings in InitSpnner, which runs later in
                    // onCreate but before any click can happen, so toString never sees a null tag.
                    Finish(true, spnTransOid.getTag().toString(), spnTransStatus.getTag().toString(), TrType);

            }
        });
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickListener.DidCancel();
                finish();
            }
        });
        spnTransOid = findViewById(R.id.spnr_transaction);
        spnTransStatus = findViewById(R.id.spnr_trans_status);
        InitSpnner();
        Button btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the key listener stored in the tag to make the name field editable
                // again, and drops the chosen account so Finish sends an empty user id.
                PickerOperActivity.this.txtUserName.setKeyListener((KeyListener) PickerOperActivity.this.txtUserName.getTag());
                PickerOperActivity.this.txtUserName.setText("");
                iUserId = "";
            }
        });
        btnSearch = findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays disabled until UserListActivity calls back through the listener registered
                // below, so it cannot be tapped again until then.
                PickerOperActivity.this.btnSearch.setEnabled(false);
                PickerOperActivity.this.loadUsersActivity();
            }
        });
        txtUserName = findViewById(R.id.lbl_user_name);
        // The original key listener is kept in the tag before being removed, so the field is
        // read-only until a tap or Reset restores it.
        txtUserName.setTag(txtUserName.getKeyListener());
        txtUserName.setKeyListener(null);
        txtUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickerOperActivity.this.txtUserName.setKeyListener((KeyListener) PickerOperActivity.this.txtUserName.getTag());
            }
        });
        // Registered statically on UserListActivity, so a later registration replaces it; Search
        // is re-enabled even when the callback delivers null.
        UserListActivity.OnSelectedItem(new ListListener() {
            public void OnSelectedItem(UserItem userItem) {
                if (userItem != null) {
                    txtUserName.setText(userItem.getUserName());
                    if (iUserId.equals(userItem.getUserAccount())) {

                    } else {

                    }
                    iUserId = userItem.getUserAccount();
                }
                btnSearch.setEnabled(true);
            }
        });
    }

    public void loadUsersActivity() {
        UserListActivity.CanSelectMe = true;
        // Static fields on UserListActivity are set before starting it, and the current name text
        // serves as its initial search text.
        UserListActivity.SearchText = txtUserName.getText().toString();
        Intent intent = new Intent(ctx, UserListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back reports success false with empty operation, status and type, while service number,
        // user id and name are still read from the fields.
        Finish(false, "", "", "");
    }

    private void Finish(boolean Sel, String Opration, String Status, String TransType) {
        // The user name comes from the text field, so text typed after tapping it is sent even
        // when iUserId is empty.
        PickListener.DateSelected(Sel, txtServNo.getText().toString(),
                Opration, Status, TransType, iUserId, txtUserName.getText().toString());
        finish();
    }

    public static void DateSelected(PickerOperLstener dateSelected) {
        PickerOperActivity.PickListener = dateSelected;
    }

    private void InitSpnner() {

        DBHelper dbHelper = new DBHelper(this);
        // Status items come from GetPayList1 with the TRANSACTIONSTATUS key; selecting an item
        // stores its value in the spinner tag and a null selection resets it to empty.
        List<NameValue> items = dbHelper.GetPayList1("TRANSACTIONSTATUS");
        dbHelper.InitSpnner(spnTransStatus, items);
        spnTransStatus.setTag("");
        spnTransStatus.setEditable(false);
        spnTransStatus.SelectedItemListener(new SelectedItemListener() {
            @Override
            public void OnSelectedItem(Object selectedItem) {
                String s = "";
                if (selectedItem != null) {
                    s = ((NameValue) selectedItem).getValue();
                    spnTransStatus.setTag(s);
                } else {
                    spnTransStatus.setTag("");
                }
            }
        });

        spnTransOid.setEditable(false);
        spnTransOid.setTag("");

        List<NameValue> dbHelperTrans = new ArrayList<>();
        dbHelperTrans = dbHelper.GetTrans();
        dbHelper.InitSpnner(spnTransOid, dbHelperTrans);
        spnTransOid.SelectedItemListener(new SelectedItemListener() {
            @Override
            public void OnSelectedItem(Object selectedItem) {
                String s = "";
                if (selectedItem != null) {
                    s = ((NameValue) selectedItem).getValue();
                    spnTransOid.setTag(s);
                } else {
                    spnTransOid.setTag("");
                }
            }
        });
        // Cleared again after wiring, so OK sends an empty operation until the user picks an item.
        spnTransOid.setTag("");

    }
}
