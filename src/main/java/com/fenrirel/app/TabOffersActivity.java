/*
 * Shows three offers pages from PagerOffers under a tab bar. Tapping a tab moves the pager,
 * swiping a page selects the matching tab, and each change hides the soft keyboard. onResume hands
 * the activity to LogInMonitor.Action whenever WebAPIAsync.USERBAL is null, and a true EXIT extra
 * closes the screen from onCreate or onResume.
 */
package com.fenrirel.app;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodManager;

import com.valvino.lib.WebAPIAsync;

public class TabOffersActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Context ctx;

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so returning to the screen repeats it.
        if(WebAPIAsync.USERBAL==null) { LogInMonitor.Action(TabOffersActivity.this); }

        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        // Keeps this instance as a Context; it is set before the EXIT check.
        ctx=this;

        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        //Tab Form:
        tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        // The three tabs must exist before PagerOffers is created, since its page count comes from
        // getTabCount.
        tabLayout.addTab(tabLayout.newTab().setText(getBaseContext().getResources().getString(R.string.act_ymb_offers_tab)));
        tabLayout.addTab(tabLayout.newTab().setText(getBaseContext().getResources().getString(R.string.act_mtn_offers_tab)));
        tabLayout.addTab(tabLayout.newTab().setText(getBaseContext().getResources().getString(R.string.act_sbf_offers_tab)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager)findViewById(R.id.pager);
        final PagerOffers adapter = new PagerOffers(getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);
        tabLayout.setOnTabSelectedListener(this);
        hideSoftKeyboard();

        initData();
        // Hides the keyboard about every millisecond for roughly 300 ms after creation, and once
        // more at the end.
        CountDownTimer t=new CountDownTimer(300, 1) {
            @Override
            public void onFinish() {
                hideSoftKeyboard();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                hideSoftKeyboard();
            }
        };
        t.start();

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Page index equals tab position, so the tab order must follow the adapter's page order.
        viewPager.setCurrentItem(tab.getPosition());
        hideSoftKeyboard();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        hideSoftKeyboard();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        hideSoftKeyboard();
    }

    public void hideSoftKeyboard(){
        // Skipped when nothing has focus, because hiding needs the focused view's window token.
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void initData() {
        // A limit of 2 with three pages keeps all of them created, whichever page is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selects the tab for a swiped-to page, so the bar and pager stay matched in both
                // directions.
                tabLayout.getTabAt(position).select();
                hideSoftKeyboard();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                hideSoftKeyboard();
            }
        });

    }

}
