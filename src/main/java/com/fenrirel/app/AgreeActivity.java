/*
 * Shows agreement text from the local database in a WebView and reports acceptance through a
 * static listener. onCreate turns the stored text into styled HTML with CreateHTML and passes it
 * to initWebView, which loads it through LoadDataToHTML. The agree button starts disabled and
 * follows the checkbox. Pressing it calls the listener registered through OnAgree and closes the
 * screen, so the listener must be registered before the user presses agree.
 */
package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

public class AgreeActivity extends AppCompatActivity {
	public static	boolean isActive;
	private Toolbar toolbar;
    private WebView webView;
    private String HTMLTEXT;
    private DBHelper DB;
    /**
     * Static reference to the live instance, used by CreateHTML for resources and cleared in
     * onDestroy.
     */
    public static Context ctx;
    private TextView txtTitle;

	@Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears it only while it still points at this instance, so a newer AgreeActivity that has
        // replaced it keeps its reference.
        if (ctx == this) {
            ctx = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        ctx = AgreeActivity.this;
        WebAPIAsync.loadLocale(ctx);

        DB=new DBHelper(ctx);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An EXIT extra of true closes the screen, but finish() only schedules that, so the rest
        // of onCreate still runs.
        boolean exit=getIntent().getBooleanExtra("EXIT",false);
        if(exit){
            this.finish();
        }

        txtTitle=(TextView)toolbar.findViewById(R.id.title_text);
        txtTitle.setText(ctx.getResources().getString(R.string.act_agreement_title));
        ImageButton btnReresh=(ImageButton)toolbar.findViewById(R.id.action_bar_refresh);
        btnReresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        btnReresh.setVisibility(View.INVISIBLE);

        ImageButton btnHome=(ImageButton)toolbar.findViewById(R.id.action_bar_home);
        btnHome.setVisibility(View.INVISIBLE);

        // The first array element is the raw agreement text, and a null result leaves the WebView
        // unloaded.
        String []str=DB.GetAgreement("1");
        if(str!=null){
            HTMLTEXT=CreateHTML(str[0]);

            initWebView();
        }

        final Button btnAgree=(Button)findViewById(R.id.btm_agree);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no registered listener the press is ignored and the screen stays open;
                // otherwise the listener receives true before the activity finishes.
                if(agreementListener!=null){
                    agreementListener.OnAgreement(true);
                    AgreeActivity.this.finish();
                }
            }
        });
        btnAgree.setEnabled(false);

        // The agree button is only enabled while the checkbox is checked
        CheckBox chkAgree=(CheckBox)findViewById(R.id.chk_accept);
        chkAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAgree.setEnabled(((CheckBox)v).isChecked());
            }
        });
    }

    /**
     * Static so it can be set before the activity exists, and it stays set until another OnAgree
     * call replaces it.
     */
    public static AgreementListener agreementListener;
    public static void OnAgree(AgreementListener listener){
        agreementListener=listener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    // Back navigation is ignored on this screen
    @Override
    public void onBackPressed() {

    }
    
    private void initWebView() {
        webView = (WebView) findViewById(R.id.iweb_view);
        webView.setEnabled(false);
        webView.setEnabled(true);
        webView.restoreState(new Bundle(100));
        webView.clearFormData();
        String TXT = HTMLTEXT;
        // LoadDataToHTML installs its own WebViewClient, and the one set below replaces it because
        // a WebView keeps only one client.
        LoadDataToHTML(webView, TXT);

        webView.reload();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Phone links open the dialer instead of loading in the page, and the page is
                // reloaded afterwards.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                    return true;
                }
                else {
                    // Any other URL loads into this same WebView, and returning true tells the
                    // WebView that the navigation has been handled.
                    view.loadUrl(url);
                    return true;
                }
            }
        });
    }

    // Sections are separated by "#", and a section's title and body by "!!"
    private String CreateHTML(String str) {
        // For example, "Terms!!Read this#Note" gives a titled section "Terms" with the body "Read
        // this", then a title-only section "Note". Any text after a second "!!" in a section is
        // dropped.
        String[] arr = str.split("#");
        String TXTALIGN = "left";
        // The resource string is parsed as a boolean, so only a case-insensitive "true" switches
        // the text to right alignment.
        if (Boolean.parseBoolean(ctx.getResources().getString(R.string.act_is_arabic_mode)))
            TXTALIGN = "right";
        String FinalTXT = "<form style=text-align:" + TXTALIGN + ">";

        for (int Index = 0; Index < arr.length; Index++) {
            String[] TmpArr = arr[Index].split("!!");
            if (TmpArr.length > 1) {
                FinalTXT += "<div style='color:#275F55; text-align:" + TXTALIGN + "; height:12px;font-size:36;'><u><h4>" + TmpArr[0] + "</h4></u></div>"
                        + "<div style='color:#000000; text-align:" + TXTALIGN + "; word-wrap:break-word;font-size:38;'><h5>"
                        + TmpArr[1] + "</h5></div>";
            } else {
                FinalTXT += "<div style='color:#275F55; text-align:" + TXTALIGN + "; height:12px;font-size:36;'>"
                        + "<u>" + "<h4>" + TmpArr[0] + "</h4>" + "</u>" + "</div>";
            }
        }
        // The page is always marked as right-to-left Arabic, and the alignment chosen above
        // applies only to the form and section blocks.
        String TextHTML = "<html dir=\"rtl\" lang=\"ar\"><head>" + "<title>"
                + "</title>"
                + "</head><body style='background:transparent;font-size:28;'>"
                + FinalTXT + "</form></body></html>";
        return TextHTML;
    }

    private void LoadDataToHTML(WebView view, String data) {
        String Add = "text-align: center; ";
        // CreateHTML's own styles never contain "solid black; ", so this adds centred text only
        // where the stored text uses that style.
        String TXT = data.replace("solid black; ", "solid black; " + Add);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
            }

        });
        // Overview mode with a wide viewport fits the page to the screen width, and pinch zoom
        // stays available while the on-screen zoom buttons are hidden.
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setUseWideViewPort(true);
        view.getSettings().setBuiltInZoomControls(true);
        view.getSettings().setDisplayZoomControls(false);
        view.getSettings().setDefaultTextEncodingName("utf-8");
        view.loadDataWithBaseURL(null, TXT, "text/html", "utf-8", null);

    }
}
