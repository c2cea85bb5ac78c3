/*
 * Holds a price together with a discount type code, a discount value, a warning text and a flag
 * for price scales, with plain getters and setters. The constructors set different defaults, and
 * the fields are public through setters, so values can be null when given that way.
 */
package com.calrotec.sysgestmobil.etc;

import java.math.BigDecimal;

public class Preu {

    private BigDecimal preu;
    private Integer tipusDte;
    private BigDecimal dte;
    private String avis;
    private boolean escalatDePreus;

    public Preu(BigDecimal preu, Integer tipusDte, BigDecimal dte, String avis) {
        this.preu = preu;
        this.tipusDte = tipusDte;
        this.dte = dte;
        this.avis = avis;
        this.escalatDePreus = false;
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than the long
     * binary expansion new BigDecimal(0.1) would give.
     */
    public Preu(double preu, int tipusDte, double dte, String avis, boolean escalatDePreus) {
        this.preu = BigDecimal.valueOf(preu);
        this.tipusDte = tipusDte;
        this.dte = BigDecimal.valueOf(dte);
        this.avis = avis;
        this.escalatDePreus = escalatDePreus;
    }

    /**
     * All-zero price with an empty warning; escalatDePreus is left at the boolean default false.
     */
    public Preu() {
        this.preu = new BigDecimal("0");
        this.tipusDte = 0;
        this.dte = new BigDecimal("0");
        this.avis = "";
    }

    public BigDecimal getPreu() {
        return preu;
    }

    public void setPreu(BigDecimal preu) {
        this.preu = preu;
    }

    public Integer getTipusDte() {
        return tipusDte;
    }

    public void setTipusDte(Integer tipusDte) {
        this.tipusDte = tipusDte;
    }

    public BigDecimal getDte() {
        return dte;
    }

    public void setDte(BigDecimal dte) {
        this.dte = dte;
    }

    public String getAvis() {
        return avis;
    }

    public void setAvis(String avis) {
        this.avis = avis;
    }

    public boolean isEscalatDePreus() {
        return escalatDePreus;
    }

    public void setEscalatDePreus(boolean escalatDePreus) {
        this.escalatDePreus = escalatDePreus;
    }
}
