/*
 * Shows one order with its client header and lines. The user can change its channel, delivery date
 * and notes, add or edit lines, or delete it. The order arrives as a serialized intent extra and
 * its client is loaded by code. When the historic flag is "S", the channel checkbox, new-line
 * button, date field and notes field are disabled. Adding or editing a line opens
 * EntradaArticlesActivity, and on any return the order is reloaded and omple rebuilds the lines
 * and total. The channel is saved on each click, while notes and delivery date are saved on back.
 */
package com.calrotec.sysgestmobil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calrotec.sysgestmobil.etc.CursorAdapter;
import com.calrotec.sysgestmobil.etc.Scaler;
import com.calrotec.sysgestmobil.etc.Utils;
import com.calrotec.sysgestmobil.model.Client;
import com.calrotec.sysgestmobil.model.ClientDAO;
import com.calrotec.sysgestmobil.model.Comanda;
import com.calrotec.sysgestmobil.model.ComandaDAO;
import com.calrotec.sysgestmobil.model.DAO;
import com.calrotec.sysgestmobil.model.LiniaComanda;
import com.calrotec.sysgestmobil.model.LiniaComandaDAO;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Classe que gestiona una comanda concreta
 */
public class LiniesComandaActivity extends AppCompatActivity {
    private DAO dao;
    private Comanda comanda;
    private Client client;
    private TextView totalComandaTextView;
    private ListView liniesComandaList;
    private SimpleCursorAdapter adapter;
    private Button novaLiniaButton;
    private EditText etLliurament;
    private EditText observacionsEditText;
    private String msgHistoric;
    private CheckBox canalCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.linies_comanda);

        dao = new DAO(getBaseContext());

        Scaler.scaleLayout(getApplicationContext(), 600, 1024, findViewById(R.id.linies_comanda_main), false, 1.00f); //Canvi la mida del layout i els seus components en funció de la mida real de la pantalla

        comanda = (Comanda) getIntent().getSerializableExtra("COMANDA");
        if (comanda != null) {
            // The client is looked up by the order's client code. Its fields fill the header, and
            // it goes to the entry screen with each line request.
            client = new ClientDAO(dao).find(comanda.getCodiClient());
        }
        if (comanda.getHistoric().equals("S")) { //Mostro en el títol si la comanda és a l'històric o no
            msgHistoric = getString(R.string.hist_ric_) + " ";
        } else {
            msgHistoric = "";
        }
        setTitle(getText(R.string.app_name) +  " - "  + getText(R.string.comanda) + " " + msgHistoric + "Nº " + comanda.getCodiComanda().toString());

        canalCheckBox = (CheckBox)findViewById(R.id.linies_comanda_canalCheckBox);
        // Channel "2" shows as checked and any other value as unchecked; a click stores "2" or "1"
        // to match.
        if (comanda.getCanal().equals("2")) {
            canalCheckBox.setChecked(true);
        }else{
            canalCheckBox.setChecked(false);
        }
        canalCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canalCheckBox.isChecked()) {
                    comanda.setCanal("2");
                } else {
                    comanda.setCanal("1");
                }
                // Written to the database on every toggle, not deferred to onBackPressed like the
                // notes.
                ComandaDAO comandaDAO = new ComandaDAO(dao);
                comandaDAO.canviarCanal(comanda.getCodiComanda(), comanda.getCanal());
            }
        });
        if (comanda.getHistoric().equals("S")) {
            canalCheckBox.setEnabled(false);
        }

        novaLiniaButton = (Button) findViewById(R.id.linies_comanda_novaLiniaButton);
        novaLiniaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LiniesComandaActivity.this, EntradaArticlesActivity.class);
                // Request code 100 marks a new line and 200 an edited one, but onActivityResult
                // reloads the same way for both.
                intent.putExtra("MODE", "NOVALINIA");
                intent.putExtra("COMANDA", comanda);
                intent.putExtra("CLIENT", client);
                startActivityForResult(intent, 100);
            }
        });
        if (comanda.getHistoric().equals("S")) {
            novaLiniaButton.setEnabled(false);
        }

        TextView codiClientTextView = (TextView) findViewById(R.id.linies_comanda_codiClientTextView);
        TextView nomTextView = (TextView) findViewById(R.id.linies_comanda_nomTextView);
        TextView domiciliTextView = (TextView) findViewById(R.id.linies_comanda_domiciliTextView);
        TextView codiPostalTextView = (TextView) findViewById(R.id.linies_comanda_codiPostalTextView);
        TextView poblacioTextView = (TextView) findViewById(R.id.linies_comanda_poblacioTextView);
        codiClientTextView.setText(client.getCodiClient().toString());
        nomTextView.setText(client.getNom() + "\n" + client.getRaoSocial());
        domiciliTextView.setText(client.getDomicili());
        codiPostalTextView.setText(client.getCodiPostal());
        poblacioTextView.setText(client.getPoblacio());

        etLliurament = (EditText) findViewById(R.id.linies_comanda_etLliurament);
        if (comanda.getHistoric().equals("S")) {
            etLliurament.setEnabled(false);
        }

        etLliurament.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        // The stored delivery date text is shown as is; the date picker overwrites it with a
        // day/month/year string.
        etLliurament.setText(comanda.getDataLliurament());

        observacionsEditText = (EditText) findViewById(R.id.linies_comanda_observacionsEditText);
        observacionsEditText.setText(comanda.getObservacions());
        if (comanda.getHistoric().equals("S")) {
            observacionsEditText.setEnabled(false);
        }

        liniesComandaList = (ListView) findViewById(R.id.linies_comanda_list);
        liniesComandaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                Integer linea = cursor.getInt(cursor.getColumnIndex("linia"));
                LiniaComandaDAO liniaComandaDAO = new LiniaComandaDAO(dao);
                // The tapped row's "linia" number together with the order code identifies the line
                // to load, and the whole LiniaComanda goes to the entry screen for editing.
                LiniaComanda liniaComanda = liniaComandaDAO.find(comanda.getCodiComanda(), linea);

                Intent intent = new Intent(LiniesComandaActivity.this, EntradaArticlesActivity.class);
                intent.putExtra("MODE", "EDITARLINIA");
                intent.putExtra("COMANDA", comanda);
                intent.putExtra("CLIENT", client);
                intent.putExtra("LINIACOMANDA", liniaComanda);
                startActivityForResult(intent, 200);
            }
        });

        omple();
    }

    private void showDatePickerDialog() {
        // The picker opens on tomorrow: one day is added to today before the day, month and year
        // are read, and Calendar rolls over month and year ends.
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        final int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        final int month = c.get(Calendar.MONTH);
        final int year = c.get(Calendar.YEAR);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, hence month + 1. For example, day 5 with month
                // index 2 gives text starting "05/03/", followed by the year.
                String selectedDate = String.format("%02d", dayOfMonth) + "/" + String.format("%02d", month + 1) + "/" + year;
                etLliurament.setText(selectedDate);
            }

        }, year, month, dayOfMonth);
        datePickerDialog.show();
    }

    /**
     * Rebuilds the line list from a fresh query each time. onCreate calls it, and it runs again
     * after each return from the entry screen.
     */
    public void omple() {
        Cursor cursor;
        LiniaComandaDAO liniaComandaDAO = new LiniaComandaDAO(dao);
        cursor = liniaComandaDAO.list(comanda.getCodiComanda());
        // The previous adapter's cursor is closed before being replaced; on the first call there
        // is no adapter yet.
        if (adapter != null) adapter.getCursor().close();
        adapter = new CursorAdapter(this, R.layout.linia_comanda_list_item, cursor,
                new String[]{"codiArticle", "descripcio", "unitats", "mesura", "importLinia"},
                new int[]{R.id.linia_comanda_codiArticle, R.id.linia_comanda_descripcioArticle, R.id.linia_comanda_unitats, R.id.linia_comanda_mesura, R.id.linia_comanda_import});
        liniesComandaList.setAdapter(adapter);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // "importLinia" is shown with two decimals and the euro sign; returning true means
                // the binder set the view itself.
                if (columnIndex == cursor.getColumnIndex("importLinia")) {
                    TextView tv = (TextView) view;
                    Double importLinia = cursor.getDouble(cursor.getColumnIndex("importLinia"));
                    if (importLinia != null) {
                        tv.setText(Utils.format("#,##0.00\u20AC", importLinia));
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("mesura")) {
                    TextView tv = (TextView) view;
                    Integer mesura = cursor.getInt(cursor.getColumnIndex("mesura"));
                    if (mesura != null) {
                        // Measure code 2 shows "P", 3 shows "C", and anything else shows "U".
                        switch (mesura) {
                            case 2:
                                tv.setText("P");
                                break;
                            case 3:
                                tv.setText("C");
                                break;
                            default:
                                tv.setText("U");
                                break;
                        }
                    }
                    return true;
                } else {
                    // Other columns fall back to SimpleCursorAdapter's default text binding.
                    return false;
                }
            }
        });

        totalComandaTextView = (TextView) findViewById(R.id.linies_comanda_totalTextView);
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00\u20AC");
        // The total comes from the order object, which onActivityResult reloads before calling
        // this, so it reflects lines added or edited.
        totalComandaTextView.setText(decimalFormat.format(comanda.getImportComanda()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.layout.menu_linies_comanda, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_linies_comanda_esborrarComanda:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog cannot be dismissed with back, so the user must answer. Yes deletes
                // the order by its code, shows a centred toast and finishes. Finishing skips
                // onBackPressed, so no notes are written for the deleted order.
                builder.setMessage(R.string.segur_que_vol_esborrar_la_comanda_)
                        .setCancelable(false)
                        .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ComandaDAO comandaDAO = new ComandaDAO(dao);
                                comandaDAO.delete(comanda.getCodiComanda());
                                Toast toast = Toast.makeText(LiniesComandaActivity.this, R.string.comanda_esborrada, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ComandaDAO comandaDAO = new ComandaDAO(dao);
        // The entry screen worked on a serialized copy passed through the intent, so the order is
        // re-read from the database to pick up its new total. The request and result codes are not
        // checked.
        comanda = comandaDAO.find(comanda.getCodiComanda());
        omple();
    }

    @Override
    public void onBackPressed() {
        ComandaDAO comandaDAO = new ComandaDAO(dao);
        // Notes and the delivery date text are written before the activity closes. This also runs
        // for historic orders, whose disabled fields cannot have been edited.
        comandaDAO.gravarObservacions(this.comanda.getCodiComanda(), observacionsEditText.getText().toString(), etLliurament.getText().toString());
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Closes the DAO opened in onCreate; the ClientDAO, ComandaDAO and LiniaComandaDAO objects
        // used here were all built on it.
        if (dao!=null) dao.close();
        super.onDestroy();
    }
}
