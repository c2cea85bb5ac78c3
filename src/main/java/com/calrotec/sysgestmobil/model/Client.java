/*
 * One client as a plain data holder. Each value is stored by its setter and read back unchanged by
 * its getter, and any field not yet set is null. Every field type is Serializable (Integer, String
 * or BigDecimal), so a whole Client can go through Java serialization.
 */
package com.calrotec.sysgestmobil.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A client of the sales rep, as ClientDAO reads it from the Clients table.
 */
public class Client implements Serializable {

    /**
     * The UID is declared explicitly. Otherwise it is computed from the class members, and adding
     * or removing a member would change it and make a stream written earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it can be null. The tests use codes such as 1001 to 1003. Utils.cetObrirExcepcions
     * turns its Integer client code into text with String.valueOf to look up the client's 'C'
     * exceptions.
     */
    private Integer codiClient;
    private String nom;
    private String raoSocial;
    private String domicili;
    private String codiPostal;
    private String poblacio;
    private String provincia;
    private String nif;
    private String telefon;
    private String fax;
    private String contacte;
    private String email;
    /**
     * Boxed like the client code, so null stands for not set.
     */
    private Integer formaPag;
    private String tipusIva;
    private String reqEquiv;
    /**
     * The BigDecimal fields keep exact decimal values. Compare them with compareTo, because equals
     * also compares scale: 2.0 and 2.00 are not equal.
     */
    private BigDecimal dte;
    private BigDecimal dpi;
    /**
     * In Utils, a tarifa of "2" or "3" selects preu2 or preu3, and any other value, null included,
     * selects preu1. For example, a tarifa of "3" with prices 1.00, 0.95 and 0.90 gives 0.90.
     */
    private String tarifa1;
    /**
     * Utils.cetObrirExcepcions looks up the 'T' tariff exceptions under this code. It skips that
     * lookup when the code is null, which leaves only the client's own exceptions.
     */
    private String tarifa2;
    private BigDecimal margeMinim;

    /**
     * Each getter returns the stored reference, or null when its setter was never called.
     */
    public Integer getCodiClient() {
        return codiClient;
    }
    public void setCodiClient(Integer codiClient) {
        this.codiClient = codiClient;
    }
    public String getNom() {
        return nom;
    }
    public void setNom(String nom) {
        this.nom = nom;
    }
    public String getRaoSocial() {
        return raoSocial;
    }
    public void setRaoSocial(String raoSocial) {
        this.raoSocial = raoSocial;
    }
    public String getDomicili() {
        return domicili;
    }
    public void setDomicili(String domicili) {
        this.domicili = domicili;
    }
    public String getCodiPostal() {
        return codiPostal;
    }
    public void setCodiPostal(String codiPostal) {
        this.codiPostal = codiPostal;
    }
    public String getPoblacio() {
        return poblacio;
    }
    public void setPoblacio(String poblacio) {
        this.poblacio = poblacio;
    }
    public String getProvincia() {
        return provincia;
    }
    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }
    public String getNif() {
        return nif;
    }
    public void setNif(String nif) {
        this.nif = nif;
    }
    public String getTelefon() {
        return telefon;
    }
    public void setTelefon(String telefon) {
        this.telefon = telefon;
    }
    public String getFax() {
        return fax;
    }
    public void setFax(String fax) {
        this.fax = fax;
    }
    public String getContacte() {
        return contacte;
    }
    public void setContacte(String contacte) {
        this.contacte = contacte;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public void setFormaPag(Integer formaPag) {
        this.formaPag = formaPag;
    }
    public void setTipusIva(String tipusIva) {
        this.tipusIva = tipusIva;
    }
    public void setReqEquiv(String reqEquiv) {
        this.reqEquiv = reqEquiv;
    }
    public void setDte(BigDecimal dte) {
        this.dte = dte;
    }
    public void setDpi(BigDecimal dpi) {
        this.dpi = dpi;
    }
    public String getTarifa1() {
        return tarifa1;
    }
    public void setTarifa1(String tarifa1) {
        this.tarifa1 = tarifa1;
    }
    public String getTarifa2() {
        return tarifa2;
    }
    public void setTarifa2(String tarifa2) {
        this.tarifa2 = tarifa2;
    }
    public void setMargeMinim(BigDecimal margeMinim) {
        this.margeMinim = margeMinim;
    }
}
