/*
 * Brings local lookup tables up to date with a web service in two stages. doCheckAndSync sends a
 * SynchParam request, and its reply lists table codes with version values. SplitParams compares
 * these with the SysParams rows from DBHelper and collects into ToSymc the codes whose stored
 * value differs or is missing. startSync then sends one doSync request per collected code, and
 * DoUpdate writes each reply into the matching table before saving the new version value. The
 * times counter, shared by all replies, decides which reply reports the end to the static listener
 * and calls Commit.
 */
package com.fenrirel.app;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

public class SyncApp {
    /**
     * Static credentials read by every request: USERID goes into the UserID parameter and USERPWD
     * opens the encrypted UserToken, so both must be set before a sync starts.
     */
    public static String USERID;
    public static String USERPWD;
    private Context ctx;
    /**
     * Set true only in the constructor and afterwards only ever set to false, by a transport
     * failure or a failed insert, so one failure marks every later finish report of this instance
     * as failed.
     */
    private boolean isSuccessfully;
    /**
     * Code and value pairs from the last SynchParam reply; DoUpdate declares a local of the same
     * name, so it never reads this field.
     */
    private String[][] PARAMS;
    /**
     * Codes that need syncing, filled from index 0 by SplitParams; rows past the last filled one
     * keep null codes, which startSync skips.
     */
    private String[][] ToSymc;
    /**
     * Number of doSync requests still awaiting a reply: startSync counts it up, each reply or
     * failure counts it down, and the one that brings it to 0 reports the finish.
     */
    int times=0;

    /**
     * Static, so the listener stored by either setter below is shared by every instance; it is
     * called without a null check, so it must be set before a sync runs.
     */
    private static SyncListener syncListener;
    /**
     * Makes SyncStarted fire at most once per instance, on the first code found to need syncing;
     * nothing sets it back to false.
     */
    private boolean isShowProgress=false;
    /**
     * Stores the listener that receives both start and finish callbacks; SyncStarted below does
     * exactly the same.
     */
    public static void SyncFinished(SyncListener listner)
    {
        syncListener=listner;
    }
    public static void SyncStarted(SyncListener listner)
    {
        syncListener=listner;
    }

    public SyncApp(Context ctx) {
        this.ctx=ctx;
        isSuccessfully=true;
    }

    /**
     * Clears ToSymc so that an OK reply with no codes leaves it null and startSync reports an
     * immediate successful finish instead of reusing an earlier list. If the reply is not OK or
     * the request fails, no listener call is made.
     */
    public void doCheckAndSync(){
        ToSymc=null;
        doCheckSync();
    }
    /**
     * Sends one doSync per non-empty code and reports success at once when there is nothing to
     * send. Example: ToSymc of length 3 with two filled rows sets times to 2 and sends two
     * requests; with no filled rows nothing is sent and SyncFinished(true) comes from the last
     * check.
     */
    private void startSync() {

        boolean started=false;
        times=0;
        if(ToSymc!=null)
        {
            if(ToSymc.length>0)
            {
                for(int ix=0;ix<ToSymc.length;ix++) {
                    if ((ToSymc[ix][0] != null) && (!ToSymc[ix][0].equals(""))) {
                        times++;
                        doSync(ToSymc[ix][0]);
                        started=true;
                    }

                }
            }else{syncListener.SyncFinished(true);}
        }else{syncListener.SyncFinished(true);}
        // Covers a non-empty list with no filled rows, which happens when every listed code
        // already matches; the null and empty cases were reported above, so the finish is reported
        // only once.
        if(!started && ToSymc!=null && ToSymc.length>0) {syncListener.SyncFinished(true);}
     }

