/*
 * Another single-method callback that takes a chosen ContactItem.
 */
package com.fenrirel.app;

interface SelectMTNItemListener {
    public void OnSelectedItem(ContactItem item);
}
