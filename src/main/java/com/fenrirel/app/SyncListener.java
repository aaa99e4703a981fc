/*
 * Callbacks SyncApp uses to report that a sync began and whether it finished successfully.
 */
package com.fenrirel.app;

interface SyncListener
{
    public void SyncStarted();
    public void SyncFinished(boolean Status);
}
