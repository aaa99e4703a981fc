/*
 * Callback for a date choice: cancellation, or a chosen date with confirmation flag and index.
 */
package com.fenrirel.app;

interface PickDateListener{
  public void DidCancel();
  public void DateSelected(boolean isOK, String date, int index);
}
