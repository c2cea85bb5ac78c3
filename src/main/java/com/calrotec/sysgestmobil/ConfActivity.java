/*
 * Shows the stored configuration in an editing screen and writes it back when the user leaves with
 * the back key. onCreate copies each value from the shared Parametres instance into the widgets
 * and fills the user spinner from a cursor over the user list. onBackPressed copies the widgets
 * back into the same instance and persists it before the activity finishes. The cursor and DAO
 * opened in onCreate stay open until onDestroy, because the spinner adapter reads rows from the
 * cursor while the screen is shown.
 */
package com.calrotec.sysgestmobil;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.calrotec.sysgestmobil.etc.Scaler;
import com.calrotec.sysgestmobil.model.DAO;
import com.calrotec.sysgestmobil.model.Parametres;
import com.calrotec.sysgestmobil.model.UsuariDAO;

/**
 * Classe que gestiona els paràmetres de configuració
 */
public class ConfActivity extends AppCompatActivity {

    /**
     * Kept open for the activity's life because the spinner adapter reads from it.
     */
    Cursor cursorUsuaris;          //Objecte cursor utilitzat per a l'spinner d'usuari
    private DAO dao;
    /**
     * Obtained from Parametres.getInstance(); read in onCreate and updated in onBackPressed before
     * Parametres.persist is called.
     */
    private Parametres parametres;
    private Spinner usuarisSpinner;
    private EditText dbNom;
    private EditText dbHost;
    private EditText dbPort;
    private EditText dbUsuari;
    private EditText dbContrasenya;
    private EditText comIpLocal;
    private EditText comPortLocal;
    private EditText comIpRemota;
    private EditText comPortRemot;
    private CheckBox teclatNumericCodiArticle;
    private CheckBox ordreAlfaHistoric;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conf);
        setTitle(getText(R.string.app_name) + " - " + getText(R.string.par_metres));

        usuarisSpinner = (Spinner) findViewById(R.id.param_id);
        ordreAlfaHistoric = (CheckBox) findViewById(R.id.param_ordreAlfaHistoric);
        dbNom = (EditText) findViewById(R.id.param_dbNom);
        dbHost = (EditText) findViewById(R.id.param_dbHost);
        dbPort = (EditText) findViewById(R.id.param_dbPort);
        dbUsuari = (EditText) findViewById(R.id.param_dbUsuari);
        dbContrasenya = (EditText) findViewById(R.id.param_dbContrasenya);
        comIpLocal = (EditText) findViewById(R.id.param_comIpLocal);
        comPortLocal = (EditText) findViewById(R.id.param_comPortLocal);
        comIpRemota = (EditText) findViewById(R.id.param_comIpRemota);
        comPortRemot = (EditText) findViewById(R.id.param_comPortRemot);
        teclatNumericCodiArticle = (CheckBox) findViewById(R.id.param_teclatNumericCodiArticle);

        // Opened here and closed in onDestroy; the user cursor below is queried through it.
        dao = new DAO(getBaseContext());
        parametres = Parametres.getInstance();

        // The query must expose an "_id" column: SimpleCursorAdapter requires it and onBackPressed
        // saves the selected row's _id.
        cursorUsuaris = new UsuariDAO(dao).list();
        // Each spinner row shows the "nom" column in the platform's single text view.
        String[] from = new String[]{"nom"};
        int[] to = new int[]{android.R.id.text1};
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursorUsuaris, from, to);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        usuarisSpinner.setAdapter(adapter);
        // Scans every row to select the one whose first column matches the stored user id. On an
        // empty cursor the loop body never runs, and with no match setSelection is never called.
        cursorUsuaris.moveToFirst();
        while (!(cursorUsuaris.isAfterLast())) {
            if (cursorUsuaris.getInt(0) == this.parametres.getId()) usuarisSpinner.setSelection(cursorUsuaris.getPosition());
            cursorUsuaris.moveToNext();
        }

        // Only the exact value "S" checks the box; any other value, including null, leaves it
        // unchecked.
        if ("S".equals(parametres.getOrdreAlfaHistoric())) ordreAlfaHistoric.setChecked(true); else ordreAlfaHistoric.setChecked(false);
        dbNom.setText(parametres.getDbNom());
        dbHost.setText(parametres.getDbHost());
        dbPort.setText(parametres.getDbPort().toString());
        dbUsuari.setText(parametres.getDbUsuari());
        dbContrasenya.setText(parametres.getDbContrasenya());
        comIpLocal.setText(parametres.getComIpLocal());
        comPortLocal.setText(parametres.getComPortLocal().toString());
        comIpRemota.setText(parametres.getComIpRemota());
        comPortRemot.setText(parametres.getComPortRemot().toString());
        if ("S".equals(parametres.getTeclatNumericCodiArticle())) teclatNumericCodiArticle.setChecked(true); else teclatNumericCodiArticle.setChecked(false);

        Scaler.scaleLayout(getApplicationContext(), 600, 1024, findViewById(R.id.param_main), false, 1.00f);
    }

    @Override
    public void onBackPressed() {
        try { //Si encara no hi ha cap usuari, li assigno el 0
            // With a SimpleCursorAdapter the selected item id is the row's _id, so the stored id
            // matches what the loop in onCreate compares against.
            parametres.setId((int) usuarisSpinner.getSelectedItemId());
        } catch (Exception e) {
            parametres.setId(0);
        }
        // Checked boxes are written as "S" and unchecked ones as "N", the encoding onCreate reads.
        if (ordreAlfaHistoric.isChecked()) parametres.setOrdreAlfaHistoric("S"); else parametres.setOrdreAlfaHistoric("N");
        parametres.setDbNom(dbNom.getText().toString());
        parametres.setDbHost(dbHost.getText().toString());
        // A port field left empty or not a number keeps the stored port.
        try { parametres.setDbPort(Integer.valueOf(dbPort.getText().toString())); } catch (NumberFormatException e) {}
        parametres.setDbUsuari(dbUsuari.getText().toString());
        parametres.setDbContrasenya(dbContrasenya.getText().toString());
        parametres.setComIpLocal(comIpLocal.getText().toString());
        // Both communication ports follow the same rule as the database port: unparsable text
        // leaves the previous value in place.
        try { parametres.setComPortLocal(Integer.valueOf(comPortLocal.getText().toString())); } catch (NumberFormatException e) {}
        parametres.setComIpRemota(comIpRemota.getText().toString());
        try { parametres.setComPortRemot(Integer.valueOf(comPortRemot.getText().toString())); } catch (NumberFormatException e) {}
        if (teclatNumericCodiArticle.isChecked()) parametres.setTeclatNumericCodiArticle("S"); else parametres.setTeclatNumericCodiArticle("N");
        // Runs after every setter, so the saved configuration includes all edits made on this
        // screen.
        Parametres.persist(getApplicationContext());

        // Called last because it finishes the activity, and the saving above must happen first.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor the spinner adapter reads from before the DAO it was queried through;
        // each is checked for null.
        if (cursorUsuaris!=null) cursorUsuaris.close();
        if (dao!=null) dao.close();
        super.onDestroy();
    }
}
