/*
 * Callback that receives the confirm flag, name, mobile and balance text.
 */
package com.fenrirel.app;

interface FilterListener {
	public void DoFind(boolean isOk,String name,String mobile,String balance);
}
