/*
 * A plain data holder for one article row, with the same fields as the columns of the local
 * Articles table. Every setter returns the same instance, so one expression can chain all of them,
 * as ArticleDAO.find does when it maps a cursor row. No field is checked or defaulted here, so any
 * value left unset stays null.
 */
package com.calrotec.sysgestmobil.model;

import java.math.BigDecimal;

/**
 * Field names match the SQLite column names and the aliases of the remote query one to one, so a
 * new field needs a matching column in ArticleDAO's CREATE TABLE, in find and in sync.
 */
public class Article {
    private String codiArticle;
    private String descripcio;
    private String tipus;
    /**
     * Money-like values are held as BigDecimal here but stored as REAL in SQLite, so a round trip
     * goes through double; find rebuilds them with BigDecimal.valueOf, e.g. 0.1 comes back as 0.1.
     */
    private BigDecimal preu1;
    private BigDecimal preu2;
    private BigDecimal preu3;
    /**
     * Stored as VARCHAR(1) columns, so these hold single-character flags rather than numbers.
     */
    private String preuFixe1;
    private String preuFixe2;
    private String preuFixe3;
    /**
     * Stored as INTEGER; sync truncates the remote value, so 12.9 arrives here as 12.
     */
    private Integer unitatsCaixa;
    private BigDecimal dte;
    private BigDecimal pmp;
    private BigDecimal ultimPreuCost;
    private String familia;
    private String grup;
    private String subgrup;
    private String preuCanviat;
    /**
     * Code that list queries join to Mesures.codiMesura to show a description instead of the
     * number.
     */
    private Integer mesura;
    /**
     * Filled during sync from the joined FAMILIES row of the article's familia, not from the
     * article itself.
     */
    private String peixFresc;

    /**
     * Leaves every field null; callers fill it through the chained setters.
     */
    public Article() {

    }

    public String getCodiArticle() {
        return codiArticle;
    }

    /**
     * Returns this so calls can be chained; the same pattern holds for every setter below.
     */
    public Article setCodiArticle(String codiArticle) {
        this.codiArticle = codiArticle;
        return this;
    }

    public String getDescripcio() {
        return descripcio;
    }

    public Article setDescripcio(String descripcio) {
        this.descripcio = descripcio;
        return this;
    }

    public String getTipus() {
        return tipus;
    }

    public Article setTipus(String tipus) {
        this.tipus = tipus;
        return this;
    }

    public BigDecimal getPreu1() {
        return preu1;
    }

    public Article setPreu1(BigDecimal preu1) {
        this.preu1 = preu1;
        return this;
    }

    public BigDecimal getPreu2() {
        return preu2;
    }

    public Article setPreu2(BigDecimal preu2) {
        this.preu2 = preu2;
        return this;
    }

    public BigDecimal getPreu3() {
        return preu3;
    }

    public Article setPreu3(BigDecimal preu3) {
        this.preu3 = preu3;
        return this;
    }

    public Integer getUnitatsCaixa() {
        return unitatsCaixa;
    }

    public Article setUnitatsCaixa(Integer unitatsCaixa) {
        this.unitatsCaixa = unitatsCaixa;
        return this;
    }

    public BigDecimal getDte() {
        return dte;
    }

    public Article setDte(BigDecimal dte) {
        this.dte = dte;
        return this;
    }

    public BigDecimal getPmp() {
        return pmp;
    }

    public Article setPmp(BigDecimal pmp) {
        this.pmp = pmp;
        return this;
    }

    public BigDecimal getUltimPreuCost() {
        return ultimPreuCost;
    }

    public Article setUltimPreuCost(BigDecimal ultimPreuCost) {
        this.ultimPreuCost = ultimPreuCost;
        return this;
    }

    public String getFamilia() {
        return familia;
    }

    public Article setFamilia(String familia) {
        this.familia = familia;
        return this;
    }

    public String getGrup() {
        return grup;
    }

    public Article setGrup(String grup) {
        this.grup = grup;
        return this;
    }

    public String getSubgrup() {
        return subgrup;
    }

    public Article setSubgrup(String subgrup) {
        this.subgrup = subgrup;
        return this;
    }

    public String getPreuCanviat() {
        return preuCanviat;
    }

    public Article setPreuCanviat(String preuCanviat) {
        this.preuCanviat = preuCanviat;
        return this;
    }

    public Integer getMesura() {
        return mesura;
    }

    public Article setMesura(Integer mesura) {
        this.mesura = mesura;
        return this;
    }

    public String getPeixFresc() {
        return peixFresc;
    }

    public Article setPeixFresc(String peixFresc) {
        this.peixFresc = peixFresc;
        return this;
    }

    public String getPreuFixe1() {
        return preuFixe1;
    }

    public Article setPreuFixe1(String preuFixe1) {
        this.preuFixe1 = preuFixe1;
        return this;
    }

    public String getPreuFixe2() {
        return preuFixe2;
    }

    public Article setPreuFixe2(String preuFixe2) {
        this.preuFixe2 = preuFixe2;
        return this;
    }

    public String getPreuFixe3() {
        return preuFixe3;
    }

    public Article setPreuFixe3(String preuFixe3) {
        this.preuFixe3 = preuFixe3;
        return this;
    }
}
