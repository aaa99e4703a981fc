/*
 * Single-method callback whose chosen item is passed as a plain Object.
 */
package com.fenrirel.app;

interface SelectedItemListener {
    public void OnSelectedItem(Object item);
}
