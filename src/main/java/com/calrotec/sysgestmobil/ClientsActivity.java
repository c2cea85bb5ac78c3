package com.calrotec.sysgestmobil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrotec.sysgestmobil.etc.Scaler;
import com.calrotec.sysgestmobil.model.Client;
import com.calrotec.sysgestmobil.model.ClientDAO;
import com.calrotec.sysgestmobil.model.DAO;

import java.util.List;

/**
 * ClientsActivity: Activitat per a recuperar clients a través d'una Cerca per codi o per descripció (matching parcial).
 */
public class ClientsActivity extends AppCompatActivity {

    /** Mode d'operació: "COMANDA_NOVA" o "COBRAMENTS" (retornar el codi del client
     * seleccionat); altrament es mostra la fitxa del client. */
    private String mode = null;

    /** Camps en pantalla. */
    private EditText searchCodi;
    private EditText searchText;

    /** Llista d'objectes client. */
    private List<Client> clients;

    /** Capa DAO per a recuperar dades. */
    private DAO dao;

    /** List adapter de la llista de clients. */
    private ListAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scales the client list from the 600 x 1024 base design.
        setContentView(R.layout.clients);
        Scaler.scaleLayout(getApplicationContext(), 600, 1024, findViewById(R.id.clients_main), false, 1.0f);

        // Capa de dades en un objecte
        dao = new DAO(getBaseContext());

        // Obté el mode d'operació
        mode = (String) getIntent().getSerializableExtra("MODE");

        // Títol
        setTitle(getText(R.string.app_name) + " - " + getText(R.string.clients));

        // Cerca per codi
        searchCodi = (EditText) findViewById(R.id.clients_searchCodi);
        // Searches on every keystroke. A non-empty, trimmed code filters by code, and clearing the
        // field shows every client again.
        searchCodi.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchCodiText = searchCodi.getText().toString().trim();
                if (searchCodiText.length() > 0) {
                    searchCodi(searchCodiText);
                } else {
                    search("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        // Descripció amb matching parcial
        searchText = (EditText) findViewById(R.id.clients_searchText);
        // Searches by name on every keystroke. Blank input, or only spaces, falls back to the
        // unfiltered list.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchTextText = searchText.getText().toString().trim();
                if (searchTextText.length() > 0) {
                    search(searchTextText);
                } else {
                    search("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        ListView clientsList = (ListView) findViewById(R.id.clients_list);
        clientsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(position);
            }
        });

        // The list is filled before the adapter is created, because getCount reads clients right
        // away.
        clients = new ClientDAO(dao).list("");
        adapter = new ListAdapter(this);
        clientsList.setAdapter(adapter);

        // Cerca per defecte i focus en el codi
        search("");

        // Focus starts on the code field, so typing a code searches immediately.
        searchCodi.requestFocus();
    }

    /**
     * Mètode que cerca per descripció (matching parcial).
     *
     * @param text - text a buscar parcialment.
     */
    public void search(String text) {
        // Replaces the whole list. The adapter reads the clients field directly, so notifying it
        // is enough to show the new results.
        clients = new ClientDAO(dao).list(text);
        adapter.notifyDataSetChanged();
    }

    /**
     * Mètode que cerca per codi.
     *
     * @param codi - codi del registre a buscar.
     */
    public void searchCodi(String codi) {
        // Same refresh as search(), but the lookup is by client code.
        clients = new ClientDAO(dao).listCodi(codi);
        adapter.notifyDataSetChanged();
    }

    /** Controlador de la llista de clients. */
    private class ListAdapter extends BaseAdapter {

        private Context context;

        ListAdapter(Context context) {
            this.context = context;
        }

        @Override public int getCount() {
            return clients.size();
        }

        @Override public Client getItem(int position) {
            return clients.get(position);
        }

        @Override public long getItemId(int position) {
            // The client code is used as the row id, so the id matches the record rather than the
            // row position.
            return clients.get(position).getCodiClient();
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows alternate two background colors: even positions get #F0F0F0 and odd ones
            // #D2E4FC. For example, position 3 gets #D2E4FC.
            int[] colors = new int[] {Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC")};
            View vi = convertView;
            // Scaling is applied only to newly inflated rows. Recycled rows are already scaled and
            // must not be scaled again.
            if (vi == null) {
                // Infla un nou row en el view list desde la especificació d'un xml
                vi = LayoutInflater.from(context).inflate(R.layout.client_list_item, parent, false);
                Scaler.scaleLayout(context, vi, false);
            }
            // The color is set on every call, because a recycled row may come from a position with
            // the other parity.
            vi.setBackgroundColor(colors[position % 2]);

            // Enllaça els TextViews per a mostrar les dades
            final TextView codiClientView = (TextView) vi.findViewById(R.id.client_codiClientTextView);
            final TextView nomView = (TextView) vi.findViewById(R.id.client_nomTextView);
            final TextView domiciliView = (TextView) vi.findViewById(R.id.client_domiciliTextView);
            final TextView codiPostalView = (TextView) vi.findViewById(R.id.client_codiPostalTextView);
            final TextView poblacioView = (TextView) vi.findViewById(R.id.client_poblacioTextView);

            // Mostra les dades del client
            Client client = clients.get(position);
            // The code is turned into a String, so setText shows the number instead of treating it
            // as a resource id.
            codiClientView.setText(String.valueOf(client.getCodiClient()));
            nomView.setText(client.getNom());
            domiciliView.setText(client.getDomicili());
            codiPostalView.setText(client.getCodiPostal());
            poblacioView.setText(client.getPoblacio());

            return vi;
        }
    }

    /**
     * Selecció d'un client en la llista.
     */
    public void onListItemClick(int position) {

        // Obté item (client) seleccionat en la llista
        final Client client = adapter.getItem(position);

        // Depenent de l'operació que es vulgui fer
        if ((mode != null) &&
                ((mode.equals("COMANDA_NOVA")) || (mode.equals("COBRAMENTS")))) {

            // Genera l'intent amb el numero de client (només es retorna el codi)
            Intent intent = new Intent();
            // The caller reads the selected client under the key "CODICLIENT".
            intent.putExtra("CODICLIENT", client.getCodiClient());

            // Retorna el client seleccionat en l'intent
            setResult(RESULT_OK, intent);

            // Retorna
            finish();


        } else {    // Mostra fitxa de client.

            final Intent i = new Intent(this, ClientFormActivity.class);
            // The client is loaded again by code, so the form gets the complete record rather than
            // the list row object.
            i.putExtra("CLIENT", new ClientDAO(dao).find(client.getCodiClient()));
            startActivity(i);
        }
    }

    @Override
    protected void onDestroy() {
        // The DAO is opened in onCreate and closed only when the activity is destroyed.
        if (dao != null)
            dao.close();
        super.onDestroy();
    }
}
