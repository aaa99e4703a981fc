/*
 * Shows a contact screen with a toolbar titled from the static TITLE, a WebView that renders help
 * entry "1" read through DBHelper, and buttons that open fixed external links. onCreate builds the
 * page with CreateHTML. initWebView then loads that page via LoadDataToHTML and installs the link
 * handler that sends tel: links to the dialer.
 */
package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView txtTitle;
    private DBHelper DB;
    private String HTMLTEXT;
    private WebView webView;
    public static boolean isActive = false;
    public static Context ctx;
    /**
     * The caller sets this before launch, and onCreate puts it in the toolbar.
     */
    public static String TITLE;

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
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        ctx = this;

        WebAPIAsync.loadLocale(ctx);
        DB = new DBHelper(ctx);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
        }

        txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
        txtTitle.setText(TITLE);

        ImageButton myImageButton = (ImageButton) toolbar.findViewById(R.id.action_bar_refresh);
        myImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        myImageButton = (ImageButton) toolbar.findViewById(R.id.action_bar_home);
        myImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A null result leaves the WebView uninitialised; otherwise only the first element becomes
        // the page.
        String[] help = DB.GetHelp("1");
        if (help != null) {
            HTMLTEXT = CreateHTML(help[0]);
            initWebView();
        }

        Button btn = (Button) findViewById(R.id.btn_whats);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed link in whichever app handles ACTION_VIEW for it; the next button
                // works the same way.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + "15550100000"));
                startActivity(intent);
            }
        });

        btn = (Button) findViewById(R.id.btn_tgm);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support"));
                startActivity(intent);
            }
        });

        btn = (Button) findViewById(R.id.btn_face);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Returns the row-th match (counting from 1) in data, where a match is two or more digits with
     * at most one '.' or apostrophe between them. With fewer matches it returns the last one, and
     * it returns "" when nothing matches or anything throws. For example, "a 12 b 3.45" gives "12"
     * for row 1 and "3.45" for row 2 or row 5; a lone "7" never matches.
     */
    private String getPhone(String data, int row) {

        try {

            Pattern pattern = Pattern.compile("[0-9]+['.']?[0-9]+");
            Matcher match = pattern.matcher(data);

            int counter = 0;
            String phone = "";

            while (match.find()) {

                counter++;

                phone = match.group().trim();
                if (phone.equals(""))
                    continue;

                if (counter == row)
                    break;
            }

            return phone.trim();
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads HTMLTEXT through LoadDataToHTML and then sets another WebViewClient; a WebView keeps
     * only one client, so this later one is what handles link taps.
     */
    private void initWebView() {
        webView = findViewById(R.id.iweb_view);
        webView.setEnabled(false);
        webView.setEnabled(true);
        Bundle bo = new Bundle(100);
        webView.restoreState(bo);
        webView.clearFormData();

        String data = HTMLTEXT;

        LoadDataToHTML(webView, data);
        webView.reload();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A tel: link opens the dialer and reloads the page, and any other URL loads
                // inside this WebView; returning true in both cases stops the default handling.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                    return true;
                } else {
                    view.loadUrl(url);
                }

                return true;

            }
        });

        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Turns the help text into right-to-left HTML. Entries are separated by "#", and within each
     * entry the part before "!!" becomes an underlined heading and the part after it becomes the
     * body. Each entry needs text after "!!", or _s[1] throws. For example, "A!!x#B!!y" gives two
     * heading and body pairs.
     */
    private String CreateHTML(String help) {
        String _html = "";
        String[] sq = help.split("#");
        _html = "<form style=text-align:right>";

        for (String s : sq) {
            String[] _s = s.split("!!");
            _html += "<div style='color:#275F55; text-align:right; height:12px;font-size:38;'><u><h4>" + _s[0] + "</h4></u></div>";
            _html += "<div style='color:#000000; text-align:right; word-wrap:break-word;font-size:38;'><h5>" + _s[1] + "</h5></div>";
        }

        // Newlines anywhere in the entries become <br>; the form opened above is closed after this
        // replacement, along with body and html.
        String html = "<html dir=\"rtl\" lang=\"ar\"><head><title></title></head>"
                + "<body style='background:transparent;font-size:18;'>"
                + _html.replace("\n", "<br>");
        html = html + "</form></body></html>";
        return html;
    }

    private void LoadDataToHTML(WebView _webView, String html) {
        // Any inline style containing "solid black; " also gets centred text.
        html = html.replace("solid black; ", "solid black; text-align: center; ");

        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        // The page is fitted to the screen width, and pinch zoom works without on-screen zoom
        // controls.
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);

        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setDisplayZoomControls(false);

        _webView.getSettings().setDefaultTextEncodingName("utf-8");
        // With a null base URL, relative links in the HTML have nothing to resolve against.
        _webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
