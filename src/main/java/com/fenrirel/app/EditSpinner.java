package com.fenrirel.app;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;

/**
 * A text field with a drop-down list of NameValue items (usually a SpinnerAdapter). A tap opens
 * the list; a pick shows the item's name and is reported to the SelectedItemListener. When not
 * editable the field takes no typing, so the list is the only input. The list is never filtered by
 * the typed text. Callers keep the chosen value in the view's tag themselves.
 */
public class EditSpinner extends AppCompatAutoCompleteTextView {

    private SelectedItemListener selectedItemListener;
    private int count = 0;
    private boolean editable = true;
    /**
     * True from a pick until the text is emptied or the list is replaced.
     */
    private boolean hasPick = false;

    public EditSpinner(Context context) {
        super(context);
        init();
    }

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setThreshold(1);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Emptying the text drops the current pick, and the listener hears null.
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (hasPick && (s == null || s.length() == 0)) {
                    hasPick = false;
                    if (selectedItemListener != null) selectedItemListener.OnSelectedItem(null);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Keeps one listener; the last one set wins. It gets the picked NameValue, or null when the
     * pick is cleared.
     */
    public void SelectedItemListener(SelectedItemListener l) {
        selectedItemListener = l;
    }

    /**
     * Sets the list, or removes it when adapter is null. The current pick is forgotten without a
     * callback.
     */
    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        if (adapter == null) dismissDropDown();
        super.setAdapter(adapter);
        count = adapter == null ? 0 : adapter.getCount();
        hasPick = false;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    /**
     * false: no typing, a tap opens the list. true: free typing, and a tap still opens the list
     * when there is one.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        setFocusable(editable);
        setFocusableInTouchMode(editable);
        setCursorVisible(editable);
        setLongClickable(editable);
        setClickable(true);
        if (!editable) clearFocus();
    }

    public boolean isEditable() {
        return editable;
    }

    public void setMaxLength(int maxLength) {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setEnable(boolean enable) {
        setEnabled(enable);
    }

    /**
     * Opens the list when there is one and the field is enabled and on screen.
     */
    public void showList() {
        ListAdapter adapter = getAdapter();
        if (!isEnabled() || adapter == null || adapter.getCount() == 0 || getWindowToken() == null) return;
        try {
            showDropDown();
        } catch (Exception e) {
        }
    }

    /**
     * Picks the list item at position: its name becomes the text (the length limit applies to
     * typing only), then the listener gets the NameValue.
     */
    public void selectItem(int position) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount()) return;
        Object item = adapter.getItem(position);
        dismissDropDown();
        InputFilter[] filters = getFilters();
        setFilters(new InputFilter[0]);
        setText(convertSelectionToString(item), false);
        setFilters(filters);
        hasPick = true;
        if (selectedItemListener != null) selectedItemListener.OnSelectedItem(item);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        if (selectedItem instanceof NameValue) return ((NameValue) selectedItem).getName();
        return selectedItem == null ? "" : selectedItem.toString();
    }

    /**
     * Typing never filters the list, so the list always holds every item.
     */
    @Override
    public boolean enoughToFilter() {
        return false;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
    }
}
