/*
 * Shows a row of title buttons and a cancel button over a dimmed screen, and reports the user's
 * choice to one listener. Builder packs the titles and options into the fragment's arguments and
 * adds the sheet as a fragment with no view of its own. onCreateView then lays the built views
 * over the activity's content instead of returning them. Every way out goes through finishSheet or
 * onDestroyView, and the shared dismissed flag makes sure onDismiss is reported at most once. A
 * title tap reports onDismiss(false) before onOtherButtonClick.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A bottom sheet of buttons over a dimmed screen, one button per title plus a cancel button.
 * Built with createBuilder(...).show(). Tapping a title dismisses the sheet and then reports the
 * title's index in the array; cancel, Back and (when allowed) a tap on the dimmed area dismiss it
 * without a click. Every dismissal reports onDismiss once. The views are made in code and laid
 * over the activity's content view, so the sheet needs no resources.
 */
public class ActionSheet extends Fragment {

    /**
     * isCancel is false only when a title was tapped, and onOtherButtonClick follows that
     * onDismiss.
     */
    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private static final String KEY_CANCEL_TITLE = "cancel_title";
    private static final String KEY_OTHER_TITLES = "other_titles";
    private static final String KEY_OUTSIDE = "cancelable_outside";
    private static final String TAG = "ActionSheet";

    private ActionSheetListener listener;
    /**
     * Set once and never cleared; finishSheet, onTitleClick, onDestroyView and onCreateView all
     * check it, so a second close does nothing.
     */
    private boolean dismissed = false;
    /**
     * The root frame placed in the activity's content view; null before onCreateView and after
     * removeViews.
     */
    private View sheetView;

