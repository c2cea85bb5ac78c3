/*
 * Copies the server's current tariff exception detail rows into the local DetallExcepcionsTarifes
 * table. getCreateTable and getDropTable give the statements DAO runs on create and upgrade. sync,
 * called from DAO.sync, counts the matching server rows, queries them, and replaces the local rows
 * inside one SQLite transaction, so either the whole new set is kept or the old rows stay.
 * Progress and errors go to the Handler DAO.sync passes in, using arg1 0 for the section label, 1
 * for percent and 2 for error text.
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

public class DetallExcepcionsTarifaDAO {
    /**
     * Local table name used in the DDL and in delete and insert; the index statements repeat the
     * name literally, so a rename must change both.
     */
    private static String table="DetallExcepcionsTarifes";

    /**
     * Supplies the writable database; each sync closes the database it opens.
     */
    private DAO dao;

    public DetallExcepcionsTarifaDAO(DAO dao){
        this.dao=dao;
    }


    public static ArrayList<String> getCreateTable(){
        ArrayList<String> sql =new ArrayList<String>();
        String strsql = "CREATE TABLE "+ table +" (";

        // Columns mirror the server's; the two dates are stored as 8-character yyyymmdd text,
        // filled from DATE_FORMAT in the download query.
        strsql+="DETA_DETALL    INTEGER,";
        strsql+="DETA_TIPUS     VARCHAR(  1),";
        strsql+="DETA_TARIFA    VARCHAR( 10),";
        strsql+="DETA_PRODUCTE  VARCHAR( 15),";
        strsql+="DETA_PREU      VARCHAR(  1),";
        strsql+="DETA_TIPUSDTE1 INTEGER,";
        strsql+="DETA_DTE       REAL,";
        strsql+="DETA_PREUFIX   REAL,";
        strsql+="DETA_AVIS      TEXT,";
        strsql+="DETA_ESCALAT   VARCHAR(  1),";
        strsql+="DETA_DATAINICI VARCHAR(  8),";
        strsql+="DETA_DATAFI    VARCHAR(  8),";
        strsql+="DETA_INCREMENT REAL,";
        strsql+="DETA_TESTTIPUS VARCHAR(  1),";

        // DETA_DETALL is the primary key, so a server row that repeats an id makes insertOrThrow
        // fail and the whole download roll back.
        strsql+="PRIMARY KEY  (DETA_DETALL))";

        sql.add(strsql);
        // Two lookup indexes: one on type, tariff, test type and product, one on test type and
        // product alone.
        sql.add("CREATE INDEX DetallExcepcionsTarifes_1  ON DetallExcepcionsTarifes (DETA_TIPUS, DETA_TARIFA, DETA_TESTTIPUS, DETA_PRODUCTE)");
        sql.add("CREATE INDEX DetallExcepcionsTarifes_2  ON DetallExcepcionsTarifes (DETA_TESTTIPUS, DETA_PRODUCTE)");

        return sql;
    }

    public static ArrayList<String> getDropTable(){
        ArrayList<String> sql =new ArrayList<String>();

        sql.add("DROP TABLE "+ table);

        return sql;
    }

    public boolean sync(MyBridge myBridge, Handler handler) {

        int count=0,records;
        JSONObject jo;
        SQLiteDatabase db;
        // Announces this section, using a string resource id as the label.
        sendMessage(handler, 0, R.string.detall_excepcions_tarifa);

        try {

            // Row count, used to report progress
            String sql="SELECT      COUNT(DETA_DETALL) AS count "+
                    "FROM DETALLEXCEPCIONSTARIFES "+
                    "LEFT JOIN EXCEPCIONSTARIFES ON "+
                    "      (TARI_TIPUS=DETA_TIPUS AND TARI_TARIFA=DETA_TARIFA) ";
            // Keeps details whose own end date and whose header's end date are both unset or not
            // yet past; with the LEFT JOIN, a detail with no matching header has a null
            // TARI_DATAFI and is kept.
            sql+=
                    "WHERE (DETA_DATAFI IS NULL OR DETA_DATAFI >= CURDATE()) "+
                            "  AND (TARI_DATAFI IS NULL OR TARI_DATAFI >= CURDATE())";

            // If the count query fails, count stays 0 and progress falls back to the row number
            // alone.
            myBridge.connect();
            if (myBridge.query(sql)){
                jo=myBridge.next();
                if (jo!=null)
                    count = MyBridge.getInt(jo, "count");
            }

            sql="SELECT      DETA_DETALL, "+
                    "     DETA_TIPUS, "+
                    "     DETA_TARIFA, "+
                    "     DETA_PRODUCTE, "+
                    "     DETA_PREU, "+
                    "     DETA_TIPUSDTE1, "+
                    "     DETA_DTE,"+
                    "     DETA_PREUFIX, "+
                    "     DETA_AVIS, "+
                    "     DETA_ESCALAT, "+
                    "     DATE_FORMAT(DETA_DATAINICI,'%Y%m%d') AS DATAINICI, "+
                    "     DATE_FORMAT(DETA_DATAFI,'%Y%m%d')    AS DATAFI, "+
                    "     DETA_INCREMENT, "+
                    "     DETA_TESTTIPUS "+
                    "FROM DETALLEXCEPCIONSTARIFES "+
                    "LEFT JOIN EXCEPCIONSTARIFES ON "+
                    "      (TARI_TIPUS=DETA_TIPUS AND TARI_TARIFA=DETA_TARIFA) ";
            sql+=
                    "WHERE (DETA_DATAFI IS NULL OR DETA_DATAFI >= CURDATE()) "+
                            "  AND (TARI_DATAFI IS NULL OR TARI_DATAFI >= CURDATE())";

            // A failed data query returns false without a type 2 message, leaving the local table
            // untouched.
            if (!myBridge.query(sql))
                return false;

            records=0;

            db=dao.getWritableDatabase();

            try {
                db.beginTransaction();
                // The delete runs inside the transaction, so the old rows stay if the download
                // fails later.
                db.delete(table, null, null);

                jo=myBridge.next();
                // An interrupt ends the loop and rolls back, keeping the old rows.
                while (jo!=null && !Thread.currentThread().isInterrupted()) {

                    ContentValues values = new ContentValues();
                    // Columns are read by name from each JSON row; the two dates come from the
                    // DATAINICI and DATAFI aliases, not from the DETA_ names.
                    values.put("DETA_DETALL"    ,MyBridge.getInt(jo, "DETA_DETALL"));
                    values.put("DETA_TIPUS"     ,MyBridge.getString(jo, "DETA_TIPUS"));
                    values.put("DETA_TARIFA"    ,MyBridge.getString(jo, "DETA_TARIFA"));
                    values.put("DETA_PRODUCTE"  ,MyBridge.getString(jo, "DETA_PRODUCTE"));
                    values.put("DETA_PREU"      ,MyBridge.getString(jo, "DETA_PREU"));
                    values.put("DETA_TIPUSDTE1" ,MyBridge.getInt(jo, "DETA_TIPUSDTE1"));
                    values.put("DETA_DTE"       ,MyBridge.getDouble(jo, "DETA_DTE"));
                    values.put("DETA_PREUFIX"   ,MyBridge.getDouble(jo, "DETA_PREUFIX"));
                    values.put("DETA_AVIS"      ,MyBridge.getString(jo, "DETA_AVIS"));
                    values.put("DETA_ESCALAT"   ,MyBridge.getString(jo, "DETA_ESCALAT"));
                    values.put("DETA_DATAINICI" ,MyBridge.getString(jo, "DATAINICI"));
                    values.put("DETA_DATAFI"    ,MyBridge.getString(jo, "DATAFI"));
                    values.put("DETA_INCREMENT" ,MyBridge.getDouble(jo, "DETA_INCREMENT"));
                    values.put("DETA_TESTTIPUS" ,MyBridge.getString(jo, "DETA_TESTTIPUS"));

                    // Throws on a constraint failure such as a duplicate DETA_DETALL; the catch
                    // below then returns false and the transaction rolls back.
                    db.insertOrThrow(table, null, values);

                    jo=myBridge.next();
                    records++;

                    // Percent done, capped at 100 by dividing by the larger of count and records:
                    // with count 200, after 50 rows it is 5000/200 = 25; with count 0 it is
                    // records*100/records = 100 on every row. records is at least 1 here, so there
                    // is no division by zero.
                    sendMessage(handler,1,((records * 100) / Math.max(count, records)));
                }

                // Returning before setTransactionSuccessful makes endTransaction roll back both
                // the delete and the inserts.
                if (Thread.currentThread().isInterrupted()) return false;
                db.setTransactionSuccessful();

                return true;
            } catch (Exception e) {
                // Sends the error as type 2, the same type DAO.sync uses for its final result.
                sendMessage(handler, 2,e.getMessage());
                Log.e("DetallExcepcionsTarifaDAO",String.valueOf(e.getMessage()));

                return  false;
            }
            finally {
                // Commits only if setTransactionSuccessful ran and rolls back otherwise; the
                // database is closed on every path out of the inner try.
                db.endTransaction();
                db.close();
            }
        }
        catch (Exception e){
            // Handles failures outside the transaction, such as connecting, running either query
            // or opening the database.
            sendMessage(handler, 2,e.getMessage());
            Log.e("DetallExcepcionsTarifaDAO",String.valueOf(e.getMessage()));

            return false;
        }
    }

    /**
     * Same format as DAO.sendMessage: arg1 is the message type and obj the payload.
     */
    private void sendMessage(Handler handler, int nTypeMessage, Object obj){
        Message missatge = new Message();
        missatge.arg1 = nTypeMessage;
        missatge.obj=obj;
        handler.sendMessage(missatge);
    }
}
