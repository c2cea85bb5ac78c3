package com.calrotec.sysgestmobil.etc;

/**
 * Holder of a text out-value (Utils.cetObtenirPreuExcepcions); a new one holds "".
 */
public class MutableString {
    private String val = "";

    public String getVal() {
        return val;
    }

    /**
     * Unlike the other holders, this one can store null.
     */
    public void setVal(String val) {
        this.val = val;
    }
}
