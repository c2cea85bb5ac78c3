/*
 * Keeps the local Mesures table of sales units. find reads one unit by code, list gives an adapter
 * cursor, and sync replaces the whole table with the rows the server returns through MyBridge.
 * sync first runs a count query only to size its progress reports, then copies the data rows
 * inside one transaction that also clears the table, so the local copy is either fully replaced or
 * left as it was. Progress and errors reach the caller's Handler as Message objects built by
 * sendMessage.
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

public class MesuraDAO {

    /**
     * Local table name shared by the create, drop and query statements.
     */
    private static String table = "Mesures";
    private DAO dao;

    public MesuraDAO(DAO dao) {
        this.dao = dao;
    }

    public static ArrayList<String> getCreateTable() {
        ArrayList<String> list = new ArrayList<>();
        String sql = "CREATE TABLE IF NOT EXISTS " +
                table +
                " (";
        sql +=
                " codiMesura       INTEGER    ,";
        sql +=
                " descripcio       VARCHAR(50),";
        sql +=
                " ambPeces         VARCHAR(1) ,";
        sql +=
                " ambPecesComandes VARCHAR(1) ,";
        sql +=
                " PRIMARY KEY     (codiMesura))";
        list.add(sql);
        return list;
    }

    public static ArrayList<String> getDropTable() {
        ArrayList<String> list = new ArrayList<>();
        String sql = "DROP TABLE " + table;
        list.add(sql);
        return list;
    }

    /**
     * Busca la mesura.
     * @param codiMesura codi a buscar.
     * @return mesura trobada, pot ser null si no existeix.
     */
    public Mesura find(Integer codiMesura) {
        Mesura mesura;
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + table +
                " WHERE codiMesura = ?", new String[] { String.valueOf(codiMesura) });
        // moveToFirst is false when no row has this code, and the method then returns null.
        if (cursor.moveToFirst()) {
            mesura = new Mesura();
            mesura.setCodiMesura(cursor.getInt(cursor.getColumnIndex("codiMesura")));
            mesura.setDescripcio(cursor.getString(cursor.getColumnIndex("descripcio")));
            mesura.setAmbPeces(cursor.getString(cursor.getColumnIndex("ambPeces")));
            mesura.setAmbPecesComandes(cursor.getString(cursor.getColumnIndex("ambPecesComandes")));
        } else {
            mesura = null;
        }
        cursor.close();
        return mesura;

    }

    public Cursor list() {
        SQLiteDatabase db = dao.getReadableDatabase();
        // codiMesura is returned as _id for CursorAdapter use; the caller must close the cursor.
        Cursor cursor = db.rawQuery("SELECT codiMesura AS _id, descripcio FROM " +
                table +
                " ORDER BY descripcio", null);
        return cursor;
    }



    /**
     * Sincronitza les mesures del servidor. Missatges al handler: arg1 0 títol, 1 progrés, 2 error.
     */
    public boolean sync(MyBridge myBridge, Handler handler) {
        // Row count reported by the server, used only as the divisor for progress.
        int total;

        // The title message carries a string resource id, not text.
        sendMessage(handler, 0, R.string.mesures);
        try {
            myBridge.connect();
            // If the count query fails or yields no row, total stays 0 and progress falls back to
            // the current row count.
            if (myBridge.query("SELECT " +
                    "     COUNT(MESU_MESURA) AS count " +
                    "FROM MESURES ")) {
                JSONObject row = myBridge.next();
                if (row != null ) {
                    total = MyBridge.getInt(row, "count");
                } else {
                    total = 0;
                }
            } else {
                total = 0;
            }
            // When the data query fails, the method returns false before the local table is
            // opened, so the existing rows stay.
            if (myBridge.query("SELECT " +
                    "     MESU_MESURA AS codiMesura, " +
                    "     MESU_DESCRIPCIO AS descripcio, " +
                    "     MESU_AMBPECES AS ambPeces, " +
                    "     MESU_AMBPECESCOMANDES AS ambPecesComandes " +
                    "FROM MESURES ")) {
                int i = 0;
                SQLiteDatabase db = dao.getWritableDatabase();
                try {
                    db.beginTransaction();
                    // The delete runs inside the transaction, so if the copy later fails the
                    // rollback restores the old rows.
                    db.delete(table, null, null);
                    JSONObject jsonObject = myBridge.next();
                    // Interrupting the thread ends the loop early and rolls everything back.
                    while (jsonObject != null && !Thread.currentThread().isInterrupted()) {
                        ContentValues values = new ContentValues();
                        values.put("codiMesura",       MyBridge.getInt(jsonObject,"codiMesura"));
                        values.put("descripcio",       MyBridge.getString(jsonObject,"descripcio"));
                        values.put("ambPeces",         MyBridge.getString(jsonObject,"ambPeces"));
                        values.put("ambPecesComandes", MyBridge.getString(jsonObject,"ambPecesComandes"));
                        // insertOrThrow throws on a repeated codiMesura; the catch below then
                        // reports it and the transaction rolls back.
                        db.insertOrThrow(table, null, values);
                        jsonObject = myBridge.next();
                        i += 1;
                        // Integer percentage, e.g. 3 of 12 rows gives 25; if the count query
                        // returned no row total is 0 and each row reports 100.
                        sendMessage(handler, 1, (i * 100) / Math.max(total, i));
                    }
                    // Returning here skips setTransactionSuccessful, so the finally block rolls
                    // back the delete and the inserts.
                    if (Thread.currentThread().isInterrupted()) return false;
                    db.setTransactionSuccessful();
                    return true;
                } catch (Exception e) {
                    // A failure after the transaction starts sends type 2 and falls through to
                    // return false; e.getMessage may be null.
                    sendMessage(handler, 2, e.getMessage());
                    // String.valueOf turns a null message into the text null before logging.
                    Log.e("MesuraDAO", String.valueOf(e.getMessage()));
                } finally {
                    // Runs on every exit from the inner try, including both returns, and commits
                    // only if setTransactionSuccessful was reached.
                    db.endTransaction();
                    db.close();
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // Catches anything thrown before the inner try, from connect, the count query or the
            // data query.
            sendMessage(handler, 2, e.getMessage());
            Log.e("MesuraDAO", String.valueOf(e.getMessage()));
        }
        return false;
    }




    /**
     * Puts the type code in arg1 and any payload in obj; the handler must be non-null.
     */
    private void sendMessage(Handler handler, int type, Object message) {
        Message msg = new Message();
        msg.arg1 = type;
        msg.obj = message;
        handler.sendMessage(msg);
    }


}
