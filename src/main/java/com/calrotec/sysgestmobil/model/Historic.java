/*
 * Mutable bean with one private field, getter and setter per column of the local Historic table
 * built by HistoricDAO, so one instance holds one client-article row; nothing here validates or
 * converts values.
 */
package com.calrotec.sysgestmobil.model;

import java.math.BigDecimal;

public class Historic {
	private Integer    codiClient;
	private String     codiArticle;
	/**
	 * Equal-width eight-digit text sorts lexically in date order, which is how HistoricDAO stores
	 * and indexes it.
	 */
	private String     data; // AAAAMMDD
	/**
	 * Quantities and price use BigDecimal here although the table stores them as REAL.
	 */
	private BigDecimal caixes;
	private BigDecimal peces;
	private BigDecimal unitats;
	private Integer    mesura;
	private BigDecimal preu;

	/*----- GETTERS ---------------------------------------------------------*/

	public Integer getCodiClient() {
		return codiClient;
	}

	public String getCodiArticle() {
		return codiArticle;
	}

	public String getData() {
		return data;
	}

	public BigDecimal getCaixes() {
		return caixes;
	}

	public BigDecimal getPeces() {
		return peces;
	}

	public BigDecimal getUnitats() {
		return unitats;
	}

	public Integer getMesura() {
		return mesura;
	}

	public BigDecimal getPreu() {
		return preu;
	}

	/*----- SETTERS ---------------------------------------------------------*/

	public void setCodiClient(Integer codiClient) {
		this.codiClient = codiClient;
	}

	public void setCodiArticle(String codiArticle) {
		this.codiArticle = codiArticle;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setCaixes(BigDecimal caixes) {
		this.caixes = caixes;
	}

	public void setPeces(BigDecimal peces) {
		this.peces = peces;
	}

	public void setUnitats(BigDecimal unitats) {
		this.unitats = unitats;
	}

	public void setMesura(Integer mesura) {
		this.mesura = mesura;
	}

	public void setPreu(BigDecimal preu) {
		this.preu = preu;
	}
}
