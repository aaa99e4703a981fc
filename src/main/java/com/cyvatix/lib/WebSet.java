/*
 * Posts a JSON string body on a background thread and hands the cleaned-up answer text to a
 * listener. doInBackground sends params[1] to SOAP_URL plus params[0], reads the reply with
 * readResponse, strips every double quote and returns the result. onPostExecute forwards that
 * string, along with the method name, to OnWebPostResult. The listener, context, URL and AppId are
 * static and shared by all instances, so the last constructor or setter call decides who receives
 * callbacks.
 */
package com.cyvatix.lib;

import android.content.Context;
import android.os.AsyncTask;

import com.valvino.lib.WebAPIAsync;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebSet extends AsyncTask<String, Integer, String> {

    private static WebSetListener cyvaTixListener;
    public static Context CONTEXT;
    public static String SOAP_URL = "";
    /**
     * When set, offline and failed requests return "Error#<AppId>#EX", for example "Error#7#EX"
     * for AppId "7". When null, they keep the fixed connection message assigned at the start of
     * doInBackground.
     */
    public static String AppId = null;
    public String PostMethod;

    public WebSet(Context ctx, WebSetListener listener) {
        CONTEXT = ctx;
        cyvaTixListener = listener;
    }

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
        PostMethod = params[0];
        // Default answer, returned unchanged when the device is offline or a request throws while
        // AppId is null.
        String ServerAnswer = "يرجى التأكد من الاتصال بشبكة الانترنت\nقد يكون الاتصال غير متوفر او ضعيف جدا";
        boolean connected = WebAPIAsync.isConnected(CONTEXT, false);
        if (connected) {

            String url = SOAP_URL + params[0];
            HttpPost httpost = new HttpPost(url);
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("Content-type",
                    "application/json; charset=utf-8");
            HttpClient client = new DefaultHttpClient();
            try {
                // The second parameter is sent unchanged as the UTF-8 body, so the caller must
                // supply the JSON text itself.
                StringEntity se = new StringEntity(params[1], "utf-8");
                httpost.setEntity(se);
                HttpResponse response = client
                        .execute(httpost);
                response.getEntity();
                ServerAnswer = readResponse(response);
            } catch (Exception localException) {
                if (AppId != null)
                    ServerAnswer = "Error#" + AppId + "#EX";
            } finally {
                client.getConnectionManager().shutdown();
            }
        } else {
            if (AppId != null)
                ServerAnswer = "Error#" + AppId + "#EX";
        }
        // Removes all double quotes, so a JSON string reply "\"OK\"" reaches the listener as OK.
        // This also applies to the error strings.
        ServerAnswer = ServerAnswer.replace("\"", "");
        return ServerAnswer;
    }

    public String readResponse(HttpResponse res) {
        InputStream is = null;
        String return_text = "";
        try {
            is = res.getEntity().getContent();
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = bufferReader.readLine()) != null) {
                // Appends lines without separators, so a multi-line reply is flattened into one
                // line.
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
        try {
            // Empty answers become "Error#0". Any exception here, such as one from a null result,
            // also falls back to "Error#0".
            if (result.equals("")) {
                result = "Error#0";
            }
            if (result.toUpperCase().contains("ERROR") == true ||
                    result.toUpperCase().contains("ORA-") == true) {
                cyvaTixListener.OnWebPostResult(PostMethod, result);
            } else {
                cyvaTixListener.OnWebPostResult(PostMethod, result);
            }
        } catch (Exception e) {
            cyvaTixListener.OnWebPostResult(PostMethod, "Error#0");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        cyvaTixListener.OnWebPostSent(PostMethod);
    }
}
