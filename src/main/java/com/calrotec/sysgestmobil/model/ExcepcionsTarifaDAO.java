/*
 * Mirrors the server's tariff-exception headers that are still current into a local SQLite table.
 * The static script methods create and drop that table, and sync refills it. sync counts the
 * server rows for progress, fetches them through MyBridge, and replaces the local contents inside
 * one transaction on the DAO's writable database. The caller's Handler receives arg1 0 at the
 * start, 1 with a percentage after each row and 2 with an error text.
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

public class ExcepcionsTarifaDAO {

    private static String table = "ExcepcionsTarifes";

    private DAO dao;

    public ExcepcionsTarifaDAO(DAO dao) {
        this.dao = dao;
    }

    /**
     * Dates are kept as eight-character text; the primary key is the type plus tariff pair, so the
     * same pair twice makes the insert throw.
     */
    public static ArrayList<String> getCreateTable() {
        ArrayList<String> scripts = new ArrayList<>();
        String sql = "CREATE TABLE " + table + " ("
                + "TARI_TARIFA     VARCHAR( 10),"
                + "TARI_TIPUS      VARCHAR(  1),"
                + "TARI_DESCRIPCIO VARCHAR(255),"
                + "TARI_DATAINICI  VARCHAR(  8),"
                + "TARI_DATAFI     VARCHAR(  8),"
                + "PRIMARY KEY  (TARI_TIPUS, TARI_TARIFA))";
        scripts.add(sql);
        return scripts;
    }

    public static ArrayList<String> getDropTable() {
        ArrayList<String> scripts = new ArrayList<>();
        scripts.add("DROP TABLE " + table);
        return scripts;
    }

    /**
     * Returns true only after all rows are inserted and committed; otherwise false, with the
     * previous local rows kept by the rollback. An interrupt or a query that returns false sends
     * no error message.
     */
    public boolean sync(MyBridge bridge, Handler handler) {
        boolean done = false;
        int total = 0, count = 0;
        sendMessage(handler, 0, R.string.excepcions_tarifa);
        try {
            // Only headers with no end date, or an end date today or later, are counted and
            // copied; both queries use the same WHERE so the count matches the rows fetched.
            String sql = "SELECT " +
                    "     COUNT(*) AS count  " +
                    " FROM EXCEPCIONSTARIFES " +
                    " WHERE (TARI_DATAFI IS NULL OR TARI_DATAFI >= CURDATE())";
            bridge.connect();
            if (bridge.query(sql)) {
                JSONObject row = bridge.next();
                if (row != null) {
                    total = MyBridge.getInt(row, "count");
                }
            }
            // DATE_FORMAT with '%Y%m%d' turns each date into eight digits, year then month then
            // day, to fit the VARCHAR(8) columns; a NULL end date stays NULL.
            sql = "SELECT " +
                    "     TARI_TARIFA, " +
                    "     TARI_TIPUS, " +
                    "     TARI_DESCRIPCIO, " +
                    "     DATE_FORMAT(TARI_DATAINICI,'%Y%m%d') AS DATAINICI, " +
                    "     DATE_FORMAT(TARI_DATAFI,'%Y%m%d') AS DATAFI " +
                    " FROM EXCEPCIONSTARIFES " +
                    " WHERE (TARI_DATAFI IS NULL OR TARI_DATAFI >= CURDATE())";
            if (bridge.query(sql)) {
                SQLiteDatabase db = dao.getWritableDatabase();
                try {
                    db.beginTransaction();
                    // The delete shares the transaction with the inserts, so a rollback restores
                    // the old rows.
                    db.delete(table, null, null);
                    JSONObject row = bridge.next();
                    ContentValues values = null;
                    // On interrupt the loop stops and everything is rolled back.
                    while (row != null && !Thread.currentThread().isInterrupted()) {
                        values = new ContentValues();
                        values.put("TARI_TARIFA", MyBridge.getString(row, "TARI_TARIFA"));
                        values.put("TARI_TIPUS", MyBridge.getString(row, "TARI_TIPUS"));
                        values.put("TARI_DESCRIPCIO", MyBridge.getString(row, "TARI_DESCRIPCIO"));
                        values.put("TARI_DATAINICI", MyBridge.getString(row, "DATAINICI"));
                        values.put("TARI_DATAFI", MyBridge.getString(row, "DATAFI"));
                        db.insertOrThrow(table, null, values);
                        row = bridge.next();
                        count++;
                        // Math.max keeps the divisor at least count: with total 40 and count 10
                        // this sends 25, and if the count query gave 0 each row sends 100.
                        sendMessage(handler, 1, count * 100 / Math.max(total, count));
                    }
                    // Leaving without setTransactionSuccessful makes endTransaction in the finally
                    // block roll back.
                    if (Thread.currentThread().isInterrupted()) return false;
                    db.setTransactionSuccessful();
                    done = true;
                } catch (Exception ex) {
                    sendMessage(handler, 2, ex.getMessage());
                    Log.e(ExcepcionsTarifaDAO.class.getSimpleName(), String.valueOf(ex.getMessage()));
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        } catch (Exception ex) {
            sendMessage(handler, 2, ex.getMessage());
            Log.e(ExcepcionsTarifaDAO.class.getSimpleName(), String.valueOf(ex.getMessage()));
        }
        return done;
    }

    /**
     * arg1 carries the stage code and obj its payload; sync calls this before its try block, so a
     * null handler makes sync itself throw.
     */
    private void sendMessage(Handler handler, int what, Object obj) {
        Message msg = new Message();
        msg.arg1 = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

}
