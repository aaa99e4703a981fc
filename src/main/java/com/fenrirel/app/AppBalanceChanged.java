package com.fenrirel.app;

/**
 * Callback from App when a new balance is learned; it may arrive off the UI thread.
 */
interface AppBalanceChanged
{
    void BalanceChanged(String balance);
}
