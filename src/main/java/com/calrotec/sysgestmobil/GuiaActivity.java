/*
 * Lists a client's order history and lets the user pick a line to reuse. The client code and a
 * start position arrive as intent extras, and the list is filled from HistoricDAO for that client
 * and scrolled to that position. A tap returns the article code, a unit type with its quantity and
 * the tapped position with RESULT_OK. The back key returns RESULT_CANCELED with no data. The view
 * binder formats the date and price columns itself and leaves the others to default binding.
 */
package com.calrotec.sysgestmobil;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.calrotec.sysgestmobil.etc.CursorAdapter;
import com.calrotec.sysgestmobil.etc.Scaler;
import com.calrotec.sysgestmobil.etc.Utils;
import com.calrotec.sysgestmobil.model.DAO;
import com.calrotec.sysgestmobil.model.HistoricDAO;

/**
 * Classe que gestiona la guia d'articles
 */
public class GuiaActivity extends AppCompatActivity {
    DAO dao;
    private ListView guiaList;
    private CursorAdapter adapter;
    private Integer codiClient; //El codi del client del qual es veuran les línies de l'històric
    private Integer posicio; //La posicio a ser apuntada al iniciar  la activitat

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guia);

        Scaler.scaleLayout(getApplicationContext(), 600, 1024, findViewById(R.id.guia_main), false, 1.00f); //Canvi la mida del layout i els seus components en funció de la mida real de la pantalla

        dao = new DAO(getBaseContext());

        setTitle(getText(R.string.app_name) + " - " + getText(R.string.comanda_guia));

        // Both extras are read as Integer objects; the position is unboxed when compared with zero
        // at the end of onCreate, so a caller must supply it.
        this.codiClient = (Integer) getIntent().getSerializableExtra("CODICLIENT");
        this.posicio = (Integer) getIntent().getSerializableExtra("POSICIO");

        guiaList = (ListView) findViewById(R.id.guia_list);
        guiaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The adapter item at the tapped position is the cursor moved to that row, so the
                // reads below come from the tapped line.
                Cursor cursor = (Cursor) adapter.getItem(position);

                String codiArticle = cursor.getString(cursor.getColumnIndex("codiArticle"));
                Double historicCaixes = cursor.getDouble(cursor.getColumnIndex("caixes"));
                Double historicPeces = cursor.getDouble(cursor.getColumnIndex("peces"));
                Double historicUnitats = cursor.getDouble(cursor.getColumnIndex("unitats"));

                Intent data = new Intent();
                data.putExtra("CODIARTICLE", codiArticle);
                // The first non-zero quantity wins, in the order caixes, peces, unitats. A line
                // with caixes 0 and peces 3.0 returns type "P" and "3.0". When all three are zero,
                // neither extra is added, and only the article code and position are returned.
                if (historicCaixes != 0) {
                    data.putExtra("TIPUSUNITAT", "C");
                    data.putExtra("UNITATS", historicCaixes.toString());
                } else if (historicPeces != 0) {
                    data.putExtra("TIPUSUNITAT", "P");
                    data.putExtra("UNITATS", historicPeces.toString());
                } else if (historicUnitats != 0) {
                    data.putExtra("TIPUSUNITAT", "U");
                    data.putExtra("UNITATS", historicUnitats.toString());
                }

                // The row position goes back to the caller; if it is passed again as the POSICIO
                // extra, the list scrolls to that row.
                data.putExtra("POSICIO", cursor.getPosition());

                setResult(RESULT_OK, data);
                finish();
            }
        });

        Cursor cursor = new HistoricDAO(dao).list(codiClient);
        adapter = new CursorAdapter(this, R.layout.guia_list_item, cursor,
                new String[]{"codiArticle", "descripcio", "data", "unitats", "preu"},
                new int[]{R.id.guia_codiArticleTextView, R.id.guia_descripcioTextView, R.id.guia_dataTextView, R.id.guia_unitatsTextView, R.id.guia_preuTextView});
        adapter.setRef(this.posicio); //La posició de referència de la llista
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Returning true tells the adapter the view is already set; false for other
                // columns keeps SimpleCursorAdapter's default text binding.
                if (columnIndex == cursor.getColumnIndex("data")) {
                    TextView tv = (TextView) view;
                    String data = cursor.getString(cursor.getColumnIndex("data"));
                    data = Utils.formatData(data);
                    tv.setText(data);
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("preu")) {
                    TextView tv = (TextView) view;
                    // The price pattern has three decimals and the euro sign, and the formatted
                    // text is trimmed.
                    tv.setText(Utils.format("#,###,##0.000 \u20AC", cursor.getDouble(cursor.getColumnIndex("preu"))).trim());
                    return true;
                }
                return false;
            }
        });
        guiaList.setAdapter(adapter);
        // A negative position skips scrolling, so the list stays at its top.
        if (posicio >= 0) guiaList.setSelection(posicio);
    }

    @Override
    protected void onDestroy() {
        if (dao!=null) dao.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The caller gets no intent data and so no article.
        setResult(RESULT_CANCELED);
        finish();
    }
}
