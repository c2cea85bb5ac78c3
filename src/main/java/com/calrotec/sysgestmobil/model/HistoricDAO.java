/*
 * Builds the schema of the local SQLite Historic table, reads it per client and refills it from
 * the server for one representative. sync first runs a count query through the bridge, then, only
 * if the count is positive, runs the matching grouped query on the same connection and replaces
 * the whole local table inside one transaction. Progress reaches the caller's Handler as messages
 * whose arg1 is 0 for a phase start, 1 for a percentage and 2 for an error text. list reads what
 * sync wrote, joined with Articles.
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

// Generar SQLite per la taula Historic.
// Importar les dades del servidor i reportar el progres.

public class HistoricDAO {
		/**
		 * Source of readable and writable SQLite handles, fixed at construction and used by both
		 * list and sync.
		 */
		private DAO dao;

		public HistoricDAO(DAO dao) {
			this.dao = dao;
		}

		/***********************************************************************
		 * 							SQL Schema                             	   *
		 ***********************************************************************/

		private static String table = "Historic";
		
		/**
		 * Returns the table statement first and the index second, an order that must be kept
		 * because the index needs the table. The primary key allows one row per client and
		 * article, matching the GROUP BY in sync.
		 */
		public static ArrayList<String> getCreateTable() {
			ArrayList<String> sql = new ArrayList<String>();
			
			String sentence = "CREATE TABLE " + table + " (";
			sentence += "codiClient    INTEGER,";
			sentence += "codiArticle   VARCHAR(15),";
			sentence += "data          VARCHAR(8),";
			sentence += "caixes        REAL,";
			sentence += "peces         REAL,";
			sentence += "unitats       REAL,";
			sentence += "mesura        INTEGER,";
			sentence += "preu          REAL,";
			sentence += "PRIMARY KEY   (codiClient, codiArticle))";
			sql.add(sentence);
			sentence =  "CREATE INDEX " + table + "_ArticleData ON ";
			sentence += table + " (codiArticle, data DESC)";
			sql.add(sentence);
			return sql;
		}

		/**
		 * Dropping a table in SQLite also removes its indexes, so one statement is enough.
		 */
		public static ArrayList<String> getDropTable() {
			ArrayList<String> sql = new ArrayList<String>();
			sql.add("DROP TABLE " + table);
			return sql;
		}

		
		/***********************************************************************
		 * 					Dades accessibles a la part Front End              *
		 ***********************************************************************/

		// Aquesta taula només es pot llegir.
		
		public Cursor list(Integer codiClient) {
			// ROWID is aliased to _id because Android cursor adapters require that column. The
			// inner join leaves out history rows whose article is missing from Articles, and the
			// Parametres flag picks the sort: "S" orders by description, any other value by
			// article code.
			SQLiteDatabase db = dao.getReadableDatabase();
			
			String query    =  "SELECT ";
			query += "Historic.ROWID AS _id, ";
			query += "Articles.codiArticle, ";
			query += "Articles.descripcio,             ";
			query += "Historic.data, Historic.caixes, Historic.peces, ";
			query += "Historic.unitats, Historic.preu";
			query +=  " FROM " + table;
			query +=  " INNER JOIN Articles ON Articles.codiArticle=Historic.codiArticle";
			if (Parametres.getInstance().getOrdreAlfaHistoric().equals("S")) {
				query += " WHERE codiClient=? ORDER BY Articles.descripcio";
			} else {
				query += " WHERE codiClient=? ORDER BY Articles.codiArticle";
			}
			// codiClient is bound as a string parameter; a null codiClient throws
			// NullPointerException here.
			Cursor rs = db.rawQuery(query, new String[]{codiClient.toString()});
			return (rs);
		}

		/*******************************************************************************
		 * 						Sincronitzar les dades amb el servidor                 *
		 *******************************************************************************/

		// Importa el contingut de la taula amb una transacció. Reporta l'evolució a través del missatge. 

		public boolean sync(MyBridge bridge, Handler handler, Integer representant)
		{
			// Stays 0 if the count query fails or returns no row; then step 2 is skipped and, with
			// no exception, sync returns true, leaving the old local rows in place.
			int total = 0;
			boolean ret = true;
			String sql;
			
			// 1) Obtinc el nombre de registres a importar. La importació es fa tota, per a tots els clients del representant.
			sendMessage(handler, 0, R.string.historic_guia);
			try
			{
				// Counts the groups produced by the same joins, filters and GROUP BY as the data
				// query below, giving the number of rows step 2 expects to insert.
				sql  = "SELECT COUNT(*) AS count FROM (SELECT 1 FROM CLIENTSREPRESENTANTS";
				sql += " INNER JOIN CLIENTS        ON (CLIE_CLIENT=CLRE_CLIENT)";
				sql += " INNER JOIN ALBARANS       IGNORE INDEX(KCLIENT_ALBA) ON (ALBA_CLIENT=CLRE_CLIENT)";
				sql += " INNER JOIN DETALLALBARANS ON (DEAL_CANAL=ALBA_CANAL   AND";
				sql += "                               DEAL_ANY  =ALBA_ANY     AND";
				sql += "\t                           DEAL_DIARI =ALBA_DIARI  AND";
				sql += "\t\t                       DEAL_ALBARA=ALBA_ALBARA)";
				sql += " LEFT JOIN ARTICLES        ON (ARTI_ARTICLE=DEAL_ARTICLE)";
				sql += " WHERE CLRE_REPRESENTANT ="+representant.toString()+"            AND";
				sql += "       ALBA_DATA         >DATE_SUB(CURDATE(), INTERVAL 1 YEAR) AND";
				sql += "       DEAL_ARTICLE     <>''                                   AND";
				sql += "       CLIE_ACTIU        ='S'                                  AND";
				sql += "      (CLIE_DATABAIXA IS NULL OR CLIE_DATABAIXA<=CURDATE())    AND";
				sql += "\t    (ARTI_DATABAIXA IS NULL OR ARTI_DATABAIXA<=CURDATE())    AND";
				sql += "\t   ARTI_TIPUS       <> 'A05'";
				sql += " GROUP BY CLRE_CLIENT, DEAL_ARTICLE) A";
				bridge.connect();
				if (bridge.query(sql)) {
					JSONObject jso = bridge.next();
					if (null != jso) {
						total = bridge.getInt(jso, "count");
					}
				}
			} catch (Exception e) {
				ret = false;
				sendMessage(handler, 2, e.getMessage());
				Log.e("HistoricDAO", String.valueOf(e.getMessage()));
			}
			if (ret && (total > 0)) {
				//	2) Llegeixo dades de l'origen i les escric a desti.
				try {
					sql  = "SELECT \tCLRE_CLIENT                                                                 AS codiClient,";
					sql += "\tDEAL_ARTICLE                                                                AS codiArticle,";
					sql += "\tARTI_MESURA                                                                 AS mesura,";
					sql += "\tMAX(DATE_FORMAT(ALBA_DATA,'%Y%m%d'))                                        AS data,";
					// Latest-value trick: the date as eight digits is glued in front of the value,
					// MAX keeps the string with the newest date, SUBSTRING from position 9 drops
					// those eight characters and +0 turns the rest back into a number. For an
					// older row priced 3.50 and a newer one at 4.10, MAX keeps the newer string,
					// leaving '4.10', then 4.1. When two rows share the newest date, the value
					// with the greater text wins.
					sql += "\tSUBSTRING(MAX(CONCAT(DATE_FORMAT(ALBA_DATA,'%Y%m%d'),DEAL_PREUVENDA)),9)+0\tAS preu,";
					sql += "\tSUBSTRING(MAX(CONCAT(DATE_FORMAT(ALBA_DATA,'%Y%m%d'),DEAL_QUANTITAT)),9)+0\tAS unitats,";
					sql += "\tSUBSTRING(MAX(CONCAT(DATE_FORMAT(ALBA_DATA,'%Y%m%d'),DEAL_CAIXES)),9)+0     AS caixes,";
					sql += "\tSUBSTRING(MAX(CONCAT(DATE_FORMAT(ALBA_DATA,'%Y%m%d'),DEAL_PECES)) ,9)+0     AS peces";
					sql += " FROM CLIENTSREPRESENTANTS";
					sql += " INNER JOIN CLIENTS        ON (CLIE_CLIENT=CLRE_CLIENT)";
					sql += " INNER JOIN ALBARANS       IGNORE INDEX(KCLIENT_ALBA) ON (ALBA_CLIENT=CLRE_CLIENT)";
					sql += " INNER JOIN DETALLALBARANS ON (DEAL_CANAL=ALBA_CANAL   AND";
					sql += "                               DEAL_ANY  =ALBA_ANY     AND";
					sql += "\t                             DEAL_DIARI =ALBA_DIARI  AND";
					sql += "\t\t                         DEAL_ALBARA=ALBA_ALBARA)";
					sql += " LEFT JOIN ARTICLES        ON (ARTI_ARTICLE=DEAL_ARTICLE)";
					sql += " WHERE CLRE_REPRESENTANT ="+representant.toString()+"                     AND";
					sql += "       ALBA_DATA         >DATE_SUB(CURDATE(), INTERVAL 1 YEAR) AND";
					sql += "       DEAL_ARTICLE     <>''                                   AND";
					sql += "       CLIE_ACTIU        ='S'                                  AND";
					sql += "      (CLIE_DATABAIXA IS NULL OR CLIE_DATABAIXA<=CURDATE())    AND";
					sql += "\t    (ARTI_DATABAIXA IS NULL OR ARTI_DATABAIXA<=CURDATE())    AND";
					sql += "\t     ARTI_TIPUS       <> 'A05'";
					sql += " GROUP BY CLRE_CLIENT, DEAL_ARTICLE";
					// If the bridge query returns false, ret becomes false and sync ends without
					// an error message.
					if (ret = bridge.query(sql)) {
						SQLiteDatabase db = dao.getWritableDatabase();
						//  Inicio transaccio
						try {
							db.beginTransaction();
							// The delete runs inside the transaction, so a failure or interrupt
							// rolls it back and the previous rows survive.
							db.delete(HistoricDAO.table, null, null);
							JSONObject jso = bridge.next();
							Integer linia = 0;
							while (null != jso && !Thread.currentThread().isInterrupted()) {
								ContentValues cv = new ContentValues();
								cv.put("codiClient",bridge.getInt(jso,"codiClient"));
								cv.put("codiArticle",bridge.getString(jso,"codiArticle"));
								cv.put("data",bridge.getString(jso,"data"));
								cv.put("caixes",bridge.getDouble(jso,"caixes"));
								cv.put("peces",bridge.getDouble(jso,"peces"));
								cv.put("unitats",bridge.getDouble(jso,"unitats"));
								cv.put("mesura",bridge.getInt(jso,"mesura"));
								cv.put("preu",bridge.getDouble(jso,"preu"));
								db.insertOrThrow(HistoricDAO.table, null, cv);
								jso = bridge.next();
								linia++;
								// total is above zero here because of the guard before step 2.
								// Integer division gives whole percents: row 37 of 150 gives 3700
								// / 150 = 24. If more rows arrive than were counted, the value
								// passes 100.
								sendMessage(handler, 1, linia * 100 / total);
							}
							// Returning here still runs the finally block; endTransaction without
							// setTransactionSuccessful rolls back the delete and inserts, and no
							// error message is sent.
							if (Thread.currentThread().isInterrupted()) return false;
							db.setTransactionSuccessful();
						} catch (Exception e) 
						{
							ret = false;
							sendMessage(handler, 2, e.getMessage());
							Log.e("HistoricDAO", String.valueOf(e.getMessage()));
						} finally
						{
							db.endTransaction();
							db.close();
						}
					}
				} catch (Exception e) {
					ret = false;
					sendMessage(handler, 2, e.getMessage());
					Log.e("HistoricDAO", String.valueOf(e.getMessage()));
				}
			}
			return (ret);
		}
		
		// Envia un missatge. 
		
		private void sendMessage(Handler handler, int sync_status, Object sync_message) {
			// arg1 carries the status code and obj the payload: a string resource id, an Integer
			// percentage or an error text.
			Message msg = new Message();
			msg.arg1 = sync_status;
			msg.obj = sync_message;
			handler.sendMessage(msg);
		}
	
}
