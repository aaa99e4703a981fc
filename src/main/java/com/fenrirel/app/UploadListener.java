package com.fenrirel.app;

/**
 * Callbacks from UploadImages: DoNext when one pending application is done and the next may
 * follow, OnFinished when none is left.
 */
interface UploadListener
{
    void OnFinished();
    void DoNext();
}
