/*
 * Callbacks a WebSet or WebAPI task invokes: answer with method name, send start and cancellation,
 * plus status-message load and confirm events.
 */
package com.cyvatix.lib;

public interface WebSetListener {
	public void OnWebPostResult(String method,String result) ;
    public void OnWebPostSent(String method);
    public void OnWebPostFail();
    public void OnLoad(boolean status ,String message);
    public void OnConfirm(boolean status ,String message);
}
