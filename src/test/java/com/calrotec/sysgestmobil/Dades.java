/*
 * Seeds the app's local SQLite database for the tests, going through the app's own DAO so the
 * tables are the ones it creates. insert turns alternating column and value arguments into one
 * row, and exec runs raw SQL with bound arguments. client and article fill a row with fixed
 * defaults around the few values a test cares about. omple loads the shared base set, which each
 * test class calls first in setUp. Each call opens a fresh DAO and closes it before returning.
 */
package com.calrotec.sysgestmobil;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.calrotec.sysgestmobil.model.DAO;

import org.robolectric.RuntimeEnvironment;

/**
 * Local data as a sync leaves it, put in through the app's DAO (the SQLite helper).
 */
class Dades {

    /**
     * A new helper each time, on the Robolectric application; the caller must close it.
     */
    static DAO dao() {
        return new DAO(RuntimeEnvironment.getApplication());
    }

    /** Inserts one row: column, value, column, value... */
    static void insert(String table, Object... columnValues) {
        ContentValues values = new ContentValues();
        // Arguments are read in pairs, so an odd count makes columnValues[i + 1] run past the
        // array and throw.
        for (int i = 0; i < columnValues.length; i += 2) {
            Object value = columnValues[i + 1];
            // Null becomes SQL NULL, and Integer and Double keep their types. Any other value, a
            // String included, is stored as its toString text.
            if (value == null) values.putNull((String) columnValues[i]);
            else if (value instanceof Integer) values.put((String) columnValues[i], (Integer) value);
            else if (value instanceof Double) values.put((String) columnValues[i], (Double) value);
            else values.put((String) columnValues[i], value.toString());
        }
        DAO dao = dao();
        // insertOrThrow throws on a constraint failure instead of returning -1, so a bad seed row
        // fails the test at once.
        dao.getWritableDatabase().insertOrThrow(table, null, values);
        dao.close();
    }

    static void exec(String sql, Object... args) {
        DAO dao = dao();
        SQLiteDatabase db = dao.getWritableDatabase();
        db.execSQL(sql, args);
        dao.close();
    }

    /**
     * Derives the filler fields from the code: 1001 gives nif "B1001" and telefon "931001". The
     * two tariff values may be empty or null.
     */
    static void client(int codi, String nom, String raoSocial, String poblacio, String tarifa1, String tarifa2) {
        insert("Clients", "codiClient", codi, "nom", nom, "raoSocial", raoSocial, "domicili", "Carrer Major " + codi,
                "codiPostal", "08001", "poblacio", poblacio, "provincia", "Barcelona", "nif", "B" + codi,
                "telefon", "93" + codi, "fax", "", "contacte", "Anna Soler", "email", codi + "@exemple.cat",
                "formaPag", 1, "dte", 0.0, "dpi", 0.0, "tarifa1", tarifa1, "tarifa2", tarifa2, "margeMinim", 0.0);
    }

    /**
     * Cost fields are half of preu1, so 0.60 gives pmp 0.30. Every article has 24 units to a box
     * and measure 1.
     */
    static void article(String codi, String descripcio, String tipus, double preu1, double preu2, double preu3,
                        String familia, String grup, String subgrup) {
        insert("Articles", "codiArticle", codi, "descripcio", descripcio, "tipus", tipus, "preu1", preu1, "preu2", preu2,
                "preu3", preu3, "unitatsCaixa", 24, "dte", 0.0, "pmp", preu1 / 2, "ultimPreuCost", preu1 / 2,
                "familia", familia, "grup", grup, "subgrup", subgrup, "mesura", 1, "peixFresc", "N",
                "preuFixe1", "N", "preuFixe2", "N", "preuFixe3", "N");
    }

    /** Reps, parameters, clients, measures, observations and the catalogue. */
    static void omple() {
        insert("Usuaris", "codiUsuari", 1, "nom", "Joan Puig");
        insert("Usuaris", "codiUsuari", 2, "nom", "Marta Vila");
        insert("ParamPrigest", "controlCaixes", "S", "manipulat", "S");
        client(1001, "Bar Centre SL", "Bar Centre", "Barcelona", "1", "HOST");
        client(1002, "Restaurant Mar SL", "Can Mar", "Girona", "2", "");
        // Client 1003 has an empty raoSocial and a null tarifa2, covering both cases.
        client(1003, "Queviures Pla", "", "Vic", "3", null);
        insert("Mesures", "codiMesura", 1, "descripcio", "Unitats", "ambPeces", "N", "ambPecesComandes", "N");
        insert("Observacions", "codiObservacio", 1, "descripcio", "Urgent");
        // Observation 3 has an empty description.
        insert("Observacions", "codiObservacio", 3, "descripcio", "");
        insert("TipusObservacions", "codi", 1, "descripcio", "Albarà");
        insert("Families", "codiFamilia", "BEG", "descripcio", "Begudes");
        insert("Families", "codiFamilia", "ALI", "descripcio", "Alimentació");
        article("100", "Cola llauna", "A01", 0.60, 0.55, 0.50, "BEG", "BEG1", "BEG11");
        article("101", "Taronjada llauna", "A01", 0.58, 0.53, 0.48, "BEG", "BEG1", "BEG11");
        article("200", "Tonyina en oli", "A01", 2.40, 2.20, 2.00, "ALI", "ALI1", "ALI11");
    }
}
