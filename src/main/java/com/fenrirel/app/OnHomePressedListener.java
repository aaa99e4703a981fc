package com.fenrirel.app;

/**
 * Callbacks from HomeWatcher: the home key, and the recent-apps key (long press).
 */
interface OnHomePressedListener
{
    void onHomePressed();
    void onHomeLongPressed();
}
