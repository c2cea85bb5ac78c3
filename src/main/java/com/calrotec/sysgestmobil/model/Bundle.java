/*
 * Holds one Bundles row. pare and fill are codes that the sync query joins to article codes, and
 * unitats is kept as a String although its column is REAL.
 */
package com.calrotec.sysgestmobil.model;

public class Bundle {
    private String pare;
    private String fill;
    private String unitats;

    public Bundle() {
    }

    public String getPare() {
        return pare;
    }

    public void setPare(String pare) {
        this.pare = pare;
    }

    public String getFill() {
        return fill;
    }

    public void setFill(String fill) {
        this.fill = fill;
    }

    public String getUnitats() {
        return unitats;
    }

    public void setUnitats(String unitats) {
        this.unitats = unitats;
    }
}
