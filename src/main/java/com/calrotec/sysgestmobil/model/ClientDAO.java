/*
 * Keeps a local SQLite copy of the clients assigned to one representative and reads it back as
 * Client objects or as cursors for list adapters. getCreateTable supplies the schema for the
 * Clients table and for a Busqueda table that holds searchable names. sync pulls rows from a
 * remote database through MyBridge, replaces both local tables inside one transaction and reports
 * start, progress and errors to a Handler. The query methods build a display label, noms, in SQL,
 * and populate turns any cursor that has the Clients columns into a Client.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ClientDAO {
    /**
     * Shared by every SQL string here, including the Busqueda table name, which is this value with
     * the prefix "Busqueda".
     */
    private static String table = "Clients";
    private DAO dao;

    public ClientDAO(DAO dao) {
        this.dao = dao;
    }

    /**
     * Returns the statements in the order they must run, each table before the index that refers
     * to it. Only the table statements carry IF NOT EXISTS.
     */
    public static ArrayList<String> getCreateTable() {
        ArrayList<String> create = new ArrayList<String>();
        String sql = "CREATE TABLE IF NOT EXISTS " + table + " (";
        sql += " codiClient    INTEGER      ,";
        sql += " nom           VARCHAR(50)  ,";
        sql += " raoSocial     VARCHAR(50)  ,";
        sql += " domicili      VARCHAR(50)  ,";
        sql += " codiPostal    VARCHAR(10)  ,";
        sql += " poblacio      VARCHAR(50)  ,";
        sql += " provincia     VARCHAR(30)  ,";
        sql += " nif           VARCHAR(24)  ,";
        sql += " telefon       VARCHAR(30)  ,";
        sql += " fax           VARCHAR(30)  ,";
        sql += " contacte      VARCHAR(50)  ,";
        sql += " email         VARCHAR(50)  ,";
        sql += " formaPag      INTEGER      ,";
        sql += " tipusIva      VARCHAR(1)   ,";
        sql += " rEquiv        VARCHAR(1)   ,";
        sql += " dte           REAL         ,";
        sql += " dpi           REAL         ,";
        sql += " tarifa1       VARCHAR(1)   ,";
        sql += " tarifa2       VARCHAR(10)  ,";
        sql += " margeMinim    REAL         ,";
        sql += " PRIMARY KEY   (codiClient)";
        sql += ")";
        create.add(sql);
        sql = "CREATE INDEX ClientsNom ON " + table + " (nom)";
        create.add(sql);

        // No primary key here, because sync can store two rows per client: one for nom and one for
        // raoSocial.
        sql = "CREATE TABLE IF NOT EXISTS Busqueda" + table + " (";
        sql += " codiClient    INTEGER    ,";
        sql += " nom           VARCHAR(50)";
        sql += ")";
        create.add(sql);
        sql = "CREATE INDEX BusquedaClientsNom ON " + table + " (nom, codiClient)";
        create.add(sql);
        return create;
    }

    public static ArrayList<String> getDropTable() {
        ArrayList<String> drop = new ArrayList<String>();
        String sql = "DROP TABLE " + table;
        drop.add(sql);
        return drop;
    }

    /**
     * Returns null when no row matches. codiClient must not be null or toString throws.
     */
    public Client find(Integer codiClient) {
        SQLiteDatabase db = dao.getReadableDatabase();
        // The id is bound as text, and the INTEGER affinity of codiClient converts "42" to 42 for
        // the comparison. Because codiClient is the primary key, at most one row can match.
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE codiClient = ?", new String[]{codiClient.toString()});
        Client client = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            client = populate(cursor);
        }
        cursor.close();
        return client;
    }

    /**
     * The cursor stays open and belongs to the caller, such as an adapter. Android's CursorAdapter
     * needs the _id alias. noms joins nom and raoSocial with a newline only when raoSocial is
     * non-empty; LENGTH(NULL) is NULL, so a null raoSocial also falls to ELSE. For example,
     * "Garcia" and "Bar Sol" give "Garcia\nBar Sol". The search term matches anywhere in either
     * name, and a null term becomes the literal "%null%".
     */
    public Cursor listCursor(String cerca) {
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor =
                db.rawQuery("SELECT codiClient AS _id, CASE WHEN LENGTH(raoSocial) > 0 THEN nom || '\n' || raoSocial ELSE nom END AS noms, * FROM "+
                         table+" WHERE nom LIKE ? OR raoSocial LIKE ? ORDER BY nom", new String[]{"%" + cerca + "%","%" + cerca + "%"});
        return cursor;
    }

    /**
     * Same query as listCursor, but it is read into memory and the cursor is closed before
     * returning.
     */
    public List<Client> list(String cerca) {
        List<Client> list = new ArrayList<Client>();
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor =
                db.rawQuery("SELECT codiClient AS _id, CASE WHEN LENGTH(raoSocial) > 0 THEN nom || '\n' || raoSocial ELSE nom END AS noms, * FROM "+
                         table+" WHERE nom LIKE ? OR raoSocial LIKE ? ORDER BY nom", new String[]{"%" + cerca + "%","%" + cerca + "%"});
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and the list is empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Client client = populate(cursor);
            // Overwrites the plain nom that populate set with the combined noms label. Objects
            // from this list therefore carry the display text in nom, not the stored name.
            client.setNom(cursor.getString(cursor.getColumnIndex("noms")));
            list.add(client);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Looks up by exact code instead of by name. It returns at most one row, with the same _id and
     * noms columns as listCursor. The caller must close the cursor.
     */
    public Cursor listCodiCursor(String codi) {
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor =
                db.rawQuery("SELECT codiClient AS _id, CASE WHEN LENGTH(raoSocial) > 0 THEN nom || '\n' || raoSocial ELSE nom END AS noms, * FROM "+
                                table+" WHERE codiClient = ? ", new String[]{codi});
        return cursor;
    }

    /**
     * List form of listCodiCursor. As in list, nom holds the combined label.
     */
    public List<Client> listCodi(String codi) {
        List<Client> list = new ArrayList<Client>();
        SQLiteDatabase db = dao.getReadableDatabase();
        Cursor cursor =
                db.rawQuery("SELECT codiClient AS _id, CASE WHEN LENGTH(raoSocial) > 0 THEN nom || '\n' || raoSocial ELSE nom END AS noms, * FROM "+
                                table+" WHERE codiClient = ? ", new String[]{codi});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Client client = populate(cursor);
            client.setNom(cursor.getString(cursor.getColumnIndex("noms")));
            list.add(client);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Reads by column name, so it works on a SELECT * cursor or on one with extra aliased columns.
     * The REAL columns go through BigDecimal.valueOf, so a stored 0.1 reads 0.1.
     */
    public Client populate(Cursor cursor) {
        // A missing column makes getColumnIndex return -1, and the getter then throws, so the
        // cursor must include every column read below.
        Client client = new Client();
        // A NULL codiClient or formaPag reads as 0, not as null.
        client.setCodiClient(cursor.getInt(cursor.getColumnIndex("codiClient")));
        client.setNom(cursor.getString(cursor.getColumnIndex("nom")));
        client.setRaoSocial(cursor.getString(cursor.getColumnIndex("raoSocial")));
        client.setDomicili(cursor.getString(cursor.getColumnIndex("domicili")));
        client.setCodiPostal(cursor.getString(cursor.getColumnIndex("codiPostal")));
        client.setPoblacio(cursor.getString(cursor.getColumnIndex("poblacio")));
        client.setProvincia(cursor.getString(cursor.getColumnIndex("provincia")));
        client.setNif(cursor.getString(cursor.getColumnIndex("nif")));
        client.setTelefon(cursor.getString(cursor.getColumnIndex("telefon")));
        client.setFax(cursor.getString(cursor.getColumnIndex("fax")));
        client.setContacte(cursor.getString(cursor.getColumnIndex("contacte")));
        client.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        client.setFormaPag(cursor.getInt(cursor.getColumnIndex("formaPag")));
        client.setTipusIva(cursor.getString(cursor.getColumnIndex("tipusIva")));
        client.setReqEquiv(cursor.getString(cursor.getColumnIndex("rEquiv")));
        // A NULL REAL reads as 0.0, so dte, dpi and margeMinim are never null after this.
        client.setDte(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("dte"))));
        client.setDpi(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("dpi"))));
        client.setTarifa1(cursor.getString(cursor.getColumnIndex("tarifa1")));
        client.setTarifa2(cursor.getString(cursor.getColumnIndex("tarifa2")));
        client.setMargeMinim(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("margeMinim"))));
        return client;
    }


    /**
     * Returns true only when the local tables were fully replaced and the transaction committed.
     * Handler messages carry arg1 0 at the start (obj is a string resource id), 1 for progress
     * (obj is a percentage) and 2 for an error (obj is the exception message). The remote
     * statements use the representative's code in their WHERE clauses, so codiRepresentant must
     * not be null.
     */
    public boolean sync(MyBridge bridge, Handler handler, Integer codiRepresentant) {
        // Handler per actualitzar el progress bar
        sendMessage(handler, 0, R.string.clients);

        String sql;
        int total = 0;
        SQLiteDatabase db;
        ContentValues values;
        boolean ok = false;
        try {
            // recuperar el total de registres
            sql = "SELECT      COUNT(CLIE_CLIENT) AS count";
            sql += " FROM CLIENTSREPRESENTANTS ";
            sql += " LEFT JOIN CLIENTS ON CLIE_CLIENT = CLRE_CLIENT ";
            sql += " WHERE CLRE_REPRESENTANT = " + codiRepresentant.toString() + " AND ";
            sql += " CLIE_ACTIU = 'S' AND (CLIE_DATABAIXA IS NULL OR CLIE_DATABAIXA > CURDATE()) ";
            bridge.connect();
            // If the count query fails, total stays 0 and progress is still reported, at 100 for
            // every row.
            if (bridge.query(sql)) {
                try {
                    JSONObject item = bridge.next();
                    if (item != null) {
                        total = MyBridge.getInt(item, "count");
                    }
                } catch (Exception e1) {
                    sendMessage(handler, 2, e1.getMessage());
                    // getMessage can be null, and String.valueOf turns it into "null" so that
                    // Log.e always gets a message.
                    Log.e("ClientDAO", String.valueOf(e1.getMessage()));
                    return false;
                }
            }
            // recuperar dades del servidor remot
            sql = "SELECT    CLIE_CLIENT        AS codiClient    ,";
            sql += "   CLIE_NOMFISCAL     AS nom           ,";
            sql += "   CLIE_NOMCOMERCIAL  AS raoSocial     ,";
            sql += "   CLIE_ADRECA        AS domicili      ,";
            sql += "   CLIE_CODIPOSTAL    AS codiPostal    ,";
            sql += "   CLIE_POBLACIO      AS poblacio      ,";
            sql += "   PROV_DESCRIPCIO    AS provincia     ,";
            sql += "   CLIE_NIF           AS nif           ,";
            sql += "   TELE_TELEFON       AS telefon       ,";
            sql += "   TELE_FAX           AS fax           ,";
            sql += "   PERS_NOM           AS contacteNom   ,";
            sql += "   PERS_COGNOM        AS contacteCognom,";
            sql += "   EMAI_EMAIL         AS email         ,";
            sql += "   CLIE_FORMAPAGAMENT AS formaPag      ,";
            sql += "   CLIE_TIPUSIVA      AS tipusIva      ,";
            sql += "   CLIE_RECARREC      AS rEquiv        ,";
            sql += "   CLIE_DTEPP         AS dte           ,";
            sql += "   CLIE_DTEC          AS dpi           ,";
            sql += "   CLIE_TARIFA1       AS tarifa1       ,";
            sql += "   CLIE_TARIFA2       AS tarifa2        ";
            sql += " FROM CLIENTSREPRESENTANTS ";
            sql += " LEFT JOIN CLIENTS ON CLIE_CLIENT = CLRE_CLIENT ";
            sql += " LEFT JOIN PROVINCIES ON CLIE_PROVINCIA = PROV_PROVINCIA ";
            sql += " LEFT JOIN TELEFONS ON CLIE_CLIENT = TELE_CODI AND TELE_TIPUS='C' AND TELE_PRINCIPAL='S' ";
            sql += " LEFT JOIN PERSONESCONTACTE ON CLIE_CLIENT = PERS_CODI AND PERS_TIPUS='C' AND PERS_PRINCIPAL='S' ";
            sql += " LEFT JOIN EMAILS ON CLIE_CLIENT = EMAI_CODI AND EMAI_TIPUS='C' AND EMAI_PRINCIPAL='S' ";
            sql += " WHERE CLRE_REPRESENTANT = " + codiRepresentant.toString() + " AND ";
            sql += " CLIE_ACTIU = 'S' AND (CLIE_DATABAIXA IS NULL OR CLIE_DATABAIXA > CURDATE()) ";
            // Grouping on the client keeps one row per client even when the joins match several
            // phones, contacts or emails.
            sql += " GROUP BY CLIE_CLIENT";

            // A failed main query returns false without sending an error message, and the local
            // tables are left untouched.
            if (!bridge.query(sql)) {
                return false;
            }
            // The database is opened for writing only after the remote rows are ready, so a remote
            // failure never clears local data.
            db = dao.getWritableDatabase();

        } catch (Exception e) {
            sendMessage(handler, 2, e.getMessage());
            Log.e("ClientDAO", String.valueOf(e.getMessage()));
            return false;
        }
        // Actualitzar els items un a un
        try {
            // Both tables are emptied and refilled inside this transaction. Any exit that skips
            // setTransactionSuccessful rolls back the deletes along with the inserts.
            db.beginTransaction();
            // eliminar el contingut de la taula local i de la taula de cerca
            db.delete(table, null, null);
            db.delete("Busqueda" + table, null, null);
            JSONObject item = bridge.next();
            int count = 0;
            // An interrupt stops the loop and rolls back, so the old rows stay.
            while ((item != null) && !Thread.currentThread().isInterrupted()) {
                values = new ContentValues();
                int codiClient = MyBridge.getInt(item, "codiClient");
                values.put("codiClient", codiClient);
                String nom = MyBridge.getStringNotNull(item, "nom");
                values.put("nom", nom);
                String rsocial = MyBridge.getStringNotNull(item, "raoSocial");
                values.put("raoSocial", rsocial);
                values.put("domicili", MyBridge.getStringNotNull(item, "domicili"));
                values.put("codiPostal", MyBridge.getString(item, "codiPostal"));
                values.put("poblacio", MyBridge.getStringNotNull(item, "poblacio"));
                values.put("provincia", MyBridge.getStringNotNull(item, "provincia"));
                values.put("nif", MyBridge.getStringNotNull(item, "nif"));
                values.put("telefon", MyBridge.getStringNotNull(item, "telefon"));
                values.put("fax", MyBridge.getStringNotNull(item, "fax"));
                // If both name parts are empty, the stored contact is a single space.
                values.put("contacte", MyBridge.getStringNotNull(item, "contacteNom") + " " + MyBridge.getStringNotNull(item, "contacteCognom"));
                values.put("email", MyBridge.getStringNotNull(item, "email"));
                values.put("formaPag", MyBridge.getInt(item, "formaPag"));
                values.put("tipusIva", MyBridge.getString(item, "tipusIva"));
                values.put("rEquiv", MyBridge.getString(item, "rEquiv"));
                values.put("dte", MyBridge.getDouble(item, "dte"));
                values.put("dpi", MyBridge.getDouble(item, "dpi"));
                values.put("tarifa1", MyBridge.getString(item, "tarifa1"));
                values.put("tarifa2", MyBridge.getString(item, "tarifa2"));
                // The remote query has no minimum margin, so every synced client is stored with 0.
                values.put("margeMinim", 0.00);
                db.insertOrThrow(table, null, values);

                values = new ContentValues();
                // Afegir el nom i la raó social a la taula de cerca
                if (nom.trim().length() > 0) {
                    values.put("codiClient", codiClient);
                    values.put("nom", nom);
                    db.insertOrThrow("Busqueda" + table, null, values);
                }
                // The untrimmed raoSocial gets its own search row only when it differs from nom.
                // For example, "ACME SL" and "Acme" give two rows, while two equal names give one.
                // The same key-value object is reused, so these puts overwrite the previous
                // values.
                if ((rsocial.trim().length() > 0) && (!rsocial.equals(nom))) {
                    values.put("codiClient", codiClient);
                    values.put("nom", rsocial);
                    db.insertOrThrow("Busqueda" + table, null, values);
                }
                item = bridge.next();

                // Notificar avenç a l'usuari
                count += 1;
                // Dividing by the larger of total and count keeps the divisor above zero and caps
                // the value at 100. For example, total 200 and count 50 give 25; total 0 and count
                // 3 give 100.
                sendMessage(handler, 1, count * 100 / Math.max(total, count));
            }
            // The loop also ends when there are no more rows, so this check tells an interrupt
            // apart from normal completion.
            if (Thread.currentThread().isInterrupted()) return false;
            db.setTransactionSuccessful();
            ok = true;
        } catch (Exception e) {
            sendMessage(handler, 2, e.getMessage());
            Log.e("ClientDAO", String.valueOf(e.getMessage()));
            return false;
        } finally {
            try {
                // Runs on every path after the transaction began, so the transaction always ends
                // here, committed or rolled back.
                db.endTransaction();
                db.close();
            } catch (Exception e) {
                sendMessage(handler, 2, e.getMessage());
                Log.e("ClientDAO", String.valueOf(e.getMessage()));
                // A return here replaces whatever the try or catch was returning. The result
                // becomes ok, which is true only if the commit had been marked.
                return ok;
            }
        }
        return true;
    }

    /**
     * Requires a non-null handler. arg1 carries the message kind and obj carries its payload.
     */
    private void sendMessage(Handler handler, int codi, Object missatge) {
        Message msg = new Message();
        msg.arg1 = codi;
        msg.obj = missatge;
        handler.sendMessage(msg);

    }
}
