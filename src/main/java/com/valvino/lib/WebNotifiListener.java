package com.valvino.lib;

/**
 * Callbacks of WebNotification; the same three as WebListener, as a separate type.
 */
public interface WebNotifiListener {
	public void OnWebPostResult(String method,String result) ;
    public void OnWebPostSent(String method);
    public void OnWebPostFail();
}
