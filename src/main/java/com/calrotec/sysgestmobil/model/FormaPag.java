/*
 * Mutable holder for a FormaPag code and name, both strings that stay null until their setters
 * run.
 */
package com.calrotec.sysgestmobil.model;

public class FormaPag {
	
	private String codiFormaPag;
	private String nom;
	
	public String getCodiFormaPag() {
		return codiFormaPag;
	}
	public void setCodiFormaPag(String codiFormaPag) {
		this.codiFormaPag = codiFormaPag;
	}
	public String getNom() {
		return nom;
	}
	public void setNom(String nom) {
		this.nom = nom;
	}
}
