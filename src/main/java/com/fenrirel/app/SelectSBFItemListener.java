/*
 * Callback that SearchSBFActivity uses to hand over the picked contact.
 */
package com.fenrirel.app;

interface SelectSBFItemListener {
    public void OnSelectedItem(ContactItem item);
}
