/*
 * Builds one TabPage fragment per position from two parallel arrays; getItem puts the label
 * resource id and the screen's class name into the fragment's arguments. Each page shows one
 * button with that label. A click resolves the class by name, writes the button text into its
 * static TITLE and then starts it. The public constructor supplies the default pages; the
 * package-private one takes other arrays.
 */
package com.fenrirel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Pages of TabManagerActivity, in the order of its tabs: transfer money, add user and users list.
 * Each page is a button that opens that job's screen.
 */
public class PagerManager extends FragmentStatePagerAdapter {
    private final int mNumOfTabs;
    private final int[] labels;
    private final Class<?>[] screens;

    public PagerManager(FragmentManager fm, int NumOfTabs) {
        this(fm, NumOfTabs, new int[]{R.string.act_trasfer_money, R.string.act_add_user_tab, R.string.act_users_list},
                new Class<?>[]{mgr_TransferActivity.class, mgr_UserActivity.class, mgr_UsersActivity.class});
    }

    /**
     * getItem indexes both arrays by position, so every position below NumOfTabs needs an entry in
     * each.
     */
    PagerManager(FragmentManager fm, int NumOfTabs, int[] labels, Class<?>[] screens) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
        this.labels = labels;
        this.screens = screens;
    }

    @Override
    public Fragment getItem(int position) {
        TabPage f = new TabPage();
        Bundle args = new Bundle();
        args.putInt("label", labels[position]);
        // Only the name is stored, as a String argument the fragment keeps when it is recreated;
        // open turns it back into the class.
        args.putString("screen", screens[position].getName());
        f.setArguments(args);
        return f;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

    public static class TabPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            final Button button = new Button(inflater.getContext());
            button.setText(getArguments().getInt("label"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(button.getText().toString());
                }
            });
            root.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            return root;
        }

        /**
         * The screen takes its title from its static TITLE, set before startActivity.
         */
        private void open(String title) {
            // A page that is no longer attached has no activity to start from, so the click is
            // ignored.
            if (getActivity() == null) return;
            try {
                Class<?> screen = Class.forName(getArguments().getString("screen"));
                // The target must declare a public static TITLE, since null as the instance works
                // only for a static field; a missing field ends in the catch and the screen is not
                // started.
                screen.getField("TITLE").set(null, title);
                startActivity(new Intent(getActivity(), screen));
            } catch (ReflectiveOperationException e) {
                // Failures are only printed, so the click simply does nothing.
                e.printStackTrace();
            }
        }
    }
}
