/*
 * Callback declaring the same filter result and cancel methods as PickerOperLstener.
 */
package com.fenrirel.app;

interface Pickeristener {
    void DateSelected(boolean success, String ServNo, String trOid,String sTatus,String trType,String iUserID, String userName);
    void DidCancel();
}
