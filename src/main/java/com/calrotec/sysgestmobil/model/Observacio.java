/*
 * Holds an observation's code and description, both as strings, though the Observacions table
 * declares the code INTEGER; both fields start null.
 */
package com.calrotec.sysgestmobil.model;

public class Observacio {

    private String codiObservacio;
    private String descripcio;


    public Observacio() {
    }




    public String getCodiObservacio() {
        return codiObservacio;
    }

    public void setCodiObservacio(String codiObservacio) {
        this.codiObservacio = codiObservacio;
    }

    public String getDescripcio() {
        return descripcio;
    }

    public void setDescripcio(String descripcio) {
        this.descripcio = descripcio;
    }
}
