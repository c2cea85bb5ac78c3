/*
 * Holds one row of the Mesures table as MesuraDAO.find fills it: an integer code, a description
 * and two text columns stored as VARCHAR(1). Every field starts null and has a plain getter and
 * setter.
 */
package com.calrotec.sysgestmobil.model;

/**
 * Classe POJO que conté una mesura de venda.
 */

public class Mesura {

    /**
     * Primary key of Mesures, and the _id of the rows MesuraDAO.list returns.
     */
    private Integer codiMesura;
    private String descripcio;
    private String ambPeces;
    private String ambPecesComandes;

    /**
     * Constructor.
     */
    public Mesura() {
    }

    public Integer getCodiMesura() {
        return codiMesura;
    }

    public void setCodiMesura(Integer codiMesura) {
        this.codiMesura = codiMesura;
    }

    public String getDescripcio() {
        return descripcio;
    }

    public void setDescripcio(String descripcio) {
        this.descripcio = descripcio;
    }

    public String getAmbPeces() {
        return ambPeces;
    }

    public void setAmbPeces(String ambPeces) {
        this.ambPeces = ambPeces;
    }

    public String getAmbPecesComandes() {
        return ambPecesComandes;
    }

    public void setAmbPecesComandes(String ambPecesComandes) {
        this.ambPecesComandes = ambPecesComandes;
    }
}
