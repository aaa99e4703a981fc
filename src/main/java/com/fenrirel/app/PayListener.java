/*
 * Callback receiving the payment screen's outcome: confirmation, entered amount and pay-default
 * choice.
 */
package com.fenrirel.app;

interface PayListener {	
	public void DoPayment(boolean IsOk, String amt, boolean payDefault);
}
