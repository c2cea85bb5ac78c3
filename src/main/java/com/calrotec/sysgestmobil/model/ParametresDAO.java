/*
 * Reads and writes Parametres in the app's default SharedPreferences, with one key per field named
 * after the field. llegir always builds a fresh Parametres. gravar stores every field through one
 * editor and a single commit. The two methods must list the same keys with the same types for
 * values to round-trip.
 */
package com.calrotec.sysgestmobil.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Access to SharedPreferences parameters
 */
public class ParametresDAO {

    private SharedPreferences preferences = null;

    public ParametresDAO(Context context) {
        // Uses the package's default shared preferences, so these keys share a file with any other
        // default preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each missing key falls back to the second argument. A first run therefore yields database
     * PRIGEST on localhost:7707 and a 120-day history, not the Parametres constructor values.
     */
    public Parametres llegir(){
        Parametres param = new Parametres();

        param.setId(preferences.getInt("id", 0));

        param.setDiesHistoricComandes(preferences.getInt("diesHistoricComandes", 120));
        param.setOrdreAlfaHistoric(preferences.getString("ordreAlfaHistoric", "N"));

        param.setDbNom(preferences.getString("dbNom", "PRIGEST"));
        param.setDbHost(preferences.getString("dbHost", "localhost"));
        param.setDbPort(preferences.getInt("dbPort", 7707));
        param.setDbUsuari(preferences.getString("dbUsuari", "USER"));
        param.setDbContrasenya(preferences.getString("dbContrasenya", ""));

        param.setComIpLocal(preferences.getString("comIpLocal","192.168.1.10"));
        param.setComPortLocal(preferences.getInt("comPortLocal",4407));
        param.setComIpRemota(preferences.getString("comIpRemota",""));
        param.setComPortRemot(preferences.getInt("comPortRemot",4407));

        param.setTeclatNumericCodiArticle(preferences.getString("teclatNumericCodiArticle","N"));

        return param;
    }

    public void gravar(Parametres param){
        SharedPreferences.Editor editor = preferences.edit();

        // putInt unboxes each Integer getter. Only getId replaces null with 0, so any other null
        // Integer field throws here.
        editor.putInt("id", param.getId());

        editor.putInt("diesHistoricComandes", param.getDiesHistoricComandes());
        editor.putString("ordreAlfaHistoric", param.getOrdreAlfaHistoric());

        editor.putString("dbNom", param.getDbNom());
        editor.putString("dbHost", param.getDbHost());
        editor.putInt("dbPort", param.getDbPort());
        editor.putString("dbUsuari", param.getDbUsuari());
        editor.putString("dbContrasenya", param.getDbContrasenya());

        editor.putString("comIpLocal", param.getComIpLocal());
        editor.putInt("comPortLocal", param.getComPortLocal());
        editor.putString("comIpRemota", param.getComIpRemota());
        editor.putInt("comPortRemot", param.getComPortRemot());

        editor.putString("teclatNumericCodiArticle", param.getTeclatNumericCodiArticle());

        // commit writes synchronously before returning, so the values are stored by the time
        // persist ends.
        editor.commit();
    }


}
