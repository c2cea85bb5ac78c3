/*
 * Keeps a local SQLite copy of the Factures rows and refreshes it from a remote server reached
 * through MyBridge. getCreateTable and getDropTable only build DDL strings for a caller to run.
 * find and list read rows into Factura objects, while selecionar and desselecionarTot rewrite the
 * local selected flag. sync counts the remote rows for the given codiRepresentant, then replaces
 * the whole local table inside one transaction, reporting title, progress and errors through the
 * caller's Handler. Every database access goes through the shared DAO helper.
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
import java.util.List;

import org.json.JSONObject;

public class FacturaDAO {
	//======================================================================================
	private DAO dao;
	/**
	 * Table name shared by the DDL builders, the queries and sync.
	 */
	private static String table = "Factures";
	//======================================================================================
	public FacturaDAO(DAO dao){
		this.dao = dao;
	}
	//======================================================================================
	//createTables
	public static ArrayList<String> getCreateTable() {
		ArrayList<String> arrayTables = new ArrayList<String>();
		// dataFactura and dataVenciment hold yyyyMMdd text, as produced by sync's DATE_FORMAT, so
		// ordering the strings matches date order. The table has no primary key, so nothing here
		// stops two rows from sharing an id.
		String stringTable =
				"CREATE TABLE " + table + " (" + 
						"id            INTEGER," +
						"codiClient    INTEGER," +
						"factura       VARCHAR(14)," +
						"dataFactura   VARCHAR(8)," +
						"dataVenciment VARCHAR(8)," +
						"valor         REAL," +
						"pendent       REAL," +
						"diari         INTEGER," +
						"cobrat        REAL," +
						"selected      VARCHAR(1)" +
						")";
		arrayTables.add(stringTable);
		
		// The index covers list's filter column and its first sort key. It comes after CREATE
		// TABLE in the list because the index needs the table to exist.
		String stringIndex = "CREATE INDEX Factures_Client ON Factures (codiClient, dataFactura)";
		arrayTables.add(stringIndex);
		
		return arrayTables;
	}
	//dropTables
	public static ArrayList<String> getDropTable() {
		ArrayList<String> arrayDropTables = new ArrayList<String>();
		String stringDropTable = "DROP TABLE " + table;
		arrayDropTables.add(stringDropTable);

		return arrayDropTables;
	}
	//--------------------------------------------------------------------------------------
	//Buscar una factura
	public Factura find(Integer id) {
		Factura factura = null;
		String[] args = { id.toString()};
		
	    String sql = 
	    		"SELECT * FROM " + table + " " +
	    		"WHERE id  = ? " + 
	    		"ORDER BY dataFactura, dataVenciment";
		
	    SQLiteDatabase db = dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(sql, args);
		
	    cursor.moveToFirst();
		
	    // On an empty result moveToFirst leaves the cursor past the end, so this test is what
	    // yields null.
	    if (!cursor.isAfterLast()) {
	    	factura = new Factura();
	    	factura.populate(cursor);
	    } //end if
	    
	    cursor.close();
	    
	    return factura;
	}	
	//--------------------------------------------------------------------------------------
	//listar factures
	public List<Factura> list(Integer codiClient) {
	    List<Factura> factures = new ArrayList<Factura>();
	    
	    String sql = 
	    		"SELECT * FROM " + table + " " +
	    		"WHERE codiClient  = ? " + 
	    		"ORDER BY dataFactura, dataVenciment";
	    String[] args = { codiClient.toString()};
	    
	    SQLiteDatabase db = dao.getReadableDatabase();
	    Cursor cursor = db.rawQuery(sql, args);
	    
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	Factura factura = new Factura();
	    	factura.populate(cursor);
	    	factures.add(factura);
	    	cursor.moveToNext();
	    } //end while
	    
	    cursor.close();
	    
	    return factures;
	}
	//--------------------------------------------------------------------------------------
	//seleccionar factura
	public void selecionar(Factura factura, boolean selected){
		SQLiteDatabase db = dao.getWritableDatabase();
		
		ContentValues values = new ContentValues();	
		
		if(selected)
			values.put("selected", "S");
		else
			values.put("selected", "N");
		
		db.update(table, values, "id=?", new String[] {factura.getId().toString()});
				
		db.close();
	}
	//--------------------------------------------------------------------------------------
	//desseleccionar totes les factures
	public void desselecionarTot(){
		SQLiteDatabase db = dao.getWritableDatabase();
		
		ContentValues values = new ContentValues();	
		values.put("selected", "N");
		
		db.update(table, values, null, null);
				
		db.close();
	}
	//--------------------------------------------------------------------------------------
	//SYNC (sincronitzar factures)----------------------------------------------------------
	public boolean sync(MyBridge bridge, Handler handler, Integer codiRepresentant){
		try {
			sendMessage(handler, 0, R.string.factures_pendents);
			
			// Stays 0 when the count query does not run or yields no row; the progress formula
			// below copes with that.
			int count=0;
				
			try{
				String SQL = "SELECT COUNT(*) count ";
				SQL += " FROM  MOBILCOBRAMENTSPENDENTS ";
				SQL += "       LEFT JOIN MOBILIDCOBRAMENTS ON";
				SQL += "       (MOCP_CANAL=MOIC_CANAL AND ";
				SQL += "        MOCP_ANY=MOIC_ANY AND ";
				SQL += "        MOCP_DIARI=MOIC_DIARI AND ";
				SQL += "        MOCP_DOCUMENT=MOIC_DOCUMENT AND ";
				SQL += "        MOCP_REBUT=MOIC_REBUT) ";
				SQL += " WHERE MOCP_REPRESENTANT=" + codiRepresentant.toString() + " ";
				
				// The connection opened here is reused by the main query further down, so this
				// block must run first.
				bridge.connect();
				if(bridge.query(SQL)){
					JSONObject json=null;
					json = bridge.next();
					if(json!=null)
						count = MyBridge.getInt(json, "count");
				} //fi if query
			} catch(Exception e){
				sendMessage(handler, 2, e.getMessage());
				Log.e("FacturaDAO", String.valueOf(e.getMessage()));
				return false;
			}

			String SQL = "";

			SQL += " SELECT MOIC_ID                                  AS id, ";
			// MOCP_DIARI 0 gives an 'A-' prefix and any other value gives 'F-'; for example,
			// invoice 123 with diari 0 becomes 'A-123'.
			SQL += "       IF (MOCP_DIARI=0, CONCAT('A-', MOCP_FACTURA), CONCAT('F-', MOCP_FACTURA)) AS factura, ";
			// Dates leave the server as yyyyMMdd text, which fits the VARCHAR(8) local columns.
			SQL += "       DATE_FORMAT(MOCP_DATAFACTURA,'%Y%m%d')   AS dataFactura, ";
			SQL += "       DATE_FORMAT(MOCP_DATAVENCIMENT,'%Y%m%d') AS dataVenciment, ";
			SQL += "       MOCP_CLIENT                              AS codiClient, ";
			SQL += "       MOCP_IMPORT                              AS valor, ";
			SQL += "       MOCP_PENDENT                             AS pendent, ";
			SQL += "       MOCP_DIARI                               AS diari ";
			SQL += " FROM  MOBILCOBRAMENTSPENDENTS ";
			SQL += "       LEFT JOIN MOBILIDCOBRAMENTS ON";
			SQL += "       (MOCP_CANAL=MOIC_CANAL AND ";
			SQL += "        MOCP_ANY=MOIC_ANY AND ";
			SQL += "        MOCP_DIARI=MOIC_DIARI AND ";
			SQL += "        MOCP_DOCUMENT=MOIC_DOCUMENT AND ";
			SQL += "        MOCP_REBUT=MOIC_REBUT) ";
			SQL += " WHERE MOCP_REPRESENTANT=" + codiRepresentant.toString() + " ";
			
			boolean synced = false;
			try{
				if (bridge.query(SQL)) {
					//esborrem les factures
					SQLiteDatabase db = dao.getWritableDatabase();
					
					try{
						db.beginTransaction();
						// The delete is part of the transaction, so it only takes effect if the
						// new rows commit.
						db.delete(table, null, null);
		
						int records = 0;
						JSONObject json = null;
						json = bridge.next();
						
						// Checking the interrupt flag lets a cancelling thread stop the loop
						// between rows.
						while ((json != null) && !Thread.currentThread().isInterrupted()) {
							ContentValues values = new ContentValues();
		
							values.put("id",            MyBridge.getInt(json, "id"));
							values.put("codiClient",    MyBridge.getString(json, "codiClient"));
							values.put("factura",       MyBridge.getString(json, "factura"));
							values.put("dataFactura",   MyBridge.getString(json, "dataFactura"));
							values.put("dataVenciment", MyBridge.getString(json, "dataVenciment"));
							values.put("valor",         MyBridge.getDouble(json, "valor"));
							values.put("pendent",       MyBridge.getDouble(json, "pendent"));
							values.put("diari",         MyBridge.getInt(json, "diari"));
							// cobrat and selected are local-only columns, reset to 0.0 and 'N' for
							// every downloaded row.
							values.put("cobrat",        Double.valueOf(0.0));
							values.put("selected",      "N");
		
							db.insertOrThrow(table, null, values);
							
							json = bridge.next();
							records++;
							// Percent done: with count 200 and 50 rows written, this sends 25.
							// Math.max keeps the value at most 100 when more rows arrive than were
							// counted, and sends 100 each time when count is 0. records is at
							// least 1 here, so there is no division by zero.
							sendMessage(handler, 1, ((records * 100) / Math.max(count, records)));
						}// fi while
		
						// Returning here skips setTransactionSuccessful, so the finally block
						// rolls back the partial load.
						if (Thread.currentThread().isInterrupted()) return false;
						db.setTransactionSuccessful();
						synced = true;
		
					}catch (Exception e) {
						sendMessage(handler, 2, e.getMessage());
						Log.e("FacturaDAO", String.valueOf(e.getMessage()));
						// The transaction was never marked successful, so endTransaction in the
						// finally block rolls back the delete and the inserted rows.
						return false;
					} finally {
						db.endTransaction();
						db.close();
					}//fi try
					
				} else return false;// fi else
			} catch (Exception e) {
				sendMessage(handler, 2, e.getMessage());
				Log.e("FacturaDAO", String.valueOf(e.getMessage()));
				// synced is true only if the transaction was already marked successful before the
				// exception, such as one raised while ending the transaction.
				return synced;
			}//fi bridge
			
		} catch (Exception e) {
			sendMessage(handler, 2, e.getMessage());
			Log.e("FacturaDAO", String.valueOf(e.getMessage()));
			return false;
		}//end try
		
		return true;
	}
	//======================================================================================
	//SendMessage (arg1: 0 = títol, 1 = percentatge de progrés, 2 = error) ----------------
	private void sendMessage(Handler handler, int what, Object object) {
		// arg1 carries the kind code. obj is an Integer string resource id, an Integer percentage,
		// or an exception message, which may be null.
		Message message = new Message();
		message.arg1 = what;
		message.obj = object;
		handler.sendMessage(message);
	}	
}
