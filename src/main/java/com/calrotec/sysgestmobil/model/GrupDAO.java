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

// Generar SQLite per la taula de Grups.
// Importar les dades del servidor i reportar el progres.
public class GrupDAO {

	private DAO  dao;
	private static String table = "Grups";
	
	public GrupDAO(DAO dao) {
		this.dao = dao;
	}

	/***********************************************************************
	 * 							SQL Schema                             	   *
	 ***********************************************************************/
	
	public static ArrayList<String> getCreateTable() {
		ArrayList<String> sql = new ArrayList<String>();
		
		// IF NOT EXISTS lets this run again on a database that already has the table without
		// failing.
		String sentence = "CREATE TABLE IF NOT EXISTS " + table + " (";
		sentence +=  " codiGrup        VARCHAR(5)  ,";
		sentence +=  " descripcio      VARCHAR(50) ,";
		sentence +=  " codiFamilia     VARCHAR(5)  ,";
		sentence +=  " PRIMARY KEY    (codiGrup))";
		sql.add(sentence);
		return sql;
	}

	public static ArrayList<String> getDropTable() {
		ArrayList<String> sql = new ArrayList<String>();
		sql.add("DROP TABLE " + table);
		return sql;
	}
	
	/***********************************************************************
	 * 					Dades accessibles a la part Front End              *
	 ***********************************************************************/

	// Aquesta taula només es pot llegir.
	
	public Cursor list() {
		SQLiteDatabase db = dao.getReadableDatabase();
		Cursor rs = db.rawQuery("SELECT codiGrup AS _id, descripcio" +
								" FROM " + GrupDAO.table +
								" ORDER BY descripcio", null);
		return (rs);
	}
	
	/*******************************************************************************
	 * 						Sincronitzar les dades amb el servidor                 *
	 *******************************************************************************/

	// Importa el contingut de la taula amb una transacció. Reporta l'evolució a través del missatge. 

	public boolean sync(MyBridge bridge, Handler handler)
	{
		boolean ret = true;
		int total = 0;
		String sql;
		JSONObject jso;
		
		//	Obtinc el nombre de registres a importar.
		sendMessage(handler, 0, R.string.grups);
		try {
			bridge.connect();
			sql  = "SELECT      COUNT(GRUP_GRUP) AS count";
			sql += " FROM GRUPS ";
			if (bridge.query(sql)) {
				jso = bridge.next();
				if (null != jso) {
					total = bridge.getInt(jso, "count");
				}
			}
		} catch (Exception e) {
			ret = false;
			sendMessage(handler, 2, e.getMessage());
			Log.e("GrupDAO", String.valueOf(e.getMessage()));
		}

		if (ret) {
			//	Llegeixo dades de l'origen i les escric a desti.
			try {
				sql  = "SELECT      GRUP_GRUP       AS codiGrup   ,";
				sql += "     GRUP_DESCRIPCIO AS descripcio ,";
				sql += "     GRUP_FAMILIA    AS codiFamilia ";
				sql += " FROM GRUPS ";
				if (ret = bridge.query(sql)) {
					SQLiteDatabase db = dao.getWritableDatabase();
					//  Iniciar transaccio
					try 
					{
						db.beginTransaction();
						// Every local row is removed before the new rows are inserted, so each import
						// is a full replacement.
						db.delete(GrupDAO.table,  null, null);
						jso = bridge.next();
						Integer linia = 0;
						// An interrupt ends the loop early and everything is rolled back.
						while (null != jso && !Thread.currentThread().isInterrupted()) {
							ContentValues cv = new ContentValues();
							cv.put("codiGrup",   bridge.getString(jso, "codiGrup"));
							cv.put("descripcio", bridge.getString(jso, "descripcio"));
							cv.put("codiFamilia",bridge.getString(jso, "codiFamilia"));
							db.insertOrThrow(GrupDAO.table, null, cv);
							jso = bridge.next();
							linia++;
							// Integer percentage: with a total of 8, row 3 reports 3 * 100 / 8 =
							// 37.
							sendMessage(handler, 1, linia * 100 / Math.max(total, linia));
						}
						if (Thread.currentThread().isInterrupted()) return false;
						db.setTransactionSuccessful();
					} catch (Exception e) 
					{
						ret = false;
						sendMessage(handler, 2, e.getMessage());
						Log.e("GrupDAO", String.valueOf(e.getMessage()));
					} finally 
					{
						// Always ends the transaction and closes the database, even after an
						// insert fails.
						db.endTransaction();
						db.close();
					}
				}
			} catch (Exception e) {
				ret = false;
				sendMessage(handler, 2, e.getMessage());
				Log.e("GrupDAO", String.valueOf(e.getMessage()));
			}
		}
		return (ret);
	}
		
	// Envia un missatge. 
		
	private void sendMessage(Handler handler, int sync_status, Object sync_message) {
		Message msg = new Message();
		msg.arg1 = sync_status;
		msg.obj = sync_message;
		handler.sendMessage(msg);
	}
	
}
