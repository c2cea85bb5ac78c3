/*
 * Stores the lines of each order in the local SQLite table LiniesComanda and keeps the matching
 * Comandes header in step. Reads either turn a row into a LiniaComanda (find, findArticle) or hand
 * the caller a cursor ready for an adapter (list). The delete, gravarNovaLinia and
 * actualitzarLinia methods end by recounting the order's lines and summing their amounts into
 * Comandes. Inserts and updates do this header recount inside the same transaction as the line
 * write. New line numbers are the order's current highest number plus one, and the DAO passed in
 * supplies every database handle.
 */
package com.calrotec.sysgestmobil.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Accés a dades de la taula {@link LiniaComanda}.
 */

public class LiniaComandaDAO {

    /**
     * Name used in every statement built here; the header table Comandes is named directly inside
     * actualitzarCapcalera instead.
     */
    private final static String table = "LiniesComanda";
    /**
     * Source of every database handle; each method asks it for a readable or writable database on
     * each call rather than keeping one.
     */
    private final DAO dao;


    public LiniaComandaDAO(DAO dao) {
        this.dao = dao;
    }


    /**
     * Instruccions pera crear la taula.
     * @return llista de SQLs a executar.
     */
    public static ArrayList<String> getCreateTable() {
        // Returned as a list so the caller can run each statement in turn; this table needs only
        // one.
        ArrayList<String> list
                = new ArrayList<>();
        // codiComanda plus linia is the key, so each order's line numbers must be unique;
        // nouNumeroLinia supplies them on insert.
        String sql =
                "CREATE TABLE IF NOT EXISTS " + table + " ( " +
                        " codiComanda     INTEGER     ," +
                        " linia           INTEGER     ," +
                        " codiArticle     VARCHAR(15) ," +
                        " descripcio      VARCHAR(40) ," +
                        " unitats         REAL        ," +
                        " mesura          INTEGER     ," +
                        " preu            REAL        ," +
                        " tipusDte        INTEGER     ," +
                        " dte             REAL        ," +
                        " importLinia     REAL        ," +
                        " testMostra      VARCHAR(1)  ," +
                        " obserCodif      INTEGER     ," +
                        " historic        VARCHAR(1)  ," +
                        " observacions    VARCHAR(100),"+
                        " manipulat       VARCHAR(1)  ," +
                        " tipusObservacions VARCHAR(1)," +
                        " PRIMARY KEY    (codiComanda, linia))";
        list.add(sql);
        return list;
    }



    /**
     * Instruccions pera esborrar la taula.
     * @return llista de SQLs a executar.
     */
    public static ArrayList<String> getDropTable() {
        ArrayList<String> list = new ArrayList<>();
        // Has no IF EXISTS, so SQLite raises an error if the table is not there.
        String sql = "DROP TABLE " + table;
        list.add(sql);
        return list;
    }



    /**
     * Esborra les linies de una comanda.
     * @param codiComanda comanda a esborrar.
     */
    public void deleteComanda(Integer codiComanda) {
        // Removes every line of the order at once; unlike delete, it leaves the Comandes header's
        // line count and total as they were.
        SQLiteDatabase db = dao.getReadableDatabase();
        // The order code is bound as a parameter, so it is passed as text rather than joined into
        // the SQL.
        db.execSQL("DELETE FROM " + table +
                        " WHERE codiComanda = ?",
                new String[]{ codiComanda.toString() });
    }



    /**
     * Esborra una linia d'una comanda
     * @param codiComanda comanda a esborrar.
     * @param linia número de linia a esborrar.
     */
    public void delete(Integer codiComanda, Integer linia) {
        SQLiteDatabase db = dao.getReadableDatabase();
        db.execSQL("DELETE FROM " + table +
                        " WHERE codiComanda = ? AND linia = ?",
                new String[]{ codiComanda.toString(),
                        linia.toString()
                });
        // Recounts the remaining lines and their total into the Comandes header, so it matches the
        // order after the removal.
        actualitzarCapcalera(db, codiComanda);
    }



