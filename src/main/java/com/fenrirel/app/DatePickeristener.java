package com.fenrirel.app;

/**
 * Callback for a date choice; DidCancel fires when no date is chosen.
 */
interface DatePickeristener {
	void DateSelected(boolean action, String date, String hijiridate);

	void DidCancel();
}
