/*
 * Mirrors the server's FAMILIES rows into a local Families table and serves them to the UI. The
 * static methods only build DDL strings, and list returns an open cursor. sync counts the remote
 * rows, then deletes and reloads the local table in a single transaction while posting title,
 * progress and error messages to the caller's Handler.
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

public class FamiliaDAO {
	private DAO dao;
	private static String table = "Families";

	public FamiliaDAO(DAO dao) {
		this.dao = dao;
	}

	//createTables
	public static ArrayList<String> getCreateTable() {
		ArrayList<String> arrayTables = new ArrayList<String>();
		// codiFamilia is the primary key. IF NOT EXISTS makes running this statement on an
		// existing table do nothing.
		String stringTable = "CREATE TABLE IF NOT EXISTS " + table + " (";
        stringTable += " codiFamilia     VARCHAR(5)  ,";
        stringTable += " descripcio      VARCHAR(50) ,";
        stringTable += " PRIMARY KEY    (codiFamilia))"; 
		arrayTables.add(stringTable);

		return arrayTables;
	}
	
	//dropTables
	public static ArrayList<String> getDropTable() {
		ArrayList<String> arrayDropTables = new ArrayList<String>();
		String stringDropTable = "DROP TABLE " + table;
		arrayDropTables.add(stringDropTable);
		return arrayDropTables;
	}

	//listar families
	public Cursor list() {
		SQLiteDatabase db = this.dao.getReadableDatabase();
		String sql = "SELECT codiFamilia AS _id, descripcio FROM " + table + " ORDER BY descripcio";
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}
	
	//SYNC (sincronitzar families)----------------------------------------------------------
    public boolean sync(MyBridge bridge, Handler handler) {
        sendMessage(handler, 0, R.string.families);

        int count = 0;
        boolean result = false;
        String SQL = "";
        
        try {
			SQLiteDatabase db;
			// One connection serves both the count and the data query, so it is opened before
			// either.
			bridge.connect();
			
			//Obtenim el número de registres
	        SQL =  "SELECT      COUNT(FAMI_FAMILIA) AS count ";
			SQL += "FROM FAMILIES ";
			
			if(bridge.query(SQL)){
	            JSONObject json = null;
	            try{
					json = bridge.next();
					if(json!=null)
		            	count = MyBridge.getInt(json, "count");
		        } catch(Exception e){
		        	sendMessage(handler, 2, e.getMessage());
		        	Log.e("FamiliaDAO", String.valueOf(e.getMessage()));
		            return false;
		        }//end try	
			}//fi if
			

            SQL =  "SELECT      FAMI_FAMILIA    AS codiFamilia, ";
            SQL += "     FAMI_DESCRIPCIO AS descripcio ";
        	SQL += "FROM FAMILIES ";

            if (bridge.query(SQL)) {
                db = dao.getWritableDatabase();
                try {
                	db.beginTransaction();
                	// This runs inside the transaction, so the old rows come back if the reload is
                	// rolled back.
                	db.delete(table, null, null);

                	int records = 0;
                	JSONObject json = null;
              		json = bridge.next();
                	
                  	while ((json != null) && !Thread.currentThread().isInterrupted()) {
                  		ContentValues values = new ContentValues();

                  		values.put("codiFamilia", MyBridge.getString(json, "codiFamilia"));
                  		values.put("descripcio", MyBridge.getString(json, "descripcio"));

                  		// Throws on a duplicate code because of the primary key. The catch then
                  		// skips setTransactionSuccessful, so the delete and all inserts are rolled back.
                  		db.insertOrThrow(table, null, values);
                  		json = bridge.next();

                  		records++;
                  		// With count 40 and 10 rows done, this sends 25. Math.max caps the value
                  		// at 100 and avoids dividing by zero when count is 0.
                  		sendMessage(handler, 1, ((records * 100) / Math.max(count, records)));
                  	} //fi while

                  	// Returning false here skips setTransactionSuccessful, so endTransaction in
                  	// finally discards the partial reload.
                  	if (Thread.currentThread().isInterrupted()) return false;
                  	db.setTransactionSuccessful();
                    result = true;
                    
                } catch (Exception e) {
                	// result stays false, so the caller sees a failure after the rollback.
                	sendMessage(handler, 2, e.getMessage());
                	Log.e("FamiliaDAO", String.valueOf(e.getMessage()));
                } finally {
                	db.endTransaction();
                	db.close();
                } //fi try
            } //fi if 
        } catch (Exception e) {
        	sendMessage(handler, 2, e.getMessage());
        	Log.e("FamiliaDAO", String.valueOf(e.getMessage()));
        } //fi try
        return result;
    }	
	
    //======================================================================================
	//SendMessage (arg1: 0 = títol, 1 = percentatge de progrés, 2 = error) ----------------
	private void sendMessage(Handler handler, int what, Object object) {
		Message message = new Message();
		message.arg1 = what;
		message.obj = object;
		handler.sendMessage(message);
	}    
}
