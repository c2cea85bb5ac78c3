/*
 * Keeps customer orders in a local SQLite table and uploads them to a remote database through
 * MyBridge. novaComanda adds an order with historic set to 'N'. canviarCanal and
 * gravarObservacions edit it, find and list read it back, and delete removes it with its lines.
 * sync walks the pending orders in ascending code order. For each one it inserts a header on the
 * server, reads the id the server generated for it, inserts each line under that id, and then
 * marks the order historic. Only if the whole run succeeds does esborrarComandes mark the
 * remaining sent orders and purge old ones. Progress and errors reach the caller's Handler through
 * sendMessage.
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

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance works on the database supplied by the DAO it wraps and keeps no state of its own,
 * so one instance can be reused for any number of orders.
 */
public class ComandaDAO {

    /**
     * Most queries build the table name from this constant, but canviarCanal, gravarObservacions,
     * the column qualifiers in list and the SQL in sync write "Comandes" literally, so a rename
     * must change all of them.
     */
    private final static String table = "Comandes";

    private DAO dao;

    public ComandaDAO(DAO newDAO) {
        this.dao = newDAO;
    }

    /**
     * Fa el create table.
     *
     * @return llista amb la sentència de creació de la taula
     */
    public static ArrayList<String> getCreateTable() {
        // A list is returned, so the caller can run each statement in turn; this table needs only
        // one.
        ArrayList<String> queries = new ArrayList<String>();
        // IF NOT EXISTS lets the statement run on every start without failing on an existing
        // table.
        String queryBase = "CREATE TABLE IF NOT EXISTS " + table + " (";
        queryBase = queryBase + " codiComanda     INTEGER     ,";
        // data holds yyyyMMdd text, so comparing it as a string gives date order, which the purge
        // in esborrarComandes relies on.
        queryBase = queryBase + " data\t\t\t VARCHAR(8)  ,";
        queryBase = queryBase + " codiClient      INTEGER     ,";
        queryBase = queryBase + " canal           VARCHAR(1)  ,";
        queryBase = queryBase + " dpi             REAL        ,";
        queryBase = queryBase + " importComanda   REAL        ,";
        queryBase = queryBase + " formaPagament   INTEGER     ,";
        // historic is 'N' while an order is pending upload and 'S' once it has been sent.
        queryBase = queryBase + " historic        VARCHAR(1)  ,";
        queryBase = queryBase + " observacions    VARCHAR(100),";
        queryBase = queryBase + " linies          INTEGER     ,";
        // dataLliurament is stored as dd/MM/yyyy; sync splits it on '/' and needs exactly three
        // parts.
        queryBase = queryBase + " dataLliurament  VARCHAR(10) ,";
        queryBase = queryBase + " PRIMARY KEY    (codiComanda))";
        queries.add(queryBase);
        return queries;
    }


    /**
     * Creem l'sql per fer el drop table.
     *
     * @return llista amb la sentència d'esborrat de la taula
     */
    public static ArrayList<String> getDropTable() {
        ArrayList<String> queries = new ArrayList<String>();
        // Without IF EXISTS, SQLite rejects this statement when the table is absent.
        String queryBase = "DROP TABLE " + table;
        queries.add(queryBase);
        return queries;
    }

    /**
     * Esborra la comanda rebuda.
     *
     * @param codiComanda codi de la comanda
     */
    public void delete(Integer codiComanda) {
        SQLiteDatabase db = dao.getReadableDatabase();
        // The order row and its LiniesComanda rows are removed by two separate statements, with no
        // transaction around them.
        db.execSQL("DELETE FROM " + table + " WHERE codiComanda = ?", new String[]{codiComanda.toString()});
        db.execSQL("DELETE FROM LiniesComanda WHERE codiComanda = ?", new String[]{codiComanda.toString()});
    }

