package com.valvino.lib;

/**
 * Answer of iDialog / iDialogView: true for the Yes button, false for No.
 */
public interface DialogListener {
	public void OnSelected(boolean yes);
}
