/*
 * Serializable holder for an order's header fields, exposed through plain getters and setters. It
 * also computes the order total by reading its line rows through LiniaComandaDAO with codiComanda,
 * so that field must be set before a total is requested, and formats that total as text for
 * display.
 */
package com.calrotec.sysgestmobil.model;

import android.database.Cursor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;

public class Comanda implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer codiComanda;

	private String data;

	private Integer codiClient;

	private String canal;

	private BigDecimal dpi;

	private BigDecimal importComanda;

	private Integer formaPagament;

	private String historic;

	private String observacions;

	private Integer linies;

	private String dataLliurament;

	public Integer getCodiComanda() {
		return codiComanda;
	}

	public void setCodiComanda(Integer codiComanda) {
		this.codiComanda = codiComanda;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Integer getCodiClient() {
		return codiClient;
	}

	public void setCodiClient(Integer codiClient) {
		this.codiClient = codiClient;
	}

	public String getCanal() {
		return canal;
	}

	public void setCanal(String canal) {
		this.canal = canal;
	}

	public BigDecimal getDpi() {
		return dpi;
	}

	public void setDpi(BigDecimal dpi) {
		this.dpi = dpi;
	}

	public BigDecimal getImportComanda() {
		return importComanda;
	}

	public void setImportComanda(BigDecimal importComanda) {
		this.importComanda = importComanda;
	}

	public Integer getFormaPagament() {
		return formaPagament;
	}

	public void setFormaPagament(Integer formaPagament) {
		this.formaPagament = formaPagament;
	}

	public String getHistoric() {
		return historic;
	}

	public void setHistoric(String historic) {
		this.historic = historic;
	}

	public String getObservacions() {
		return observacions;
	}

	public void setObservacions(String observacions) {
		this.observacions = observacions;
	}

	public Integer getLinies() {
		return linies;
	}

	public void setLinies(Integer linies) {
		this.linies = linies;
	}

	public String getDataLliurament() {
		return dataLliurament;
	}

	public void setDataLliurament(String dataLliurament) {
		this.dataLliurament = dataLliurament;
	}

	/**
	 * Adds importLinia over every line row returned for codiComanda, for example lines of 10.00
	 * and 2.50 give 12.5; with no lines the result is 0.
	 */
	public double getTotalComanda(DAO dao) {
		double total = 0;
		
		Cursor c = new LiniaComandaDAO(dao).list(codiComanda);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Double importLinia = c.getDouble(c.getColumnIndex("importLinia"));
			
			if (importLinia != null)
				total += importLinia;
			
			c.moveToNext();
		}
		c.close();
		
		return total;
	}

	/**
	 * The pattern gives digit grouping, exactly two decimals and a trailing euro sign, using the
	 * default locale's separators; 1234.5 becomes 1,234.50€ under an English locale.
	 */
	public String getFmtTotalComanda(DAO dao) {
		String resultat;
		
		double total = getTotalComanda(dao);
		DecimalFormat df = new DecimalFormat("#,##0.00€");
		
		resultat = df.format(total);
		
		return resultat;
	}
	
}