    /**
     * Retorna les dades d'una comanda.
     *
     * @param codiComanda codi de la comanda
     * @return dades de la comanda, o null si no existeix
     */
    public Comanda find(Integer codiComanda) {
        // codiComanda must not be null, because toString is called on it to bind the parameter.
        String querySql = "SELECT * FROM " + table + " WHERE codiComanda = ?";
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor query = db.rawQuery(querySql, new String[]{(codiComanda.toString())});
        Comanda comanda;

        // codiComanda is the primary key, so at most one row can match and only the first row is
        // read.
        if (query.getCount() > 0) {
            comanda = new Comanda();

            query.moveToFirst();
            comanda.setCodiComanda(query.getInt(query.getColumnIndex("codiComanda")));
            comanda.setData(query.getString(query.getColumnIndex("data")));
            comanda.setCodiClient(query.getInt(query.getColumnIndex("codiClient")));
            comanda.setCanal(query.getString(query.getColumnIndex("canal")));
            // BigDecimal.valueOf keeps the decimal the double stands for, so a stored 0.1 reads 0.1.
            comanda.setDpi(BigDecimal.valueOf(query.getDouble(query.getColumnIndex("dpi"))));
            comanda.setImportComanda(BigDecimal.valueOf(query.getDouble(query.getColumnIndex("importComanda"))));
            comanda.setFormaPagament(query.getInt(query.getColumnIndex("formaPagament")));
            comanda.setHistoric(query.getString(query.getColumnIndex("historic")));
            comanda.setObservacions(query.getString(query.getColumnIndex("observacions")));
            comanda.setLinies(query.getInt(query.getColumnIndex("linies")));
            comanda.setDataLliurament(query.getString(query.getColumnIndex("dataLliurament")));
        } else {
            comanda = null;
        }
        // The cursor is closed before returning in both branches; the returned Comanda holds
        // copies of the column values.
        query.close();

        return comanda;
    }

    /**
     * Returns an open cursor that the caller must close. codiComanda is aliased to _id, the column
     * Android's CursorAdapter requires.
     */
    public Cursor list(boolean historic){
        SQLiteDatabase db = dao.getReadableDatabase();
        // The LEFT JOIN keeps orders whose client is missing, with nomClient null. When raoSocial
        // is non-empty, the name shows as nom, a newline, then raoSocial.
        String querySql = "SELECT codiComanda AS _id, " + "CASE WHEN LENGTH(Clients.raoSocial) > 0 THEN Clients.nom || '\n' || Clients.raoSocial ELSE Clients.nom END AS nomClient, " + "Comandes.data, Comandes.linies, Comandes.importComanda, Comandes.dataLliurament" + " FROM " + table + " LEFT JOIN Clients ON Comandes.codiClient=Clients.codiClient" + " WHERE historic=? ORDER BY codiComanda";
        Cursor query;
        // true selects sent orders ('S') and false selects pending ones ('N').
        if(historic){
            query = db.rawQuery(querySql, new String[]{"S"});
        }
        else{
            query = db.rawQuery(querySql, new String[]{"N"});
        }
        return query;
    }

    /**
     * Gives the next order code as the highest existing code plus one. For example, a highest code
     * of 41 yields 42.
     */
    public Integer nouNumeroComanda(){
        Integer codiComanda;
        SQLiteDatabase db = dao.getReadableDatabase();
        String querySQL = "SELECT MAX(codiComanda) FROM " + table;
        Cursor query = db.rawQuery(querySQL, null);
        // An aggregate query returns one row even on an empty table, where MAX is NULL. So the
        // else branch runs only if the cursor has no row at all.
        if(query.moveToFirst()){
            codiComanda = query.getInt(0);
            codiComanda++;
        }
        else{
            codiComanda = 1;
        }
        query.close();
        return codiComanda;
    }

