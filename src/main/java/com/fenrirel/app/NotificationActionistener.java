/*
 * Declares one callback, OnClosed, for implementers told when something closes.
 */
package com.fenrirel.app;

interface
NotificationActionistener
{
    void OnClosed();
}
