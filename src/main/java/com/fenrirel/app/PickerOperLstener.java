/*
 * Callback carrying the chosen transaction filters, or a cancel.
 */
package com.fenrirel.app;

interface PickerOperLstener {
    void DateSelected(boolean success, String ServNo, String trOid,String sTatus,String trType,String iUserID, String userName);
    void DidCancel();
}
