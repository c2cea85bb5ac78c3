/*
 * Plain data holder for a subgroup, with its code, description and the code of its group, matching
 * the columns SubgrupDAO stores. Fields start null and no setter checks its input.
 */
package com.calrotec.sysgestmobil.model;

public class Subgrup {

    private String codiSubGrup;
    private String descripcio;
    private String codiGrup;

    public String getCodiSubGrup() {
        return codiSubGrup;
    }

    public void setCodiSubGrup(String codiSubGrup) {
        this.codiSubGrup = codiSubGrup;
    }

    public String getDescripcio() {
        return descripcio;
    }

    public void setDescripcio(String descripcio) {
        this.descripcio = descripcio;
    }

    public String getCodiGrup() {
        return codiGrup;
    }

    public void setCodiGrup(String codiGrup) {
        this.codiGrup = codiGrup;
    }
}
