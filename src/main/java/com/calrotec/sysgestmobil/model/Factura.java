/*
 * Holds one invoice row as the local database returns it, with amounts as BigDecimal and dates as
 * strings. populate copies the values from a Cursor by column name, and the getFmt methods turn
 * amounts into display text with grouping and two decimals.
 */
package com.calrotec.sysgestmobil.model;

import android.database.Cursor;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class Factura {

    private Integer id;
    private Integer codiClient;
    private String factura;
    private String dataFactura;
    private String dataVenciment;
    private BigDecimal valor;
    private BigDecimal pendent;
    private Integer diari;
    private BigDecimal cobrat;
    /**
     * Kept as the text read from the cursor; no code here interprets its value.
     */
    private String selected;

    public Factura() {
        super();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCodiClient() {
        return codiClient;
    }

    public void setCodiClient(Integer codiClient) {
        this.codiClient = codiClient;
    }

    public String getFactura() {
        return factura;
    }

    public void setFactura(String factura) {
        this.factura = factura;
    }

    public String getDataFactura() {
        return dataFactura;
    }

    public void setDataFactura(String dataFactura) {
        this.dataFactura = dataFactura;
    }

    public String getDataVenciment() {
        return dataVenciment;
    }

    public void setDataVenciment(String dataVenciment) {
        this.dataVenciment = dataVenciment;
    }

    public BigDecimal getValor() {
        return valor;
    }

    /**
     * Always two decimals with grouping, so 1234.5 gives 1,234.50 where the default locale uses
     * comma grouping and a point decimal; valor must be set first, as DecimalFormat cannot format
     * null.
     */
    public String getFmtValor() {
        return new DecimalFormat("#,##0.00").format(valor);
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getPendent() {
        return pendent;
    }

    /**
     * Same pattern as getFmtValor, so pendent must be set before this is called.
     */
    public String getFmtPendent() {
        return new DecimalFormat("#,##0.00").format(pendent);
    }

    public void setPendent(BigDecimal pendent) {
        this.pendent = pendent;
    }

    public Integer getDiari() {
        return diari;
    }

    public void setDiari(Integer diari) {
        this.diari = diari;
    }

    public BigDecimal getCobrat() {
        return cobrat;
    }

    public void setCobrat(BigDecimal cobrat) {
        this.cobrat = cobrat;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    /**
     * The cursor must already sit on a row whose result holds every named column; each value
     * overwrites whatever the setter held before.
     */
    public void populate(Cursor cs) {
        setId(cs.getInt(cs.getColumnIndex("id")));
        setCodiClient(cs.getInt(cs.getColumnIndex("codiClient")));
        setFactura(cs.getString(cs.getColumnIndex("factura")));
        setDataFactura(cs.getString(cs.getColumnIndex("dataFactura")));
        setDataVenciment(cs.getString(cs.getColumnIndex("dataVenciment")));
        // BigDecimal.valueOf keeps the decimal the double stands for, so a stored 0.1 reads 0.1.
        setValor(BigDecimal.valueOf(cs.getDouble(cs.getColumnIndex("valor"))));
        setPendent(BigDecimal.valueOf(cs.getDouble(cs.getColumnIndex("pendent"))));
        // diari and id are read as plain ints, unlike the amounts, which go through BigDecimal.
        setDiari(cs.getInt(cs.getColumnIndex("diari")));
        setCobrat(BigDecimal.valueOf(cs.getDouble(cs.getColumnIndex("cobrat"))));
        setSelected(cs.getString(cs.getColumnIndex("selected")));
    }

}
