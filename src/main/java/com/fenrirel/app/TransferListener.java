package com.fenrirel.app;

/**
 * Result of the transfer screen. When isOk is false, amount and notes are empty.
 */
interface TransferListener {
    void DoTransfer(boolean isOk, String amount, String notes);
}
