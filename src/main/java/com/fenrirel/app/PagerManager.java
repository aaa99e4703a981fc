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

    public PagerManager(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        return ManagerPage.newInstance(position);
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

    public static class ManagerPage extends Fragment {
        private static final String KEY_PAGE = "page";

        public static ManagerPage newInstance(int page) {
            ManagerPage f = new ManagerPage();
            Bundle args = new Bundle();
            args.putInt(KEY_PAGE, page);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final int page = getArguments() != null ? getArguments().getInt(KEY_PAGE) : 0;
            final int label = page == 0 ? R.string.act_trasfer_money
                    : page == 1 ? R.string.act_add_user_tab : R.string.act_users_list;
            FrameLayout root = new FrameLayout(inflater.getContext());
            final Button button = new Button(inflater.getContext());
            button.setText(label);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(page, button.getText().toString());
                }
            });
            root.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            return root;
        }

        /**
         * TITLE goes through the screen's static field, so it is set before startActivity.
         */
        private void open(int page, String title) {
            if (getActivity() == null) return;
            Class<?> target;
            if (page == 0) {
                mgr_TransferActivity.TITLE = title;
                target = mgr_TransferActivity.class;
            } else if (page == 1) {
                mgr_UserActivity.TITLE = title;
                target = mgr_UserActivity.class;
            } else {
                mgr_UsersActivity.TITLE = title;
                target = mgr_UsersActivity.class;
            }
            startActivity(new Intent(getActivity(), target));
        }
    }
}
