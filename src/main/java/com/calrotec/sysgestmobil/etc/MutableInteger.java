package com.calrotec.sysgestmobil.etc;

/**
 * Holder of an integer out-value (Utils.cetObtenirPreuExcepcions); a new one holds 0.
 */
public class MutableInteger {
    private Integer val = 0;

    public Integer getVal() {
        return val;
    }

    /**
     * Takes an int, so getVal never returns null.
     */
    public void setVal(int val) {
        this.val = val;
    }
}
