/*
 * Callback that ConfirmActivity.Finish uses to report the user's confirm or cancel choice.
 */
package com.fenrirel.app;

interface ConfirmListener {
    void ConfirmSelected(boolean isConfirmed, String value, boolean isOfferChecked, double offerVal);
}
