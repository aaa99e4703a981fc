/*
 * Sends a form-encoded HTTP POST on a background thread and reports the answer text to a listener.
 * doInBackground builds the URL from the static SOAP_URL plus the first parameter and posts three
 * named fields taken from the other parameters. It returns either the body read by readResponse or
 * a fixed error string, and onPostExecute hands that string to the listener. The listener and
 * CONTEXT are static, so every instance reports to whichever listener was set last, by the
 * constructor or by any of the three static setters.
 */
package com.cyvatix.lib;

import android.content.Context;
import android.os.AsyncTask;

import com.valvino.lib.WebAPIAsync;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class WebAPI extends AsyncTask<String, Integer, String> {

    /**
     * Static, so constructing another WebAPI or calling any setter below redirects the callbacks
     * of tasks that are already running.
     */
    private static WebSetListener cyvaTixListener;
    public static Context CONTEXT;
    public static String SOAP_URL = "";
    public String PostMethod;

    public WebAPI(Context ctx, WebSetListener listener) {
        CONTEXT = ctx;
        cyvaTixListener = listener;
    }

    /**
     * Like the two setters below, this only replaces the shared listener; the name does not limit
     * which callbacks that listener receives.
     */
    public static void OnWebPostResult(WebSetListener listener) {
        cyvaTixListener = listener;
    }

    public static void OnWebPostSent(WebSetListener listener) {
        cyvaTixListener = listener;
    }

    public static void OnWebPostFail(WebSetListener listener) {
        cyvaTixListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        // Kept in a field so onPostExecute can pass it back together with the answer.
        PostMethod = params[0];
        String ServerAnswer = "";
        if (WebAPIAsync.isConnected(CONTEXT, false)) {
            String url = SOAP_URL + params[0];
            HttpPost httpost = new HttpPost(url);
            httpost.setHeader("Accept", "application/text");
            httpost.setHeader("Content-type",
                    "application/text; charset=utf-8");
            // Placeholder answer that survives if anything in the try block throws, because the
            // catch leaves ServerAnswer untouched.
            ServerAnswer = "Error ...";
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Each of params[1] to params[3] must contain a ';', and only the part after the
                // first ';' is sent, so "id;42" yields 42 and "a;b;c" yields b. Without a ';'
                // ret[1] throws and the answer stays "Error ...".
                String[] ret = params[1].split(";");
                nameValuePairs.add(new BasicNameValuePair("UserID", ret[1]));
                ret = params[2].split(";");
                nameValuePairs
                        .add(new BasicNameValuePair("UserToken", ret[1]));
                ret = params[3].split(";");
                nameValuePairs.add(new BasicNameValuePair("OperationToken",
                        ret[1]));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                        nameValuePairs, HTTP.UTF_8);
                httpost.setEntity(entity);
                HttpResponse response = httpClient.execute(httpost);
                response.getEntity();
                ServerAnswer = readResponse(response);
            } catch (Exception localException) {
            } finally {
                // Runs on success and failure alike, releasing the client's connections after its
                // single request.
                httpClient.getConnectionManager().shutdown();
            }
        } else {
            ServerAnswer = "Internet Connection Error";
        }
        return ServerAnswer;
    }

    public String readResponse(HttpResponse res) {
        InputStream is = null;
        String return_text = "";
        try {
            is = res.getEntity().getContent();
            BufferedReader bufferReader = new BufferedReader(
                    new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line = "";
            // Lines are joined without separators, so a body "a\nb" becomes "ab". Any read error
            // returns "" because return_text is only set after the loop finishes.
            while ((line = bufferReader.readLine()) != null) {
                sb.append(line);
            }
            return_text = sb.toString();
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return return_text;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
        cyvaTixListener.OnWebPostFail();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try
        {
            // An empty answer, including one from a failed read, is turned into "Error#0". A null
            // answer throws here, and the catch sends "Error#0" instead.
            if (result.equals(""))
                result = "Error#0";
            if (result.toUpperCase().contains("ERROR") == true ||
                    result.toUpperCase().contains("ORA-") == true)
                cyvaTixListener.OnWebPostResult(PostMethod, result);
            else
                cyvaTixListener.OnWebPostResult(PostMethod, result);

        }
        catch (Exception e){
            cyvaTixListener.OnWebPostResult(PostMethod, "Error#0");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        cyvaTixListener.OnWebPostSent(PostMethod);
    }
}
