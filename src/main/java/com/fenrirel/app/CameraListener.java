/*
 * Callback contract for a selection result: success flag plus untyped data.
 */
package com.fenrirel.app;

interface CameraListener {
    void DoSelect(boolean isOk, Object data);
}
