/*
 * Wraps two SQLite files kept under the app's data directory: an app database with catalog, offer,
 * list, parameter, plan, daily and SIM-application tables, and an account database with user,
 * profile, SMS history, notification and operation tables. Callers copy both files from the assets
 * with the two Copy methods, and constructing a helper fills the static paths. Each method that
 * touches dbSrh first calls SetDatabase with one of those paths, so the one handle moves between
 * the two open connections. Several results are also left in public static Cursor fields for other
 * screens, and the bulk Insert methods replace a table's rows, or one type's rows, by deleting and
 * then inserting.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ArrayAdapter;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public final class DBHelper {
    /**
     * Subfolder under the app's dataDir that holds both database files; getDatabasePath and the
     * copy routines join it with the file name.
     */
    private static final String DB_PATH_SUFFIX = "/row/";

    /**
     * Shared result cursors that the SMS history queries store so callers can read them after the
     * call; the constructor resets rsInHistory to null.
     */
    public static Cursor rsBeneficiary, rsHistory, rsInHistory, rsCurrency;
    /**
     * Holds the last GetData result, or null when that query threw; it is overwritten on each
     * call.
     */
    public static Cursor DataSet;
    /**
     * rsAcType is set by getAccountTypeById, CustOffers by GetCustOffers, DataOffers by
     * getLocalOffers and DataChargeList by GetChargeList; each method also returns the cursor it
     * stores.
     */
    public static Cursor rsAcType = null, CustOffers, DataOffers, DataChargeList;
    public static ArrayAdapter<String[]> listAdapter;

    static SQLiteDatabase dSrh;

    /**
     * Set to true when a helper is constructed; nothing in this class resets it.
     */
    public static boolean isBusy;
    /**
     * dbSrh is the connection every query uses; dbCal keeps the previously active one, so
     * switching back reuses an open handle instead of reopening the file. SetDatabase swaps the
     * two.
     */
    private SQLiteDatabase dbSrh, dbCal;
    private Context ctx;
    /**
     * Schema version expected in the ver table; isLast compares it as an integer and
     * UpdateDBVersion writes it, so raising it makes CopyAppDataBaseFromAsset recopy the app
     * database on its next run.
     */
    private String dbVersionNo = "3";
    private static final String APP_DATABASE_NAME = "idata.sqlite";
    private static final String ACC_DATABASE_NAME = "iuser.sqlite";
    /**
     * Chiled adds ItemNo<>ItemId to GetData's condition, dropping rows whose ItemNo equals their
     * own ItemId; All leaves that condition out.
     */
    public enum SelectType {All, Chiled}
    /**
     * Unit for DateDiff; Secound leaves the result in whole seconds because the switch there has
     * no case for it.
     */
    public enum DateDiffBy{Secound,Minute,Houre,Day,Month}
    /**
     * Absolute paths of the two databases, set by the constructor; being static, every instance
     * shares them, and SetDatabase compares them with the open connections' getPath().
     */
    static String accDbPath;
    static String appDbPath;

    /**
     * Stores the context used for resources and dialogs, marks the helper busy and computes both
     * database paths; neither database is opened here, which happens lazily in SetDatabase.
     */
    public DBHelper(Context con){
        ctx=con;
        isBusy=true;
        getPath();
        // Drops any cursor left from an earlier GetInSmsHistory call, so callers see null until
        // that query runs again.
        rsInHistory=null;
        accDbPath = getDatabasePath(ctx,ACC_DATABASE_NAME);
        appDbPath = getDatabasePath(ctx,APP_DATABASE_NAME);
    }

    /**
     * Returns the external storage root path.
     */
    private String getPath()
    {
        String SDCardRoot = Environment.getExternalStorageDirectory().getPath();
        Environment.getExternalStorageDirectory().getAbsolutePath();

        return SDCardRoot;
    }

    /**
     * Joins dataDir, "/row/" and the file name; a dataDir of /data/data/pkg with iuser.sqlite
     * gives /data/data/pkg/row/iuser.sqlite.
     */
    private static String getDatabasePath(Context ctx,String dbName) {
        return ctx.getApplicationInfo().dataDir + DB_PATH_SUFFIX + dbName;
    }

    /**
     * Writes dbVersionNo into every row of the ver table so a later isLast returns true; it
     * returns false only when an SQLException is thrown.
     */
    public boolean UpdateDBVersion()
    {
        String SQL = "UPDATE ver set verNo='" + dbVersionNo + "'";
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Compares the first ver row's verNo with dbVersionNo parsed as an integer; an empty table, a
     * mismatch or an SQLException all give false. For example verNo 2 against "3" gives false,
     * which makes CopyAppDataBaseFromAsset overwrite the file.
     */
    public boolean isLast()
    {
        String SQL = "SELECT verNo FROM ver";
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToNext()) {
                        int verNo = cursor.getInt(cursor.getColumnIndex("verNo"));
                        if(verNo == Integer.parseInt(dbVersionNo)){
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        catch (SQLException e){
            return false;
        }

    }

    /**
     * Copies idata.sqlite from the assets over the working file unless that file exists and isLast
     * confirms its version, so an outdated app database is replaced as a whole and rows written to
     * it locally are lost. The ver row inside the bundled asset decides the outcome of the next
     * check, since UpdateDBVersion is not called here.
     */
    public void CopyAppDataBaseFromAsset(Context ctx) throws IOException {
        InputStream myInput = ctx.getAssets().open(APP_DATABASE_NAME);
        String outFileName = getDatabasePath(ctx,APP_DATABASE_NAME);

        File check = new File(ctx.getApplicationInfo().dataDir + "/row/" + APP_DATABASE_NAME);
        if (check.exists()) {
            if(isLast()){
                myInput.close();
                return;
            }
        }

        // Creates only the last directory level; dataDir itself exists for an installed app.
        File f = new File(ctx.getApplicationInfo().dataDir + DB_PATH_SUFFIX);
        if (!f.exists())
            f.mkdir();

        OutputStream myOutput = new FileOutputStream(outFileName);

        // Streams in 1 KB chunks; read returns -1 at the end of the asset, which ends the loop.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    /**
     * Copies iuser.sqlite only when it is absent and never overwrites it, so user, history and
     * notification data survive refreshes of the app database. Being static, it can run before any
     * helper exists.
     */
    public static void CopyAccDataBaseFromAsset(Context ctx) throws IOException {
        InputStream myInput = ctx.getAssets().open(ACC_DATABASE_NAME);
        String outFileName = getDatabasePath(ctx,ACC_DATABASE_NAME);

        File check = new File(ctx.getApplicationInfo().dataDir + "/row/" + ACC_DATABASE_NAME);
        if (check.exists()) {
            myInput.close();
            return;
        }

        File f = new File(ctx.getApplicationInfo().dataDir + "/row/");
        if (!f.exists())
            f.mkdir();

        OutputStream myOutput = new FileOutputStream(outFileName);

        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    /**
     * Makes dbPath the active connection in dbSrh and opens at most one file per call. If dbSrh is
     * already on dbPath it returns at once; if dbCal is on dbPath the two swap; otherwise the file
     * is opened, or created if missing. In the last two cases the old dbSrh moves into dbCal.
     * Example: dbSrh on the app file and dbCal on the account file, a call with the account path
     * leaves dbSrh on the account file and dbCal on the app file.
     */
    private void SetDatabase(String dbPath)
    {
        if (dbSrh != null && dbSrh.isOpen() && dbPath.equals(dbSrh.getPath()))
            return;
        // Saved before reassignment so the previously active connection ends up in dbCal.
        SQLiteDatabase other = dbSrh;
        if (dbCal != null && dbCal.isOpen() && dbPath.equals(dbCal.getPath()))
            dbSrh = dbCal;
        else
            dbSrh = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        dbCal = other;
    }


    /**
     * Loads rows of the table named by R.string.db_table into the static DataSet, limited to
     * isDeleted=0 and sorted by ItemIndex; nothing is returned. An empty Filter matches on ItemId;
     * otherwise Filter is pasted in as the whole WHERE condition and must be valid SQL. ItemId is
     * written into the SQL text as given, and Filter must not be null.
     */
    public void GetData(String ItemId,String Filter,SelectType Select)
    {
        String SQL = "";
        if(Filter.equals(""))
            SQL = "Select * from " + ctx.getResources().getString(R.string.db_table) +
                    " where ItemId=" + ItemId + (Select==SelectType.Chiled?" and ItemNo<>ItemId":"") + " and isDeleted=0 order by ItemIndex";
        else
            SQL = "select * from  " + ctx.getResources().getString(R.string.db_table) +
                    " where " + Filter  + (Select==SelectType.Chiled?" and ItemNo<>ItemId":"") + " and isDeleted=0 order by ItemIndex";

        try
        {
            SetDatabase(appDbPath);
            DataSet  = dbSrh.rawQuery(SQL, null);
        }
        catch (SQLException e)
        {
            DataSet = null;
        }
    }

    /**
     * Returns {ItemId, ItemNo, ItemTitle} of the first row whose ItemNo matches. If nothing
     * matches or the query fails, the defaults {"0","0",""} come back, so callers can test element
     * 0 against "0".
     */
    public String[] GetItemId(String ItemNo)
    {
        String ItemId[] = {"0","0",""};
        String SQL = "Select ItemId,ItemNo,ItemTitle from " + ctx.getResources().getString(R.string.db_table) + " where ItemNo=" + ItemNo;
        try
        {
            SetDatabase(appDbPath);

            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor.moveToNext())
            {
                ItemId[0] = String.valueOf(cursor.getInt(0));
                ItemId[1] = String.valueOf(cursor.getInt(1));
                ItemId[2] = String.valueOf(cursor.getString(2));
            }
        }
        catch (SQLException e)
        {
        }
        return ItemId;
    }

    /**
     * Returns true when the account database has no UserData row with isVerified='true', and false
     * when one exists or the query throws.
     */
    public boolean isRegisted()
    {
        try
        {
            SetDatabase(accDbPath);
            Cursor cursor  = dbSrh.rawQuery("SELECT * FROM UserData WHERE isVerified='true'", null);
            return (cursor.getCount() <= 0);
        }
        catch (SQLException e){e.getMessage();return false;}
    }

    /**
     * Fetches the first UserData row by UserId, lower-cased on both sides so case is ignored, or
     * the first verified user when UserId is empty. The row comes back as strings in column order;
     * null means no row or a query error.
     */
    public String[] GetUserData(String UserId)
    {
        String SQL;
        String[] Args;
        if(!UserId.equals(""))
        {
            SQL = "Select * from UserData Where lower(UserId)=?";
            Args = new String[]{UserId.toLowerCase()};
        }
        else
        {
            SQL = "Select * from UserData Where lower(isVerified)='true'";
            Args = null;
        }
        String[] UserData = null;
        try
        {
            SetDatabase(accDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, Args);

            if(cursor.moveToNext())
            {
                UserData = new String[cursor.getColumnCount()];
                // Any exception from Crypto.DecryptKey keeps the stored text, so a plain value in
                // one of those columns still loads instead of failing the whole row.
                for (int i=0;i<cursor.getColumnCount();i++)
                {
                    // columns 1..3 are stored encrypted
                    if(i>0 && i<4)
                        try{UserData[i] = Crypto.DecryptKey(cursor.getString(i));}
                        catch (Exception e) {UserData[i] = cursor.getString(i);}
                    else
                        UserData[i] = cursor.getString(i);
                }
            }
            else
                UserData = null;

        }
        catch (SQLException e)
        {
            UserData = null;
        }
        return UserData;
    }

    /**
     * Sets the password and PIN for the user matched without regard to case; true only means no
     * SQLException, so a UserId that matches no row also returns true.
     */
    public boolean UpdateUserData(String UserId,String NewPwd,String NewPin)
    {
        String SQL = "UPDATE UserData set UserPwd=?,PinCode=? WHERE lower(UserId)=?";
        try
        {
            SetDatabase(accDbPath);
            dbSrh.execSQL(SQL, new Object[]{NewPwd, NewPin, UserId.toLowerCase()});
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /**
     * Changes only UserMail, matching UserId the same case-insensitive way; a missing user still
     * returns true.
     */
    public boolean UpdateUserData(String UserId,String Mail)
    {
        String SQL = "UPDATE UserData set UserMail=? WHERE lower(UserId)=?";
        try
        {
            SetDatabase(accDbPath);
            dbSrh.execSQL(SQL, new Object[]{Mail, UserId.toLowerCase()});
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /**
     * Stores a user by deleting any row with this UserId and then inserting, so a repeated
     * registration leaves one row per id. The delete compares UserId exactly, while the other user
     * methods lower-case it. Values are stored as given; no encryption happens in this method.
     */
    public boolean SaveUserData(String UserId, String UserPwd, String PinCode, String key, String RegDate, String isVerified,String phone,String Mail)
    {
        String SQL = "INSERT INTO UserData(UserId,UserPwd,PinCode,EncodeKey,RegDate,isVerified,UserPhone,UserMail) " +
                "VALUES(?,?,?,?,?,?,?,?)" ;
        try
        {
            SetDatabase(accDbPath);
            // Clearing first keeps the insert from adding a second row for the same UserId.
            dbSrh.execSQL("DELETE FROM UserData WHERE UserId=?", new Object[]{UserId});
            dbSrh.execSQL(SQL, new Object[]{UserId, UserPwd, PinCode, key, RegDate, isVerified, phone, Mail});
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /**
     * Marks the user verified and stores the key in EncodeKey; after this, GetUserData("") finds
     * the user and isRegisted returns false.
     */
    public boolean setActiveUser(String UserId,String key)
    {
        String SQL = "UPDATE UserData set isVerified='true',EncodeKey=? WHERE lower(UserId)=?";
        try
        {
            SetDatabase(accDbPath);
            dbSrh.execSQL(SQL, new Object[]{key, UserId.toLowerCase()});
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /**
     * Wipes every user and every stored notification from the account database, leaving profile,
     * SMS and operation rows. If iNotification has not been created yet, the second delete throws
     * and the method returns false after UserData is already cleared.
     */
    public boolean deleteUserData( )
    {
        try
        {
            SetDatabase(accDbPath);
            dbSrh.execSQL("DELETE FROM UserData");
            dbSrh.execSQL("DELETE FROM iNotification");
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }

    }
    /**
     * Builds UPDATE TableName set Column='Value' followed by Where, which must carry its own WHERE
     * keyword; an empty Where updates every row. For example ("UserData","PinCode","1234","") sets
     * that PIN on all users. Runs against the account database, with Value placed between single
     * quotes as given.
     */
    public boolean UpdateAnyByTableName(String TableName,String Column,String Value,String Where)
    {
        String SQL = "UPDATE " + TableName + " set " + Column + "='" + Value + "' " + Where;
        try
        {
            SetDatabase(accDbPath);
            dbSrh.execSQL(SQL);
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /**
     * With an empty AId it runs a query stored in a string resource; otherwise it selects the
     * iAccType rows with that AccId. The cursor is also left in rsAcType, which becomes null after
     * an SQLException.
     */
    public Cursor getAccountTypeById(String AId)
    {
        String SQL = AId.equals("")?ctx.getResources().getString(R.string.ycb_acount_sql):
                "select * from iAccType WHERE AccId=?";
        String[] Args = AId.equals("")?null:new String[]{AId};
        try
        {
            SetDatabase(appDbPath);
            rsAcType = dbSrh.rawQuery(SQL, Args);
        }
        catch (SQLException e)
        {
            rsAcType = null;
        }
        return rsAcType;
    }

    /**
     * Adds two TEXT columns to MyProfile; SQLite refuses to add a column that already exists, so a
     * second run returns false.
     */
    private boolean AlterProfile()
    {
        try
        {
            SetDatabase(accDbPath);
            dbSrh.execSQL("ALTER TABLE MyProfile ADD COLUMN TelegramNo TEXT;");
            dbSrh.execSQL("ALTER TABLE MyProfile ADD COLUMN WhatsAppNo TEXT;");
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /**
     * Returns the first MyProfile row as strings in column order, or null if the table is empty or
     * the query fails; columns added by AlterProfile come last when present.
     */
    public String[] GetProfileData()
    {
        String SQL;
        SQL = "Select * from MyProfile";

        String[] ProfileData = null;
        try
        {
            SetDatabase(accDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, null);

            if(cursor.moveToNext())
            {
                ProfileData = new String[cursor.getColumnCount()];
                for (int i=0;i<cursor.getColumnCount();i++)
                {
                    ProfileData[i] = cursor.getString(i);
                }
            }
        }
        catch (SQLException e)
        {
            ProfileData = null;
        }
        return ProfileData;
    }

//************************************************* History *************************************************//

    public boolean addToSmsHistory(String Text,String Mobile,String SmsType,String isSuccess)
    {
        // Appends an SmsHistory row whose SmsId is one above the current maximum, stamped with
        // getStringDate() and keyed by Mobile in smsLogId. On an empty table MAX(SmsId) is NULL,
        // and NULL+1 stays NULL, so the first row gets a NULL SmsId.
        String SQL = "INSERT INTO SmsHistory(SmsId,smsLogId,SmsText,SmsDate,SmsType,isSuccess) " +
                "VALUES((SELECT MAX(SmsId)+1 FROM SmsHistory),?,?,?,?,?)";
        try
        {
            SetDatabase(accDbPath);
            dbSrh.execSQL(SQL, new Object[]{Mobile, Text, getStringDate(), SmsType, isSuccess});
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /**
     * Returns every SMS history row logged for one number and stores it in rsHistory; after an
     * SQLException it returns null and rsHistory keeps its earlier value.
     */
    public Cursor GetSmsHistory(String Mobile)
    {
        String SQL = "Select * from SmsHistory WHERE smsLogId=?";
        try
        {
            SetDatabase(accDbPath);
            rsHistory  = dbSrh.rawQuery(SQL, new String[]{Mobile});
            return rsHistory;
        }
        catch (SQLException e)
        {
            return null;
        }
    }

    /**
     * Returns rows with a fixed smsLogId, newest SmsId first, and mirrors the cursor, or null on
     * failure, into rsInHistory.
     */
    public Cursor GetInSmsHistory()
    {
        String SQL = "Select * from SmsHistory WHERE smsLogId='YCB' ORDER BY SmsId DESC";
        try
        {
            SetDatabase(accDbPath);
            rsInHistory  = dbSrh.rawQuery(SQL, null);
            return rsInHistory;
        }
        catch (SQLException e)
        {
            rsInHistory = null;
            return rsInHistory;
        }
    }

    /**
     * Current local time as 14 characters in yyyyMMddHHmmss order, so hour 14, minute 5 and second
     * 9 end the stamp with 140509. translateNum forces ASCII digits so the value can be cast and
     * compared as a number, as InsertOper and GetLocatOperation do with it.
     */
    public String getStringDate()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String formattedDate = df.format(c.getTime());
        return translateNum(formattedDate);
    }

    /**
     * Same clock reading as getStringDate, formatted yyyy/MM/dd HH:mm:ss for display, with ASCII
     * digits.
     */
    public String getDate()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String formattedDate = df.format(c.getTime());
        return translateNum(formattedDate);
    }



    /**
     * Replaces each Arabic-Indic digit with its ASCII digit and leaves other characters alone;
     * SimpleDateFormat can emit such digits under a default locale that uses them.
     */
    public String translateNum(String text)
    {
        String txt = text.replace("٠", "0");
        txt = txt.replace("١", "1");
        txt = txt.replace("٢", "2");
        txt = txt.replace("٣", "3");
        txt = txt.replace("٤", "4");
        txt = txt.replace("٥", "5");
        txt = txt.replace("٦", "6");
        txt = txt.replace("٧", "7");
        txt = txt.replace("٨", "8");
        txt = txt.replace("٩", "9");
        return txt;
    }

    /**
     * Static copy of translateNum for callers without a helper instance; the mapping is the same.
     */
    public static String TranslateNumber(String text)
    {
        String txt = text.replace("٠", "0");
        txt = txt.replace("١", "1");
        txt = txt.replace("٢", "2");
        txt = txt.replace("٣", "3");
        txt = txt.replace("٤", "4");
        txt = txt.replace("٥", "5");
        txt = txt.replace("٦", "6");
        txt = txt.replace("٧", "7");
        txt = txt.replace("٨", "8");
        txt = txt.replace("٩", "9");
        return txt;
    }

//************************************************* iPay *************************************************//

    public Cursor getLocalOffers(String Filter)
    {
        // Filter is the full query text, not a condition: the caller supplies the whole SELECT.
        // The resulting cursor is kept in DataOffers, which is null after an SQLException.
        String SQL = Filter;
        try
        {
            SetDatabase(appDbPath);
            DataOffers  = dbSrh.rawQuery(SQL, null);
        }
        catch (SQLException e)
        {
            DataOffers = null;
        }
        return DataOffers;
    }

    /**
     * Appends the non-deleted filter, the ItemId and the ItemIndx order to the base SELECT in
     * R.string.sql_pay_settings, so that resource must end where a WHERE clause can follow.
     * Returns null only when the query throws.
     */
    public Cursor getPaySettings(String ItemId)
    {
        String SQL = ctx.getResources().getString(R.string.sql_pay_settings) + " WHERE isDeleted=0 AND ItemId=" + ItemId + " ORDER BY ItemIndx";
        Cursor cursor = null;
        try
        {
            SetDatabase(appDbPath);
            cursor = dbSrh.rawQuery(SQL, null);
        }
        catch (SQLException e){}
        return cursor;
    }

    /**
     * Lists each ItemId that has at least one active PaymentSettings row; DISTINCT reports each id
     * once.
     */
    public Cursor getActiveSim()
    {
        String SQL = "SELECT DISTINCT ItemId FROM PaymentSettings WHERE isActive=1";
        Cursor cursor = null;
        try
        {
            SetDatabase(appDbPath);
            cursor = dbSrh.rawQuery(SQL, null);
        }
        catch (SQLException e){}
        return cursor;
    }

    /**
     * Sets the active flag, service number and password of the row keyed by ItemNo and ItemId.
     * isActive, ItemNo and ItemId are written into the SQL text, so they must be numeric literals;
     * Number and Pass are bound.
     */
    public boolean updatePaySettings(String ItemNo,String ItemId,String isActive,String Number,String Pass)
    {
        String SQL = "UPDATE PaymentSettings SET isActive=" + isActive + ",ServiceNum=?,ServicePass=? WHERE ItemNo=" + ItemNo + " AND ItemId=" + ItemId;
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL, new Object[]{Number, Pass});
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Clears isActive on every PaymentSettings row; with updatePaySettings this switches which row
     * is active.
     */
    public boolean updateToAnactiveAll()
    {
        String SQL = "UPDATE PaymentSettings SET isActive=0";
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Active, non-deleted settings for one ServiceNo in ItemIndx order; null only after an
     * SQLException.
     */
    public Cursor getActiveSettings(String Service)
    {
        String SQL = "SELECT * FROM PaymentSettings WHERE ServiceNo=? AND isActive=1 AND isDeleted=0 ORDER BY ItemIndx";
        Cursor cursor = null;
        try
        {
            SetDatabase(appDbPath);
            cursor = dbSrh.rawQuery(SQL, new String[]{Service});
        }
        catch (SQLException e){}
        return cursor;
    }

    /**
     * Same as the one-service form, but matches either of two ServiceNo values.
     */
    public Cursor getActiveSettings(String Idea,String Yemen)
    {
        String SQL = "SELECT * FROM PaymentSettings WHERE (ServiceNo=? OR ServiceNo=?) AND isActive=1  AND isDeleted=0 ORDER BY ItemIndx";
        Cursor cursor = null;
        try
        {
            SetDatabase(appDbPath);
            cursor = dbSrh.rawQuery(SQL, new String[]{Idea, Yemen});
        }
        catch (SQLException e){}
        return cursor;
    }

    /**
     * Builds one ? per offer and binds each offer's element 0, so three offers give IN(?,?,?),
     * appended to R.string.sql_cust_offer, and stores the cursor in CustOffers. A null array
     * returns null without touching CustOffers; an empty array gives IN(), which SQLite accepts as
     * matching no rows.
     */
    public Cursor GetCustOffers(String[][] Offers)
    {
        if(Offers!=null)
        {
            String OfferList="";
            String[] Args = new String[Offers.length];
            for(int i=0,length=Offers.length;i<length;i++)
            {
                OfferList=OfferList + "?,";
                Args[i] = Offers[i][0];
            }

            // Drops the trailing comma left by the loop; an empty array leaves nothing to trim.
            if(OfferList.endsWith(","))
                OfferList=OfferList.substring(0,OfferList.length()-1);

            String SQL = ctx.getResources().getString(R.string.sql_cust_offer) + " WHERE OfferId IN(" + OfferList + ")";
            try{
                SetDatabase(appDbPath);
                CustOffers  = dbSrh.rawQuery(SQL, Args);
            }
            catch (SQLException e){
                CustOffers = null;
            }
            return CustOffers;

        }
        return null;
    }

    public String GetMainOfferId(String[][] Offers)
    {
        String SQL ="";
        if(Offers!=null)
        {
            String OfferList="MainOfferId='0' OR ";
            for(int i=0,length=Offers.length;i<length;i++)
            {
                OfferList=OfferList + "MainOfferId='" + Offers[i][0] + "' OR ";
            }

            if(!OfferList.equals(""))
            {
                String Filter="AND (" + OfferList.substring(0,OfferList.length()-4) + ")";
            }
        }
        return SQL;
    }

    /**
     * Returns the UIMType of the given offer, or an empty string if no row matches or the query
     * fails.
     */
    public String GetUIMType(String OfferId)
    {
        String UIM = "";
        String SQL = "Select UIMType from iOffer WHERE OfferId=?";
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor  = dbSrh.rawQuery(SQL, new String[]{OfferId});
            if(cursor.moveToNext())
                UIM =cursor.getString(cursor.getColumnIndex("UIMType"));
            else
                UIM =  "";
        }
        catch (SQLException e) { }
        return UIM;
    }

    /**
     * Linear search for offrId in baseOffers by equals; baseOffers and its elements must not be
     * null.
     */
    private boolean isInBasedOffer(String offrId,String[] baseOffers)
    {
        for(String id:baseOffers)
        {
            if(id.equals(offrId))
                return true;
        }
        return false;
    }

    /**
     * Picks the first offer whose id appears in BasedOffers and reads its BundleType from iOffer.
     * The result stays "0" when Offers is null, empty or starts with id "0". If no offer is in
     * BasedOffers, TempId stays "" and "0" is kept unless some row has an empty OfferId.
     */
    public String GetBundelType(String[][] Offers,String[] BasedOffers)
    {
        String TempId = "",BundleType = "0";
        if(Offers!=null && Offers.length>0 && !Offers[0][0].equals("0"))
        {
            for(String[] offer : Offers)
            {
                if(isInBasedOffer(offer[0],BasedOffers))
                {
                    TempId = offer[0];
                    break;
                }
            }

            String SQL = "SELECT BundleType FROM iOffer WHERE OfferId =?";
            try
            {
                SetDatabase(appDbPath);
                Cursor cursor = dbSrh.rawQuery(SQL, new String[]{TempId});
                if(cursor != null)
                {
                    if(cursor.getCount()>0)
                    {
                        if(cursor.moveToNext())
                            BundleType = cursor.getString(cursor.getColumnIndex("BundleType"));
                    }
                }
            }
            catch (SQLException e)
            {
            }
        }
        return BundleType;
    }

    /**
     * Same placeholder build as GetCustOffers over plain ids, turning each row into an OfferItem
     * of name, id, cost and price read by column name, so the sql_cust_offer query must expose
     * those four columns. A null array yields one OfferItem with id "0" and zero amounts; a failed
     * query yields an empty list.
     */
    public ArrayList GetCustOfferNames(String[] Offers)
    {
        Cursor cursor = null;
        ArrayList Offer=new ArrayList();
        if(Offers!=null)
        {
            String OfferList="";
            String[] Args = new String[Offers.length];
            for(int i=0,length=Offers.length;i<length;i++)
            {
                OfferList=OfferList + "?,";
                Args[i] = Offers[i];
            }

            if(OfferList.endsWith(","))
                OfferList=OfferList.substring(0,OfferList.length()-1);

            String SQL = ctx.getResources().getString(R.string.sql_cust_offer) + " WHERE OfferId IN(" + OfferList + ")";
            try
            {

                SetDatabase(appDbPath);

                cursor  = dbSrh.rawQuery(SQL, Args);

            }
            catch (SQLException e) { cursor = null;}

            if(cursor!=null)
            {
                while(cursor.moveToNext())
                {
                    Offer.add(new OfferItem(
                            cursor.getString(cursor.getColumnIndex("OfferName")),
                            cursor.getString(cursor.getColumnIndex("OfferId")),
                            cursor.getString(cursor.getColumnIndex("OfferCost")),
                            cursor.getString(cursor.getColumnIndex("OfferPrice"))
                    ));
                }
            }
        }
        else
        {
            Offer.add(new OfferItem("","0","0","0"));
        }
        return Offer;
    }

    /**
     * Puts Type in place of the **** marker in R.string.sql_get_aria and returns each row as
     * ItemNo, a tab and ItemName, so a row 5 / North becomes "5\tNorth". Null when there are no
     * rows or the query fails, so callers must check for null rather than test the length.
     */
    public String[] GetAria(String Type)
    {
        String SQL = ctx.getResources().getString(R.string.sql_get_aria).replace("****", Type);
        int i=0;
        String[] Areas = null;
        try
        {

            SetDatabase(appDbPath);

            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null && cursor.getCount()>0)
            {
                // Sized from getCount, so the index i never runs past the end of the array.
                String[] Found = new String[cursor.getCount()];
                while(cursor.moveToNext())
                {
                    Found[i] = cursor.getString(cursor.getColumnIndex("ItemNo")) + "\t" + cursor.getString(cursor.getColumnIndex("ItemName"));
                    i++;
                }
                Areas = Found;
            }
        }
        catch (SQLException e) {}
        return Areas;
    }

    /**
     * Returns (TransId, TransName) pairs from R.string.sql_trans; an empty list means no rows, and
     * null means the query threw.
     */
    public List<NameValue> GetTrans()
    {
        String SQL = ctx.getResources().getString(R.string.sql_trans);
        List<NameValue> Items=new ArrayList<NameValue>();
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null)
            {
                while(cursor.moveToNext())
                {
                    Items.add( new NameValue(cursor.getString(cursor.getColumnIndex("TransId")),cursor.getString(cursor.getColumnIndex("TransName"))));
                }
            }
            return Items;
        }
        catch (SQLException e) {return null;}
    }

    /**
     * Returns the OfferCost column of the first matching iOffer row; "0" when nothing matches or
     * the query fails.
     */
    public String GetOfferPrice(String OfferId)
    {
        String Price="0";
        String SQL = "SELECT DISTINCT OfferId,OfferNameAr as OfferName,OfferCost,OfferPrice FROM iOffer WHERE OfferId =?";
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, new String[]{OfferId});
            if(cursor != null)
            {
                if(cursor.moveToNext())
                    Price=cursor.getString(cursor.getColumnIndex("OfferCost"));
            }
        }
        catch (SQLException e)
        {
        }
        return Price;
    }

    /**
     * Every SysParams row with exact duplicates removed; null after an SQLException.
     */
    public Cursor GetSysParam( )
    {
        String SQL = "SELECT DISTINCT * FROM SysParams";
        try
        {
            SetDatabase(appDbPath);
            return dbSrh.rawQuery(SQL, null);
        }
        catch (SQLException e){return null;}
    }

    /**
     * Adds one SysParams row and keeps any existing rows with the same OID and type; the lookups
     * below read whichever matching row SQLite returns first.
     */
    public boolean InsertToSynch(String OID,String Value,String Type)
    {
        String SQL = "INSERT INTO SysParams(OID,ParameterValue,parameterType) VALUES(?,?,?)";
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL, new Object[]{OID, Value, Type});
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Reads the SERVICEAVAILABILITY value for OID, matched upper-cased, and returns true when it
     * is "1" or when show is true; a missing row counts as "0". Otherwise it shows a warning
     * dialog through WebAPIAsync with ctx and returns false. An SQLException returns false without
     * the dialog.
     */
    public Boolean GetServiceAvailability(String OID,boolean show)
    {
        String SQL = "SELECT * FROM SysParams WHERE upper(OID)=? AND parameterType='SERVICEAVAILABILITY'";
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, new String[]{OID.toUpperCase()});
            String Avail="0";
            if(cursor != null)
            {
                if(cursor.moveToNext())
                    Avail=cursor.getString(cursor.getColumnIndex("ParameterValue"));
            }
            if(Avail.equals("1") || show)
                return true;
            else
            {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_Service_not_Available), ctx.getResources().getString(R.string.act_warning));
                return false;
            }
        }
        catch (SQLException e){ return false;}

    }

    /**
     * Returns the SERVICEMINIMUMS value for OID as stored text, or Default when the row is missing
     * or the query fails; the value is not checked as a number.
     */
    public String GetServiceMinmums(String OID,String Default)
    {
        String SQL = "SELECT * FROM SysParams WHERE upper(OID)=? AND parameterType='SERVICEMINIMUMS'";
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, new String[]{OID.toUpperCase()});
            if(cursor != null)
            {
                if(cursor.moveToNext())
                    return cursor.getString(cursor.getColumnIndex("ParameterValue"));
            }
            return Default;
        }
        catch (SQLException e){ return Default;}

    }

    /**
     * Fills **** in R.string.sql_get_list_code with Type and maps each row to a CardItem whose
     * first and third arguments are both ListItemNo. Zero rows leave Items null, so null comes
     * back then as well as after a failure.
     */
    public CardItem[] GetPayList(String Type)
    {
        String SQL = ctx.getResources().getString(R.string.sql_get_list_code).replace("****", Type);
        CardItem[] Items=null;
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null)
            {
                if(cursor.getCount()>0)
                    Items=new CardItem[cursor.getCount()];

                int i=0;

                while(cursor.moveToNext())
                {
                    Items[i] = new CardItem(cursor.getString(cursor.getColumnIndex("ListItemNo")), cursor.getString(cursor.getColumnIndex("ItemLabel")),cursor.getString(cursor.getColumnIndex("ListItemNo")));
                    i++;
                }
                return Items;
            }
        }
        catch (SQLException e) { return null;}
        return null;
    }

    /**
     * Looks up ItemLabel for Code within list Type through R.string.sql_get_value_code, whose ****
     * and XXXX markers receive Type and Code. With addLabel true it returns the bare label; with
     * false it builds the act_oper_cost text, the label, a space and the act_rial text, so label
     * 500 becomes that prefix plus "500 " plus the currency word. Returns "" when there are no
     * rows or on error.
     */
    public String GetValueOfCode(String Code,String Type,boolean addLabel)
    {
        String ItemId="";
        String SQL = ctx.getResources().getString(R.string.sql_get_value_code).replace("****", Type).replace("XXXX", Code);
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null)
            {
                if(cursor.getCount()>0)
                {
                    if(cursor.moveToNext())
                        if(addLabel)
                            ItemId=cursor.getString(cursor.getColumnIndex("ItemLabel"));
                        else
                            ItemId=ctx.getResources().getString(R.string.act_oper_cost) + cursor.getString(cursor.getColumnIndex("ItemLabel")) + " " + ctx.getResources().getString(R.string.act_rial);
                    return ItemId;
                }
            }
        }
        catch (SQLException e) { return "";}
        return "";
    }

    /**
     * Same lookup as GetValueOfCode, returning the bare ItemLabel, or "" when it is absent or the
     * query fails.
     */
    public String GetValueByCodeAndType(String Code,String Type)
    {
        String ItemId="";
        String SQL = ctx.getResources().getString(R.string.sql_get_value_code).replace("****", Type).replace("XXXX", Code);
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null)
            {
                if(cursor.getCount()>0)
                {
                    if(cursor.moveToNext())
                        ItemId=cursor.getString(cursor.getColumnIndex("ItemLabel"));
                    return ItemId;
                }
            }
        }
        catch (SQLException e) { return "";}
        return "";
    }

    /**
     * Reverse lookup: returns the ListItemNo of the row whose ItemLabel equals Code within Type,
     * both bound as parameters, or "" when absent.
     */
    public String GetValueByCodeAndTypeForYMB(String Code,String Type)
    {
        String ItemId="";
        String SQL = "SELECT DISTINCT ItemLabel_En as ItemLabel,ListItemNo FROM ListCode WHERE ListItemType =?  AND ItemLabel=?";
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, new String[]{Type, Code});
            if(cursor != null)
            {
                if(cursor.getCount()>0)
                {
                    if(cursor.moveToNext())
                        ItemId=cursor.getString(cursor.getColumnIndex("ListItemNo"));
                    return ItemId;
                }
            }
        }
        catch (SQLException e) { return "";}
        return "";
    }

    /**
     * Same query as GetValueByCodeAndType with Id in the XXXX slot; returns ItemLabel or "".
     */
    public String GetValueOfId(String Id,String Type)
    {
        String ItemId="";
        String SQL = ctx.getResources().getString(R.string.sql_get_value_code).replace("****", Type).replace("XXXX", Id);
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null)
            {
                if(cursor.getCount()>0)
                {
                    if(cursor.moveToNext())
                        ItemId=cursor.getString(cursor.getColumnIndex("ItemLabel"));
                    return ItemId;
                }
            }
        }
        catch (SQLException e) { return "";}
        return "";
    }

    /**
     * Returns (ListItemNo, ItemLabel) pairs for Type. For one fixed Type value the Arabic label
     * serves as both value and label, so the chosen item's value is its display text. Zero rows
     * give null rather than an empty list.
     */
    public List<NameValue> GetPayList1(String Type)
    {
        String SQL = ctx.getResources().getString(R.string.sql_get_list_code).replace("****", Type);
        if(Type.equals("YMFAWRY"))
        {
            SQL = "SELECT DISTINCT ItemLabel_Ar as ItemLabel,ItemLabel_Ar as ListItemNo FROM ListCode WHERE ListItemType ='" + Type + "' ORDER BY ListItemOrder";
        }
        List<NameValue> Items=null;
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null)
            {
                if(cursor.getCount()>0)
                    Items=new ArrayList<NameValue>();
                try
                {
                    while(cursor.moveToNext())
                    {
                        Items.add( new NameValue(cursor.getString(cursor.getColumnIndex("ListItemNo")),cursor.getString(cursor.getColumnIndex("ItemLabel"))));
                    }
                }
                catch (SQLException e) {}
                return Items;
            }
        }
        catch (SQLException e) { return null;}
        return null;
    }

    /**
     * Returns the ListItemNo of the first row in Type whose English or Arabic label contains Name,
     * as LIKE '%Name%', or "0" if none does. SQLite's LIKE ignores ASCII case, and any % or _
     * inside Name acts as a wildcard.
     */
    public String GetPayListValue(String Type,String Name)
    {
        String SQL = "SELECT DISTINCT ListItemNo FROM ListCode WHERE ListItemType=? AND (ItemLabel_En LIKE ? OR ItemLabel_AR LIKE ?)";
        String Value="0";
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, new String[]{Type, "%" + Name + "%", "%" + Name + "%"});
            if(cursor != null)
                if(cursor.moveToNext())
                    Value=cursor.getString(cursor.getColumnIndex("ListItemNo"));
        }
        catch (SQLException e) {}
        return Value;
    }

    /**
     * Runs a caller-built statement on the app database; true only says that it did not throw.
     */
    public boolean UpdateSysParamValue(String SQL)
    {
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Empties its offer table, then inserts each row with MainOfferId '0', status 0 and
     * DesplayOrder 1, 2, 3 in array order; each row needs at least five elements. The first
     * failing insert returns false, keeping the rows inserted before it, and the delete's result
     * is not checked.
     */
    public boolean InsertToMTNOffers(String[][] Offers)
    {
        DropData("DELETE FROM iOffer_MTN");

        int i=0;
        for (String[] offer : Offers)
        {
            String SQL = "INSERT INTO iOffer_MTN(OfferId,MainOfferId,OfferNameAr,OfferNameEn,MobileType,OfferCost,status,DesplayOrder) VALUES(?,'0',?,?,?,?,0,?)";
            try
            {
                SetDatabase(appDbPath);
                dbSrh.execSQL(SQL, new Object[]{offer[0], offer[1], offer[2], offer[3], offer[4], i + 1});
                i++;
            }
            catch (SQLException e){return false;}
        }
        return true;
    }

    /**
     * Empties its offer table and inserts rows of at least eight elements with status 1; element 7
     * goes to OfferCost and element 6 to DesplayOrder, so display order comes from the data rather
     * than from a counter.
     */
    public boolean InsertToADSLffers(String[][] Offers)
    {
        DropData("DELETE FROM iOffer_ADSL");
        for (String[] offer : Offers)
        {
            String SQL = "INSERT INTO iOffer_ADSL(OfferId,OfferNameAr,OfferNameEn,OfferSpeed,OfferSize,OfferPeriod,OfferCost,status,DesplayOrder) VALUES(?,?,?,?,?,?,?,1,?)";
            try
            {
                SetDatabase(appDbPath);
                dbSrh.execSQL(SQL, new Object[]{offer[0], offer[1], offer[2], offer[3], offer[4], offer[5], offer[7], offer[6]});
            }
            catch (SQLException e){return false;}
        }
        return true;
    }

    /**
     * Replaces only the iOffer_SF rows with MainOfferId '0', leaving the '1' group that
     * InsertToSFOffers_Aden manages. Element 1 fills OfferType, OfferNo repeats element 0, and the
     * names start at element 2.
     */
    public boolean InsertToSFOffers(String[][] Offers)
    {
        DropData("DELETE FROM iOffer_SF WHERE MainOfferId='0'");

        int i=0;
        for (String[] offer : Offers)
        {
            String SQL = "INSERT INTO iOffer_SF(OfferId,MainOfferId,OfferNameAr,OfferNameEn,MobileType,OfferCost,status,DesplayOrder,OfferType,OfferNo) VALUES(?,'0',?,?,?,?,1,?,?,?)";
            try
            {
                SetDatabase(appDbPath);
                dbSrh.execSQL(SQL, new Object[]{offer[0], offer[2], offer[3], offer[4], offer[5], i + 1, offer[1], offer[0]});
                i++;
            }
            catch (SQLException e){return false;}
        }
        return true;
    }

    /**
     * Counterpart for the MainOfferId '1' group: the names start at element 1, and element 0 fills
     * OfferId, OfferType and OfferNo alike.
     */
    public boolean InsertToSFOffers_Aden(String[][] Offers)
    {
        DropData("DELETE FROM iOffer_SF WHERE MainOfferId='1'");

        int i=0;
        for (String[] offer : Offers)
        {
            String SQL = "INSERT INTO iOffer_SF(OfferId,MainOfferId,OfferNameAr,OfferNameEn,MobileType,OfferCost,status,DesplayOrder,OfferType,OfferNo) VALUES(?,'1',?,?,?,?,1,?,?,?)";
            try
            {
                SetDatabase(appDbPath);
                dbSrh.execSQL(SQL, new Object[]{offer[0], offer[1], offer[2], offer[3], offer[4], i + 1, offer[0], offer[0]});
                i++;
            }
            catch (SQLException e){return false;}

        }
        return true;
    }

    /**
     * Replaces the ListAria rows of one ItemType with rows of number, Arabic name, English name
     * and index, all marked not deleted; GetAria reads them back.
     */
    public boolean InsertToAria(String[][] Offers,String Type)
    {
        DropData("DELETE FROM ListAria WHERE ItemType=?", new Object[]{Type});

        for (String[] offer : Offers)
        {
            String SQL = "INSERT INTO ListAria(ItemNo,ItemType,ItemName_Ar,ItemName_En,ItemIndex,isDeleted) VALUES(?,?,?,?,?,0)";
            try
            {
                SetDatabase(appDbPath);
                dbSrh.execSQL(SQL, new Object[]{offer[0], Type, offer[1], offer[2], offer[3]});
            }
            catch (SQLException e){return false;}
        }
        return true;
    }

    /**
     * Replaces one ListItemType's entries in ListCode; element 3 becomes ListItemOrder, which the
     * fixed-type query in GetPayList1 sorts by.
     */
    public boolean InsertToListCode (String[][] Offers,String Type)
    {
        DropData("DELETE FROM ListCode WHERE ListItemType=?", new Object[]{Type});

        for (String[] offer : Offers)
        {
            String SQL = "INSERT INTO ListCode(ListItemNo,ListItemType,ItemLabel_Ar,ItemLabel_En,ListItemOrder) VALUES(?,?,?,?,?)";
            try
            {
                SetDatabase(appDbPath);
                dbSrh.execSQL(SQL, new Object[]{offer[0], Type, offer[1], offer[2], offer[3]});
            }
            catch (SQLException e){return false;}
        }
        return true;
    }

    /**
     * Deletes every SysParams row whose type matches Type in any letter case, then inserts (OID,
     * value) pairs under Type as given.
     */
    public boolean InsertToSysParam (String[][] Offers,String Type)
    {
        DropData("DELETE FROM SysParams WHERE upper(parameterType)=?", new Object[]{Type.toUpperCase()});

        for (String[] offer : Offers)
        {
            String SQL = "INSERT INTO SysParams(OID,parameterType,ParameterValue) VALUES(?,?,?)";
            try
            {
                SetDatabase(appDbPath);
                dbSrh.execSQL(SQL, new Object[]{offer[0], Type, offer[1]});
            }
            catch (SQLException e){return false;}
        }
        return true;
    }

    /**
     * Replaces the whole Trans table; each row supplies the id, the Arabic and English names and
     * Indx.
     */
    public boolean InsertToTrans(String[][] Offers)
    {
        DropData("DELETE FROM Trans");

        for (String[] offer : Offers)
        {
            String SQL = "INSERT INTO Trans(TransId,TransNameAr,TransNameEn,Indx) VALUES(?,?,?,?)";
            try
            {
                SetDatabase(appDbPath);
                dbSrh.execSQL(SQL, new Object[]{offer[0], offer[1], offer[2], offer[3]});
            }
            catch (SQLException e){return false;}
        }
        return true;
    }

    /**
     * Replaces all of iOffer with rows of at least nine elements and a fixed OfferPeriod of 30.
     * Here the try wraps the whole loop, so the first failure stops the load and returns false, as
     * in the other loaders.
     */
    public boolean InsertToYEMOffers(String[][] Offers)
    {
        DropData("DELETE FROM iOffer");

        try
        {
            for (String[] offer : Offers) {
                String SQL = "INSERT INTO iOffer(OfferId,MainOfferId,OfferNameAr,MobileType,OfferNameEn,status,BundleType,UIMType,DesplayOrder,IsMainOffer,OfferCost,OfferPrice,OfferPeriod) VALUES(?,'0',?,?,?,0,?,?,?,?,?,?,30)";
                // A 10-element row keeps cost (element 8) and price (element 9) apart; a row of
                // any other length reuses element 8 for both.
                String price = offer.length == 10 ? offer[9] : offer[8];

                SetDatabase(appDbPath);
                dbSrh.execSQL(SQL, new Object[]{offer[0], offer[1], offer[2], offer[3], offer[4], offer[5], offer[6], offer[7], offer[8], price});
            }
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Replaces one CardType's rows in iCard; element 1 of each row is not stored, and CardIndex
     * counts 1, 2, 3 in array order.
     */
    public boolean InsertToCards(String[][] Offers,String CardType)
    {
        DropData("DELETE FROM iCard WHERE CardType=?", new Object[]{CardType});

        int i=0;
        for (String[] offer : Offers)
        {
            String SQL = "INSERT INTO iCard(CardId,CardType,CardNameAr,CardNameEn,CardAmount,CardIndex,isDeleted) VALUES(?,?,?,?,?,?,0)";
            try
            {
                SetDatabase(appDbPath);
                dbSrh.execSQL(SQL, new Object[]{offer[0], CardType, offer[2], offer[3], offer[4], i + 1});
                i++;
            }
            catch (SQLException e){return false;}
        }
        return true;
    }

    /**
     * Runs any statement on the app database; the bulk loaders use it to clear tables, as does
     * isDeleteFromDaily.
     */
    public boolean DropData(String SQL)
    {
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Bound-parameter form for the loaders that delete only one type's rows.
     */
    private boolean DropData(String SQL, Object[] args)
    {
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL, args);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Replaces XXXX in R.string.sql_help with ItemNo and returns the ItemText column of each row;
     * zero rows or a failed query give null.
     */
    public String[] GetHelp(String ItemNo)
    {
        String SQL = ctx.getResources().getString(R.string.sql_help).replace("XXXX", ItemNo);
        int i=0;
        String[] help = null;
        try
        {

            SetDatabase(appDbPath);

            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null)
            {
                if(cursor.getCount()>0)
                    help= new String[cursor.getCount()];
                while(cursor.moveToNext())
                {
                    help[i] = cursor.getString(cursor.getColumnIndex("ItemText"));
                    i++;
                }
            }
        }
        catch (SQLException e) {}
        return help;
    }

    /**
     * Same help query, returning the Agreement column of each row instead.
     */
    public String[] GetAgreement(String ItemNo)
    {
        String SQL = ctx.getResources().getString(R.string.sql_help).replace("XXXX", ItemNo);
        int i=0;
        String[] help = null;
        try
        {
            SetDatabase(appDbPath);

            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null)
            {
                if(cursor.getCount()>0)
                    help= new String[cursor.getCount()];
                while(cursor.moveToNext())
                {
                    help[i] = cursor.getString(cursor.getColumnIndex("Agreement"));
                    i++;
                }
            }
        }
        catch (SQLException e) {}
        return help;
    }

    /**
     * Same help query, returning only the About column of the first row, or "" if there is none.
     */
    public String GetAbout(String ItemNo)
    {
        String About="";
        String SQL=ctx.getResources().getString(R.string.sql_help).replace("XXXX", ItemNo);
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null)
            {
                if(cursor.getCount()>0)
                {
                    if(cursor.moveToNext())
                        About=cursor.getString(cursor.getColumnIndex("About"));
                }
            }
        }
        catch (SQLException e){}
        return About;
    }


    /**
     * Makes sure iNotification exists, then inserts each row whose element 5 is "0", with element
     * 2 as the title, 3 as the text, 4 as the date and 1 as the sender. Inserts that fail, such as
     * a NotifyId already stored under the primary key, are ignored, so a repeated list leaves
     * stored rows unchanged and the method returns true in every case.
     */
    public boolean InsertNotification(String[][] Offers)
    {
        try
        {
            // CREATE TABLE fails once the table exists; CreateNotification turns that into false,
            // which is ignored here, so this acts as create-if-missing.
            CreateNotification();
        }
        catch (Exception e){}
        for (String[] offer : Offers)
        {
            if(offer[5].equals("0"))
            {
                String SQL = "INSERT INTO iNotification(NotifyId,MotifyTitle,NotifyText,NotifyDate,NotifySender) VALUES(?,?,?,?,?)";
                try{
                    SetDatabase(accDbPath);
                    dbSrh.execSQL(SQL, new Object[]{offer[0], offer[2], offer[3], offer[4], offer[1]});
                }
                catch (SQLException e){}
            }
        }
        return true;
    }

    /**
     * Single-row form with the same element mapping and no element-5 check; it returns true
     * whether or not the insert worked.
     */
    public boolean InsertNotification(String[] Offers)
    {
        try
        {
            CreateNotification();
        }
        catch (Exception e){}
        String SQL = "INSERT INTO iNotification(NotifyId,MotifyTitle,NotifyText,NotifyDate,NotifySender) VALUES(?,?,?,?,?)";
        try
        {
            SetDatabase(accDbPath);
            dbSrh.execSQL(SQL, new Object[]{Offers[0], Offers[2], Offers[3], Offers[4], Offers[1]});
        }
        catch (SQLException e){}
        return true;
    }

    /**
     * Creates iNotification with NotifyId as a text primary key; returns false when the table
     * already exists.
     */
    private boolean CreateNotification()
    {
        String SQL = "CREATE TABLE 'iNotification' ('NotifyId' text NOT NULL,'MotifyTitle' TEXT,'NotifyText' TEXT NOT NULL,'NotifyDate' TEXT,'NotifySender' TEXT,PRIMARY KEY('NotifyId'));\n";
        try
        {
            SetDatabase(accDbPath);
            dbSrh.execSQL(SQL);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Serialises all notifications in numeric NotifyId order into one string, with the fields id,
     * sender, title, text, date and a trailing 0 joined by "$$", and the records joined by ",,".
     * Two rows give "1$$s$$t$$x$$d$$0,,2$$...". Text holding either separator splits wrongly on
     * the reading side. Returns "" when there are none or the query fails, including before the
     * table is created.
     */
    public String GetNotification()
    {
        String SQL = "Select * from iNotification ORDER BY cast(NotifyId as integer)";
        String Notification = "";
        try
        {
            SetDatabase(accDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null)
            {
                if(cursor.getCount()>0)
                {
                    while (cursor.moveToNext())
                    {
                        String temp =   cursor.getString(cursor.getColumnIndex("NotifyId")) + "$$" +
                                cursor.getString(cursor.getColumnIndex("NotifySender")) + "$$" +
                                cursor.getString(cursor.getColumnIndex("MotifyTitle")) + "$$" +
                                cursor.getString(cursor.getColumnIndex("NotifyText")) + "$$" +
                                cursor.getString(cursor.getColumnIndex("NotifyDate"))+ "$$0";
                        if(!Notification.equals(""))
                            Notification=Notification + ",," +  temp;
                        else
                            Notification=temp;
                    }
                }
            }
        }
        catch (SQLException e){}
        return Notification;
    }

 /**
  * Broadcasts the BADGE_COUNT_UPDATE action with the count, the package and the launcher activity
  * class; it only has an effect where a receiver handles that action. Nothing is sent when no
  * launcher activity of this package is found.
  */
 public static void setBadge(Context context, int count) {
    String launcherClassName = getLauncherClassName(context);
    if (launcherClassName == null) {
        return;
    }
    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
    intent.putExtra("badge_count", count);
    intent.putExtra("badge_count_package_name", context.getPackageName());
    intent.putExtra("badge_count_class_name", launcherClassName);
    context.sendBroadcast(intent);
}

    /**
     * Queries the MAIN/LAUNCHER activities and returns the class name of the first one whose
     * package matches this app, compared without regard to case; null if none does.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                String className = resolveInfo.activityInfo.name;
                return className;
            }
        }
        return null;
    }

    /**
     * Starts from the act_user_type_label text and replaces it with the ItemText of the USER_TYPE
     * code whose ItemNo is UserType. The XXXX marker in sql_code_list receives the quoted type
     * plus an ItemNo condition, so the resource must expect a value there. The default label is
     * kept when nothing matches or the query throws.
     */
    public String GetUserType(String UserType)
    {
        String UT = ctx.getResources().getString(R.string.act_user_type_label);
        String SQL = ctx.getResources().getString(R.string.sql_code_list).replace("XXXX","'USER_TYPE' AND ItemNo='" + UserType + "'");

        Cursor cursor = null;
        try
        {
            SetDatabase(appDbPath);
            cursor= dbSrh.rawQuery(SQL, null);
        }
        catch (SQLException e){}

        if(cursor != null)
        {
            if(cursor.moveToNext())
            {
                UT = cursor.getString(cursor.getColumnIndex("ItemText"));
            }
        }
        return UT;
    }


    /**
     * Replaces XXXX in R.string.sql_card with the quoted PinType and maps the rows to CardItem(id,
     * name, amount); null when there are no rows or on error.
     */
    public CardItem[] GetChargingCardx(String PinType)
    {
        String SQL = ctx.getResources().getString(R.string.sql_card);
        SQL = SQL.replace("XXXX", "'" + PinType + "'");
        CardItem[] Cards = null;
        int i = 0;
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null && cursor.getCount()>0)
            {
                CardItem[] Found = new CardItem[cursor.getCount()];
                while(cursor.moveToNext())
                {
                    Found[i] = new CardItem(cursor.getString(cursor.getColumnIndex("CardId")),cursor.getString(cursor.getColumnIndex("CardName")),cursor.getString(cursor.getColumnIndex("CardAmount")));
                    i++;
                }
                Cards = Found;
            }

        }
        catch (SQLException e){}
        return Cards;
    }

    /**
     * Binds Items to the spinner through SpinnerAdapter, so ctx must be an Activity and Items an
     * ArrayList; either cast throws otherwise. When Spn reports a count of 1 after setCount, that
     * single item is preselected by showing its name and tagging its value.
     */
    public void InitSpnner(EditSpinner Spn, List<NameValue> Items)
    {
        Spn.setAdapter(new SpinnerAdapter((Activity)ctx, R.layout.adapter_spinner, (ArrayList<NameValue>)Items, ctx.getResources()));
        Spn.setCount(Items.size());
        if(Spn.getCount()==1)
        {
            Spn.setText(Items.get(0).getName());
            Spn.setTag(Items.get(0).getValue());
        }
    }

    /**
     * Type "PROV" lists Prov rows; any other type lists the Gove rows whose GovernoryOID equals
     * Governate, which is written unquoted into the SQL. Pairs come back as (OID, name); zero rows
     * give null.
     */
    public List<NameValue> GetAdmin(String Type,String Governate)
    {
        String SQL = Type.equals("PROV")?
                "SELECT DISTINCT OID as ListItemNo,NAME as ItemLabel FROM Prov ORDER BY OID":
                "SELECT DISTINCT OID as ListItemNo,AdministrationNameArabic as ItemLabel FROM Gove WHERE GovernoryOID=" + Governate + " ORDER BY OID";

        List<NameValue> Items=null;
        try
        {
            SetDatabase(appDbPath);

            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null)
            {
                if(cursor.getCount()>0)
                    Items=new ArrayList<>();
                try
                {
                    while(cursor.moveToNext())
                    {
                        Items.add(new NameValue(cursor.getString(cursor.getColumnIndex("ListItemNo")),cursor.getString(cursor.getColumnIndex("ItemLabel"))));
                    }
                }
                catch (SQLException e) {}
                return Items;
            }

        }
        catch (SQLException e) { return null;}
        return null;
    }

    /**
     * An empty List returns null at once and leaves DataChargeList as it was. Otherwise XXXX in
     * sql_charge_list becomes an AND ListType clause, so the resource must already hold a
     * condition before the marker.
     */
    public Cursor GetChargeList(String List)
    {
        if(List.equals(""))
            return null;
        String SQL = ctx.getResources().getString(R.string.sql_charge_list).replace("XXXX", " AND ListType='" + List + "' ");
        try
        {
            SetDatabase(appDbPath);
            DataChargeList = dbSrh.rawQuery(SQL, null);

        }
        catch (SQLException e){DataChargeList = null;}
        return DataChargeList;
    }

    /**
     * Inserts the values in val as one NEW_SIM row; columns absent from val take their defaults.
     */
    public boolean SaveNewSim(ContentValues val)
    {
        try
        {
            SetDatabase(appDbPath);
            dbSrh.insert("NEW_SIM",null,val);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Runs a caller-built statement on the app database, the same as UpdateApp and
     * UpdateSysParamValue do.
     */
    public boolean SaveNewSim(String SQL)
    {
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * SIM applications with the given LineType; any exception, not only SQLException, yields null.
     */
    public Cursor GetSimApp(String LineType)
    {
        String SQL = "select * from NEW_SIM WHERE LineType=?";
        Cursor c = null;

        try
        {
            SetDatabase(appDbPath);
            c = dbSrh.rawQuery(SQL, new String[]{LineType});

        }
        catch (Exception e) {}
        return c;
    }

    /**
     * Filters on TransType equal to OAM, newest AppId first; any exception yields null.
     */
    public Cursor GetSimAppByStatus(String Status,String OAM)
    {
        String SQL = "select * from NEW_SIM WHERE TransType=? ORDER BY AppId DESC";
        Cursor c = null;

        try
        {
            SetDatabase(appDbPath);
            c = dbSrh.rawQuery(SQL, new String[]{OAM});

        }
        catch (Exception e) {}
        return c;
    }

    /**
     * Applications whose AppStatus is 1.
     */
    public Cursor GetSimApp( )
    {
        String SQL = "select * from NEW_SIM WHERE AppStatus=1";
        Cursor c = null;

        try
        {
            SetDatabase(appDbPath);
            c = dbSrh.rawQuery(SQL, null);

        }
        catch (Exception e) {}
        return c;
    }

    /**
     * Sets AppStatus, written unquoted into the SQL, for one AppId after stripping double quotes
     * from it, so "\"-123\"" is matched as -123.
     */
    public boolean UpdateSimApp(String AppId,String AppStatus)
    {
        String SQL = "UPDATE NEW_SIM set AppStatus=" + AppStatus+ " WHERE AppId=?";
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL, new Object[]{AppId.replace("\"", "")});
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Sets the same AppStatus on every NEW_SIM row.
     */
    public boolean UpdateSimAppAll(String AppStatus)
    {
        String SQL = "UPDATE NEW_SIM set AppStatus=" + AppStatus;
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Moves every row now at AppStatus 1 to the given status; passing 2 turns all status-1 rows
     * into status-2 rows, after which GetSimApp() no longer returns them.
     */
    public boolean UpdateSimAppByStatus(String AppStatus)
    {
        String SQL = "UPDATE NEW_SIM set AppStatus=" + AppStatus + " WHERE AppStatus=1";
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Deletes one application by AppId after stripping double quotes, as UpdateSimApp does.
     */
    public boolean DeleteSimApp(String AppId)
    {
        String SQL = "DELETE FROM NEW_SIM WHERE AppId=?";
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL, new Object[]{AppId.replace("\"", "")});
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Deletes every application at the given status.
     */
    public boolean DeleteSimAppByStatus(String AppStatus)
    {
        String SQL = "DELETE FROM NEW_SIM WHERE AppStatus=" + AppStatus;
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Makes sure iOperation exists, then records one operation keyed by getStringDate(). Operation
     * holds the type, amount, mobile and status in elements 0 to 3, and the date column gets the
     * readable getDate() form. Two inserts within the same second produce the same key, so the
     * second breaks the primary key and returns false.
     */
    public boolean InsertOper(String[] Operation)
    {

        try
        {
            CreateOper();
        }
        catch (Exception e){}

        String SQL = "INSERT INTO iOperation(OperId,OperType,OperDate,OperAmt,OperMobile,OperStatus) VALUES(?,?,?,?,?,?)";
        try{
            SetDatabase(accDbPath);
            dbSrh.execSQL(SQL, new Object[]{getStringDate(), Operation[0], getDate(), Operation[1], Operation[2], Operation[3]});
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Creates iOperation with OperId as a text primary key; false when the table already exists.
     */
    private boolean CreateOper()
    {
        String SQL = "CREATE TABLE 'iOperation' ('OperId' text NOT NULL,'OperType' TEXT,'OperDate' TEXT NOT NULL,'OperAmt' TEXT,'OperMobile' TEXT,'OperStatus' TEXT,PRIMARY KEY('OperId'));\n";
        try
        {
            SetDatabase(accDbPath);
            dbSrh.execSQL(SQL);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Serialises operations, newest first, into one string with the fields joined by "!!" and the
     * records by "::". The 14-digit ids fit a 64-bit integer, so the numeric cast orders them by
     * time. Empty when there are none or the query fails.
     */
    public String GetLocatOperation()
    {
        String SQL = "Select * from iOperation ORDER BY cast(OperId as integer) DESC";
        String Notification = "";
        try
        {
            SetDatabase(accDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, null);
            if(cursor != null)
            {
                if(cursor.getCount()>0)
                {
                    while (cursor.moveToNext())
                    {
                        String temp =   cursor.getString(cursor.getColumnIndex("OperId")) + "!!" +
                                cursor.getString(cursor.getColumnIndex("OperType")) + "!!" +
                                cursor.getString(cursor.getColumnIndex("OperDate")) + "!!" +
                                cursor.getString(cursor.getColumnIndex("OperAmt")) + "!!" +
                                cursor.getString(cursor.getColumnIndex("OperMobile")) + "!!" +
                                cursor.getString(cursor.getColumnIndex("OperStatus"));
                        if(!Notification.equals(""))
                            Notification=Notification + "::" +  temp;
                        else
                            Notification=temp;
                    }
                }
            }
        }
        catch (SQLException e){}
        return Notification;
    }

    /**
     * Removes one operation by its exact OperId text.
     */
    public boolean DeleteOper(String OID)
    {
        String SQL = "DELETE FROM iOperation WHERE OperId=?";
        try
        {
            SetDatabase(accDbPath);
            dbSrh.execSQL(SQL, new Object[]{OID});
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Maps the first two characters of Prefix to an operation-type label, so "7312..." gives
     * ac_oper_type2; unknown prefixes give "". Prefix needs at least two characters, or substring
     * throws.
     */
    public String getOperType (String Prefix)
    {
        switch (Prefix.substring(0,2))
        {
            case "77":
                return ctx.getResources().getString(R.string.ac_oper_type1);
            case "73":
                return ctx.getResources().getString(R.string.ac_oper_type2);
            case "71":
                return ctx.getResources().getString(R.string.ac_oper_type3);
            case "7A":
                return ctx.getResources().getString(R.string.ac_oper_type10);
            case "7R":
                return ctx.getResources().getString(R.string.ac_oper_type11);
        }
        return "";
    }

    /**
     * Parses date with the SimpleDateFormat pattern Format into epoch milliseconds in the default
     * time zone; a parse failure prints the stack trace and returns 0.
     */
    public long getTimeSecound(String date,String Format)
    {
        long miliSecound=0;
        SimpleDateFormat sdf = new SimpleDateFormat(Format);
        try {
            miliSecound = sdf.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return miliSecound;
    }

    /**
     * Turns both dates into milliseconds, takes the whole seconds between them and divides down to
     * the unit, truncating toward zero; Month is a fixed 30 days. Stamps 90061 seconds apart give
     * 1 by Day, 25 by Houre and 1501 by Minute. An earlier EndDate gives a negative result, and a
     * date that fails to parse counts as 0 ms.
     */
    public long DateDiff(String StartDate,String EndDate,String Format,DateDiffBy Diffrent)
    {
        long miliSecondStart=0,miliSecondEnd=0,secondDiffrence;

        miliSecondStart=getTimeSecound(StartDate,Format);
        miliSecondEnd=getTimeSecound(EndDate,Format);

        secondDiffrence=((miliSecondEnd-miliSecondStart)/1000);

        switch (Diffrent)
        {
            case Minute:
                secondDiffrence=secondDiffrence/60;
                break;
            case Houre:
                secondDiffrence=secondDiffrence/3600;
                break;
            case Day:
                secondDiffrence=secondDiffrence/86400;
                break;
            case Month:
                secondDiffrence=secondDiffrence/2592000;
                break;
        }
        return secondDiffrence;
    }


    /**
     * Today as yyyyMMdd with ASCII digits, the form iDaily keeps in TrDate; its fixed width lets
     * the string comparison in isDeleteFromDaily order dates correctly.
     */
    public String getTodayDate()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        return df.format(c.getTime()).replace("٠", "0").replace("١", "1").replace("٢", "2").replace("٣", "3").replace("٤", "4").replace("٥", "5").replace("٦", "6").replace("٧", "7").replace("٨", "8").replace("٩", "9");
    }

    /**
     * Returns a zero-padded six-digit string from 000000 to 999998, since nextInt(999999) excludes
     * its bound.
     */
    public static String Rand()
    {
        Random rand = new Random();
        int number = rand.nextInt(999999);
        // Latin digits whatever the locale: the SIM screens read "-" + this back with CAST(AppId AS INT).
        return String.format(java.util.Locale.ENGLISH, "%06d", number);
    }

    /**
     * Deletes the applications whose OurOID equals OID.
     */
    public boolean DeleteSimAppByDocNo(String OID)
    {
        String SQL = "DELETE FROM NEW_SIM WHERE OurOID=?";
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL, new Object[]{OID});
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Deletes the iDaily rows dated before today, keeping only today's entries; true unless the
     * delete threw.
     */
    public boolean isDeleteFromDaily()
    {
        String SQL = "DELETE FROM iDaily WHERE TrDate < '" + getTodayDate() + "'";
        return DropData(SQL);
    }

    /**
     * Records one daily transaction for Mobile with today's date, type and amount.
     */
    public boolean isAddToDaily(String Mobile,String Type,String Amount)
    {
        String SQL = "INSERT INTO iDaily(TrNo,TrDate,TrType,TrAmount) VALUES(?,?,?,?)";
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL, new Object[]{Mobile, getTodayDate(), Type, Amount});
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Returns the TrAmount of the first of today's iDaily rows for Mobile, also requiring TrType
     * when inType is true; "" when none exists or on error.
     */
    public String isFoundInDaily(String Mobile,String Type,boolean inType)
    {
        String SQL = "";
        String[] Args;
        if(inType)
        {
            SQL = "SELECT * FROM iDaily WHERE TrNo=? AND TrType=? AND TrDate = ?";
            Args = new String[]{Mobile, Type, getTodayDate()};
        }
        else
        {
            SQL = "SELECT * FROM iDaily WHERE TrNo=? AND TrDate = ?";
            Args = new String[]{Mobile, getTodayDate()};
        }
        try
        {
            SetDatabase(appDbPath);
            Cursor cr = dbSrh.rawQuery(SQL, Args);
            if(cr != null)
                if(cr.moveToNext())
                    return cr.getString(cr.getColumnIndex("TrAmount"));
        }
        catch (SQLException e){}
        return "";
    }

    /**
     * Creates iPlan without a primary key; false when it already exists, which InsertToPlan
     * ignores.
     */
    private boolean CreatePlanTable()
    {
        String SQL = "CREATE TABLE 'iPlan' ('TransId' text NOT NULL,'PricingType' TEXT,'Factor' TEXT NOT NULL);\n";
        try
        {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL);
            return true;
        }
        catch (SQLException e){return false;}
    }

    /**
     * Returns {TransId as given, PricingType, Factor} for the first plan whose TransId matches
     * when upper-cased, or null when none matches, the table is missing or the query fails.
     */
    public String[] GetPlan(String TransId)
    {
        String SQL = "SELECT * FROM iPlan WHERE upper(TransId)=?";
        String[] Plan=null;
        try
        {
            SetDatabase(appDbPath);
            Cursor cursor = dbSrh.rawQuery(SQL, new String[]{TransId.toUpperCase()});
            if(cursor != null)
            {
                if(cursor.moveToNext())
                {
                    Plan = new String[3];
                    Plan[0]=TransId;
                    Plan[1]=cursor.getString(cursor.getColumnIndex("PricingType"));
                    Plan[2]=cursor.getString(cursor.getColumnIndex("Factor"));
                }
            }

        }
        catch (SQLException e){}
        return Plan;
    }

    /**
     * Creates iPlan if needed, empties it and inserts (TransId, PricingType, Factor) rows,
     * returning false at the first failed insert.
     */
    public boolean InsertToPlan(String[][] Offers)
    {
        try
        {
            CreatePlanTable();
        }
        catch (Exception e){}

        DropData("DELETE FROM iPlan");

        for (String[] offer : Offers)
        {
            String SQL = "INSERT INTO iPlan(TransId,PricingType,Factor) VALUES(?,?,?)";
            {
                try {
                    SetDatabase(appDbPath);
                    dbSrh.execSQL(SQL, new Object[]{offer[0], offer[1], offer[2]});
                } catch (SQLException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs any caller-supplied statement on the app database; true only means no SQLException was
     * thrown.
     */
    public  boolean UpdateApp(String SQL)
    {
        try {
            SetDatabase(appDbPath);
            dbSrh.execSQL(SQL);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }
}
