/*
 * Callback receiving the password screen's outcome: confirmation flag and entered password.
 */
package com.fenrirel.app;

interface ClientPassListener {
    void DoChangePassword(boolean isOk, String cPassword);
}
