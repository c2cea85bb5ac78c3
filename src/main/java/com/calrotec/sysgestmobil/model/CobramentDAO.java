/*
 * Keeps payment lines in the local SQLite table Cobraments and keeps each invoice's collected
 * amount in step with them. Every delete, insert or update aimed at one invoice ends by calling
 * actualitzarFactura, which re-sums importCobrat for that idFactura and writes the sum into the
 * cobrat column of Factures. sync reads every stored payment and sends each one as an INSERT
 * through the bridge, reporting start, progress and errors to a Handler. It empties the local
 * table only when the whole run succeeded.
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

public class CobramentDAO {

	/**
	 * Table name used by every query here except actualitzarFactura, which writes Cobraments
	 * literally.
	 */
	private static String table = "Cobraments";
	private DAO dao;

	public CobramentDAO(DAO dao) {
		super();
		this.dao = dao;
	}

	/**
	 * Removes every payment row without recalculating any Factures total; sync calls it after a
	 * fully successful upload.
	 */
	public void delete() {
		SQLiteDatabase db = dao.getReadableDatabase();

		db.delete(table, null, null);
	}

	/**
	 * Removes all lines of one invoice, then recalculates that invoice's cobrat from whatever
	 * lines remain.
	 */
	public void delete(Integer codiFactura) {
		SQLiteDatabase db = dao.getReadableDatabase();

		String sql = "DELETE FROM " + table + " WHERE idFactura = ?";
		String[] params = { codiFactura.toString() };
		db.execSQL(sql, params);
		
		actualitzarFactura(db, codiFactura);
	}

	/**
	 * Deletes the single row matching both invoice and line number, then refreshes that invoice's
	 * total.
	 */
	public void delete(Cobrament linia) {
		SQLiteDatabase db = dao.getReadableDatabase();

		String sql = "DELETE FROM " + table
				+ " WHERE idFactura = ? AND linia = ?";
		String[] params = { linia.getIdFactura().toString(),
				linia.getLinia().toString() };
		db.execSQL(sql, params);
		
		actualitzarFactura(db, linia.getIdFactura());
	}

	/**
	 * One Cobrament is built per matching row; with no rows the cursor starts after the last row,
	 * so an empty list is returned.
	 */
	public List<Cobrament> list(Integer codiFactura) {
		List<Cobrament> llista = new ArrayList<Cobrament>();
		SQLiteDatabase db = dao.getReadableDatabase();

		String sql = "SELECT * FROM " + table + " WHERE idFactura = ?";
		Cursor c = db.rawQuery(sql, new String[] { codiFactura.toString() });
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Cobrament nou = new Cobrament();
			nou.populate(c);
			llista.add(nou);

			// Fer el següent
			c.moveToNext();
		}
		c.close();

		return llista;
	}

	public List<Cobrament> list() {
		List<Cobrament> llista = new ArrayList<Cobrament>();
		SQLiteDatabase db = dao.getReadableDatabase();

		String sql = "SELECT * FROM " + table;
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Cobrament nou = new Cobrament();
			nou.populate(c);
			llista.add(nou);

			// Fer el següent
			c.moveToNext();
		}
		c.close();

		return llista;
	}

	public Integer maxLinia(Integer codiFactura) {
		Integer max = 0;
		
		SQLiteDatabase db = dao.getReadableDatabase();
		
		String sql = "SELECT MAX(linia) FROM " + table + " WHERE idFactura = ?";
		Cursor c = db.rawQuery(sql, new String[] {codiFactura.toString()});
		c.moveToFirst();

		if (!c.isAfterLast())
			max = c.getInt(0);
		c.close();
		
		return max;
	}
	
	/**
	 * The insert runs inside a transaction, and the finally block still recalculates the invoice
	 * total and closes the database even if the insert throws.
	 */
	public void insert(Cobrament liniaCobrament) {
		// Obrir la base de dades i estructurar la queri
		SQLiteDatabase db = dao.getWritableDatabase();

		try {
			// Obrir una transacció...
			db.beginTransaction();

			// Executar la transacció...
			db.insert(table, null, liniaCobrament.getContentValues());

			// Confirmar la transacció
			db.setTransactionSuccessful();
		} finally {
			// Tanca la transacció
			db.endTransaction();

			// Actualitzar l'import del cobrat a la factura
			actualitzarFactura(db, liniaCobrament.getIdFactura());
			
			// Tancar la base de dades
			db.close();
		}
	}

	/**
	 * The row is found by invoice and line number, so changing either value in linia targets a
	 * different row; the finally block recalculates and closes as in insert.
	 */
	public void update(Cobrament linia) {
		// Obrir la base de dades i estructurar la queri
		SQLiteDatabase db = dao.getWritableDatabase();

		try {
			// Obrir una transacció...
			db.beginTransaction();

			// Executar la transacció
			db.update(table, linia.getContentValues(),
					"IDFACTURA=? AND LINIA=?", new String[] {
							linia.getIdFactura().toString(),
							linia.getLinia().toString() });

			// Confirmar la transacció
			db.setTransactionSuccessful();
		} finally {
			// Tanca la transacció
			db.endTransaction();

			// Actualitzar l'import del cobrat a la factura
			actualitzarFactura(db, linia.getIdFactura());
			
			// Tancar la base de dades
			db.close();
		}
	}
	
	/**
	 * Sums importCobrat over the invoice's lines and stores the result in Factures.cobrat, for
	 * example lines of 20.00 and 15.50 set cobrat to 35.5. The caller's open db handle is reused
	 * so the recalculation happens before that caller closes it.
	 */
	private void actualitzarFactura(SQLiteDatabase db, Integer idFactura) {
		String sql = "SELECT SUM(importCobrat) AS total FROM Cobraments WHERE idFactura = ?";
		Cursor c = db.rawQuery(sql, new String [] {idFactura.toString()});
		
		if (c.moveToFirst()) {
			ContentValues contentValues = new ContentValues();
			Double cobrat = c.getDouble(c.getColumnIndex("total"));
			contentValues.put("cobrat", cobrat);
			
			db.update("Factures", contentValues, "id=?", new String[] {idFactura.toString()});
		}
		c.close();
	}

	/**
	 * Returns true only if the bridge connected, the thread was not interrupted and every INSERT
	 * succeeded. A failed line does not stop the loop, so later lines are still sent, but then no
	 * local row is deleted.
	 */
	public boolean sync(MyBridge bridge, Handler mHandler)  {
		boolean ok = false;
		List<Cobrament> cobraments = list();
		int numCobraments = cobraments.size();

		// arg1: 0 = inici, 1 = progrés, 2 = error
		sendMessage(mHandler, 0, R.string.cobraments);
		try {
			if (!bridge.connect()) {
				ok = false;
			} else {
				ok = true;
				int i = 0;
				for (Cobrament c: cobraments) {
					// Si el thread està interromput, es guarden tots per al següent cop
					if (Thread.currentThread().isInterrupted()) {
						ok = false;
						break;
					}
	
					// The invoice is looked up only to obtain the client code for the remote row.
					Factura f = new FacturaDAO(dao).find(c.getIdFactura());
					
					String sql = "INSERT INTO MOBILCOBRAMENTSREALITZATS ";
					sql += " (MOCR_ID, MOCR_TIPUS, MOCR_IMPORTCOBRAT, ";
					sql += " MOCR_REPRESENTANT, MOCR_CLIENT, MOCR_OBSERVACIONS) ";
					sql += " VALUES (";
					// Text values are passed through MyBridge.esc and wrapped in quotes, while
					// numbers are written unquoted, with toPlainString keeping the amount out of
					// exponent notation.
					sql += c.getIdFactura().toString() + ",'";
					sql += MyBridge.esc(c.getTipus().toString()) + "',";
					sql += c.getImportCobrat().toPlainString() + ",";
					sql += Parametres.getInstance().getId() + ",";
					sql += f.getCodiClient().toString() + ",'";
					sql += MyBridge.esc(c.getObservacions()) + "'";
					sql += ")";
					try {
						// Progress is the whole percentage of lines sent so far; with 4 payments
						// the messages carry 25, 50, 75 and 100, and failed lines do not advance
						// the count.
						if (bridge.update(sql))
							// Enviar el missatge de moviment de la barra
							// de progrés
							sendMessage(mHandler, 1,
									(++i * 100) / numCobraments);
						else {
							ok = false;
							sendMessage(mHandler, 2,
									R.string.error_transferint_comandes);
							Log.e("CobramentDAO", "Error transferint cobraments");
						}
					} catch (Exception e) {
						ok = false;
						sendMessage(mHandler, 2,
								e.getMessage());
						Log.e("CobramentDAO", String.valueOf(e.getMessage()));
					}
				}
			}			
		} catch (Exception e) {
			ok = false;
            sendMessage(mHandler, 2, e.getMessage());			
            Log.e("CobramentDAO", String.valueOf(e.getMessage()));
		}

		// Borra llistat de cobraments
		if (ok)			
			delete();

		return ok;
	}

	/**
	 * obj holds a string resource id for the start message and the transfer error, a percentage
	 * for progress, or an exception message for thrown errors.
	 */
	private void sendMessage(Handler mHandler, int arg1, Object obj) {
		Message msg = new Message();
		msg.arg1 = arg1;
		msg.obj = obj;

		mHandler.sendMessage(msg);
	}
}
