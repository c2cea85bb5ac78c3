/*
 * Plain mutable holder for a Grup's code, description and codiFamilia, all strings. Nothing is
 * validated, and each field stays null until its setter is called.
 */
package com.calrotec.sysgestmobil.model;

public class Grup {
	
	private String codiGrup;
	private String descripcio;
	private String codiFamilia;
	
	public String getCodiGrup() {
		return codiGrup;
	}
	public void setCodiGrup(String codiGrup) {
		this.codiGrup = codiGrup;
	}
	public String getDescripcio() {
		return descripcio;
	}
	public void setDescripcio(String descripcio) {
		this.descripcio = descripcio;
	}
	public String getCodiFamilia() {
		return codiFamilia;
	}
	public void setCodiFamilia(String codiFamilia) {
		this.codiFamilia = codiFamilia;
	}

}
