/*
 * Displays report HTML in a WebView and prints it through the Android print framework. onCreate
 * sets the toolbar title, wires the back and print buttons, configures the WebView with a
 * JavaScript bridge named "Android" and passes HTMLTEXT to LoadDataToHTML. The print button calls
 * printPDF, which hands the WebView's print adapter to PrintManager. startPDF is a delayed print
 * path that expects StartWatingProgress to have created the progress dialog first.
 */
package com.fenrirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

/**
 * Shows the HTML in HTMLTEXT with the TITLE toolbar title and offers printing. Both statics must
 * be set before this activity starts; a null HTMLTEXT closes the activity.
 */
public class RepViewerActivity extends BaseActivity
{
    private WebView webView;
    public static boolean isAppInstalled;
    public static String HTMLTEXT;
    public static String TITLE;
    ProgressDialog progress;
    public static Context ctx;
    private TextView txtTitle;
    /**
     * Cleared in onStop; nothing in this class sets it to true.
     */
    public static boolean isActive;
    @Override
    public void onStop() {
        super.onStop();
        isActive=false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repviewer);
        ctx = this;
        WebAPIAsync.loadLocale(ctx);
        // An intent with EXIT set to true requests closing, but finish only schedules it, so the
        // rest of onCreate still runs.
        boolean extra = getIntent().getBooleanExtra("EXIT", false);
        if (extra) {
            finish();
        }

        // The toolbar comes from BaseActivity and must already be set up when this line runs.
        txtTitle = (TextView)toolbar.findViewById(R.id.title_text);
        txtTitle.setText(TITLE);
        ImageButton b = (ImageButton)toolbar.findViewById(R.id.btn_back);
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        Button bt = (Button) findViewById(R.id.btn_print);
        bt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                printPDF();
            }
        });
        webView = (WebView) findViewById(R.id.iwebview);
        final WebAppInterface appInterface = new WebAppInterface(this);
        // Page scripts can call WebAppInterface methods through the window.Android object.
        webView.addJavascriptInterface(appInterface, "Android");
        webView.setEnabled(false);
        webView.setEnabled(true);
        webView.clearFormData();
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearCache(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        // Checked after the WebView is configured; a null HTMLTEXT closes the screen before
        // anything is loaded.
        if (HTMLTEXT == null) {
            finish();
            return;
        }
        LoadDataToHTML(webView, HTMLTEXT);

    }

    /**
     * Waits one second on a background thread, then on the main thread dismisses progress and
     * prints, so progress must already exist.
     */
    private void startPDF() {
        Handler handler  = new Handler();
        Thread runnable = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        printPDF();
                    }
                });
            }
        });
        runnable.start();

    }






    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    private void LoadDataToHTML(WebView webView,String html)
    {
        // Adds centred text after every "solid black; ", so "border:1px solid black; " becomes
        // "border:1px solid black; text-align: center; ".
        html = html.replace("solid black; ", "solid black; text-align: center; ");
        // Replaces the client set in onCreate; load errors are ignored and page completion has no
        // extra handling.
        webView.setWebViewClient(new WebViewClient()
        {


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {

            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
            }
        });
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        // With a null base URL, the content loads as about:blank, so relative resource paths in
        // the HTML do not resolve.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }



    private void StartWatingProgress()
    {
        progress = new ProgressDialog(ctx);
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    private void createWebPrintJob(WebView webView) {

        PrintManager printManager = (PrintManager) this
                .getSystemService(PRINT_SERVICE);

        PrintDocumentAdapter printAdapter =
                webView.createPrintDocumentAdapter();

        // The job name shows in the system print queue and is built from the app name.
        String jobName = getString(R.string.app_name) + " Print Test";


        // Default attributes are passed, so the user chooses paper and printer in the system print
        // dialog.
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    public void printPDF() {
        createWebPrintJob(webView);
    }
}
