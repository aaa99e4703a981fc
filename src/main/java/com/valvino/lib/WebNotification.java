package com.valvino.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.lang.reflect.Array;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Sends a method call to the SOAP web service in the background
 * and reports the result to the listener.
 */
public class WebNotification extends AsyncTask<String, Integer, String>  {
	
	//addresses
	String SOAP_IP="89";
	String SOAP_PORT="";
	String NAMESPACE = "http://tempuri.org/";
	String SOAP_URL="";
	
	public static String ENCKEY;
	public static String USERID;
	public static String USERPWD;
	public static String USERBAL;
	
	//post method
	public String PostMethod;

	//listener
	private WebNotifiListener iWebNotifiListener;
	
	/** Context*/
	public static Context CONTEXT;
	
	/** constructor
	 * builds the ip and port and sets the listener
	 * **/
	public WebNotification(WebNotifiListener iWebPostListener){
		
		// Prefixes fixed parts onto the field's initial value, so each new instance builds the
		// same dotted four-part host string.
		SOAP_IP=String.valueOf(203)+"."+String.valueOf(0)+"."+String.valueOf(113)+"."+SOAP_IP;
		SOAP_PORT= String.valueOf(8088);	
		
		// SOAP_URL is still empty at this point, so neither replacement changes it; doInBackground
		// takes the URL from WebAPIAsync.SOAP_URL instead.
		this.SOAP_URL=this.SOAP_URL.replace("########", SOAP_IP);
		this.SOAP_URL=this.SOAP_URL.replace("****", SOAP_PORT);
		
		// Each request keeps its own listener, so requests running at the same time don't take
		// each other's results.
		this.iWebNotifiListener=iWebPostListener;
	}
	
	
	/** sets the listener that receives the result **/
	public void OnWebPostResult(WebNotifiListener iWebNotifiListener) {
		// All three setters write the same single field, so the last call wins for result, sent
		// and fail callbacks alike.
		this.iWebNotifiListener = iWebNotifiListener;
 
	}
	
	/** sets the listener that is told when the request is sent **/
	public void OnWebPostSent(WebNotifiListener iWebNotifiListener) {
		this.iWebNotifiListener = iWebNotifiListener;
 
	}
	
	/** 
	 * sets the listener that is told when the request fails
	 *   **/
	public void OnWebPostFail(WebNotifiListener iWebNotifiListener) {
		this.iWebNotifiListener = iWebNotifiListener;
 
	}
	
	@Override
	protected String  doInBackground(String... params){
     
		this.SOAP_URL= WebAPIAsync.SOAP_URL;
		// params[0] is the SOAP method name. It names the request body, the SOAPAction and the
		// error prefix.
		this.PostMethod = params[0];
	 
		SoapObject Request = new SoapObject(NAMESPACE, params[0]);
		String[] AddProptext;
		for(int i=1; i<params.length; i++){
				
			// each parameter is "name;value"
			AddProptext= params[i].split(";");
		    // "amount;100" adds amount=100, and text after a second ';' is dropped. A parameter
		    // without ';' or with an empty value ("name;") is skipped.
		    if (AddProptext.length > 1) {
		    	Request.addProperty(AddProptext[0], AddProptext[1]);
		    }
			
		}
		
	    Request.addProperty("Content-Type", "text/xml; charset=utf-8");
	    
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.dotNet = true;
		soapEnvelope.bodyOut = Request;
		
		
		  // The timeout is in milliseconds: 200000 ms is 200 seconds.
		  HttpTransportSE transport = new HttpTransportSE(this.SOAP_URL,200000);
		  
		  SoapPrimitive soapPrim= null;
		  String getPing;
		  
		    try{        

		    	  // The SOAPAction is NAMESPACE + "IService/" + method, e.g. NAMESPACE +
		    	  // "IService/Login".
		    	  transport.call(NAMESPACE+"IService"+"/"+ params[0] , soapEnvelope);
			
		    	 // basic return value 
		    	  soapPrim= (SoapPrimitive)soapEnvelope.getResponse();
			
		    }catch(Exception e){
		    	// Any transport or cast failure returns a plain "<method>Response|Error#0x001#..."
		    	// string, which onPostExecute passes on without decrypting.
		    	getPing=null;
  		    	try{
		    		getPing = "لا يمكن الوصول للخدمة في الوقت الحالي";
		    		getPing=this.PostMethod+"Response|Error#0x001#لا يمكن الوصول للخدمة في الوقت الحالي";
		    	}catch(Exception ee){
		    		ee.printStackTrace();
		    	}
		      return getPing;
		    }
		    
			   SoapObject response = (SoapObject)soapEnvelope.bodyIn;
			   String Result;
			    if(soapPrim != null){
					// The success form is "<response name>|<payload>"; onPostExecute splits on the
					// '|'.
					Result = response.getName()+"|"+soapPrim.toString();
			    }else{
			    	Result =  this.PostMethod+"Response|Error#0x002#Unkown Error";
				try{
			    	Result = Crypto.Encrypt(Result, ENCKEY);
			    }catch (Exception e) {
		    		
		    		e.printStackTrace();
		    	}
			    }
		    return Result;
	}

