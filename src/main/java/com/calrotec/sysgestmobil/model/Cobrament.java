/*
 * Holds one payment recorded against an invoice line and moves it to and from the Cobraments
 * SQLite table. CREATE_TABLE and DROP_TABLE supply the schema. populate(Cursor) reads a row by
 * column position, and getContentValues builds an insert or update by column name.
 */
package com.calrotec.sysgestmobil.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class Cobrament implements Serializable {

    /**
     * These positions must match the column order in CREATE_TABLE, because populate(Cursor) reads
     * by index. The cursor must therefore come from SELECT * or list these columns in this order.
     */
    public static final int ID_COL_IDFACTURA = 0;
    public static final int ID_COL_LINIA = 1;
    public static final int ID_COL_TIPUS = 2;
    public static final int ID_COL_IMPORTCOBRAT = 3;
    public static final int ID_COL_OBSERVACIONS = 4;

    public static final String COL_IDFACTURA = "IDFACTURA";
    public static final String COL_LINIA = "LINIA";
    public static final String COL_TIPUS = "TIPUS";
    public static final String COL_IMPORTCOBRAT = "IMPORTCOBRAT";
    public static final String COL_OBSERVACIONS = "OBSERVACIONS";

    public static final String TABLE_NAME = "Cobraments";
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    COL_IDFACTURA + " INTEGER, " +
                    COL_LINIA + " INTEGER, " +
                    COL_TIPUS + " TEXT, " +
                    COL_IMPORTCOBRAT + " DECIMAL, " +
                    COL_OBSERVACIONS + " TEXT" +
                    ")";
    public static final String DROP_TABLE = "DROP TABLE " + TABLE_NAME;

    private static final long serialVersionUID = 1L;

    private Integer idFactura;
    private Integer linia;
    private String tipus;
    private BigDecimal importCobrat;
    private String observacions;

    /**
     * Every field starts out null, and getContentValues writes a null as SQL NULL.
     */
    public Cobrament() {
        setIdFactura(null);
        setLinia(null);
        setTipus(null);
        setImportCobrat(null);
        setObservacions(null);
    }

    public Integer getIdFactura() {
        return idFactura;
    }

    public void setIdFactura(Integer idFactura) {
        this.idFactura = idFactura;
    }

    public Integer getLinia() {
        return linia;
    }

    public void setLinia(Integer linia) {
        this.linia = linia;
    }

    public String getTipus() {
        return tipus;
    }

    public void setTipus(String tipus) {
        this.tipus = tipus;
    }

    public BigDecimal getImportCobrat() {
        return importCobrat;
    }

    public String getFmtImportCobrat() {
        // Uses the default locale's symbols. For example, 1234.5 shows as "1,234.50" with comma
        // grouping or "1.234,50" with dot grouping. importCobrat must not be null, because
        // DecimalFormat.format rejects null with IllegalArgumentException.
        DecimalFormat mLocaleFmt = new DecimalFormat("#,##0.00");
        return mLocaleFmt.format(importCobrat);
    }

    public void setImportCobrat(BigDecimal importCobrat) {
        this.importCobrat = importCobrat;
    }

    public String getObservacions() {
        return observacions;
    }

    public void setObservacions(String observacions) {
        this.observacions = observacions;
    }

    public void populate(JSONObject item) {}

    public void populate(Cursor cursor) {
        // A NULL IDFACTURA or LINIA reads as 0, so a null id saved earlier comes back as 0.
        setIdFactura(cursor.getInt(ID_COL_IDFACTURA));
        setLinia(cursor.getInt(ID_COL_LINIA));
        setTipus(cursor.getString(ID_COL_TIPUS));
        // BigDecimal.valueOf keeps the decimal the double stands for, so a stored 0.1 reads 0.1.
        setImportCobrat(BigDecimal.valueOf(cursor.getDouble(ID_COL_IMPORTCOBRAT)));
        setObservacions(cursor.getString(ID_COL_OBSERVACIONS));
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(COL_IDFACTURA, getIdFactura());
        values.put(COL_LINIA, getLinia());
        values.put(COL_TIPUS, getTipus());
        // The amount is stored as a double, so values that a double cannot hold exactly are
        // rounded when written.
        if (getImportCobrat() != null) {
            values.put(COL_IMPORTCOBRAT, getImportCobrat().doubleValue());
        } else {
            values.putNull(COL_IMPORTCOBRAT);
        }
        values.put(COL_OBSERVACIONS, getObservacions());
        return values;
    }
}
