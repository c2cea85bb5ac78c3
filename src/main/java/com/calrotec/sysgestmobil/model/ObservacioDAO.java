/*
 * Keeps the local Observacions table. list gives an adapter cursor sorted by description, and sync
 * rebuilds the table from the server's rows through MyBridge. As in the units sync, a count query
 * sizes the progress reports. One transaction then clears the table, inserts each server row and
 * adds one blank entry, committing only when nothing failed and the thread was not interrupted.
 * Status, progress and errors reach the caller's Handler through sendMessage.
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

public class ObservacioDAO {

    private static String table = "Observacions";
    private DAO dao;

    public ObservacioDAO(DAO dao) {
        this.dao = dao;
    }

    public static ArrayList<String> getCreateTable() {
        ArrayList<String> list = new ArrayList<>();
        String sql = "CREATE TABLE IF NOT EXISTS " +
                table +
                " (";
        sql +=
                " codiObservacio  INTEGER     ,";
        sql +=
                " descripcio      VARCHAR(50) ,";
        sql +=
                " PRIMARY KEY     (codiObservacio))";
        list.add(sql);
        return list;
    }

    public static ArrayList<String> getDropTable() {
        ArrayList<String> list = new ArrayList<>();
        String sql = "DROP TABLE " + table;
        list.add(sql);
        return list;
    }

    public Cursor list() {
        SQLiteDatabase db = dao.getReadableDatabase();
        // codiObservacio is returned as _id for CursorAdapter use; the caller must close the
        // cursor.
        Cursor cursor = db.rawQuery("SELECT codiObservacio AS _id, descripcio FROM " +
                table +
                " ORDER BY descripcio", null);
        return cursor;
    }




    /**
     * Sincronitza les observacions del servidor i afegeix una observació buida.
     * Missatges al handler: arg1 0 títol, 1 progrés, 2 error.
     */
    public boolean sync(MyBridge myBridge, Handler handler) {
        // Server row count, used only to scale the progress values.
        int total;

        sendMessage(handler, 0, R.string.observacions);
        try {
            myBridge.connect();
            if (myBridge.query("SELECT " +
                    "     COUNT(PDOB_OBSERVACIO) AS count " +
                    "FROM PDAOBSERVACIONS ")) {
                // Unlike the units sync, a failure reading the count row ends the sync here,
                // before any local change.
                try {
                    JSONObject row = myBridge.next();
                    if (row != null) {
                        total = MyBridge.getInt(row, "count");
                    } else {
                        total = 0;
                    }
                } catch (Exception e) {
                    sendMessage(handler, 2, e.getMessage());
                    Log.e("ObservacioDAO", String.valueOf(e.getMessage()));
                    return false;
                }
            } else {
                total = 0;
            }
            // If this query fails there is no else branch: the method leaves the local table alone
            // and reaches return false at the end.
            if (myBridge.query("SELECT " +
                    "     PDOB_OBSERVACIO AS codiObservacio, " +
                    "     PDOB_DESCRIPCIO AS descripcio " +
                    "FROM PDAOBSERVACIONS ")) {
                SQLiteDatabase db = dao.getWritableDatabase();
                try {
                    // One ContentValues serves every row; each put replaces the previous row's
                    // value under the same key.
                    ContentValues values;
                    values = new ContentValues();
                    db.beginTransaction();
                    // Cleared inside the transaction, so a failed copy keeps the old rows.
                    db.delete(table, null, null);
                    JSONObject row = myBridge.next();
                    int i = 0;
                    while (row != null && !Thread.currentThread().isInterrupted()) {
                        values.put("codiObservacio", MyBridge.getInt(row, "codiObservacio"));
                        values.put("descripcio", MyBridge.getString(row, "descripcio"));
                        // A repeated code makes insertOrThrow throw; the catch reports it and the
                        // finally block rolls everything back.
                        db.insertOrThrow(table, null, values);
                        row = myBridge.next();
                        i += 1;
                        // With total 0 from an empty count each row reports 100.
                        sendMessage(handler, 1, (i * 100) / Math.max(total, i));
                    }
                    // codiObservacio is an INTEGER PRIMARY KEY, so SQLite gives this NULL key a row
                    // id. It is an extra blank choice with empty text that sorts first in list().
                    values.put("codiObservacio", (String) null);
                    // Both keys are overwritten, so nothing from the last server row carries into
                    // the blank row.
                    values.put("descripcio", "");
                    // This blank row is added even when the loop was stopped by an interrupt,
                    // which then rolls everything back.
                    db.insertOrThrow(table, null, values);
                    if (Thread.currentThread().isInterrupted()) return false;
                    // Reached only with every server row and the blank row inserted, so the commit
                    // at endTransaction includes all of them.
                    db.setTransactionSuccessful();
                    return true;
                } catch (Exception e) {
                    // Errors after the transaction starts are reported as type 2, and the method
                    // then returns false.
                    sendMessage(handler, 2, e.getMessage());
                    Log.e("ObservacioDAO", String.valueOf(e.getMessage()));
                } finally {
                    // Runs on every exit from the inner try, so the transaction ends and the
                    // handle is closed.
                    db.endTransaction();
                    db.close();
                }
            }
        } catch (Exception e) {
            sendMessage(handler, 2, e.getMessage());
            Log.e("ObservacioDAO", String.valueOf(e.getMessage()));
        }
        return false;
    }

    /**
     * Same message shape as the units sync: arg1 holds the type and obj the payload.
     */
    private void sendMessage(Handler handler, int type, Object message) {
        Message msg = new Message();
        msg.arg1 = type;
        msg.obj = message;
        handler.sendMessage(msg);
    }

}
