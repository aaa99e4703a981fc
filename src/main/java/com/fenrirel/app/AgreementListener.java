/*
 * Callback that AgreeActivity invokes with true when its agree button is pressed.
 */
package com.fenrirel.app;

interface AgreementListener {
    public  void OnAgreement(boolean isChecked);
}
