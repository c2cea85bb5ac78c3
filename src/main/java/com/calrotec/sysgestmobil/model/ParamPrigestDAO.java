/*
 * Keeps a local SQLite copy of the remote ParamPrigest settings, the controlCaixes and manipulat
 * flags, and reads it back. The static methods give the DDL statements. llegir turns the first
 * stored row into a ParamPrigest. sync replaces the table's contents with rows fetched through a
 * MyBridge query. sync reports to a Handler with arg1 0 and a string resource id at the start, 1
 * with a progress value per row, and 2 with an exception message on failure.
 */
package com.calrotec.sysgestmobil.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calrotec.sysgestmobil.R;
import com.calrotec.sysgestmobil.etc.MyBridge;

import java.util.ArrayList;

import org.json.JSONObject;

public class ParamPrigestDAO {

    private DAO dao;
    /**
     * Table name shared by the DDL statements, llegir and sync.
     */
    private static String table="ParamPrigest";

    public ParamPrigestDAO(DAO dao) {
        this.dao = dao;
    }

    @SuppressWarnings("unused")
    public static ArrayList<String> getCreateTable(){
        ArrayList<String> obtained = new ArrayList<String>();
        String sql;

        sql  = "CREATE TABLE IF NOT EXISTS " + table + " (";
        sql += "controlCaixes      VARCHAR(1),";
        sql += "manipulat          VARCHAR(1))";
        obtained.add(sql);

        return obtained;
    }

    @SuppressWarnings("unused")
    public static ArrayList<String> getDropTable(){
        ArrayList<String> obtained = new ArrayList<String>();
        String sql;

        sql ="DROP TABLE " + table;
        obtained.add(sql);

        return obtained;
    }

    @SuppressWarnings("unused")
    public ParamPrigest llegir(){
        ParamPrigest prigestParam = new ParamPrigest();

        String sql  = "SELECT * FROM " + table;

        Cursor cursor = dao.getReadableDatabase().rawQuery(sql, null);

        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            prigestParam.setControlCaixes(cursor.getString(cursor.getColumnIndex("controlCaixes")));
            prigestParam.setManipulat(cursor.getString(cursor.getColumnIndex("manipulat")));
        }
        cursor.close();

        return prigestParam;
    }

    /**
     * Returns true only when the remote query succeeds, every row is inserted and the thread was
     * not interrupted. A false from bridge.query leaves the local table untouched and sends no
     * error message. The query is issued here without calling bridge.connect() first.
     */
    public boolean sync(MyBridge bridge, Handler handler) {
        boolean obtained = false;
        sendMessage(handler, 0, R.string.paramsPrigest);

        try {
            String sql  = "SELECT ";
            sql += "     PARA_CONTROLCAIXES AS controlCaixes, ";
            sql += "     PAR3_MANIPULAT AS manipulat ";
            // Both tables are listed with no join condition, so the result has one row per pairing
            // of their rows, and every one of them is inserted.
            sql += " FROM PARAMETRES, PARAMETRES3 ";

            if (bridge.query(sql)){
                //Esborro el contingut actual a la taula
                SQLiteDatabase database = dao.getWritableDatabase();
                try {
                    database.beginTransaction();
                    // The delete runs inside the transaction, so it is rolled back and the old rows
                    // stay when an insert later fails.
                    database.delete(table, null, null);
                    JSONObject json = bridge.next();
                    int added = 0;
                    while (json != null && !Thread.currentThread().isInterrupted()) {
                        ContentValues values = new ContentValues();
                        values.put("controlCaixes", MyBridge.getString(json, "controlCaixes"));
                        values.put("manipulat", MyBridge.getString(json, "manipulat"));

                        database.insertOrThrow(table, null, values);

                        json = bridge.next();

                        added++;
                        // There is no count, so this sends added * 100 (100, 200, ...), not a
                        // percentage capped at 100.
                        sendMessage(handler, 1, added * 100);
                    }
                    // Returning here skips setTransactionSuccessful, so endTransaction in the
                    // finally block rolls back the delete and any partial inserts.
                    if (Thread.currentThread().isInterrupted()) return false;
                    database.setTransactionSuccessful();

                    obtained = true;
                } catch (Exception e) {
                    sendMessage(handler, 2, e.getMessage());
                    Log.e("ParamPrigestDAO", String.valueOf(e.getMessage()));
                } finally {
                    // endTransaction commits only if setTransactionSuccessful ran. The database is
                    // then closed whatever the outcome.
                    database.endTransaction();
                    database.close();
                }
            }
        }catch (Exception e){
            sendMessage(handler, 2, e.getMessage());
            Log.e("ParamPrigestDAO", String.valueOf(e.getMessage()));
        }

        return obtained;
    }

    /**
     * arg1 carries the message kind (0 start, 1 progress, 2 error) and obj carries its payload.
     */
    private void sendMessage(Handler handler, int arg, Object obj) {
        Message message = new Message();
        message.arg1 = arg;
        message.obj = obj;
        handler.sendMessage(message);
    }

}
