/*
 * Owns the local Bundles table, which links a pare article code to its fill codes with a quantity.
 * It supplies the create and drop DDL, lists the rows of one pare, and refreshes the table from
 * the remote database. The refresh has the same shape as ArticleDAO.sync: a COUNT for progress,
 * then a delete and reinsert inside one transaction. Errors are reported through the Handler and
 * interruption rolls the transaction back.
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

public class BundleDAO {
    private DAO dao;
    private static String table = "Bundles";
    public BundleDAO(DAO dao) {
        this.dao = dao;
    }

    public static ArrayList<String> getCreateTable() {
        ArrayList<String> sql = new ArrayList<>();
        String text = "";
        text += "CREATE TABLE IF NOT EXISTS " + table + " (";
        text += " pare        VARCHAR(15),";
        text += " fill        VARCHAR(15),";
        text += " unitats     REAL       ,";
        // The composite key allows one row per pare and fill pair, so a repeated pair from the
        // remote data makes insertOrThrow fail and the whole sync roll back.
        text += " PRIMARY KEY (pare, fill))";
        sql.add(text);

        return sql;
    }

    public static ArrayList<String> getDropTable() {
        ArrayList<String> sql = new ArrayList<>();
        String text = "";

        text += "DROP TABLE " + table;

        sql.add(text);

        return sql;
    }

    /**
     * Returns an open cursor the caller must close. String.valueOf turns a null pare into the text
     * "null", which matches only a pare stored with that text.
     */
    public Cursor list(String pare) {
        return dao.getReadableDatabase().rawQuery(
                "SELECT * FROM " + table + " WHERE pare=?", new String[] {String.valueOf(pare)});
    }


    /**
     * Returns true only after a committed refresh. A failure while connecting or counting returns
     * false before the local table is touched.
     */
    public boolean sync(MyBridge myBridge, Handler handler) {
        boolean ok = false;
        int count = 0;
        String sql;

        // The stage-start message carries R.string.grups as its text.
        sendMessage(handler, 0, R.string.grups);
        try {
            // LLegim els registres de Gest
            myBridge.connect();

            sql = "";
            sql += "SELECT count(BUND_PARE) AS count";
            // The joins keep only bundles whose pare and fill both exist in ARTICLES. Only the
            // pare article's ARTI_DATABAIXA is checked; the fill article may be retired.
            sql += " FROM BUNDLES B, ARTICLES A1, ARTICLES A2";
            sql += " WHERE BUND_PARE=A1.ARTI_ARTICLE";
            sql += " AND BUND_FILL=A2.ARTI_ARTICLE ";
            sql += "  AND ((A1.ARTI_DATABAIXA IS NULL) OR (A1.ARTI_DATABAIXA > CURDATE()))";

            if (myBridge.query(sql)) {
                JSONObject bundleGest = myBridge.next();
                if (bundleGest != null) {
                    count = myBridge.getInt(bundleGest, "count");
                }
            }

        } catch (Exception e) {
            sendMessage(handler, 2, e.getMessage());
            Log.e("BundleDAO", String.valueOf(e.getMessage()));
            return false;
        }

        try {

            sql = "";
            // Uses the same joins and conditions as the count above so the progress total matches
            // the rows read.
            sql += "SELECT BUND_PARE AS pare, BUND_FILL AS fill, BUND_UNITATS AS unitats";
            sql += " FROM BUNDLES B, ARTICLES A1, ARTICLES A2";
            sql += " WHERE BUND_PARE=A1.ARTI_ARTICLE";
            sql += " AND BUND_FILL=A2.ARTI_ARTICLE ";
            sql += "  AND ((A1.ARTI_DATABAIXA IS NULL) OR (A1.ARTI_DATABAIXA > CURDATE()))";

            if (myBridge.query(sql)) {
                // Comprovem si ha recuperat registres de Gest
                SQLiteDatabase sqLiteDatabase = dao.getWritableDatabase();

                int records = 0;
                try {
                    // The delete and every insert share one transaction, so a failure or
                    // interruption keeps the previous rows.
                    sqLiteDatabase.beginTransaction();

                    // Esborrem la taula de Mobil
                    sqLiteDatabase.delete(table, null, null);

                    // Obtenim el primer registre de Gest
                    JSONObject bundleGest = myBridge.next();

                    // Si hi ha registres a Gest i no s'ha aturat el fil
                    while (bundleGest != null && !Thread.currentThread().isInterrupted())  {

                        // Ompliem el registre a inserir
                        ContentValues bundleMobil = new ContentValues();
                        bundleMobil.put("pare", myBridge.getString(bundleGest,"pare"));
                        bundleMobil.put("fill", myBridge.getString(bundleGest,"fill"));
                        // unitats is read as a string, but the REAL column affinity in SQLite
                        // stores numeric text as a number.
                        bundleMobil.put("unitats", myBridge.getString(bundleGest,"unitats"));

                        sqLiteDatabase.insertOrThrow(table, null, bundleMobil);

                        // Obtenim el següent registre de Gest
                        bundleGest = myBridge.next();


                        records++;

                        // Divides by the count from the first pass; a count of 0 or short shows 100.
                        int percentatge = records*100/Math.max(count, records); // Percentatge completat
                        // Actualitzem el progrés de descàrrega
                        sendMessage(handler, 1, percentatge);
                    }
                    // Returning here still runs the finally block, which ends the transaction
                    // without commit and closes the database.
                    if (Thread.currentThread().isInterrupted()) return false;
                    sqLiteDatabase.setTransactionSuccessful();
                    ok = true;
                } catch (Exception e) {
                    sendMessage(handler, 2, e.getMessage());
                    Log.e("BundleDAO", String.valueOf(e.getMessage()));
                }
                finally {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                }
            }
        }
        catch (Exception e) {
            sendMessage(handler, 2, e.getMessage());
            Log.e("BundleDAO", String.valueOf(e.getMessage()));
        }

        return ok;
    }

    /**
     * arg1 carries the message kind: 0 for stage start, 1 for progress and 2 for error.
     */
    private void sendMessage(Handler handler, int what, Object obj) {
        Message message = new Message();
        message.arg1 = what;
        message.obj = obj;
        handler.sendMessage(message);
    }
}
