/*
 * Callback contract with the same five methods as WebSetListener: post result, send start,
 * failure, load and confirm.
 */
package com.cyvatix.lib;

public interface WebAPIListener {
	public void OnWebPostResult(String method,String result) ;
    public void OnWebPostSent(String method);
    public void OnWebPostFail();
    public void OnLoad(boolean status ,String message);
    public void OnConfirm(boolean status ,String message);
}
