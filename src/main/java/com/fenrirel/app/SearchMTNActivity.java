package com.fenrirel.app;

import android.os.Bundle;

/**
 * Contact picker of the 73 offers: SearchActivity, whose TYPE 3 lists the 73 numbers, with the
 * inputs and the listener type OffersMTNActivity gives it.
 */
public class SearchMTNActivity extends SearchActivity {
    public static boolean ISDONE = true;
    public static String TITLE;
    public static int TYPE;
    public static String[] FILTERVALUES;

    public static void OnSelectedItem(final SelectMTNItemListener listener) {
        SearchActivity.OnSelectedItem(new SelectItemListener() {
            @Override
            public void OnSelectedItem(ContactItem item) {
                listener.OnSelectedItem(item);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SearchActivity.TITLE = TITLE;
        SearchActivity.TYPE = TYPE;
        SearchActivity.FILTERVALUES = FILTERVALUES;
        super.onCreate(savedInstanceState);
    }
}