    /**
     * Llegeix una línia d'una comanda de la base de dades.
     * @param codiComanda comanda a llegir.
     * @param linia línia de comnada a llegir.
     * @return linia de comanda llegida.
     */
    public LiniaComanda find(Integer codiComanda, Integer linia) {
        LiniaComanda liniaComanda;
        SQLiteDatabase db = dao.getReadableDatabase();
        // codiComanda plus linia is the primary key, so at most one row can match.
        Cursor cursor = db.rawQuery("SELECT * FROM " +
                        table +
                        " WHERE codiComanda = ? AND linia = ?",
                new String[]{ codiComanda.toString(),
                        linia.toString()
                });
        // No match returns null, so callers must check the result before using it.
        if (cursor.getCount() > 0) {
            liniaComanda = new LiniaComanda();
            cursor.moveToFirst();
            // Every column is read by name through getColumnIndex, so the column order of SELECT *
            // does not matter; a column missing from the table gives index -1 and the read fails.
            liniaComanda.setCodiComanda(cursor.getInt(cursor.getColumnIndex("codiComanda")));
            liniaComanda.setLinia(cursor.getInt(cursor.getColumnIndex("linia")));
            liniaComanda.setCodiArticle(cursor.getString(cursor.getColumnIndex("codiArticle")));
            liniaComanda.setDescripcio(cursor.getString(cursor.getColumnIndex("descripcio")));
            // BigDecimal.valueOf keeps the decimal the double stands for, so a stored 0.1 reads 0.1.
            liniaComanda.setUnitats(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("unitats"))));
            liniaComanda.setMesura(cursor.getInt(cursor.getColumnIndex("mesura")));
            liniaComanda.setPreu(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("preu"))));
            liniaComanda.setTipusDte(cursor.getInt(cursor.getColumnIndex("tipusDte")));
            liniaComanda.setDte(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("dte"))));
            liniaComanda.setImportLinia(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("importLinia"))));
            liniaComanda.setTestMostra(cursor.getString(cursor.getColumnIndex("testMostra")));
            liniaComanda.setObserCodif(cursor.getInt(cursor.getColumnIndex("obserCodif")));
            liniaComanda.setHistoric(cursor.getString(cursor.getColumnIndex("historic")));
            liniaComanda.setObservacions(cursor.getString(cursor.getColumnIndex("observacions")));
            liniaComanda.setManipulat(cursor.getString(cursor.getColumnIndex("manipulat")));
            liniaComanda.setTipusObservacions(cursor.getString(cursor.getColumnIndex("tipusObservacions")));
        } else {
            liniaComanda = null;
        }
        // Closed before returning, since the row has been fully copied into the object.
        cursor.close();
        return liniaComanda;
    }



    /**
     * Busca una línia de comanda per a un article.
     * @param codiComanda comanda a buscar.
     * @param codiArticle article a buscar.
     * @param mesura mesura a buscar.
     * @return linia de comanda trobada.
     */
    public LiniaComanda findArticle(Integer codiComanda, String codiArticle, Integer mesura) {
        LiniaComanda liniaComanda;
        SQLiteDatabase db = dao.getReadableDatabase();
        // Article and unit are not part of the key, so several lines may match; only the first row
        // of the result is used.
        Cursor cursor = db.rawQuery("SELECT * FROM " +
                        table +
                        " WHERE codiComanda = ? AND codiArticle = ? AND mesura = ?",
                new String[]{ codiComanda.toString(),
                        codiArticle,
                        mesura.toString()
                });
        // Same mapping as find; the result is null when no line of the order has this article in
        // this unit.
        if (cursor.getCount() > 0) {
            liniaComanda = new LiniaComanda();
            cursor.moveToFirst();
            liniaComanda.setCodiComanda(cursor.getInt(cursor.getColumnIndex("codiComanda")));
            liniaComanda.setLinia(cursor.getInt(cursor.getColumnIndex("linia")));
            liniaComanda.setCodiArticle(cursor.getString(cursor.getColumnIndex("codiArticle")));
            liniaComanda.setDescripcio(cursor.getString(cursor.getColumnIndex("descripcio")));
            liniaComanda.setUnitats(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("unitats"))));
            liniaComanda.setMesura(cursor.getInt(cursor.getColumnIndex("mesura")));
            liniaComanda.setPreu(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("preu"))));
            liniaComanda.setTipusDte(cursor.getInt(cursor.getColumnIndex("tipusDte")));
            liniaComanda.setDte(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("dte"))));
            liniaComanda.setImportLinia(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("importLinia"))));
            liniaComanda.setTestMostra(cursor.getString(cursor.getColumnIndex("testMostra")));
            liniaComanda.setObserCodif(cursor.getInt(cursor.getColumnIndex("obserCodif")));
            liniaComanda.setHistoric(cursor.getString(cursor.getColumnIndex("historic")));
            liniaComanda.setObservacions(cursor.getString(cursor.getColumnIndex("observacions")));
            liniaComanda.setManipulat(cursor.getString(cursor.getColumnIndex("manipulat")));
            liniaComanda.setTipusObservacions(cursor.getString(cursor.getColumnIndex("tipusObservacions")));
        } else {
            liniaComanda = null;
        }
        cursor.close();
        return liniaComanda;
    }



    /**
     * Obté cursor amb la llista de linies d'aquesta comanda
     * @param codiComanda comanda a llegir
     * @return cursor amb la llista
     */
    public Cursor list(Integer codiComanda) {
        SQLiteDatabase db = dao.getReadableDatabase();
        // linia is also returned as _id because Android's CursorAdapter needs a column with that
        // name; within one order the line number is unique.
        Cursor cursor = db.rawQuery("SELECT " +
                        "linia AS _id, " +
                        "codiComanda, " +
                        "linia, " +
                        "codiArticle, " +
                        "descripcio, " +
                        "unitats, " +
                        "mesura, " +
                        "importLinia " +
                        "FROM " +
                        table +
                        " WHERE codiComanda = ? ORDER BY linia",
                new String[]{ codiComanda.toString() }
        );
        // The cursor is left open for the caller, who must close it when done.
        return cursor;
    }



    /**
     * Agafa el número correlatiu de la propera línia
     * @param codiComanda comanda a calcular
     * @return número de línia
     */
    public Integer nouNumeroLinia(Integer codiComanda) {
        Integer numLinia;
        SQLiteDatabase db = dao.getReadableDatabase();
        // An aggregate without GROUP BY yields one row. For an order whose lines are 1, 2 and 5,
        // MAX is 5 and the new number is 6. With no lines MAX is NULL, which getInt reads as 0,
        // giving 1.
        Cursor cursor = db.rawQuery("SELECT " +
                "MAX(linia) FROM " +
                table +
                " WHERE codiComanda = ?", new String[] { codiComanda.toString() });
        if (cursor.moveToFirst()) {
            numLinia = cursor.getInt(0) + 1;
        } else {
            numLinia = 1;
        }
        cursor.close();
        return numLinia;
    }





    /**
     * Inserta en base de dades una línia de comanda.
     * @param liniaComanda línia a desar.
     */
    public void gravarNovaLinia(LiniaComanda liniaComanda) {
        SQLiteDatabase db = dao.getWritableDatabase();
        // The insert and the header recount share this transaction, so they are committed together
        // at endTransaction.
        db.beginTransaction();
        ContentValues values = new ContentValues();

        values.put("codiComanda",       liniaComanda.getCodiComanda());
        // The line number comes from nouNumeroLinia, not from the object's own linia, so a new
        // line takes the order's next number.
        values.put("linia",             nouNumeroLinia(liniaComanda.getCodiComanda()));
        values.put("codiArticle",       liniaComanda.getCodiArticle());
        values.put("descripcio",        liniaComanda.getDescripcio());
        // doubleValue is called on each BigDecimal amount, so unitats, preu, dte and importLinia
        // must be non-null here and in actualitzarLinia.
        values.put("unitats",           liniaComanda.getUnitats().doubleValue());
        values.put("mesura",            liniaComanda.getMesura());
        values.put("preu",              liniaComanda.getPreu().doubleValue());
        values.put("tipusDte",          liniaComanda.getTipusDte());
        values.put("dte",               liniaComanda.getDte().doubleValue());
        values.put("importLinia",       liniaComanda.getImportLinia().doubleValue());
        values.put("testMostra",        liniaComanda.getTestMostra());
        values.put("obserCodif",        liniaComanda.getObserCodif());
        values.put("historic",          liniaComanda.getHistoric());
        values.put("observacions",      liniaComanda.getObservacions());
        values.put("manipulat",         liniaComanda.getManipulat());
        values.put("tipusObservacions", liniaComanda.getTipusObservacions());

        // The values cover every column, so the new row is complete; the object's own linia field
        // is not updated with the stored number.
        db.insert(table,null, values);
        // Runs after the insert on the same handle, so the new line is already counted in the
        // totals.
        actualitzarCapcalera(db, liniaComanda.getCodiComanda());
        // Marks the work for commit; endTransaction then commits both the line and the header
        // update.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }



    /**
     * Actualitza una línia de comanda a la base de dades.
     * @param liniaComanda linia de comanda a gravar.
     */
    public void actualitzarLinia(LiniaComanda liniaComanda) {
        SQLiteDatabase db = dao.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("codiComanda",       liniaComanda.getCodiComanda());
        // Key values are written back unchanged; the where clause below selects the row by the
        // same pair.
        values.put("linia",             liniaComanda.getLinia());
        values.put("codiArticle",       liniaComanda.getCodiArticle());
        values.put("descripcio",        liniaComanda.getDescripcio());
        values.put("unitats",           liniaComanda.getUnitats().doubleValue());
        values.put("mesura",            liniaComanda.getMesura());
        values.put("preu",              liniaComanda.getPreu().doubleValue());
        values.put("tipusDte",          liniaComanda.getTipusDte());
        values.put("dte",               liniaComanda.getDte().doubleValue());
        values.put("importLinia",       liniaComanda.getImportLinia().doubleValue());
        values.put("testMostra",        liniaComanda.getTestMostra());
        values.put("obserCodif",        liniaComanda.getObserCodif());
        values.put("historic",          liniaComanda.getHistoric());
        values.put("observacions",      liniaComanda.getObservacions());
        values.put("manipulat",         liniaComanda.getManipulat());
        values.put("tipusObservacions", liniaComanda.getTipusObservacions());
        // Matches by codiComanda and linia from the object, and both must be non-null; if no row
        // matches nothing changes, yet the header is still recomputed.
        db.update(table,
                values,
                "codiComanda=? AND linia=?",
                new String[] {
                        liniaComanda.getCodiComanda().toString(),
                        liniaComanda.getLinia().toString()
                });
        // Recomputes in the same transaction, so a changed importLinia moves the order total with
        // it.
        actualitzarCapcalera(db, liniaComanda.getCodiComanda());
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }



    /**
     * Actualitza la capçalera de comanda, sempre ha d'estar amb el mateix tancament
     * que s'editi una linia.
     * @param db base de dades a tractar, com sempre per editar és única.
     * @param codiComanda codi de comanda a tractar.
     */
    private void actualitzarCapcalera( SQLiteDatabase db, Integer codiComanda ) {
        //Create the cursor.
        Cursor cursor = db.rawQuery("SELECT COUNT(linia) AS linies, " +
                "SUM(importLinia) AS total " +
                "FROM " +
                table +
                " WHERE codiComanda = ?", new String[] { codiComanda.toString() });

        // The aggregate query gives one row even for an order with no lines; then COUNT is 0 and
        // SUM is NULL, which getDouble reads as 0. Example: lines worth 10.5 and 4.5 give linies 2
        // and importComanda 15.0.
        if (cursor.moveToFirst()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("linies", cursor.getInt(cursor.getColumnIndex("linies")));
            contentValues.put("importComanda", cursor.getDouble(cursor.getColumnIndex("total")));
            // Only the Comandes row with this codiComanda is changed; if none exists, no row is
            // updated.
            db.update("Comandes",
                    contentValues,
                    "codiComanda=?",
                    new String[] {codiComanda.toString()});

        }
        cursor.close();

    }




}
