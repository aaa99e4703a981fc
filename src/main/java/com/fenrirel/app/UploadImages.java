package com.fenrirel.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;

/**
 * Sends the photos of the first pending SIM application (NEW_SIM, AppStatus 1) through
 * DataHelper.postUpload (SynchImages / DoSynchOperation). DataHelper's reply handler marks the row
 * and runs DoSync again for the next one. OnFinished when nothing is pending; DoNext after a row
 * that could not be sent was marked failed (3).
 */
public class UploadImages extends AsyncTask<Void, Void, Void> {
    private Context ctx;
    private UploadListener listener;

    public UploadImages(Context context, UploadListener uploadListener) {
        ctx = context;
        listener = uploadListener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DBHelper DB = new DBHelper(ctx);
        Cursor cur = DB.GetSimApp();
        if (cur == null || !cur.moveToNext()) {
            if (cur != null) cur.close();
            listener.OnFinished();
            return null;
        }
        String AppId, AppType, PersIMG1, ContIMG;
        try {
            AppId = cur.getString(cur.getColumnIndex("AppId"));
            AppType = cur.getString(cur.getColumnIndex("AppType"));
            PersIMG1 = cur.getString(cur.getColumnIndex("PersIMG1"));
            ContIMG = cur.getString(cur.getColumnIndex("ContIMG"));
        } catch (Exception ex) {
            listener.OnFinished();
            return null;
        } finally {
            cur.close();
        }
        try {
            String split = ctx.getResources().getString(R.string.smstext_parser);
            // PersIMG1 may hold two face photos joined with the separator; the first is sent.
            String OPImage1 = getImage(PersIMG1, split);
            // The contract photo belongs to new lines only (types 40 to 43).
            boolean needContract = AppType != null && AppType.matches("4[0-3]");
            String OPImage2 = needContract ? getImage(ContIMG, split) : "";
            if (OPImage1.equals("") || (needContract && OPImage2.equals(""))) {
                Failed(DB, AppId);
                return null;
            }
            String TrxToken = WebAPIAsync.USERPWD
                    + split + String.valueOf(WebAPIAsync.SEQ())
                    + split + "SynchImages"
                    + split + Crypto.getDeviceESN(ctx);
            new DataHelper(ctx).postUpload(OPImage1, OPImage2, AppId, TrxToken);
        } catch (Exception ex) {
            Failed(DB, AppId);
        }
        return null;
    }

    /**
     * Marks the row failed and goes on with the next; if the row cannot be marked, stops, so the
     * same row is not tried again and again.
     */
    private void Failed(DBHelper DB, String AppId) {
        if (DB.UpdateSimApp(AppId, "3"))
            listener.DoNext();
        else
            listener.OnFinished();
    }

    private String getImage(String uris, String split) {
        if (uris == null || uris.trim().equals("")) return "";
        return DataHelper.getBase64FromImage(Uri.parse(uris.split(split)[0]), ctx);
    }
}