    /**
     * Asks the service for the current version value of every table code. The four positional
     * parameters are App.iService, the user id and two tokens encrypted with WebAPIAsync.ENCKEY.
     * UserToken joins the password, a SEQ value, the word Synch and the device ESN; OperationToken
     * joins SynchParam and the app version, each separated by the smstext_parser resource string.
     */
    public void doCheckSync() {
        final String spr =ctx.getResources().getString(R.string.smstext_parser);
        String UserToken =USERPWD+spr+ WebAPIAsync.SEQ()+spr+"Synch"+spr+ Crypto.getDeviceESN(ctx);
        String OperationToken = "SynchParam"+spr+ WebAPIAsync.GetAppVersion();


        String[] p=new String[4];
        p[0]=App.iService;
        p[1] = "UserID;" + USERID;
        try {
            p[2]="UserToken;" + Crypto.Encrypt(UserToken,WebAPIAsync.ENCKEY);
            p[3]="OperationToken;" + Crypto.Encrypt(OperationToken,WebAPIAsync.ENCKEY);
            new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostResult(String url, String result) {
                    // Reply fields use the same separator; for an OK status the code list is read
                    // from the fourth field.
                    String[] line=result.split(spr);
                    switch (line[0].toUpperCase())
                    {
                        case "OK":
                            SplitParams(line[3]);
                            startSync();
                            break;
                        // NOT or any other status ends the check with no callback, so the listener
                        // hears neither start nor finish.
                        case "NOT":
                        default:
                            break;
                    }
                }

                @Override
                public void OnWebPostSent(String url) {

                }

                @Override
                public void OnWebPostFail() {

                }
            }).execute(p);
        }catch(Exception ex){
            // Token encryption errors land here and are shown as a warning dialog; no request is
            // sent then.
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(),ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Parses entries separated by :: whose code and value are separated by !!, then keeps those
     * needing sync. Example: "USERSTATUS!!5::TRANSACTIONSTATUS!!3" with SysParams holding
     * USERSTATUS at 5 and no TRANSACTIONSTATUS row adds a SysParams row for TRANSACTIONSTATUS and
     * gives ToSymc [TRANSACTIONSTATUS, 3] then one row with a null code; USERSTATUS is skipped
     * because its values match.
     */
    protected void SplitParams(String params)
    {
        PARAMS=null;
        // An empty string leaves PARAMS null and ToSymc unchanged.
        if(!params.equals("")){
            String[] lines=params.split("::");
            // Input made only of separators, such as "::", splits into no entries and is handled
            // the same way.
            if(lines.length>0){
                int cnt = lines.length;
                PARAMS=new String[cnt][2];
                int i=0;
                boolean isFound=false;
                for (String line:lines) {
                    String[] item=line.split("!!");
                    // Each entry replaces its preallocated row with its own split result, so a
                    // row's length follows the entry text.
                    PARAMS[i]=item;
                    i++;}
                DBHelper db=new DBHelper(ctx);
                // Sized for the case where every code needs sync; i now counts filled rows.
                ToSymc=new String[PARAMS.length][2];
                i=0;
                for (String[] item:PARAMS) {
                    isFound=false; //قد يكون كود جديد
                    // A fresh cursor is scanned from the start for each code, so the lookup is a
                    // linear match on OID.
                    Cursor cur=db.GetSysParam();
                    if(cur!=null)
                    {
                        if(cur.getCount()>0)
                        {
                            while (cur.moveToNext())
                            {
                                String oid=cur.getString(cur.getColumnIndex("OID")).toUpperCase();
                                if(item[0].toUpperCase().equals(oid.toUpperCase()))
                                {
                                    isFound=true;
                                    //هل قيمة التحديث مختلفة عن قيمة التحديث المسجل؟
                                    String val = cur.getString(cur.getColumnIndex("ParameterValue"));
                                    // Only a differing value queues the code; the value is saved
                                    // later by DoUpdate, after a successful insert.
                                    if(!val.equals(item[1]))
                                    {
                                        ToSymc[i][0]=item[0];
                                        ToSymc[i][1]=item[1];
                                        i++;
                                        if(!isShowProgress)
                                        {
                                            syncListener.SyncStarted();
                                            isShowProgress=true;
                                        }
                                    }
                                    // Stops at the first matching OID, so any later row with the
                                    // same OID is not checked.
                                    break;
                                }
                            }
                        }
                        cur.close();
                    }

                    // A code with no SysParams row is registered with value 0 and queued only if
                    // that insert succeeds; if it fails, the code is neither stored nor synced in
                    // this run.
                    if(!isFound) { if(db.InsertToSynch(item[0].toUpperCase(),"0","SYNCHARAM")) {
                         ToSymc[i][0] = item[0];
                        ToSymc[i][1] = item[1];
                        i++;
                        if(!isShowProgress)
                        {
                            syncListener.SyncStarted();
                            isShowProgress=true;
                        }
                    }}
                }
            }
        }
    }

    /**
     * Called from whichever reply brings times to 0, right after the listener is told of the
     * finish.
     */
    private void Commit()
    {
        DBHelper db= new DBHelper(ctx);
        db.UpdateDBVersion();
    }

    /**
     * Requests the data of one table code, built like doCheckSync but with the code as the
     * operation in OperationToken. An OK reply goes to DoUpdate, which does its own counting down;
     * every other reply and a transport failure count down here.
     */
    public void doSync(final String operation) {
        final String spr =ctx.getResources().getString(R.string.smstext_parser);
        String UserToken =USERPWD+spr+ WebAPIAsync.SEQ()+spr+"Synch"+spr+ Crypto.getDeviceESN(ctx);
        String OperationToken = operation+spr+ WebAPIAsync.GetAppVersion();

        String[] p=new String[4];
        p[0]=App.iService;
        p[1] = "UserID;" + USERID;
        try {
            p[2]="UserToken;" + Crypto.Encrypt(UserToken,WebAPIAsync.ENCKEY);
            p[3]="OperationToken;" + Crypto.Encrypt(OperationToken,WebAPIAsync.ENCKEY);
            new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostResult(String url, String result) {
                    String[] line=result.split(spr);
                    switch (line[0].toUpperCase())
                    {
                        case "OK":
                            // The third and fourth fields carry the operation name and the data
                            // rows.
                            DoUpdate(line[2],line[3]);
                            break;
                        case "NOT":
                        default:

                            //Delete all Plans for Error:
                            if(operation.toUpperCase().equals("PRICINGPLAN") && line[2].contains("بيانات مطابقة لعرضها"))
                            {
                                DBHelper db= new DBHelper(ctx);
                                db.DropData("DELETE FROM iPlan");
                            }


                            // A refused operation does not clear isSuccessfully, so it still
                            // counts toward a successful finish.
                            times--;
                            if(times==0)
                            {
                                syncListener.SyncFinished(isSuccessfully);
                                Commit();
                            }
                            break;
                    }
                }

                @Override
                public void OnWebPostSent(String url) {

                }

                @Override
                public void OnWebPostFail() {
                    // A transport failure marks the whole sync as failed but still counts down, so
                    // the finish is reported once the other requests settle.
                    isSuccessfully=false;
                    times--;
                    if(times==0)
                    {
                        syncListener.SyncFinished(isSuccessfully);
                        Commit();
                    }
                }
            }).execute(p);
        }catch(Exception ex){
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx,ex.getMessage(),ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Counts the reply down first, parses the rows with SplitData and picks the DBHelper insert by
     * operation name; most names share InsertToListCode with a category code. Only a successful
     * insert writes the new version value from ToSymc to SysParams, so a failed table keeps its
     * old value and is queued again by the next check. The finish check runs last, after the
     * database writes.
     */
    private void DoUpdate(String operation,String result)
    {
        boolean isInserted=false;
        times--;
        // Shadows the field of the same name and holds the data rows, not the code list.
        String[][] PARAMS=SplitData(result);
        DBHelper dbh=new DBHelper(ctx);
        switch(operation.toUpperCase()) {
            case "USERSTATUS":
                isInserted=dbh.InsertToListCode(PARAMS,"USERSTATUS");
                break;
            case "TRANSACTIONSTATUS":
                isInserted=dbh.InsertToListCode(PARAMS,"TRANSACTIONSTATUS");
                break;
            case "TRANSACTIONS":
                isInserted=dbh.InsertToTrans(PARAMS);
                break;
            case "NEWNUMTYPECOST":
                isInserted=dbh.InsertToListCode(PARAMS,"NEWNUMTYPECOST");
                break;
            case "SALESSERVICECOST":
                isInserted=dbh.InsertToListCode(PARAMS,"SALESSERVICECOST");
                break;
            case "MTNOFFERS":
                isInserted=dbh.InsertToMTNOffers(PARAMS);
                break;
            case "ELECTRICREGIONS":
                isInserted=dbh.InsertToAria(PARAMS,"E");
                break;
            case "YMOFFERS":
                isInserted=dbh.InsertToYEMOffers(PARAMS);
                break;
            case "MTNPAYMENTS":
                isInserted=dbh.InsertToListCode(PARAMS,"MTNPAY");
                break;
            case "YPAYMENTS":
                isInserted=dbh.InsertToListCode(PARAMS,"YPAY");
                break;
            case "YEMENMOBILEPAYMENTSPRE":
                isInserted=dbh.InsertToListCode(PARAMS,"YMPAY2");
                break;
            case "YEMENMOBILEPAYMENTSPOST":
                isInserted=dbh.InsertToListCode(PARAMS,"YMPAY1");
                break;
            case "PRICINGPLAN":
                isInserted=dbh.InsertToPlan(PARAMS);
                break;
            case "YEMENMOBILEFAWRY":
                isInserted=dbh.InsertToListCode(PARAMS,"YMFAWRY");
                break;
            case "ADSLOFFERS":
                isInserted=dbh.InsertToADSLffers(PARAMS);
                break;
            case "SABAFONPAYMENTS":
                isInserted=dbh.InsertToListCode(PARAMS,"SFPAY");
                break;
            case "SABAFONOFFERS":
                isInserted=dbh.InsertToSFOffers(PARAMS);
                break;
            case "SABAFONADENOFFERS":
                isInserted=dbh.InsertToSFOffers_Aden(PARAMS);
                break;
            case "SERVICEAVAILABILITY":
                isInserted=dbh.InsertToSysParam(PARAMS,"SERVICEAVAILABILITY");
                break;
            case "SERVICEMINIMUMS":
                isInserted=dbh.InsertToSysParam(PARAMS,"SERVICEMINIMUMS");
                break;
            case "WATERREGIONS":
                isInserted=dbh.InsertToAria(PARAMS,"W");
                break;
            default:
                // Unknown operations are treated as done
                isInserted=true;
                break;
        }
        if(isInserted)
        {
            // Finds the version value queued for this operation; the first match wins.
            for (String[] item:ToSymc) {
                if(item[0].toUpperCase().equals(operation.toUpperCase()))
                {
                    // Value and code both go through sqlEscapeString, which quotes them, and the
                    // OID match is upper-cased on both sides.
                    dbh.UpdateSysParamValue("UPDATE SysParams SET ParameterValue="+DatabaseUtils.sqlEscapeString(item[1])+" WHERE upper(OID)="+DatabaseUtils.sqlEscapeString(operation.toUpperCase()));
                    break;
                }
            }
        }else{isSuccessfully=false;}

        // Reached on success and failure alike, so whichever reply leaves times at 0 reports the
        // finish and commits.
        if(times==0) { syncListener.SyncFinished(isSuccessfully); Commit(); }

    }

    /**
     * Uses the same separators as SplitParams: rows split on :: and columns on !!. Example:
     * "1!!A::2!!B" gives [[1, A], [2, B]]; an empty string or "::" gives null, which is passed to
     * the DBHelper insert unchanged.
     */
    protected String[][] SplitData(String data)
    {
        String[][] dataVal=null;
        if(!data.equals("")){
            String[] lines=data.split("::");
            if(lines.length>0){
                int cnt = lines.length;
                // The column count comes from the first row, but each row is then replaced by its
                // own split, so rows may differ in length.
                dataVal=new String[cnt][lines[0].split("!!").length];
                int i=0;
                for (String line:lines) {
                    String[] item=line.split("!!");
                    dataVal[i]=item;
                    i++;}
            }
        }
        return dataVal;
    }

}
