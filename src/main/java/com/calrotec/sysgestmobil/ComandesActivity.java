/*
 * Lists orders from a cursor given by ComandaDAO.list, with a checkbox that switches between
 * current and historic orders and changes the title to match. The new-order button opens
 * ClientsActivity in COMANDA_NOVA mode under request 100. When a client code comes back, an order
 * is created for that client and opened in LiniesComandaActivity under request 200. Clicking a row
 * opens that order in the same screen. Any return from request 200 reloads the list with the
 * checkbox's current state.
 */
package com.calrotec.sysgestmobil;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.calrotec.sysgestmobil.etc.CursorAdapter;
import com.calrotec.sysgestmobil.etc.Scaler;
import com.calrotec.sysgestmobil.etc.Utils;
import com.calrotec.sysgestmobil.model.ComandaDAO;
import com.calrotec.sysgestmobil.model.DAO;

public class ComandesActivity extends AppCompatActivity {
	private DAO dao;

	private ListView comandesList = null;
	private Button novaComandaButton = null;
	private SimpleCursorAdapter adapter = null;
	private CheckBox comandesHistoricCheckBox = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comandes);
		Scaler.scaleLayout(getApplicationContext(), 600, 1024, findViewById(R.id.comandes_main), false, 1.0f);

		dao = new DAO(getBaseContext());

		setTitle(getText(R.string.app_name) + " - " + getText(R.string.comandes));

		comandesHistoricCheckBox = (CheckBox) findViewById(R.id.comandes_historicCheckBox);
		// Starts unticked to match the omple(false) call at the end of onCreate.
		comandesHistoricCheckBox.setChecked(false);
		comandesHistoricCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (comandesHistoricCheckBox.isChecked())  {
					setTitle(getText(R.string.app_name) + " - " + getText(R.string.comandes_historic));
					omple(true);
				} else {
					setTitle(getText(R.string.app_name) + " - " + getText(R.string.comandes));
					omple(false);
				}
			}
		});

		novaComandaButton = (Button) findViewById(R.id.comandes_novaComandaButton);
		novaComandaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Unticks the box so the reload after the new order lists current orders;
				// setChecked does not trigger the click listener, so the title is left as it was.
				comandesHistoricCheckBox.setChecked(false);
				Intent intent = new Intent(ComandesActivity.this, ClientsActivity.class);
                intent.putExtra("MODE", "COMANDA_NOVA");
				startActivityForResult(intent, 100);
			}
		});

		comandesList = (ListView) findViewById(R.id.comandes_list);
		comandesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
				// id is the row id the adapter reports for the clicked row, used as the order id.
				onListItemClick(id);
			}
		});

		omple(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		switch (requestCode) {
			case 100: {
				if (data != null && data.hasExtra("CODICLIENT")) {
					// Creates the order for the returned client code; the 0 default cannot be used
					// because hasExtra was checked first.
					Integer comandaId = new ComandaDAO(dao).novaComanda(data.getIntExtra("CODICLIENT", 0));
					Intent intent = new Intent(ComandesActivity.this, LiniesComandaActivity.class);
					// Passes the freshly loaded order object rather than its id.
					intent.putExtra("COMANDA", new ComandaDAO(dao).find(comandaId));
                    startActivityForResult(intent, 200);
				}
			}
			break;
			case 200: {
				// resultCode is ignored, so the list is reloaded after any return from the order
				// lines screen.
				if (comandesHistoricCheckBox.isChecked()) {
					omple(true);
				} else {
					omple(false);
				}
			}
		}		
	}

	public void omple(boolean historic) {
		// The new cursor is opened before the old one is closed, and the adapter is then replaced.
		Cursor cursor = new ComandaDAO(dao).list(historic);
		// Closes the cursor of the adapter being replaced; on the first call there is none.
		if (adapter != null) adapter.getCursor().close();
		
		adapter = new CursorAdapter(this,
				R.layout.comanda_list_item,
				cursor,
				new String[] { 
					"nomClient", "data", "linies", "importComanda"
				}, 
				new int[] { 
					R.id.comanda_nomClientTextView, 
					R.id.comanda_dataTextView,
					R.id.comanda_liniesTextView,
					R.id.comanda_importComandaTextView
				}
		);

		// Formats three columns itself and returns false for nomClient so the default binding
		// fills it.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int col) {
				if ((col == cursor.getColumnIndex("data"))) {
					((TextView)view).setText(Utils.formatData(cursor.getString(cursor.getColumnIndex("data"))));
					return true;				
				} else if (col == cursor.getColumnIndex("linies")) {
					((TextView)view).setText(", " + cursor.getInt(cursor.getColumnIndex("linies")) + " línies");
					return true;				
				} else if (col == cursor.getColumnIndex("importComanda")) {
					TextView tv = ((TextView)view);
					Double importComanda = cursor.getDouble(cursor.getColumnIndex("importComanda"));
					if (importComanda != null) {
						// 1234.5 is formatted with the pattern #,##0.00€ by Utils.format.
						tv.setText(Utils.format("#,##0.00€", importComanda));
					}
					return true;
	
				} else {
					return false;
				}
			}
		});

		comandesList.setAdapter(adapter);
	}

	public void onListItemClick(long id) {
		// The long row id is narrowed to int to look up the order.
		Integer comandaId = (int) id;
		Intent intent = new Intent(ComandesActivity.this, LiniesComandaActivity.class);
        intent.putExtra("COMANDA", new ComandaDAO(dao).find(comandaId));
        startActivityForResult(intent, 200);
	}

	@Override
	protected void onDestroy() {
		if (dao != null) {
			dao.close();
		}
		super.onDestroy();
	}	
}
