package com.calrotec.sysgestmobil.etc;

/**
 * Holder of a double out-value (Utils.cetObtenirPreuExcepcions); a new one holds 0.
 */
public class MutableDouble {
    private Double val = 0d;

    public Double getVal() {
        return val;
    }

    public void setVal(double val) {
        this.val = val;
    }

    /**
     * Adds to the held value, so a fresh holder sums from 0.
     */
    public void add(double value) {
        this.val += value;
    }
}