    /**
     * Creates an order for the client and returns its code. That code is what canviarCanal,
     * gravarObservacions, find and delete take.
     */
    public Integer novaComanda(Integer codiClient){
        SQLiteDatabase db = dao.getWritableDatabase();
        db.beginTransaction();

        SimpleDateFormat formatData = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat formatDataLliurament = new SimpleDateFormat("dd/MM/yyyy");

        ContentValues values = new ContentValues();

        // The code is computed inside the write transaction opened above, so the read and the
        // insert happen in the same transaction.
        Integer codiComanda = nouNumeroComanda();
        
        values.put("codiComanda", codiComanda);
        values.put("data", formatData.format(new Date()));
        values.put("codiClient", codiClient);
        // New orders start on channel "1", with zero discount, amount and lines, and as pending
        // (historic 'N').
        values.put("canal", "1");
        values.put("dpi", 0.0);
        values.put("importComanda", 0.0);
        values.put("formaPagament", 0);
        values.put("historic", "N");
        values.put("observacions", "");
        values.put("linies", 0);

        Calendar calendar_lliurament = Calendar.getInstance();
        // The delivery date defaults to tomorrow. Adding to DAY_OF_YEAR lets Calendar roll over
        // month and year ends.
        calendar_lliurament.add(Calendar.DAY_OF_YEAR, 1);
        values.put("dataLliurament", formatDataLliurament.format(calendar_lliurament.getTime()));

        // insertOrThrow throws instead of returning -1 when the row cannot be inserted, for
        // example on a duplicate codiComanda.
        db.insertOrThrow(table, null, values);

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return codiComanda;
    }

