package com.google.RilConfigService;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.wireless.android.nexus.carrier.proto.VendorConfigData;
import com.google.wireless.android.nexus.carrier.proto.VendorConfigDataItem;

import java.io.File;

/**
 * Helper class to perform operations on the vendor SQLite database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = RilConfigService.TAG;

    private String DATA_ECC_VERSION_FILE = "/data/vendor/radio/database/ecc_version";
    SQLiteDatabase mWritableDB;
    private boolean useEccXmlHelper = false;
    // Error code to indicate whether the update is success or some retryable error.
    // SUCCESS : The update is success
    // TEMP_ERROR : The update is failed, but it can be retried (i.e. Sqlite hits busy error)
    // FATAL_ERROR : The update is failed, but it should never retry as it is caused by
    // some random issue (i.e. Parsing error, Null pointer, invalid operation, etc).
    public enum ErrorCode {
        SUCCESS,
        TEMP_ERROR,
        FATAL_ERROR,
    }
    private String[] retryReasons = new String[] {"SQLITE_BUSY"};
    File dataEccXmlVersion = null;
    EccXmlHelper eccXmlHelper;

    DatabaseHelper(Context context){
        super(context,"qcril.db",null,1);
        eccXmlHelper = new EccXmlHelper();
        setWriteAheadLoggingEnabled(false);
        try {
            dataEccXmlVersion = new File(DATA_ECC_VERSION_FILE);
            if (dataEccXmlVersion.exists()) {
                useEccXmlHelper = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "DatabaseHelper EXCEPTION: " + e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating database:" + db);
        String creationQuery = "CREATE TABLE IF NOT EXISTS RilConfig" +
                "(subid TEXT,key TEXT,value TEXT);";
        db.execSQL(creationQuery);
        Log.d(TAG, "create query: " + creationQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        if (oldVersion < 1) {
            db.execSQL("DROP TABLE IF EXISTS RilConfig");
            onCreate(db);
        }
    }

    /**
     * Update the vendor database with the given config data.
     *
     * @param subId  Notifying the update is for a particular SUB
     * @param data   Serialized VendorConfigData holding the key - value items to be updated
     * @return the error code indicating whether the update is success or some retryable error.
     *         Look at the ErrorCode enum for the possible error.
     */
    public ErrorCode update(int subId, byte[] data) {
        ErrorCode result = ErrorCode.SUCCESS;
        try {
            String key;
            String value;
            if (mWritableDB == null) {
                mWritableDB = getWritableDatabase();
            }
            // An exclusive transaction is used to ensure an uninterrupted sequence of operations
            // when spanning multiple tables.
            mWritableDB.beginTransaction();
            String delQueryByString = "DELETE FROM RilConfig WHERE subid=\""+subId+"\";";
            mWritableDB.execSQL(delQueryByString);

            VendorConfigData vcd = VendorConfigData.parseFrom(data);
            Log.d(TAG, "Total: " + vcd.getConfigItemCount() + " items");

            for (VendorConfigDataItem item : vcd.getConfigItemList()) {
                if (!(item.hasKey() && item.hasTextValue())) continue;
                key = item.getKey();
                value = item.getTextValue();

                // When the ecc xml helper is used, only the ecc list is applied, to the ecc xml
                if (isUsingEccXmlHelper()) {
                    if (key.matches("ecclist")) {
                        Log.v(TAG, "update ecc xml with key: " + key + ", value: " + value);
                        eccXmlHelper.updateEccList(value);
                    }
                    continue;
                }
                // Need to parse string and update table
                if (key.matches("qcril_.*_table")) {
                    Log.v(TAG, "table: " + key);
                    String[] items = value.split(";");
                    for (String str : items) {
                        Log.v(TAG, "item: " + str);
                        mWritableDB.execSQL("INSERT OR REPLACE INTO " + key + " VALUES(" + str + ")");
                    }
                } else {
                    Log.v(TAG, key + "=" + value);
                    mWritableDB.execSQL("INSERT OR REPLACE INTO RilConfig VALUES(?,?,?)",
                            new Object[] {String.valueOf(subId), key, value});
                }
            }
            mWritableDB.setTransactionSuccessful();
        } catch (Exception e){
            Log.e(TAG, "update EXCEPTION: " + e);
            result = ErrorCode.FATAL_ERROR;
            for (String reason : retryReasons) {
                if (e.toString().contains(reason)) {
                    result = ErrorCode.TEMP_ERROR;
                    break;
                }
            }
        } finally {
            if (mWritableDB != null) mWritableDB.endTransaction();
        }
        return result;
    }

    public boolean isUsingEccXmlHelper(){
       return useEccXmlHelper;
    }
}
