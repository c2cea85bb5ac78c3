/*
 * Mirrors the remote SUBGRUPS table into a local SQLite table and lists it for display. sync first
 * asks the remote side for a row count to scale progress. It then runs the data query and, inside
 * one transaction, deletes the local rows and inserts each fetched row. Progress and errors go to
 * a Handler in messages whose arg1 is 0 (start, with a string resource id), 1 (percentage) or 2
 * (error text). list returns the rows ordered by description, with the code renamed _id.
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

public class SubgrupDAO {

    private DAO dao;
    private static String table="Subgrups";


    public SubgrupDAO(DAO dao) {
        this.dao = dao;
    }

    public static ArrayList<String> getCreateTable(){
        ArrayList<String> obtained = new ArrayList<String>();
        String sql;

        sql  = "CREATE TABLE IF NOT EXISTS " + table + " (";
        sql += " codiSubgrup     VARCHAR(5)  ,";
        sql += " descripcio      VARCHAR(50) ,";
        sql += " codiGrup        VARCHAR(5)  ,";
        // SQLite compares column names without regard to case, so this key is the codiSubgrup
        // column. A duplicate code from the remote makes insertOrThrow fail, and the whole sync
        // rolls back.
        sql += " PRIMARY KEY    (codiSubGrup))";
        obtained.add(sql);

        return obtained;
    }

    public static ArrayList<String> getDropTable(){
        ArrayList<String> obtained = new ArrayList<String>();
        String sql;

        sql ="DROP TABLE " + table;
        obtained.add(sql);

        return obtained;
    }

    public Cursor list(){
        // _id is the column name Android's CursorAdapter requires. The caller owns the returned
        // cursor and must close it.
        String sql = "SELECT codiSubgrup AS _id, descripcio FROM " + table + " ORDER BY descripcio";

        return dao.getReadableDatabase().rawQuery(sql,null);
    }

    /**
     * Returns true only after a full, uninterrupted import. A failure in the count phase returns
     * false before any local change. A false from the data query leaves the table as it was.
     */
    public boolean sync(MyBridge bridge, Handler handler) {
        boolean obtained = false;
        sendMessage(handler, 0, R.string.subgrups);

        int totalRecords = 0;

        try {
            // Connects once here, and the same bridge serves both the count query and the data
            // query. Only the first row of the count result is read.
            bridge.connect();

            //Obtinc el numero de registres
            if(bridge.query("SELECT   "
                    + "   COUNT(SUGR_SUBGRUP) AS count"
                    + " FROM SUBGRUPS ")) {
                JSONObject json = bridge.next();
                if (json != null) {
                    totalRecords = MyBridge.getInt(json, "count");
                }
            }
        }catch (Exception e){
            sendMessage(handler, 2,e.getMessage());
            Log.e("SubgrupDAO", String.valueOf(e.getMessage()));
            // Returning here means the data query never runs, so the local table keeps its old
            // contents.
            return obtained;
        }

        //LLegeixo les dades del remot i les introduix a la local
        try {
            String sql  = "SELECT  ";
            sql += "    SUGR_SUBGRUP    AS codiSubgrup, ";
            sql += "    SUGR_DESCRIPCIO AS descripcio , ";
            sql += "    SUGR_GRUP       AS codiGrup    ";
            sql += " FROM SUBGRUPS ";
            if(bridge.query(sql)) {

                //Esborro el contingut actual a la taula
                SQLiteDatabase database = dao.getWritableDatabase();

                try {
                    database.beginTransaction();
                    // The delete runs inside the transaction, so a failed insert restores the old
                    // rows.
                    database.delete(table, null, null);
                    JSONObject data = bridge.next();
                    int added = 0;
                    while (data != null && !Thread.currentThread().isInterrupted()) {
                        ContentValues values = new ContentValues();
                        values.put("codiSubgrup",   MyBridge.getString(data,"codiSubgrup"));
                        values.put("descripcio",    MyBridge.getString(data,"descripcio"));
                        values.put("codiGrup",      MyBridge.getString(data,"codiGrup"));

                        database.insertOrThrow(table, null, values);

                        data = bridge.next();

                        added++;
                        // totalRecords stays 0 when the count query returns false or no row, and
                        // then each row reports 100. With 40 records the 10th row reports 25.
                        sendMessage(handler, 1, added * 100 / Math.max(totalRecords, added));
                    }
                    // Leaving without setTransactionSuccessful lets endTransaction in the finally
                    // block roll back the delete and the partial inserts.
                    if (Thread.currentThread().isInterrupted()) return false;
                    database.setTransactionSuccessful();
                    obtained = true;
                } catch (Exception e) {
                    sendMessage(handler, 2, e.getMessage());
                    Log.e("SubgrupDAO", String.valueOf(e.getMessage()));
                } finally {
                    database.endTransaction();
                    database.close();
                }
            }
        }catch (Exception e){
            sendMessage(handler, 2,e.getMessage());
            Log.e("SubgrupDAO", String.valueOf(e.getMessage()));
        }

        return obtained;
    }

    /**
     * arg1 is the message kind (0 start, 1 progress, 2 error), and obj is its payload.
     */
    private void sendMessage(Handler handler, int arg, Object obj) {
        Message message = new Message();
        message.arg1 = arg;
        message.obj = obj;
        handler.sendMessage(message);
    }

}
