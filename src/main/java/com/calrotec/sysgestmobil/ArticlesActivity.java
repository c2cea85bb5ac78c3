package com.calrotec.sysgestmobil;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calrotec.sysgestmobil.etc.CursorAdapter;
import com.calrotec.sysgestmobil.etc.Scaler;
import com.calrotec.sysgestmobil.model.ArticleDAO;
import com.calrotec.sysgestmobil.model.DAO;

/**
 * ArticlesActivity: Activitat per a recuperar articles a través d'una Cerca per descripció (matching parcial).
 */
public class ArticlesActivity extends AppCompatActivity {

    /** Camps en pantalla. */
    private ListView articlesList;

    private EditText searchText;

    /** Capa DAO per a recuperar dades. */
    DAO dao;

    /** List adapter de la llista d'articles. */
    private ListAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.articles);
        // Same 600 x 1024 base scaling as the other screens.
        Scaler.scaleLayout(getApplicationContext(), 600, 1024, findViewById(R.id.articles_main), false, 1.0f);

        // Capa de dades en un objecte
        dao = new DAO(getBaseContext());

        // Títol
        setTitle(getText(R.string.app_name) + " - " + getText(R.string.articles));

        // Descripció amb matching parcial
        searchText = (EditText) findViewById(R.id.articles_searchText);
        ImageButton searchButton = (ImageButton) findViewById(R.id.articles_searchButton);
        // A search runs only when the button is pressed, not on every keystroke.
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search(searchText.getText().toString());
            }
        });

        articlesList = (ListView) findViewById(R.id.articles_list);
        // A tap on a row returns the chosen article to the calling activity.
        articlesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(position);
            }
        });

        // Cerca preliminar i focus en el text
        search("");

        searchText.requestFocus();
    }

    /**
     * Mètode que cerca per descripció (matching parcial).
     *
     * @param text - text a buscar parcialment.
     */
    public void search(String text) {

        // Crear cursor (informació que conté la descripció amb matching parcial).
        Cursor cursor = new ArticleDAO(dao).list(text);
        ListAdapter vell = adapter;
        // Afegeix el cursor a la llista; es mostren codiArticle, descripcio, mesura i unitatsCaixa.
        adapter = new CursorAdapter(this,
                R.layout.article_list_item,
                cursor,
                new String[] {"codiArticle", "descripcio", "mesura", "unitatsCaixa"},
                new int[] {R.id.article_codiArticleTextView, R.id.article_descripcioTextView, R.id.article_mesuraTextView, R.id.article_unitatsCaixaTextView});

        // The adapter is kept in a field, because onListItemClick reads the selected row through
        // it.
        articlesList.setAdapter(adapter);
        if (vell != null) ((CursorAdapter) vell).getCursor().close();

    }


    /**
     * Selecció d'un article en la llista.
     */
    public void onListItemClick(int position) {

        // Obté item seleccionat en la llista
        Cursor cursor = (Cursor)adapter.getItem(position);
        // The adapter returns the cursor moved to the tapped row. "codiArticle" must be one of the
        // columns returned by ArticleDAO.list, or the index is -1.
        String codiArticle = cursor.getString(cursor.getColumnIndex("codiArticle"));

        // Genera l'intent amb el codi de l'article seleccionat
        Intent intent = new Intent();
        // The caller reads the selected code back under the key "CODIARTICLE".
        intent.putExtra("CODIARTICLE", codiArticle);

        // OK + Intent amb els paràmetres a retornar
        setResult(RESULT_OK, intent);

        // Retorna
        finish();
    }

    @Override
    protected void onDestroy() {
        // The DAO lives for the whole activity, because the list keeps reading from its cursor.
        if (dao != null)
            dao.close();
        super.onDestroy();
    }
}
