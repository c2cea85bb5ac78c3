package com.calrotec.sysgestmobil.etc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrotec.sysgestmobil.model.DAO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Display helpers and the prices from the tariff exceptions (cet*).
 *
 * The tariff exception tables, as sync leaves them (dates yyyyMMdd, empty or null when open):
 * - ExcepcionsTarifes: TARI_TIPUS 'C' is an exception of one client (TARI_TARIFA = the client's
 *   code), 'T' one of a tariff (TARI_TARIFA = the client's tarifa2).
 * - DetallExcepcionsTarifes: DETA_TESTTIPUS says what DETA_PRODUCTE names: 'A' article,
 *   'S' subgroup, 'G' group, 'F' family. DETA_AVIS is a warning text.
 * - EscalatExcepcionsTarifes: the scale rows of a detail (ESTA_DETALL = DETA_DETALL), each from
 *   ESTA_QUANTITAT units on.
 * - DETA_PREU / ESTA_PREU is the price basis: '1', '2', '3' that tariff price, 'F' the fixed price
 *   (PREUFIX), 'P' pmp plus INCREMENT %, 'C' last cost price plus INCREMENT %, anything else the
 *   client's own tariff price. TIPUSDTE1 and DTE are the discount type and value.
 */
public class Utils {

    /** A detail or scale row: how it prices. */
    private static class Regla {
        String preu;
        int tipusDte;
        double dte;
        double preuFix;
        double increment;
        double quantitat;
        String avis;
    }

    private static String cetData;
    private static final List<String[]> cetExcepcions = new ArrayList<String[]>();
    private static Regla cetDetall;
    private static final List<Regla> cetEscalats = new ArrayList<Regla>();

    /** A stored yyyyMMdd as dd/MM/yyyy; "" for null or empty. */
    public static String formatData(String data) {
        // Expects at least 8 characters: "20261105" gives "05/11/2026".
        if (data == null || data.length() == 0) return "";
        return data.substring(6, 8) + "/" + data.substring(4, 6) + "/" + data.substring(0, 4);
    }

    /** Decimal point always, because the screens read these texts back with new BigDecimal. */
    public static String format(String pattern, double value) {
        // Pattern "0.00" with 2.4 gives "2.40" whatever the device locale.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static Double round(double value, int decimals) {
        // valueOf goes through the double's decimal text, so round(2.675, 2) is 2.68.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Keeps the exceptions in force on the date data (yyyyMMdd) for this client: its own first,
     * then its tariff's.
     */
    public static void cetObrirExcepcions(DAO dao, Integer codiClient, String tarifa2, String data) {
        // Static state kept for cetCalcularExcepcions; call this first for each client and date.
        cetData = data;
        cetExcepcions.clear();
        // The order sets precedence: the client's own exception is searched before its tariff's.
        String[][] excepcions = {{"C", String.valueOf(codiClient)}, {"T", tarifa2}};
        SQLiteDatabase db = dao.getReadableDatabase();
        for (String[] excepcio : excepcions) {
            // A client with no tarifa2 gets no tariff exception.
            if (excepcio[1] == null) continue;
            Cursor cursor = db.rawQuery("SELECT TARI_TIPUS FROM ExcepcionsTarifes WHERE TARI_TIPUS=? AND TARI_TARIFA=?"
                    + " AND " + vigent("TARI_"), new String[] {excepcio[0], excepcio[1], data, data});
            // Only whether a row exists matters; each exception is kept at most once.
            if (cursor.moveToFirst()) cetExcepcions.add(excepcio);
            cursor.close();
        }
    }

    /**
     * Finds the detail that prices the article: the first kept exception with a detail in force
     * naming the article, else its subgroup, group or family, in that order. Loads its scale.
     */
    public static void cetCalcularExcepcions(DAO dao, String codiArticle, String familia, String grup, String subgrup) {
        cetDetall = null;
        cetEscalats.clear();
        String[][] productes = {{"A", codiArticle}, {"S", subgrup}, {"G", grup}, {"F", familia}};
        SQLiteDatabase db = dao.getReadableDatabase();
        // Exceptions are the outer loop and products the inner, so a client's family rule beats a
        // tariff's article rule.
        for (String[] excepcio : cetExcepcions) {
            for (String[] producte : productes) {
                if (producte[1] == null) continue;
                Cursor cursor = db.rawQuery("SELECT * FROM DetallExcepcionsTarifes WHERE DETA_TIPUS=? AND DETA_TARIFA=?"
                        + " AND DETA_TESTTIPUS=? AND DETA_PRODUCTE=? AND " + vigent("DETA_"),
                        new String[] {excepcio[0], excepcio[1], producte[0], producte[1], cetData, cetData});
                // When several rows match, only the first is used.
                if (cursor.moveToFirst()) {
                    cetDetall = regla(cursor, "DETA_");
                    cetDetall.avis = cursor.getString(cursor.getColumnIndex("DETA_AVIS"));
                    String detall = cursor.getString(cursor.getColumnIndex("DETA_DETALL"));
                    // Closed before the variable is reused for the scale query.
                    cursor.close();
                    // Ascending by quantity, which the pick in cetObtenirPreuExcepcions relies on.
                    cursor = db.rawQuery("SELECT * FROM EscalatExcepcionsTarifes WHERE ESTA_DETALL=? ORDER BY ESTA_QUANTITAT",
                            new String[] {detall});
                    while (cursor.moveToNext()) {
                        Regla escalat = regla(cursor, "ESTA_");
                        escalat.quantitat = cursor.getDouble(cursor.getColumnIndex("ESTA_QUANTITAT"));
                        cetEscalats.add(escalat);
                    }
                    cursor.close();
                    return;
                }
                cursor.close();
            }
        }
    }

    public static boolean getCetHiHaEscalatsArticle() {
        return !cetEscalats.isEmpty();
    }

    /**
     * Price, discount and warning of the article for these units: the client's tariff price with
     * no detail; else the scale row with the largest quantity up to the units, or the detail.
     */
    public static void cetObtenirPreuExcepcions(MutableDouble preu, MutableInteger tipusDte, MutableDouble dte, MutableString descripcio,
                                                String tarifa1, Double unitats, double preu1, double preu2, double preu3,
                                                double pmp, double ultimPreuCost, double dteArticle, int decimals) {
        double preuTarifa = preuTarifa(tarifa1, preu1, preu2, preu3);
        // With no detail: discount type 1 with the article's own discount, and no warning.
        if (cetDetall == null) {
            preu.setVal(round(preuTarifa, decimals));
            tipusDte.setVal(1);
            dte.setVal(dteArticle);
            descripcio.setVal("");
            return;
        }
        Regla regla = cetDetall;
        // The last row with quantitat <= unitats wins. With rows at 10 and 50, 30 units use the 10
        // row and 5 units use the detail itself.
        for (Regla escalat : cetEscalats) {
            if (escalat.quantitat <= unitats) regla = escalat;
        }
        double valor;
        // A null basis falls to the default.
        switch (regla.preu == null ? "" : regla.preu) {
            case "1":
            case "2":
            case "3":
                // Picks that tariff's price, not the client's.
                valor = preuTarifa(regla.preu, preu1, preu2, preu3);
                break;
            case "F":
                valor = regla.preuFix;
                break;
            case "P":
                // For example, pmp 2.00 with increment 15 gives 2.30.
                valor = pmp * (1 + regla.increment / 100);
                break;
            case "C":
                valor = ultimPreuCost * (1 + regla.increment / 100);
                break;
            default:
                valor = preuTarifa;
                break;
        }
        preu.setVal(round(valor, decimals));
        tipusDte.setVal(regla.tipusDte);
        dte.setVal(regla.dte);
        // The warning always comes from the detail, even when a scale row sets the price.
        descripcio.setVal(cetDetall.avis == null ? "" : cetDetall.avis);
    }

    private static double preuTarifa(String tarifa, double preu1, double preu2, double preu3) {
        // Any other value, null included, gives price 1.
        if ("2".equals(tarifa)) return preu2;
        if ("3".equals(tarifa)) return preu3;
        return preu1;
    }

    /** In force on the date given twice as parameter: no start or started, no end or not ended. */
    private static String vigent(String prefix) {
        // Empty or null means open. Both bounds are inclusive, and yyyyMMdd texts compare in date
        // order.
        return "(IFNULL(" + prefix + "DATAINICI,'')='' OR " + prefix + "DATAINICI<=?)"
                + " AND (IFNULL(" + prefix + "DATAFI,'')='' OR " + prefix + "DATAFI>=?)";
    }

    /**
     * Quantity and warning are not read here; callers set them.
     */
    private static Regla regla(Cursor cursor, String prefix) {
        Regla regla = new Regla();
        regla.preu = cursor.getString(cursor.getColumnIndex(prefix + "PREU"));
        regla.tipusDte = cursor.getInt(cursor.getColumnIndex(prefix + "TIPUSDTE1"));
        regla.dte = cursor.getDouble(cursor.getColumnIndex(prefix + "DTE"));
        regla.preuFix = cursor.getDouble(cursor.getColumnIndex(prefix + "PREUFIX"));
        regla.increment = cursor.getDouble(cursor.getColumnIndex(prefix + "INCREMENT"));
        return regla;
    }
}
