package com.valvino.lib;

/**
 * Callbacks of WebAPIAsync. OnWebPostResult gets the SOAP response element name (for example
 * "SignUp2Response") and the decrypted payload; OnWebPostSent gets the caller-set PostMethod,
 * often null; OnWebPostFail is called when the task is cancelled.
 */
public interface WebListener {
	public void OnWebPostResult(String method,String result) ;
    public void OnWebPostSent(String method);
    public void OnWebPostFail();
}