    /**
     * The fragment manager re-creates fragments through this constructor, so all settings live in
     * the arguments bundle.
     */
    public ActionSheet() {
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    public static class Builder {
        private final Context context;
        private final FragmentManager fragmentManager;
        private String cancelButtonTitle;
        private String[] otherButtonTitles = new String[0];
        private boolean cancelableOnTouchOutside = true;
        private ActionSheetListener listener;

        public Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            cancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            // A null array becomes empty, so the sheet then shows only the cancel button.
            otherButtonTitles = titles == null ? new String[0] : titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Adds a new sheet to the fragment manager and returns it. Its views appear when the
         * transaction runs.
         */
        public ActionSheet show() {
            Bundle args = new Bundle();
            args.putString(KEY_CANCEL_TITLE, cancelButtonTitle != null ? cancelButtonTitle
                    : context.getResources().getString(android.R.string.cancel));
            args.putStringArray(KEY_OTHER_TITLES, otherButtonTitles);
            args.putBoolean(KEY_OUTSIDE, cancelableOnTouchOutside);
            ActionSheet sheet = new ActionSheet();
            sheet.setArguments(args);
            // The listener is held on the instance, not in the bundle, so a re-created sheet has
            // none; onCreateView drops such sheets.
            sheet.listener = listener;
            if (context instanceof Activity) hideKeyboard((Activity) context);
            // The add runs later, so sheetView stays null until onCreateView, and
            // commitAllowingStateLoss lets show be called after the activity saved its state.
            fragmentManager.beginTransaction().add(sheet, TAG).commitAllowingStateLoss();
            return sheet;
        }
    }

    public boolean isDismissed() {
        return dismissed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A sheet restored after the activity was re-created has lost its listener: drop it.
        if (savedInstanceState != null || dismissed) {
            dismissed = true;
            removeSelf();
            return null;
        }
        Activity activity = getActivity();
        ViewGroup content = activity == null ? null : (ViewGroup) activity.findViewById(android.R.id.content);
        // With no activity or content view nothing appears, and the sheet stays undismissed until
        // onDestroyView reports a cancel.
        if (content == null) return null;
        hideKeyboard(activity);
        sheetView = buildView(activity);
        content.addView(sheetView);
        // Focus lets the root's key listener receive Back.
        sheetView.requestFocus();
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The activity is going away (or the sheet was removed): take the views down and report
        // the dismissal if no one did yet.
        removeViews();
        if (!dismissed) {
            dismissed = true;
            if (listener != null) listener.onDismiss(this, true);
        }
    }

    /**
     * Closes the sheet. Safe to call more than once; only the first call reports onDismiss.
     */
    public void dismiss() {
        finishSheet(true);
    }

    /**
     * The flag is set before the fragment is removed. When the removal later runs onDestroyView,
     * that method finds dismissed true and does not report a second time.
     */
    private void finishSheet(boolean isCancel) {
        if (dismissed) return;
        dismissed = true;
        removeViews();
        removeSelf();
        if (listener != null) listener.onDismiss(this, isCancel);
    }

    private void onTitleClick(int index) {
        if (dismissed) return;
        finishSheet(false);
        // This comes after finishSheet, so the listener sees an already dismissed sheet and its
        // index, for example 1 for the second title.
        if (listener != null) listener.onOtherButtonClick(this, index);
    }

    private void removeViews() {
        if (sheetView != null && sheetView.getParent() instanceof ViewGroup) {
            ((ViewGroup) sheetView.getParent()).removeView(sheetView);
        }
        sheetView = null;
    }

    /**
     * isAdded skips the removal when the fragment is not attached, such as after an earlier
     * removal.
     */
    private void removeSelf() {
        FragmentManager fm = getFragmentManager();
        if (fm != null && isAdded()) {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private static void hideKeyboard(Activity activity) {
        try {
            View focus = activity.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // With nothing focused, the decor view's token still names the window, so the
                // keyboard can be hidden.
                imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken()
                        : activity.getWindow().getDecorView().getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    private int dp(Context context, float value) {
        // For example, at density 2.0, dp(8) gives 16 px; the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Root: a full-size frame holding the dimmed background and, at the bottom, a panel with one
     * button per title, then the cancel button after a gap.
     */
    private View buildView(Context context) {
        // With no arguments, the cancel button gets a null title, there are no title buttons, and
        // a tap outside still closes the sheet.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String cancelTitle = args.getString(KEY_CANCEL_TITLE);
        String[] titles = args.getStringArray(KEY_OTHER_TITLES);
        final boolean cancelableOutside = args.getBoolean(KEY_OUTSIDE, true);

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                // Both the down and up events are consumed, but only the up event closes the
                // sheet, so one press closes it once.
                if (event.getAction() == KeyEvent.ACTION_UP) finishSheet(true);
                return true;
            }
        });

        View background = new View(context);
        // An alpha of 136 out of 255 is about 53% black.
        background.setBackgroundColor(Color.argb(136, 0, 0, 0));
        // Being clickable, the background takes every touch, so nothing under the sheet reacts
        // even when outside taps are off.
        background.setClickable(true);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelableOutside) finishSheet(true);
            }
        });
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Being clickable, the panel keeps taps on its padding and gaps from reaching the
        // background, which could close the sheet.
        panel.setClickable(true);
        int pad = dp(context, 8);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackgroundColor(Color.rgb(240, 240, 240));

        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                // Each button keeps its own copy of the loop position, which is the title's index
                // in the array.
                final int index = i;
                Button button = makeButton(context, titles[i], Color.WHITE, Color.BLACK);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTitleClick(index);
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The 1 dp margin lets the grey panel show as a thin line between white buttons.
                lp.bottomMargin = dp(context, 1);
                panel.addView(button, lp);
            }
        }

        Button cancel = makeButton(context, cancelTitle, Color.WHITE, Color.RED);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSheet(true);
            }
        });
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topMargin = dp(context, 8);
        panel.addView(cancel, clp);

        // The panel is only as tall as its buttons and sits at the bottom of the full-size frame.
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private Button makeButton(Context context, String text, int background, int textColor) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(textColor);
        // A plain color replaces the platform's default button background.
        button.setBackgroundColor(background);
        int pad = dp(context, 12);
        button.setPadding(pad, pad, pad, pad);
        return button;
    }
}
