/*
 * Callback reporting whether a payment succeeded.
 */
package com.fenrirel.app;

interface PaymentListener {
	public void PaymentCallback(boolean success);	
}
