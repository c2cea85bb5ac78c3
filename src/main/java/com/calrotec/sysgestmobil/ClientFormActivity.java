/*
 * Shows the client passed in the launching Intent as a serialized Client under "CLIENT" and lets
 * the user start a new order for that client. onCreate reads the extra, copies each field into its
 * read-only text view, then wires the order button. The button opens its own DAO, creates the
 * order, reads it back and hands it to LiniesComandaActivity.
 */
package com.calrotec.sysgestmobil;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrotec.sysgestmobil.etc.Scaler;
import com.calrotec.sysgestmobil.model.Client;
import com.calrotec.sysgestmobil.model.ComandaDAO;
import com.calrotec.sysgestmobil.model.DAO;

/**
 * ClientFormActivity: Activitat per a mostrar les dades d'un client.
 */
public class ClientFormActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.client_form);
        Scaler.scaleLayout(getApplicationContext(), 600, 1024, findViewById(R.id.clientForm_main), false, 1.0f);

        // Títol
        setTitle(getText(R.string.app_name) + " - " + getText(R.string.fitxa_client));

        // Obté l'objecte client
        final Client client = (Client) getIntent().getSerializableExtra("CLIENT");

        // Enllaça els TextViews per a mostrar les dades
        TextView codiClientView = (TextView) findViewById(R.id.clientForm_codiClientTextView);
        TextView nomView = (TextView) findViewById(R.id.clientForm_nomTextView);
        TextView domiciliView = (TextView) findViewById(R.id.clientForm_domiciliTextView);
        TextView codiPostalView = (TextView) findViewById(R.id.clientForm_codiPostalTextView);
        TextView poblacioView = (TextView) findViewById(R.id.clientForm_poblacioTextView);
        TextView provinciaView = (TextView) findViewById(R.id.clientForm_provinciaTextView);
        TextView nifView = (TextView) findViewById(R.id.clientForm_nifTextView);
        TextView telefonView = (TextView) findViewById(R.id.clientForm_telefonTextView);
        TextView faxView = (TextView) findViewById(R.id.clientForm_faxTextView);
        TextView emailView = (TextView) findViewById(R.id.clientForm_emailTextView);
        TextView contacteView = (TextView) findViewById(R.id.clientForm_contacteTextView);

        // Mostra les dades del client
        codiClientView.setText(client.getCodiClient().toString());
        // The client extra must be present, and getRaoSocial() must be non-null because length()
        // is called on it. For example, nom "A" with rao social "B" shows "A\nB" on two lines,
        // while an empty rao social shows only "A".
        if (client.getRaoSocial().length() > 0) {
            nomView.setText(client.getNom() + "\n" + client.getRaoSocial());
        } else {
            nomView.setText(client.getNom());
        }
        domiciliView.setText(client.getDomicili());
        codiPostalView.setText(client.getCodiPostal());
        poblacioView.setText(client.getPoblacio());
        provinciaView.setText(client.getProvincia());
        nifView.setText(client.getNif());
        telefonView.setText(client.getTelefon());
        faxView.setText(client.getFax());
        emailView.setText(client.getEmail());
        contacteView.setText(client.getContacte());

        // Crea una nova comanda per al client i obre les seves línies
        Button comandaButton = (Button) findViewById(R.id.clientForm_comandaButton);
        comandaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The DAO is opened per click and closed before the next activity starts, so
                // creation and lookup share one connection. find must run before close because it
                // reads through that same dao.
                DAO dao = new DAO(getBaseContext());
                Integer comandaId = new ComandaDAO(dao).novaComanda(client.getCodiClient());
                Intent i = new Intent(ClientFormActivity.this, LiniesComandaActivity.class);
                // The extra carries the Comanda row read back by its new id, not just the id, so
                // the next screen gets the stored values.
                i.putExtra("COMANDA", new ComandaDAO(dao).find(comandaId));
                dao.close();
                // The request code 200 tags the result returned by LiniesComandaActivity.
                startActivityForResult(i, 200);
            }
        });
    }
}
