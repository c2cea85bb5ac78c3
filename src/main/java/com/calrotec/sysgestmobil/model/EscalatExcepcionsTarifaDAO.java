/*
 * Keeps the device's copy of the scaled tariff-exception rows in step with the server.
 * getCreateTable and getDropTable supply the SQLite scripts for the local table, and sync fills
 * that table. sync counts the matching server rows through the MyBridge connection, then streams
 * them into the local table inside one transaction that first empties it. Progress and errors
 * reach the caller's Handler as messages whose arg1 is 0 at the start, 1 with a percentage and 2
 * with an error text. The DAO passed in supplies the writable database, which sync closes when it
 * finishes.
 */
package com.calrotec.sysgestmobil.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calrotec.sysgestmobil.R;
import com.calrotec.sysgestmobil.etc.MyBridge;

import java.util.ArrayList;

import org.json.JSONObject;

public class EscalatExcepcionsTarifaDAO {

    /**
     * Local SQLite table name, shared by the create, drop, delete and insert statements so they
     * all target the same table.
     */
    private static String table = "EscalatExcepcionsTarifes";

    private DAO dao;

    public EscalatExcepcionsTarifaDAO(DAO dao) {
        this.dao = dao;
    }

    /**
     * Returns the statements in the order they must run: the index refers to the table, so CREATE
     * TABLE comes first. ESTA_ESCALAT is the primary key, so a second row with the same value
     * fails to insert.
     */
    public static ArrayList<String> getCreateTable() {
        ArrayList<String> scripts = new ArrayList<>();
        String sql = "CREATE TABLE " + table + " ("
                + "ESTA_ESCALAT      INTEGER,"
                + "ESTA_TIPUS        VARCHAR(  1),"
                + "ESTA_TARIFA       VARCHAR( 10),"
                + "ESTA_DETALL       INTEGER,"
                + "ESTA_QUANTITAT    REAL,"
                + "ESTA_PREU         VARCHAR(  1),"
                + "ESTA_TIPUSDTE1    INTEGER,"
                + "ESTA_DTE          REAL,"
                + "ESTA_PREUFIX      REAL,"
                + "ESTA_INCREMENT    REAL,"
                + "PRIMARY KEY  (ESTA_ESCALAT))";
        scripts.add(sql);
        // The index serves lookups filtered on type, tariff and detail together, or on a leading
        // part of that column list.
        sql = "CREATE INDEX " + table + "_1  ON " + table +
                " (ESTA_TIPUS, ESTA_TARIFA, ESTA_DETALL)";
        scripts.add(sql);
        return scripts;
    }

    public static ArrayList<String> getDropTable() {
        ArrayList<String> scripts = new ArrayList<>();
        scripts.add("DROP TABLE " + table);
        return scripts;
    }

