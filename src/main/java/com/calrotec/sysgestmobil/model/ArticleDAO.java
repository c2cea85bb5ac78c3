/*
 * Owns the local Articles table: it gives the DDL to create and drop it, reads one article or
 * filtered cursors for lists, and refreshes the whole table from the remote database through
 * MyBridge. sync runs in two phases, first a COUNT that sizes the progress bar and then the row
 * query. Inside one SQLite transaction it deletes all local rows and inserts each remote row,
 * reporting progress to a Handler as it goes. Any exception or thread interruption ends the
 * transaction unmarked, so the previous local contents survive.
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

import org.json.JSONObject;

public class ArticleDAO {
    private DAO dao;
    /**
     * Shared by every statement in this class and also used to build the index name, so the index
     * becomes ArticlesDescripcio.
     */
    private static String table = "Articles";
    public ArticleDAO(DAO dao) {
        this.dao = dao;
    }

    /**
     * Returns the table statement followed by the index statement, and they must run in that
     * order. The index on (descripcio, codiArticle) matches the descripcio ordering used by list
     * and list2.
     */
    public static ArrayList<String> getCreateTable() {
        ArrayList<String> sql = new ArrayList<>();
        String text = "";
        text += "CREATE TABLE IF NOT EXISTS " + table + " (";
        text += " codiArticle     VARCHAR(15) ,";
        text += " descripcio      VARCHAR(50) ,";
        text += " tipus           VARCHAR(3)  ,";
        text += " preu1           REAL        ,";
        text += " preu2           REAL        ,";
        text += " preu3           REAL        ,";
        text += " unitatsCaixa    INTEGER     ,";
        text += " dte             REAL        ,";
        text += " pmp             REAL        ,";
        text += " ultimPreuCost   REAL        ,";
        text += " familia         VARCHAR(5)  ,";
        text += " grup            VARCHAR(5)  ,";
        text += " subgrup         VARCHAR(5)  ,";
        text += " preuCanviat     VARCHAR(1)  ,";
        text += " mesura          INTEGER     ,";
        text += " peixFresc       VARCHAR(1)  ,";
        text += " preuFixe1       VARCHAR(1)  ,";
        text += " preuFixe2       VARCHAR(1)  ,";
        text += " preuFixe3       VARCHAR(1)  ,";
        // Makes codiArticle unique, so a duplicate code in the remote rows makes insertOrThrow in
        // sync fail.
        text += " PRIMARY KEY    (codiArticle))";
        sql.add(text);

        text  = "CREATE INDEX " + table + "Descripcio ON " + table + " (descripcio, codiArticle)";
        sql.add(text);

        return sql;
    }

    /**
     * Returns a single DROP statement for the same table; the index is dropped along with it by
     * SQLite.
     */
    public static ArrayList<String> getDropTable() {
        ArrayList<String> sql = new ArrayList<>();
        String text = "";

        text += "DROP TABLE " + table;

        sql.add(text);

        return sql;
    }

    /**
     * Returns null when no row has this code. Otherwise it maps each column by name into a new
     * Article. Numeric columns go through getDouble and BigDecimal.valueOf, so every BigDecimal
     * field of the result is non-null. The cursor is closed before returning.
     */
    public Article find(String codiArticle) {
        Article article = null;
        SQLiteDatabase sqLiteDatabase = dao.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + table + " WHERE codiArticle = ?", new String[] {codiArticle});
        if (cursor.moveToFirst()) {
            article = new Article()
                    .setCodiArticle(cursor.getString(cursor.getColumnIndex("codiArticle")))
                    .setDescripcio(cursor.getString(cursor.getColumnIndex("descripcio")))
                    .setTipus(cursor.getString(cursor.getColumnIndex("tipus")))
                    .setPreu1(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("preu1"))))
                    .setPreu2(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("preu2"))))
                    .setPreu3(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("preu3"))))
                    .setUnitatsCaixa(cursor.getInt(cursor.getColumnIndex("unitatsCaixa")))
                    .setDte(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("dte"))))
                    .setPmp(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("pmp"))))
                    .setUltimPreuCost(BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("ultimPreuCost"))))
                    .setFamilia(cursor.getString(cursor.getColumnIndex("familia")))
                    .setGrup(cursor.getString(cursor.getColumnIndex("grup")))
                    .setSubgrup(cursor.getString(cursor.getColumnIndex("subgrup")))
                    .setPreuCanviat(cursor.getString(cursor.getColumnIndex("preuCanviat")))
                    .setMesura(cursor.getInt(cursor.getColumnIndex("mesura")))
                    .setPeixFresc(cursor.getString(cursor.getColumnIndex("peixFresc")))
                    .setPreuFixe1(cursor.getString(cursor.getColumnIndex("preuFixe1")))
                    .setPreuFixe2(cursor.getString(cursor.getColumnIndex("preuFixe2")))
                    .setPreuFixe3(cursor.getString(cursor.getColumnIndex("preuFixe3")));
        }
        cursor.close();
        return article;
    }

    /**
     * Returns an open cursor that the caller must close. The filter is wrapped as %filter%, so
     * "ab" matches any description or code containing it, and SQLite LIKE ignores ASCII case. A
     * null filter becomes the literal pattern "%null%" through string concatenation.
     */
    public Cursor list(String filter) {
        String sql = "";

        sql += "SELECT ";
        // Aliasing the key as _id gives the cursor the column name Android's CursorAdapter
        // requires.
        sql += " " +table+ ".codiArticle AS _id, ";
        sql += " " +table+ ".codiArticle, ";
        sql += " " +table+ ".descripcio, ";
        sql += " Mesures.descripcio AS mesura, ";
        sql += " " +table+ ".unitatsCaixa ";
        sql += "FROM " + table ;
        // LEFT JOIN keeps articles whose mesura has no row in Mesures; their mesura column is then
        // null.
        sql += " LEFT JOIN Mesures ON " +table+ ".mesura=Mesures.codiMesura ";
        sql += "WHERE " +table+ ".descripcio LIKE ? OR " +table+ ".codiArticle LIKE ? ";
        sql += "ORDER BY " +table+ ".descripcio";

        return dao.getReadableDatabase().rawQuery(sql, new String[] {"%"+filter+"%", "%"+filter+"%"});
    }

    /**
     * Builds the query and its argument list side by side, so each ? placeholder lines up with
     * args in order. The two LIKE patterns come first and the optional familia comes last.
     */
    public Cursor list2(String filter, String familia, int ordre) {
        SQLiteDatabase sqLiteDatabase = dao.getReadableDatabase();
        String sql = "";
        ArrayList<String> args = new ArrayList<>();
        args.add("%"+filter+"%");
        args.add("%"+filter+"%");

        sql += "SELECT ";
        sql += " " +table+ ".codiArticle AS _id, ";
        sql += " " +table+ ".codiArticle, ";
        sql += " " +table+ ".descripcio, ";
        sql += " Mesures.descripcio AS mesura, ";
        // Formats preu1 in SQL with two decimals and a euro sign, e.g. 3.5 becomes "3.50 €".
        sql += " printf(\"%.2f €\",Articles.preu1) AS preu ";
        sql += "FROM " + table ;
        sql += " LEFT JOIN Mesures ON " + table + ".mesura=Mesures.codiMesura ";
        // The parentheses make the optional familia condition apply to both LIKE alternatives
        // instead of only the second.
        sql += "WHERE (" + table + ".descripcio LIKE ? OR " + table + ".codiArticle LIKE ? ) ";

        // A null or empty familia adds no family filter, so every family is listed.
        if (familia !=null && !familia.isEmpty()) {
            sql += " AND " + table+ ".familia = ?";
            args.add(familia);
        }

        // Any other value leaves the result unordered
        switch(ordre){
            case 0:
                sql += " ORDER BY " + table+ ".familia, " + table+ ".codiArticle";
                break;
            case 1:
                sql += " ORDER BY " + table+ ".codiArticle";
                break;
            case 2:
                sql += " ORDER BY " + table+ ".descripcio";
                break;
        }

        return sqLiteDatabase.rawQuery(sql, args.toArray(new String[0]));
    }


    /**
     * Returns true only when the whole refresh was committed. A failure while connecting or
     * counting returns false before the local table is touched. A failure after that reports
     * through the handler and leaves the table as it was.
     */
    public boolean sync(MyBridge myBridge, Handler handler) {
        boolean ok = false;
        // Kept as Integer so a null count from the bridge can be caught below and replaced by 0.
        Integer count = 0;
        String sql;

        // The arg1 value 0 tells the handler a stage has started; obj carries the string resource
        // to show.
        sendMessage(handler, 0, R.string.articles);
        try {
            // LLegim els registres de Gest
            myBridge.connect();

            sql = "";
            // Uses the same WHERE as the row query below so the count matches the number of rows
            // that will arrive.
            sql += "SELECT COUNT(ARTI_ARTICLE) AS count";
            sql += " FROM ARTICLES";
            // Excludes articles whose ARTI_DATABAIXA is today or earlier, and only takes those
            // with ARTI_PDA='S'.
            sql += " WHERE (ARTI_DATABAIXA IS NULL OR ARTI_DATABAIXA > CURDATE())";
            sql += " AND ARTI_PDA='S' ";

            if (myBridge.query(sql)) {
                JSONObject articleGest = myBridge.next();
                if (articleGest != null) {
                    count = myBridge.getInt(articleGest, "count");
                    if (count == null) {
                        count =  0;
                    }
                }
            }

        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" for the log.
            sendMessage(handler, 2, e.getMessage());
            Log.e("ArticleDAO", String.valueOf(e.getMessage()));
            return false;
        }

        try {

            sql = "";
            sql += "SELECT      ARTI_ARTICLE         AS codiArticle  , ";
            sql += "     ARTI_DESCRIPCIO      AS descripcio   , ";
            sql += "     ARTI_TIPUS           AS tipus        , ";
            sql += "     ARTI_PREU1           AS preu1        , ";
            sql += "     ARTI_PREU2           AS preu2        , ";
            sql += "     ARTI_PREU3           AS preu3        , ";
            sql += "     ARTI_PREUFIXE1       AS preuFixe1    , ";
            sql += "     ARTI_PREUFIXE2       AS preuFixe2    , ";
            sql += "     ARTI_PREUFIXE3       AS preuFixe3    , ";
            sql += "     ARTI_UNITATSPERCAIXA AS unitatsCaixa , ";
            sql += "     ARTI_DTE             AS dte          , ";
            sql += "     ARTI_PMP             AS pmp          , ";
            sql += "     ARTI_ULTIMPREUCOST   AS ultimPreuCost, ";
            sql += "     ARTI_FAMILIA         AS familia      , ";
            sql += "     ARTI_GRUP            AS grup         , ";
            sql += "     ARTI_SUBGRUP         AS subgrup      , ";
            sql += "     ARTI_MESURA          AS mesura       , ";
            sql += "     FAMI_PEIXFRESC       AS peixFresc      ";
            sql += " FROM ARTICLES ";
            sql += " LEFT JOIN FAMILIES ON ARTI_FAMILIA = FAMI_FAMILIA ";
            sql += " WHERE (ARTI_DATABAIXA IS NULL OR ARTI_DATABAIXA > CURDATE())";
            sql += " AND ARTI_PDA='S' ";

            // If the query call returns false, nothing local changes and ok stays false.
            if (myBridge.query(sql)) {
                // Comprovem si ha recuperat registres de Gest
                SQLiteDatabase sqLiteDatabase = dao.getWritableDatabase();

                int records = 0;
                try {
                    // The delete and all inserts share this transaction, so the table is never
                    // left half-filled after a failure or interruption.
                    sqLiteDatabase.beginTransaction();

                    // Esborrem la taula de Mobil
                    sqLiteDatabase.delete(table, null, null);

                    // Obtenim el primer registre de Gest
                    JSONObject articleGest = myBridge.next();

                    // Si hi ha registres a Gest i no s'ha aturat el fil fem el bucle
                    while (articleGest != null && !Thread.currentThread().isInterrupted())  {

                        // Ompliem el registre a inserir
                        ContentValues articleMobil = new ContentValues();
                        articleMobil.put("codiArticle", myBridge.getString(articleGest,"codiArticle"));
                        articleMobil.put("descripcio", myBridge.getString(articleGest,"descripcio"));
                        articleMobil.put("tipus", myBridge.getString(articleGest,"tipus"));
                        articleMobil.put("preu1", myBridge.getDouble(articleGest, "preu1"));
                        articleMobil.put("preu2", myBridge.getDouble(articleGest, "preu2"));
                        articleMobil.put("preu3", myBridge.getDouble(articleGest, "preu3"));
                        articleMobil.put("preuFixe1", myBridge.getStringNotNull(articleGest, "preuFixe1"));
                        articleMobil.put("preuFixe2", myBridge.getStringNotNull(articleGest, "preuFixe2"));
                        articleMobil.put("preuFixe3", myBridge.getStringNotNull(articleGest, "preuFixe3"));
                        // Read as Double and cut to int with intValue, e.g. 12.9 becomes 12; a
                        // missing value is stored as 0 rather than null.
                        Double unitatsCaixa = myBridge.getDouble(articleGest, "unitatsCaixa");
                        if (unitatsCaixa != null) {
                            articleMobil.put("unitatsCaixa", unitatsCaixa.intValue());
                        }
                        else {
                            articleMobil.put("unitatsCaixa", 0);
                        }
                        articleMobil.put("dte", myBridge.getDouble(articleGest, "dte"));
                        articleMobil.put("pmp", myBridge.getDouble(articleGest, "pmp"));
                        articleMobil.put("ultimPreuCost", myBridge.getDouble(articleGest, "ultimPreuCost"));
                        articleMobil.put("familia", myBridge.getString(articleGest,"familia"));
                        articleMobil.put("grup", myBridge.getString(articleGest,"grup"));
                        articleMobil.put("subgrup", myBridge.getString(articleGest,"subgrup"));
                        articleMobil.put("preuCanviat", myBridge.getString(articleGest, "preuCanviat"));

                        articleMobil.put("mesura", myBridge.getInt(articleGest,"mesura"));
                        // Comes from the LEFT JOIN with FAMILIES, so an article without a matching
                        // family still syncs with this value absent.
                        articleMobil.put("peixFresc", myBridge.getString(articleGest,"peixFresc"));

                        // Throws on a constraint failure such as a repeated codiArticle; the catch
                        // below reports it and the transaction rolls back.
                        sqLiteDatabase.insertOrThrow(table, null, articleMobil);

                        // Obtenim el següent registre de Gest
                        articleGest = myBridge.next();

                        records++;
                        // Integer percentage, for example after 37 of 150 rows 37*100/150 = 24. A
                        // count that came back 0 or short shows 100.
                        int percentatge = records*100/Math.max(count, records); // Percentatge completat

                        // Actualitzem el progrés de descàrrega
                        sendMessage(handler, 1, percentatge);
                    }
                    // Returning here still runs the finally block, so the rows inserted so far are
                    // rolled back and the method reports false.
                    if (Thread.currentThread().isInterrupted()) return false;
                    sqLiteDatabase.setTransactionSuccessful();
                    ok = true;
                } catch (Exception e) {
                    sendMessage(handler, 2, e.getMessage());
                    Log.e("ArticleDAO", String.valueOf(e.getMessage()));
                }
                finally {
                    // endTransaction commits only if setTransactionSuccessful was reached;
                    // otherwise the delete and every insert of this run are rolled back.
                    sqLiteDatabase.endTransaction();
                    // The writable database is closed after each sync run, whether or not it
                    // committed.
                    sqLiteDatabase.close();
                }
            }
        }
        catch (Exception e) {
            sendMessage(handler, 2, e.getMessage());
            Log.e("ArticleDAO", String.valueOf(e.getMessage()));
        }

        return ok;
    }

    /**
     * arg1 carries the message kind: 0 for stage start, 1 for progress and 2 for error. obj
     * carries the string resource id, the Integer percentage or the error text.
     */
    private void sendMessage(Handler handler, int what, Object obj) {
        Message message = new Message();
        message.arg1 = what;
        message.obj = obj;
        handler.sendMessage(message);
    }
}
