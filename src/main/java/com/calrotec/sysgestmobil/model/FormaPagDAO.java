/*
 * Keeps the local FormesPag table in step with the server's FORMESPAGAMENT rows. getCreateTable
 * and getDropTable return DDL strings for a caller to run, and list hands back an open cursor for
 * display. sync counts the remote rows before wiping and refilling the local table in one
 * transaction, reporting progress and errors through the supplied Handler.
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

public class FormaPagDAO {
	private DAO dao;
	private static String table = "FormesPag";

	public FormaPagDAO(DAO dao) {
		this.dao = dao;
	}

	//createTables
	public static ArrayList<String> getCreateTable() {
		ArrayList<String> arrayTables = new ArrayList<String>();
		String stringTable = "CREATE TABLE IF NOT EXISTS " + table + " (";
        // The key is stored as INTEGER, and sync reads it with getInt to match. IF NOT EXISTS
        // makes re-running the statement do nothing.
        stringTable += " codiFormaPag    INTEGER      ,";
        stringTable += " descripcio      VARCHAR(50)  ,";
        stringTable += " PRIMARY KEY    (codiFormaPag))"; 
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

	//listar formes de pagament
	public Cursor list() {
		SQLiteDatabase db = this.dao.getReadableDatabase();
		String sql = "SELECT codiFormaPag AS _id, descripcio FROM " + table + " ORDER BY descripcio";
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}
	
	//SYNC (sincronitzar formes de pagament)------------------------------------------------
    public boolean sync(MyBridge bridge, Handler handler) {
        sendMessage(handler, 0, R.string.formes_de_pagament);

        int count = 0;
        boolean result = false;
        String SQL = "";
        
        try {
			SQLiteDatabase db;
			// The same connection is reused by the data query below, so it must be opened first.
			bridge.connect();
			
			//Obtenim el número de registres
	        SQL =  "SELECT      COUNT(FOPA_FORMAPAGAMENT) AS count ";
			SQL += "FROM FORMESPAGAMENT ";
			
			if(bridge.query(SQL)){
	            JSONObject json = null;
	            try{
					json = bridge.next();
					if(json!=null)
		            	count = MyBridge.getInt(json, "count");
		        } catch(Exception e){
		        	sendMessage(handler, 2, e.getMessage());
		        	Log.e("FormaPagDAO", String.valueOf(e.getMessage()));
		            return false;
		        }//end try	
			}//fi if
			

            SQL =  "SELECT      FOPA_FORMAPAGAMENT AS codiFormaPag, ";
            SQL += "     FOPA_DESCRIPCIO    AS descripcio ";
        	SQL += "    FROM FORMESPAGAMENT ";

            if (bridge.query(SQL)) {
                db = dao.getWritableDatabase();
                try {
                	db.beginTransaction();
                	// The delete waits on the transaction, so the old rows survive any rollback.
                	db.delete(table, null, null);

                	int records = 0;
                	JSONObject json = null;
              		json = bridge.next();
                	
                  	// The interrupt flag is checked before each row so a cancelled thread stops
                  	// between inserts.
                  	while ((json != null) && !Thread.currentThread().isInterrupted()) {
                  		ContentValues values = new ContentValues();

                  		values.put("codiFormaPag", MyBridge.getInt(json, "codiFormaPag"));
                  		values.put("descripcio", MyBridge.getString(json, "descripcio"));

                  		// A duplicate code throws, and because setTransactionSuccessful is then
                  		// skipped, the delete and the whole batch are rolled back.
                  		db.insertOrThrow(table, null, values);
                  		json = bridge.next();

                  		records++;
                  		// With count 8 and 2 rows done, this sends 25. If the server returns more
                  		// rows than it counted, Math.max holds the value at 100, and a count of 0
                  		// cannot cause a division by zero.
                  		sendMessage(handler, 1, ((records * 100) / Math.max(count, records)));
                  	} //fi while

                  	// Leaving here without setTransactionSuccessful makes the finally block roll
                  	// the reload back.
                  	if (Thread.currentThread().isInterrupted()) return false;
                  	db.setTransactionSuccessful();
                    result = true;
                    
                } catch (Exception e) {
                	// result stays false, so the caller learns of the failure once the rollback
                	// has run.
                	sendMessage(handler, 2, e.getMessage());
                	Log.e("FormaPagDAO", String.valueOf(e.getMessage()));
                } finally {
                	db.endTransaction();
                	db.close();
                } //fi try
            } //fi if 
        } catch (Exception e) {
        	sendMessage(handler, 2, e.getMessage());
        	Log.e("FormaPagDAO", String.valueOf(e.getMessage()));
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