    /**
     * Returns true only when every fetched row was inserted and the transaction committed; a
     * failed query, an exception or an interrupt leaves false. The count query only sizes the
     * progress figures, so it repeats the row query's joins and WHERE to count the same rows.
     */
    public boolean sync(MyBridge bridge, Handler handler) {
        boolean done = false;
        int total = 0, count = 0;
        sendMessage(handler, 0, R.string.escalat_excepcions_tarifa);
        try {
            // Rows are kept when their joined detail and tariff either have no end date or end
            // today or later; a row with no matching detail or tariff gets NULL end dates from the
            // LEFT JOINs and so passes both tests.
            String sql = "SELECT " +
                    "     COUNT(*) count " +
                    " FROM ESCALATEXCEPCIONSTARIFES " +
                    " LEFT JOIN DETALLEXCEPCIONSTARIFES ON " +
                    "       (DETA_DETALL=ESTA_DETALL) " +
                    " LEFT JOIN EXCEPCIONSTARIFES ON " +
                    "       (TARI_TIPUS=DETA_TIPUS AND TARI_TARIFA=DETA_TARIFA) " +
                    " WHERE (DETA_DATAFI IS NULL OR DETA_DATAFI >= CURDATE()) " +
                    "   AND (TARI_DATAFI IS NULL OR TARI_DATAFI >= CURDATE())";
            bridge.connect();
            if (bridge.query(sql)) {
                JSONObject row = bridge.next();
                if (row != null) {
                    // If the count query fails or returns no row, total stays 0 and the progress
                    // sum below still works.
                    total = MyBridge.getInt(row, "count");
                }
            }
            sql = "SELECT " +
                    "     ESTA_ESCALAT, " +
                    "     ESTA_TIPUS, " +
                    "     ESTA_TARIFA, " +
                    "     ESTA_DETALL, " +
                    "     ESTA_QUANTITAT, " +
                    "     ESTA_PREU, " +
                    "     ESTA_TIPUSDTE1, " +
                    "     ESTA_DTE, " +
                    "     ESTA_PREUFIX, " +
                    "     ESTA_INCREMENT " +
                    " FROM ESCALATEXCEPCIONSTARIFES " +
                    " LEFT JOIN DETALLEXCEPCIONSTARIFES ON " +
                    "       (DETA_DETALL=ESTA_DETALL) " +
                    " LEFT JOIN EXCEPCIONSTARIFES ON " +
                    "       (TARI_TIPUS=DETA_TIPUS AND TARI_TARIFA=DETA_TARIFA) " +
                    " WHERE (DETA_DATAFI IS NULL OR DETA_DATAFI >= CURDATE()) " +
                    "   AND (TARI_DATAFI IS NULL OR TARI_DATAFI >= CURDATE())";
            // When the row query returns false nothing changes locally and no error message is
            // sent, so sync just returns false.
            if (bridge.query(sql)) {
                SQLiteDatabase db = dao.getWritableDatabase();
                try {
                    db.beginTransaction();
                    // Emptying the table inside the transaction means the old rows come back if
                    // anything later fails, since the delete is rolled back with the inserts.
                    db.delete(table, null, null);
                    JSONObject row = bridge.next();
                    ContentValues values = null;
                    // An interrupt ends the loop early and rolls back, so the old rows stay.
                    while (row != null && !Thread.currentThread().isInterrupted()) {
                        values = new ContentValues();
                        values.put("ESTA_ESCALAT", MyBridge.getInt(row, "ESTA_ESCALAT"));
                        values.put("ESTA_TIPUS", MyBridge.getString(row, "ESTA_TIPUS"));
                        values.put("ESTA_TARIFA", MyBridge.getString(row, "ESTA_TARIFA"));
                        values.put("ESTA_DETALL", MyBridge.getInt(row, "ESTA_DETALL"));
                        values.put("ESTA_QUANTITAT", MyBridge.getDouble(row, "ESTA_QUANTITAT"));
                        values.put("ESTA_PREU", MyBridge.getString(row, "ESTA_PREU"));
                        values.put("ESTA_TIPUSDTE1", MyBridge.getInt(row, "ESTA_TIPUSDTE1"));
                        values.put("ESTA_DTE", MyBridge.getDouble(row, "ESTA_DTE"));
                        values.put("ESTA_PREUFIX", MyBridge.getDouble(row, "ESTA_PREUFIX"));
                        values.put("ESTA_INCREMENT", MyBridge.getDouble(row, "ESTA_INCREMENT"));
                        // insertOrThrow turns a duplicate ESTA_ESCALAT into an exception, which
                        // reaches the catch below and rolls the whole sync back.
                        db.insertOrThrow(table, null, values);
                        row = bridge.next();
                        count++;
                        // Math.max keeps the percentage at or below 100 and the divisor above
                        // zero: with total 50 and count 10 this sends 20, and with total 0 the
                        // first row gives 1*100/1 = 100.
                        sendMessage(handler, 1, count * 100 / Math.max(total, count));
                    }
                    // Returning here skips setTransactionSuccessful, so endTransaction in the
                    // finally block rolls back the delete and the inserts.
                    if (Thread.currentThread().isInterrupted()) return false;
                    db.setTransactionSuccessful();
                    done = true;
                } catch (Exception ex) {
                    sendMessage(handler, 2, ex.getMessage());
                    Log.e(EscalatExcepcionsTarifaDAO.class.getSimpleName(), String.valueOf(ex.getMessage()));
                } finally {
                    // endTransaction commits only if setTransactionSuccessful ran, and the
                    // database is closed whether or not the transaction committed.
                    db.endTransaction();
                    db.close();
                }
            }
        } catch (Exception ex) {
            sendMessage(handler, 2, ex.getMessage());
            Log.e(EscalatExcepcionsTarifaDAO.class.getSimpleName(), String.valueOf(ex.getMessage()));
        }
        return done;
    }

    /**
     * Wraps a stage code and payload in a new Message: arg1 holds 0, 1 or 2 as used by sync, and
     * obj holds a string resource id, a percentage or an error text.
     */
    private void sendMessage(Handler handler, int what, Object obj) {
        Message msg = new Message();
        msg.arg1 = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

}
