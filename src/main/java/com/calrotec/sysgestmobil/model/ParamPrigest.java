/*
 * Holds two text settings, controlCaixes and manipulat, each with a plain getter and setter and
 * null until set.
 */
package com.calrotec.sysgestmobil.model;

/**
 * Paràmetres de PRIGEST.
 */

public class ParamPrigest {

    private String controlCaixes;
    private String manipulat;

    public ParamPrigest() {
    }

    public String getControlCaixes() {
        return controlCaixes;
    }

    public void setControlCaixes(String controlCaixes) {
        this.controlCaixes = controlCaixes;
    }

    public String getManipulat() {
        return manipulat;
    }

    public void setManipulat(String manipulat) {
        this.manipulat = manipulat;
    }
}