    /**
     * Changes only the channel. sync sends this value unquoted in the server INSERT.
     */
    public void canviarCanal(Integer codiComanda, String canal){
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = dao.getWritableDatabase();
        db.beginTransaction();

        cv.put("canal", canal);

        db.update("Comandes", cv, "codiComanda=?", new String[] {codiComanda.toString()});
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * dataLliurament must be dd/MM/yyyy or empty. sync reorders its three '/'-separated parts, so
     * any other shape breaks the upload of this order.
     */
    public void gravarObservacions(Integer codiComanda, String observacions, String dataLliurament){
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = dao.getWritableDatabase();
        db.beginTransaction();

        cv.put("observacions", observacions);
        cv.put("dataLliurament", dataLliurament);

        db.update("Comandes", cv, "codiComanda=?", new String[] {codiComanda.toString()});
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
    /**
     * ultimaComanda is the highest code fully sent during the current sync. Orders up to it become
     * historic even if their per-order update did not run.
     */
    private void esborrarComandes(int ultimaComanda){
        SQLiteDatabase db = dao.getWritableDatabase();
        db.beginTransaction();

        ContentValues cv = new ContentValues();
        //Passem totes les comandes enviades a historic
        cv.put("historic", "S");
        // Orders created while the sync ran have higher codes and stay pending.
        db.update(table, cv, "codiComanda<=?", new String[]{String.valueOf(ultimaComanda)});
        db.setTransactionSuccessful();
        db.endTransaction();
        //Eliminem comandes anteriors a x dies des de la data actual.
        Calendar dies = Calendar.getInstance();
        // The configured number of days is negated to go backwards. With 30 days, max_data is the
        // yyyyMMdd string of the date 30 days ago.
        dies.add(Calendar.DAY_OF_MONTH, Parametres.getInstance().getDiesHistoricComandes().intValue()*-1);
        String max_data = new SimpleDateFormat("yyyyMMdd").format(dies.getTime());
        // The query selects historic orders whose date string is earlier than max_data. max_data
        // is built here from a date format, not from user input.
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE historic='S' AND data<'" + max_data +"'", null);

        if(cursor.moveToFirst()){
            while (!cursor.isAfterLast()){
                // Each row is removed through delete, so its LiniesComanda rows go too.
                delete(cursor.getInt(cursor.getColumnIndex("codiComanda")));
                cursor.moveToNext();
            }
        }
        cursor.close();

        db.close();
    }

    /**
     * Envia les comandes pendents i les seves línies al servidor.
     * Si tot va bé, les comandes passen a historic.
     */
    public boolean sync(MyBridge myBridge, Handler handler){
        // Message codes used by sendMessage: 0 announces the section with a string resource, 1
        // carries a percentage, and 2 carries an error as a resource id or exception text.
        sendMessage(handler, 0, R.string.comandes);
        boolean ok = true;
        int ultimaComanda = 0;
        try{
            SQLiteDatabase db = dao.getWritableDatabase();
            // The progress base counts every order and line row, historic ones included. So the
            // percentage can finish below 100 when sent orders are still stored.
            String sql = "SELECT      COUNT(*) AS count FROM Comandes ";
            int total = 0;
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                total = cursor.getInt(0);
            }
            cursor.close();

            sql = "SELECT      COUNT(*) AS count FROM LiniesComanda ";
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                total = total + cursor.getInt(0);
            }
            cursor.close();

            int transfered = 0;
            // If the connection fails, nothing is sent and the method returns false without
            // posting an error message.
            if(myBridge.connect()){
                // Ascending code order makes ultimaComanda end up as the highest code fully sent.
                sql = "SELECT  *  FROM Comandes WHERE Historic<>'S' ORDER BY codiComanda";
                cursor = db.rawQuery(sql, null);
                if(cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {

                        // An interrupt stops the loop and makes sync return false. Orders already
                        // sent in full are historic and are not sent again.
                        if(!Thread.currentThread().isInterrupted()){
                            String dataLliurament = cursor.getString(cursor.getColumnIndex("dataLliurament"));
                            if(dataLliurament != null && !dataLliurament.equals("")){
                                String[] parts = dataLliurament.split("/");
                                // Reversing the three parts turns dd/MM/yyyy into yyyy-MM-dd for
                                // the server.
                                dataLliurament = parts[2] + "-" + parts[1] + "-" + parts[0];
                            }
                            sql =  "INSERT INTO PETICIONSCOMANDES ";
                            sql += " (PETC_REPRESENTANT, PETC_COMANDAORIGEN, PETC_DATA, PETC_CLIENT, ";
                            sql += " PETC_CANALORIGEN, PETC_DTEPP, ";
                            sql += " PETC_IMPORTBRUT, PETC_FORMAPAGAMENT, PETC_OBSERVACIONS, PETC_LLIURAMENT) VALUES (";
                            // Numeric fields, the yyyyMMdd date and the channel are written
                            // unquoted. formaPagament is always sent as 0, not the stored value.
                            sql += Parametres.getInstance().getId() + ",";
                            sql += String.valueOf(cursor.getInt(cursor.getColumnIndex("codiComanda"))) + ",";
                            sql += cursor.getString(cursor.getColumnIndex("data")) + ",";
                            sql += String.valueOf(cursor.getInt(cursor.getColumnIndex("codiClient"))) + ",";
                            sql += cursor.getString(cursor.getColumnIndex("canal")) + ",";
                            sql += String.valueOf(cursor.getDouble(cursor.getColumnIndex("dpi"))) + ",";
                            sql += String.valueOf(cursor.getDouble(cursor.getColumnIndex("importComanda"))) + ",";
                            sql += "0,";
                            // Text fields are passed through MyBridge.esc before being wrapped in
                            // single quotes.
                            sql += "'" + MyBridge.esc(cursor.getString(cursor.getColumnIndex("observacions")))+ "',";
                            sql += "'" + (dataLliurament != null ? MyBridge.esc(dataLliurament) : dataLliurament) + "'";
                            sql += ")";

                            boolean updated;
                            try {
                                updated = myBridge.update(sql);
                            } catch (Exception e) {
                                sendMessage(handler, 2, e.getMessage());
                                Log.e("ComandaDAO", String.valueOf(e.getMessage()));
                                ok = false;
                                break;
                            }

                            if(updated){
                                transfered++;
                                // total is at least 1 here, because an order row was just read
                                // from Comandes. For example, 2 orders with 3 lines give total 5,
                                // and the first header reports 20.
                                sendMessage(handler, 1, transfered * 100/total);
                                Integer lastInsertId = 0;
                                // The id the server generated for the header just inserted becomes
                                // DPEC_PETICIO on each of its lines. If the query returns no row,
                                // lastInsertId stays 0.
                                if(myBridge.query("SELECT LAST_INSERT_ID() AS lastInsertId")){
                                    JSONObject row = myBridge.next();
                                    if(row != null) lastInsertId = MyBridge.getInt(row, "lastInsertId");
                                    sql = "SELECT ";
                                    sql += " *, Mesures.descripcio AS descMesura, Observacions.descripcio AS descObser";
                                    sql += " FROM LiniesComanda";
                                    sql += " LEFT JOIN Mesures ON LiniesComanda.mesura = Mesures.codiMesura";
                                    sql += " LEFT JOIN Observacions ON LiniesComanda.obserCodif = Observacions.codiObservacio";
                                    // Lines come in linia order. The joins add the measure and
                                    // observation descriptions, with null when no code matches.
                                    sql += " WHERE Historic<>'S' AND LiniesComanda.codiComanda=?";
                                    sql += " ORDER BY LiniesComanda.linia";
                                    Cursor cursor_linies = db.rawQuery(sql, new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("codiComanda")))});

                                    if(cursor_linies.moveToFirst()){
                                        while(!cursor_linies.isAfterLast()){
                                            double caixes = cursor_linies.getDouble(cursor_linies.getColumnIndex("unitats"));
                                            int mesura = cursor_linies.getInt(cursor_linies.getColumnIndex("mesura"));
                                            double peces = 0;
                                            double quantitat = 0;
                                            //Segons la mesura, les unitats van a caixes, peces o quantitat
                                            switch (mesura){
                                                // Measure 2 moves the units into peces. Measure 3
                                                // leaves them in caixes, and any other measure moves
                                                // them into quantitat. For example, mesura 2 with 5
                                                // units sends caixes 0, peces 5 and quantitat 0.
                                                case 2:
                                                    peces = caixes;
                                                    caixes = 0;
                                                    break;
                                                case 3:
                                                    break;
                                                default:
                                                    quantitat = caixes;
                                                    caixes = 0;
                                                    break;
                                            }
                                            sql = "INSERT INTO DETALLPETICIONSCOMANDES ";
                                            sql += "(DPEC_PETICIO, DPEC_DETALLORIGEN, ";
                                            sql += "DPEC_ARTICLE, DPEC_CAIXES, DPEC_PECES, DPEC_QUANTITAT, ";
                                            sql += "DPEC_PREUVENDA, DPEC_DTEC, DPEC_TIPUSDTE1, DPEC_OBSERVACIONS, DPEC_MANIPULAT, DPEC_TIPUSOBSERVACIONS) VALUES (";
                                            // Every line of this order is tied to the server
                                            // header through lastInsertId.
                                            sql += lastInsertId.toString() + ",";
                                            sql += String.valueOf(cursor_linies.getInt(cursor_linies.getColumnIndex("linia"))) + ",";
                                            sql += "'" + MyBridge.esc(cursor_linies.getString(cursor_linies.getColumnIndex("codiArticle"))) + "',";
                                            sql += String.valueOf(caixes) + ",";
                                            sql += String.valueOf(peces) + ",";
                                            sql += String.valueOf(quantitat) + ",";
                                            sql += String.valueOf(cursor_linies.getDouble(cursor_linies.getColumnIndex("preu"))) + ",";
                                            sql += String.valueOf(cursor_linies.getDouble(cursor_linies.getColumnIndex("dte"))) + ",";
                                            sql += String.valueOf(cursor_linies.getInt(cursor_linies.getColumnIndex("tipusDte"))) + ",'";

                                            String descObser = cursor_linies.getString(cursor_linies.getColumnIndex("descObser"));
                                            // A coded observation description, when present, is
                                            // put before the free-text observations with a space.
                                            // For example, "X" and "Y" send "X Y".
                                            if(descObser != null && descObser.length() != 0){
                                                sql += MyBridge.esc(descObser) + " ";
                                            }
                                            sql += MyBridge.esc(cursor_linies.getString(cursor_linies.getColumnIndex("observacions")))+ "', '";

                                            sql += MyBridge.esc(cursor_linies.getString(cursor_linies.getColumnIndex("manipulat")))+ "', '";
                                            sql += String.valueOf(cursor_linies.getInt(cursor_linies.getColumnIndex("tipusObservacions"))) + "')";

                                            try {
                                                if(myBridge.update(sql)){
                                                    transfered ++;
                                                    sendMessage(handler, 1, transfered * 100/total);
                                                }
                                                else{
                                                    sendMessage(handler, 2, R.string.error_transferint_comandes);
                                                    Log.e("ComandaDAO", "Error transferint comandes");
                                                    ok = false;
                                                    // This break leaves only the line loop. The order
                                                    // stays pending, ok is false, and the outer loop
                                                    // goes on with the next order.
                                                    break;
                                                }
                                            } catch (Exception e) {
                                                sendMessage(handler, 2, e.getMessage());
                                                Log.e("ComandaDAO", String.valueOf(e.getMessage()));
                                                ok = false;
                                                break;
                                            }
                                            cursor_linies.moveToNext();
                                        }

                                    }
                                    // Once all its lines are sent the order is historic, so a later
                                    // failure does not send it again.
                                    if(cursor_linies.isAfterLast()){
                                        // The order is marked only when its line cursor was read
                                        // to the end. An order with no lines also qualifies,
                                        // because an empty cursor reports isAfterLast.
                                        ultimaComanda = cursor.getInt(cursor.getColumnIndex("codiComanda"));
                                        ContentValues cv = new ContentValues();
                                        cv.put("historic", "S");
                                        db.update(table, cv, "codiComanda=?", new String[]{String.valueOf(ultimaComanda)});
                                    }
                                    cursor_linies.close();
                                }
                                else{
                                    // The order header was inserted but its lines were not, and
                                    // sync stops here without posting an error message.
                                    ok = false;
                                    break;
                                }
                            }
                            else{
                                sendMessage(handler, 2, R.string.error_transferint_comandes);
                                Log.e("ComandaDAO", "Error transferint comandes");
                                ok = false;
                                break;
                            }
                        }
                        else{
                            // An interrupt ends the run with ok false but no error message.
                            ok = false;
                            break;
                        }

                        cursor.moveToNext();
                    }
                }
            }
            else{
                ok = false;
            }
            // The cursor and database are closed on the normal path; the catch blocks below do not
            // close them.
            cursor.close();
            db.close();
        } catch (SQLException e) {
            // The three catch blocks behave the same way: each reports the exception text to the
            // handler, logs it and sets ok false.
            ok = false;
            sendMessage(handler, 2, e.getMessage());
            Log.e("ComandaDAO", String.valueOf(e.getMessage()));
        } catch (JSONException e) {
            ok = false;
            sendMessage(handler, 2, e.getMessage());
            Log.e("ComandaDAO", String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            ok = false;
            sendMessage(handler, 2, e.getMessage());
            Log.e("ComandaDAO", String.valueOf(e.getMessage()));
        }
        // Runs only when every pending order and all its lines were sent. It then marks every
        // order up to the last one sent as historic, and deletes historic orders dated before the
        // retention window.
        if (ok) this.esborrarComandes(ultimaComanda);
        return ok;
    }

    /**
     * Builds the Message that the Handler delivers to its thread. arg1 holds the code described in
     * sync, and obj holds a resource id, a percentage or exception text.
     */
    private void sendMessage(Handler handler, int arg1, Object obj){
        Message message = new Message();
        message.arg1 = arg1;
        message.obj = obj;
        handler.sendMessage(message);
    }
}
