/*
 * Mutable holder for a Familia's code and description, the same two values FamiliaDAO stores. The
 * no-argument constructor leaves both null, the two-argument one sets both, and the setters
 * replace either without any checks.
 */
package com.calrotec.sysgestmobil.model;

public class Familia {
	private String codiFamilia;
	private String descripcio;
	
	public Familia()
	{
		super();
	}
	
	public Familia(String codiFamilia, String descripcio)
	{
		super();
		this.codiFamilia = codiFamilia;
		this.descripcio = descripcio;
	}
	
	//=============================
	// GETTERS AND SETTERS
	
	public String getCodiFamilia() {
		return codiFamilia;
	}
	public void setCodiFamilia(String codiFamilia) {
		this.codiFamilia = codiFamilia;
	}
	public String getDescripcio() {
		return descripcio;
	}
	public void setDescripcio(String descripcio) {
		this.descripcio = descripcio;
	}
	//=============================
}