	@Override
	protected void onCancelled(String result) {
	
		super.onCancelled(result);
		
		iWebNotifiListener.OnWebPostFail();
	}

	@Override
	protected void onPostExecute(String result){

		super.onPostExecute(result);
		// Any exception here, such as a null result or no '|' in it, is swallowed and the listener
		// gets no result.
		try {
			
			// '|' becomes '@' before splitting, so an '@' inside the payload also splits it and
			// cuts field [1] short.
			result=result.replace("|", "@");
			//special section to check error number and give the String values
	        String mainstr= this.CONTEXT.getResources().getString(R.string.smstext_parser);
	    
	        String[] smsrestxt = result.split("@");
	         
				try {
					
	        String[] smstxt = smsrestxt[1].split(mainstr);
			
	      // Only a payload whose first field is not "ERROR" (any case) is decrypted. If decryption
	      // throws, the still-encrypted text is delivered.
	      if(!smstxt[0].toUpperCase().equals("ERROR")){
		
					smsrestxt[1]= Crypto.Decrypt(smsrestxt[1], this.ENCKEY);
					
			}
				} catch (Exception e) {
					e.printStackTrace();
				}	
		
				this.iWebNotifiListener.OnWebPostResult(smsrestxt[0], smsrestxt[1].replace("405914012", "The account balance is insufficient."));
		
		} catch (Exception e) {
		}
	

	}

	@Override
	protected void onPreExecute(){
		
			super.onPreExecute();
		iWebNotifiListener.OnWebPostSent(this.PostMethod);
	}
 
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
	
	 /** here to check connectivity**/
	public static boolean isConnected(Context mContext) {
	    ConnectivityManager cm = (ConnectivityManager) mContext
	            .getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo mobileNwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo wifiNwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

	    // True when either mobile or Wi-Fi is connected or connecting; other network types are not
	    // checked. A device without one of them (a Wi-Fi-only tablet) gets null for it.
	    boolean isMobile = mobileNwInfo != null && mobileNwInfo.isConnectedOrConnecting();
	    boolean isWifi = wifiNwInfo != null && wifiNwInfo.isConnectedOrConnecting();
	    boolean isConnected = isMobile || isWifi;
	    System.out.println(isMobile+" net "+isWifi );
	    return isConnected;
	}
	
	 /** notification Parser
	    * this Notification Parser to parse a text value and 
	    * give it is format text  **/
	    public static String[][] NotificationParser(String notfytext){

	    	// "$$" separates fields and ",," separates notifications: "a$$b,,c$$d" gives
	    	// [["a","b"],["c","d"]]. A literal '@' also splits a field.
	    	notfytext = notfytext.replace("$$", "@");
	    	
	    	String[] mainspli = notfytext.split(",,");
	    	String[] seconspli = mainspli[0].split("@");

		    
	    	//here i have the number of Notifications that server returns
	    	String RowType = String.valueOf(mainspli.length);
	    	
	    	//here i have the number of records in one Notification
	    	String ColType = String.valueOf(seconspli.length);
	    	
	    	// The column count comes from the first notification only. A later one with more
	    	// fields throws ArrayIndexOutOfBoundsException; one with fewer leaves nulls.
	    	String[][] NotfyIDS=((String[][]) Array.newInstance(String.class, new int[]{Integer.parseInt(RowType),Integer.parseInt(ColType)}));
	    	
	    	int FirstElement=-1;
	    	for(String VariousElement : mainspli){
	    		FirstElement+=1;
	    		String[] SecondElement=VariousElement.split("@");
	    		int ThirdElement = -1;
	    		for(String NotfyID : SecondElement){
	    			
	    			ThirdElement+=1;
	    			NotfyIDS[FirstElement][ThirdElement]=NotfyID;
	    			
	    		}
	    	}
	    	
	    	return NotfyIDS;
	    }

}
