/*
 * Holds the app's settings in one shared static instance: history range and ordering, remote
 * database connection, local and remote communication endpoints, and the numeric keypad option.
 * init loads that instance from ParametresDAO the first time it is called and returns the same
 * object afterwards. getInstance returns it without loading, so it is null until init has run.
 * Callers change fields through the setters and call persist to write the whole object back to
 * preferences.
 */
package com.calrotec.sysgestmobil.model;

import android.content.Context;

public class Parametres {

    /**
     * Shared instance, filled by init and written by persist. Nothing here resets it, so once it
     * is set, later init calls do not reread the stored preferences.
     */
    static Parametres parametres=null;

    private Integer id;

    private Integer diesHistoricComandes;
    private String  ordreAlfaHistoric;      //N: Mes recent de comandes a antigues    S: Mes antigues comandes a mes recents

    private String  dbNom;
    private String  dbHost;
    private Integer dbPort;
    private String  dbUsuari;
    private String  dbContrasenya;

    //Configuracions comunicacions
    private String  comIpLocal;         //IP del servidor en la interfície de la xarxa local
    private Integer comPortLocal;       //Port de connexio a la interficie interna
    private String  comIpRemota;        //IP remota per canals
    private Integer comPortRemot;       //Port remot per canals

    private String  teclatNumericCodiArticle;  //Si el teclat numeric preten que a la entrada de pedido es pugui escriure el article

    /**
     * These defaults apply only to objects built directly. ParametresDAO.llegir sets every field
     * again from preferences with its own fallbacks. For example, diesHistoricComandes becomes 120
     * rather than 30 when no value is stored.
     */
    public Parametres() {
        this.id = 0;

        this.diesHistoricComandes = 30;
        this.ordreAlfaHistoric = "N";

        dbNom = "PRIGEST_DEMO";
        dbHost = "10.1.1.2";
        dbPort = 3306;
        dbUsuari = "USER";
        dbContrasenya = "";

        comIpLocal = "10.1.1.22";
        comPortLocal = 4407;
        comIpRemota = "";
        comPortRemot = 4407;
        this.teclatNumericCodiArticle = "N";
    }

    /**
     * The context is used only on the first call. Later calls return the cached object without
     * touching it.
     */
    public static Parametres init(Context context) {
        if(parametres== null){
            parametres = new ParametresDAO(context).llegir();
        }
        return parametres;
    }

    public static Parametres getInstance(){
        return parametres;
    }

    /**
     * Does nothing before init has run.
     */
    public static void persist(Context context){
        if(parametres!= null){
            new ParametresDAO(context).gravar(parametres);
        }
    }

    /**
     * Replaces a null id with 0 and stores it, so the putInt call in ParametresDAO.gravar never
     * unboxes a null id.
     */
    public Integer getId() {
        if(id==null){
            id=0;
        }
        return this.id;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    public Integer getDiesHistoricComandes() {
        return this.diesHistoricComandes;
    }
    public void setDiesHistoricComandes(Integer diesHistoricComandes) {
        this.diesHistoricComandes = diesHistoricComandes;
    }
    public String getOrdreAlfaHistoric() {
        return ordreAlfaHistoric;
    }
    public void setOrdreAlfaHistoric(String ordreAlfaHistoric) {
        this.ordreAlfaHistoric = ordreAlfaHistoric;
    }

    //--------------------  DB -------------------------------------------
    public String getDbNom() {
        return dbNom;
    }
    public void setDbNom(String dbNom) {
        this.dbNom = dbNom;
    }
    public String getDbHost() {
        return dbHost;
    }
    public void setDbHost(String dbHost) {
        this.dbHost = dbHost;
    }
    /**
     * The Integer getters other than getId return null as is. ParametresDAO.gravar unboxes them
     * with putInt, so a null set here makes gravar throw.
     */
    public Integer getDbPort() {
        return dbPort;
    }
    public void setDbPort(Integer dbPort) {
        this.dbPort = dbPort;
    }
    public String getDbUsuari() {
        return dbUsuari;
    }
    public void setDbUsuari(String dbUsuari) {
        this.dbUsuari = dbUsuari;
    }
    public String getDbContrasenya() {
        return dbContrasenya;
    }
    public void setDbContrasenya(String dbContrasenya) {
        this.dbContrasenya = dbContrasenya;
    }

    //--------------------  Comunicacions -------------------------------------------
    public String getComIpLocal() {
        return comIpLocal;
    }
    public void setComIpLocal(String comIpLocal) {
        this.comIpLocal = comIpLocal;
    }
    public Integer getComPortLocal() {
        return comPortLocal;
    }
    public void setComPortLocal(Integer comPortLocal) {
        this.comPortLocal = comPortLocal;
    }
    public String getComIpRemota() {
        return comIpRemota;
    }
    public void setComIpRemota(String comIpRemota) {
        this.comIpRemota = comIpRemota;
    }
    public Integer getComPortRemot() {
        return comPortRemot;
    }
    public void setComPortRemot(Integer comPortRemot) {
        this.comPortRemot = comPortRemot;
    }

    public String getTeclatNumericCodiArticle() {
        return teclatNumericCodiArticle;
    }

    public void setTeclatNumericCodiArticle(String teclatNumericCodiArticle) {
        this.teclatNumericCodiArticle = teclatNumericCodiArticle;
    }
}
