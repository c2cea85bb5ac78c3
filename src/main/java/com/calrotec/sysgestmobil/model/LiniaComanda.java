/*
 * Serializable data holder for one order line: the no-argument constructor fills defaults, the
 * full constructor takes every field, and each setter returns this so calls chain, as in new
 * LiniaComanda().setCodiArticle(code).setUnitats(qty). Nothing here computes or checks importLinia
 * against unitats, preu and dte; each is stored as given.
 */
package com.calrotec.sysgestmobil.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Linies de les comandes.
 *
 */
public class LiniaComanda implements Serializable {

	/**
	 * A fixed serialVersionUID lets instances written before a compatible field change still
	 * deserialize; changing it makes earlier serialized data unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	private Integer    codiComanda;       
	private Integer    linia;             
	private String     codiArticle;         
	private String     descripcio;         
	private BigDecimal unitats;              
	private Integer    mesura;        
	private BigDecimal preu;       
	private Integer    tipusDte;   
	private BigDecimal dte;        
	private BigDecimal importLinia;    
	private String     testMostra;        
	private Integer    obserCodif;
	private String     historic;
	private String     observacions;
	private String     manipulat;
	private String     tipusObservacions;

	/**
	 * Amounts start as BigDecimal("0.0"), which has scale 1, so equals against BigDecimal.ZERO is
	 * false and comparisons need compareTo. Text fields start empty, testMostra and manipulat
	 * start as "N", and the Integer codes codiComanda, linia, mesura, tipusDte and obserCodif
	 * start null, so callers must check them before unboxing.
	 */
	public LiniaComanda() {
		super();
		this.codiComanda  = null;
		this.linia        = null;
		this.codiArticle  = "";
		this.descripcio   = "";
		this.unitats      = new BigDecimal("0.0");
		this.mesura       = null;
		this.preu         = new BigDecimal("0.0");
		this.tipusDte     = null;
		this.dte          = new BigDecimal("0.0");
		this.importLinia  = new BigDecimal("0.0");
		this.testMostra   = "N";
		this.obserCodif   = null;
		this.historic     = "";
		this.observacions = "";
		this.manipulat    = "N";
		this.tipusObservacions = "";
	}


	/**
	 * Stores each argument as passed, with no defaults or null checks, so unlike the no-argument
	 * constructor it can leave amounts, texts or flags null.
	 */
	public LiniaComanda(Integer codiComanda, Integer linia, String codiArticle, String descripcio,
			BigDecimal unitats, Integer mesura, BigDecimal preu, Integer tipusDte, BigDecimal dte,
			BigDecimal importLinia, String testMostra, Integer obserCodif, String historic,
			String observacions, String manipulat,String tipusObservacions) {
		super();
		this.codiComanda  = codiComanda;
		this.linia        = linia;
		this.codiArticle  = codiArticle;
		this.descripcio   = descripcio;
		this.unitats      = unitats;
		this.mesura       = mesura;
		this.preu         = preu;
		this.tipusDte     = tipusDte;
		this.dte          = dte;
		this.importLinia  = importLinia;
		this.testMostra   = testMostra;
		this.obserCodif   = obserCodif;
		this.historic     = historic;
		this.observacions = observacions;
		this.manipulat    = manipulat;
		this.tipusObservacions = tipusObservacions;
	}


	/*----------------------------------------------------------------------*
	 *                                GETTERS                               *
	 *----------------------------------------------------------------------*/

	public Integer getCodiComanda() {
		return codiComanda;
	}

	public Integer getLinia() {
		return linia;
	}

	public String getCodiArticle() {
		return codiArticle;
	}

	public String getDescripcio() {
		return descripcio;
	}

	/**
	 * Returns the stored BigDecimal itself; BigDecimal is immutable, so callers cannot change the
	 * line through it.
	 */
	public BigDecimal getUnitats() {
		return unitats;
	}

	public Integer getMesura() {
		return mesura;
	}

	public BigDecimal getPreu() {
		return preu;
	}

	public Integer getTipusDte() {
		return tipusDte;
	}

	public BigDecimal getDte() {
		return dte;
	}

	public BigDecimal getImportLinia() {
		return importLinia;
	}

	public String getTestMostra() {
		return testMostra;
	}

	public Integer getObserCodif() {
		return obserCodif;
	}

	public String getHistoric() {
		return historic;
	}

	public String getObservacions() {
		return observacions;
	}

	public String getManipulat() {
		return manipulat;
	}

	public String getTipusObservacions() {
		return tipusObservacions;
	}

	
	
	/*----------------------------------------------------------------------*
	 *                                SETTERS                               * 
	 *----------------------------------------------------------------------*/

	public LiniaComanda setCodiComanda(Integer codiComanda) {
		// Returning this is what allows the chaining; the field is replaced without any check.
		this.codiComanda = codiComanda;
		return (this);
	}

	public LiniaComanda setLinia(Integer linia) {
		this.linia = linia;
		return (this);
	}

	public LiniaComanda setCodiArticle(String codiArticle) {
		this.codiArticle = codiArticle;
		return (this);
	}

	public LiniaComanda setDescripcio(String descripcio) {
		this.descripcio = descripcio;
		return (this);
	}

	public LiniaComanda setUnitats(BigDecimal unitats) {
		this.unitats = unitats;
		return (this);
	}

	public LiniaComanda setMesura(Integer mesura) {
		this.mesura = mesura;
		return (this);
	}

	public LiniaComanda setPreu(BigDecimal preu) {
		this.preu = preu;
		return (this);
	}
	
	public LiniaComanda setTipusDte(Integer tipusDte) {
		this.tipusDte = tipusDte;
		return (this);
	}

	public LiniaComanda setDte(BigDecimal dte) {
		this.dte = dte;
		return (this);
	}

	public LiniaComanda setImportLinia(BigDecimal importLinia) {
		this.importLinia = importLinia;
		return (this);
	}

	/**
	 * Any string is accepted; the only default, "N", comes from the no-argument constructor.
	 */
	public LiniaComanda setTestMostra(String testMostra) {
		this.testMostra = testMostra;
		return (this);
	}

	public LiniaComanda setObserCodif(Integer obserCodif) {
		this.obserCodif = obserCodif;
		return (this);
	}

	public LiniaComanda setHistoric(String historic) {
		this.historic = historic;
		return (this);
	}

	public LiniaComanda setObservacions(String observacions) {
		this.observacions = observacions;
		return (this);
	}

	/**
	 * Same as testMostra: any string is accepted and "N" is the no-argument default.
	 */
	public LiniaComanda setManipulat(String manipulat) {
		this.manipulat = manipulat;
		return (this);
	}

	public LiniaComanda setTipusObservacions(String tipusObservacions) {
		this.tipusObservacions = tipusObservacions;
		return (this);
	}
	
}
