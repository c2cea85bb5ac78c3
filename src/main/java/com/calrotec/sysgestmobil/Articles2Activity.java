package com.calrotec.sysgestmobil;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.calrotec.sysgestmobil.etc.CursorAdapter;
import com.calrotec.sysgestmobil.etc.Scaler;
import com.calrotec.sysgestmobil.model.ArticleDAO;
import com.calrotec.sysgestmobil.model.DAO;
import com.calrotec.sysgestmobil.model.Familia;
import com.calrotec.sysgestmobil.model.FamiliaDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * Articles2Activity: Activitat per a buscar articles per família i descripció.
 */
public class Articles2Activity extends AppCompatActivity {

    /** Camps en pantalla. */
    private ListView articlesList;

    private EditText searchText;
    private RadioGroup rgOrdre;

    /** Capa DAO per a recuperar dades. */
    DAO dao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.articles2);
        // Scales the layout, designed for a 600 x 1024 screen, to the current device before any
        // view is looked up.
        Scaler.scaleLayout(getApplicationContext(), 600, 1024, findViewById(R.id.articles2_main), false, 1.0f);

        // Capa de dades en un objecte
        dao = new DAO(getBaseContext());

        // Títol
        setTitle(getText(R.string.app_name) + " - " + getText(R.string.articles));

        // Spinner de Famílies (l'elecció de familia re-crea la llista)
        final Spinner spFamilies = (Spinner) findViewById(R.id.articles2_spFamilies);
        // The cursor is copied into Familia objects and then closed, so the spinner keeps no open
        // cursor.
        Cursor cursor = new FamiliaDAO(dao).list();
        final List<Familia> families = new ArrayList<Familia>();
        while (cursor.moveToNext()) {
            Familia familia = new Familia();
            // Column indexes are looked up by name. If a column is missing (-1), that field stays
            // unset instead of throwing.
            int iCodiFamilia = cursor.getColumnIndex("_id");
            if (iCodiFamilia != -1) {
                familia.setCodiFamilia(cursor.getString(iCodiFamilia));
            }
            int iDescripcio = cursor.getColumnIndex("descripcio");
            if (iDescripcio != -1) {
                familia.setDescripcio(cursor.getString(iDescripcio));
            }
            families.add(familia);
        }
        cursor.close();
        // Afegir sempre una opció a primera posició "Tot" (codiFamilia buit)
        Familia familia = new Familia();
        familia.setCodiFamilia("");
        familia.setDescripcio(getText(R.string.tot).toString());
        families.add(0, familia);
        // Calcula llista d'opcions del Spinner
        List<String> descripcions = new ArrayList<String>();
        for (Familia f : families) {
            descripcions.add(f.getDescripcio());
        }
        // The spinner shows only descriptions. The selected position is mapped back to a family
        // code through the families list.
        ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, descripcions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFamilies.setAdapter(adapter);
        spFamilies.setSelection(0);
        // This listener reads searchText and rgOrdre, which are only assigned further down in
        // onCreate. Both must be set before any selection event reaches it.
        spFamilies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String codiFamilia = "";
                // Position 0 is "Tot" and keeps the empty family code, so the search is not
                // filtered by family.
                if (spFamilies.getSelectedItemPosition() > 0) {
                    Log.i("","spFamilies.getSelectedItemPosition()=" + spFamilies.getSelectedItemPosition());
                    codiFamilia = families.get(spFamilies.getSelectedItemPosition()).getCodiFamilia();
                }
                // The sort order is the index of the checked button among rgOrdre's children, not
                // its view id. For example, checking the second button gives 1. If no button is
                // checked, the lookup finds no view and ordre becomes -1.
                int ordre = rgOrdre.indexOfChild(findViewById(rgOrdre.getCheckedRadioButtonId()));
                search(searchText.getText().toString(), codiFamilia, ordre);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // No hacer nada
            }
        });

        // Descripció amb matching parcial
        searchText = (EditText) findViewById(R.id.articles2_searchText);
        ImageButton searchButton = (ImageButton) findViewById(R.id.articles2_searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same family and order resolution as the spinner listener, so a button search
                // keeps the current filters.
                String codiFamilia = "";
                if (spFamilies.getSelectedItemPosition() > 0) {
                    Log.i("","spFamilies.getSelectedItemPosition()=" + spFamilies.getSelectedItemPosition());
                    codiFamilia = families.get(spFamilies.getSelectedItemPosition()).getCodiFamilia();
                }
                int ordre = rgOrdre.indexOfChild(findViewById(rgOrdre.getCheckedRadioButtonId()));
                search(searchText.getText().toString(), codiFamilia, ordre);
            }
        });

        // Radio group ordre (l'elecció d'ordre re-crea la llista)
        rgOrdre = (RadioGroup) findViewById(R.id.articles2_rgOrdre);
        rgOrdre.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id comes from the event, but family and text are read from the other
                // controls, so changing the order keeps both filters.
                String codiFamilia = "";
                if (spFamilies.getSelectedItemPosition() > 0) {
                    Log.i("","spFamilies.getSelectedItemPosition()=" + spFamilies.getSelectedItemPosition());
                    codiFamilia = families.get(spFamilies.getSelectedItemPosition()).getCodiFamilia();
                }
                // Uses checkedId from the callback rather than asking the group again, which gives
                // the same child index.
                int ordre = rgOrdre.indexOfChild(findViewById(checkedId));
                search(searchText.getText().toString(), codiFamilia, ordre);
            }
        });

        // Must be assigned before search() runs, because search() sets the adapter on this list.
        articlesList = (ListView) findViewById(R.id.articles2_list);

        // Cerca preliminar i focus en el text
        int ordre = rgOrdre.indexOfChild(findViewById(rgOrdre.getCheckedRadioButtonId()));
        // Initial load shows every family and every description in the current order. It runs
        // after all views and listeners are assigned.
        search("", "", ordre);

        // Focus goes to the text field so the user can type a search straight away.
        searchText.requestFocus();
    }

    /**
     * Mètode que cerca per descripció (matching parcial), família i ordre.
     *
     * @param text - text a buscar parcialment.
     */
    public void search(String text, String codiFamilia, int ordre) {

        // Crear cursor amb els articles trobats.
        Cursor cursor = new ArticleDAO(dao).list2(text, codiFamilia, ordre);
        // Afegeix el cursor a la llista; es mostren codiArticle, descripcio, mesura i preu.
        CursorAdapter adapter =
                new CursorAdapter(this,
                        R.layout.article2_list_item,
                        cursor,
                        new String[] {"codiArticle", "descripcio", "mesura", "preu"},
                        new int[] {R.id.article2_codiArticleTextView, R.id.article2_descripcioTextView, R.id.article2_mesuraTextView, R.id.article2_preuTextView});

        // A new adapter is built for every search. The list always shows the latest cursor, and
        // the old adapter is dropped with its cursor closed.
        CursorAdapter vell = (CursorAdapter) articlesList.getAdapter();
        articlesList.setAdapter(adapter);
        if (vell != null) vell.getCursor().close();

    }


    /**
     * Selecció d'un article en la llista.
     */
    public void onListItemClick(int position) {
        // Retorna
        finish();
    }

    @Override
    protected void onDestroy() {
        // The DAO is opened in onCreate and lives as long as the activity. Cursors shown in the
        // list come from it, so it is closed only here.
        if (dao != null)
            dao.close();
        super.onDestroy();
    }
}
