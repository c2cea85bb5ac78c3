/*
 * Copies the remote TIPUSOBSERVACIONS table into a local SQLite table and serves it as a cursor
 * sorted by description. Each row holds an integer code and a description. sync connects and reads
 * a row count for progress scaling. Then, in one transaction, it deletes the local rows, inserts
 * each fetched row and adds one extra row with a null code and an empty description. Status goes
 * to a Handler with arg1 0 at the start, 1 with a percentage per row, and 2 with an error message.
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

@SuppressWarnings("unused")
public class TipusObservacioDAO {

    private final DAO dao;
    private static final String table="TipusObservacions";


    public TipusObservacioDAO(DAO dao) {
        this.dao = dao;
    }

    @SuppressWarnings("unused")
    public static ArrayList<String> getCreateTable(){
        ArrayList<String> obtained = new ArrayList<>();

        // codi is declared INTEGER and is the key, so each remote code must be unique. A repeated
        // code makes insertOrThrow fail, and the sync rolls back.
        String sql = "CREATE TABLE IF NOT EXISTS " + table + " ( " +
                "codi        INTEGER     , " +
                "descripcio  VARCHAR(50) , " +
                "PRIMARY KEY     (codi))";

        obtained.add(sql);


        return obtained;
    }

    @SuppressWarnings("unused")
    public static ArrayList<String> getDropTable(){
        ArrayList<String> obtained = new ArrayList<>();

        String sql = "DROP TABLE " + table;
        obtained.add(sql);

        return obtained;
    }

    public Cursor list(){
        @SuppressWarnings("SpellCheckingInspection")
        String sql = "SELECT codi AS _id, descripcio FROM " + table + " ORDER BY descripcio";

        return dao.getReadableDatabase().rawQuery(sql,null);
    }

    /**
     * Returns true only after the import, the extra empty row and the commit all succeed without
     * an interrupt. If the data query returns false, the table is left unchanged.
     */
    public boolean sync(MyBridge bridge, Handler handler) {
        boolean obtained = false;
        sendMessage(handler, 0, R.string.observacions);

        int totalRecords = 0;

        try {
            bridge.connect();

            //Obtinc el numero de registres
            if(bridge.query("SELECT      COUNT(TIOB_CODI) AS count FROM TIPUSOBSERVACIONS ")) {
                JSONObject json = bridge.next();
                if (json != null) {
                    totalRecords = MyBridge.getInt(json, "count");
                }
            }
        }catch (Exception e){
            sendMessage(handler, 2,e.getMessage());
            Log.e("TipusObservacioDAO", String.valueOf(e.getMessage()));
            // Returns before the data query runs, so nothing local is deleted.
            return obtained;
        }

        //LLegeixo les dades del remot i les introduix a la local
        try {
            String sql = "SELECT      TIOB_CODI AS codi,      TIOB_DESCRIPCIO AS descripcio    " +
                    "FROM TIPUSOBSERVACIONS ";

            if(bridge.query(sql)) {
                //Esborro el contingut actual a la taula
                SQLiteDatabase database = dao.getWritableDatabase();

                try {
                    // One ContentValues object is reused. Every pass puts both keys again, so no
                    // value carries over from the previous row.
                    ContentValues values = new ContentValues();
                    database.beginTransaction();
                    database.delete(table, null, null);
                    JSONObject data = bridge.next();
                    int added = 0;
                    // An interrupt ends the loop early and everything is rolled back.
                    while (data != null && !Thread.currentThread().isInterrupted()) {
                        values.put("codi",          MyBridge.getInt(data,"codi"));
                        values.put("descripcio",    MyBridge.getString(data,"descripcio"));

                        database.insertOrThrow(table, null, values);

                        data = bridge.next();

                        added++;
                        // Progress is added * 100 / totalRecords; a count of 0 reports 100. With 8
                        // records the 2nd row reports 25.
                        sendMessage(handler, 1, added * 100 / Math.max(totalRecords, added));
                    }
                    //I afegeixo el registre "cap" pudent ser nul·l el codi
                    values.put("codi",          (String)null);
                    values.put("descripcio",    "");

                    // The String cast selects the put overload that accepts null, which stores SQL
                    // NULL for codi. This row is added even when the remote returned no rows, so a
                    // committed table always holds at least this row.
                    database.insertOrThrow(table, null, values);

                    // Checked after the extra insert. An interrupt here still rolls back
                    // everything, including that row.
                    if (Thread.currentThread().isInterrupted()) return false;
                    database.setTransactionSuccessful();
                    obtained = true;
                } catch (Exception e) {
                    sendMessage(handler, 2, e.getMessage());
                    Log.e("TipusObservacioDAO", String.valueOf(e.getMessage()));
                } finally {
                    // endTransaction commits only when the transaction was marked successful, and
                    // the database is then closed in every case.
                    database.endTransaction();
                    database.close();
                }
            }
        }catch (Exception e){
            sendMessage(handler, 2,e.getMessage());
            Log.e("TipusObservacioDAO", String.valueOf(e.getMessage()));
        }

        return obtained;
    }

    private void sendMessage(Handler handler, int arg, Object obj) {
        Message message = new Message();
        message.arg1 = arg;
        message.obj = obj;
        handler.sendMessage(message);
    }

}
