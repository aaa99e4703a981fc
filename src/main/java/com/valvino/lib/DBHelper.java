package com.valvino.lib;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * The library's own view of the account database: the same file as com.fenrirel.app.DBHelper,
 * <dataDir>/row/iuser.sqlite.
 */
public final class DBHelper {
    private static final String DB_PATH_SUFFIX = "/row/";
    private static final String ACC_DATABASE_NAME = "iuser.sqlite";

    public enum Operation_Status {none}

    private String accDbPath;

    public DBHelper(Context con) {
        accDbPath = con.getApplicationInfo().dataDir + DB_PATH_SUFFIX + ACC_DATABASE_NAME;
    }

    /**
     * Removes every stored user and the local notification list; false when the database can't be
     * opened or a table is missing.
     */
    public boolean deleteUserData() {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(accDbPath, null);
            db.execSQL("DELETE FROM UserData");
            db.execSQL("DELETE FROM iNotification");
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            if (db != null)
                db.close();
        }
    }
}
